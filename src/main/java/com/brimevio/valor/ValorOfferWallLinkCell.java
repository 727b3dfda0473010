/*
 * A full-width, tappable row that shows a centered white "Earn Gold" label over the "golds_bg"
 * image. A tap plays the generic button sound and passes the clicked view's tag to the owning
 * OfferWallActivity's onCellClick, which decides what happens next.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ValorOfferWallLinkCell extends FrameLayout implements View.OnClickListener{

	private OfferWallActivity mOfferWallActivity;
	
	public ValorOfferWallLinkCell(OfferWallActivity offerWallActivity) {
		super(offerWallActivity);
		mOfferWallActivity = offerWallActivity;
		
		// Vertical padding scales the base 4 by CompatibilityTester.compatibilityRatio, so a ratio
		// of 1.5 gives 6 px above and below the label.
		int p = (int) (4 * CompatibilityTester.compatibilityRatio);
		this.setPadding(0, p, 0, p);
		this.setBackgroundDrawable(ImageManager.getImageDrawable(mOfferWallActivity, "golds_bg"));
		
		// The activity tells this cell apart from other cells by this tag, because onClick
		// forwards the tag rather than the view.
		this.setTag("earn_more_gold");
		this.setOnClickListener(this);
		this.setPadding(0, p, 0, p);
		// Fills the parent's width and wraps its height; the parameters are LinearLayout's type,
		// not FrameLayout's.
		this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		//label
        TextView label = new TextView(mOfferWallActivity);
        label.setTextColor(Color.WHITE);
        label.setText("Earn Gold");
        // The size from ValorFontSize.kSubHeader is applied as raw pixels, not scaled units.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
        label.setShadowLayer(0.1f, 0, -1, Color.argb(77, 0, 0, 0));
        label.setTypeface(ValorTypeface.getTrajan());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        label.setLayoutParams(params);
        addView(label);
		
	}
	
	@Override
	public void onClick(View v) {
		SoundManager.playSound(R.raw.button_generic);
		// The listener is registered on this cell in the constructor, so the tag here is normally
		// "earn_more_gold".
		Object tag = v.getTag();
		mOfferWallActivity.onCellClick(tag);
	}

}
