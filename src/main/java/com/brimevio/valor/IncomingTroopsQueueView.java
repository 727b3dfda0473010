/*
 * A QueueView for incoming troops whose speed-up slot is replaced by a button that asks to reveal
 * the incoming attack. The button uses the "instant_report_btn" image and sends clicks to the
 * owning activity, which tells it apart by its tags.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brimevio.valor_utils.Translator;

public class IncomingTroopsQueueView extends QueueView {
	public IncomingTroopsQueueView(PMActivity context, Queue queue, String timeString, String address, boolean actionOnline) {
		super(context, queue, timeString, address, true, actionOnline);
		mSpeedUpResource = "instant_report_btn";
	}
	
	@Override
	public void doSpeedUpResource( QueueEntry queueEntry, Drawable drawable, LinearCellView linearCellView) {
		int padding = (int)(4.0f * CompatibilityTester.compatibilityRatio);
		
		if(drawable != null)
		{
			Button instantResources = new Button(mContext);
			instantResources.setTypeface(Typeface.DEFAULT);
			instantResources.setTextColor(Color.WHITE);
			instantResources.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
			instantResources.setShadowLayer(.1f, 0, 1.0f, Color.argb(77, 255, 255, 255));
			instantResources.setText(Translator.translate("instant_resources_instareport"));
			instantResources.setGravity(Gravity.CENTER);
			instantResources.setBackgroundDrawable(ImageManager.getButtonDrawable(mContext, "instant_report_btn"));
			instantResources.setPadding(padding, padding, padding, padding);
			// The activity is the click listener and reads both tags to act on the request.
			instantResources.setOnClickListener(mContext);
			// The plain tag names the action and the keyed tag carries the queue entry, so both
			// can be read from one view.
			instantResources.setTag("reveal_incoming");
			instantResources.setTag(R.id.incomingAttackID, queueEntry);
			
			LinearLayout.LayoutParams instantResourceLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			instantResourceLP.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
			instantResources.setLayoutParams(instantResourceLP);
			
			linearCellView.addView(instantResources);
		}
	}
	
}
