/*
 * Builds one horizontal store row. It holds a gray frame with a coins or chest image and a yellow
 * gold-amount label over its bottom edge, a weighted column with the product name and an optional
 * subtitle, and a buy button at the right. Pixel sizes are scaled by
 * CompatibilityTester.compatibilityRatio. A click listener set on the row is passed to the buy
 * button instead of the row.
 */
package com.brimevio.dungeons;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor.CompatibilityTester;
import com.brimevio.valor.ImageManager;
import com.brimevio.valor.LinearCellView;
import com.brimevio.valor.ValorFontSize;
import com.brimevio.valor.ValorTypeface;
import com.brimevio.valor_utils.Translator;

public class GoldCellView extends LinearCellView {
	private Button mBuyButton;

	/**
	 * buyText is shown on the buy button and buyQuantity in the gold label. isCoinImage chooses
	 * the coins picture over the chest, and a null itemDescription leaves out the subtitle line.
	 */
	public GoldCellView(Context context, String itemName, String itemDescription, String buyText, int buyQuantity, boolean isCoinImage) {
		super(context);
		
		// This is a weighted linear layout.
		setOrientation(LinearLayout.HORIZONTAL);		// Horizontal Linear Layout
		
		LinearLayout.LayoutParams lp;
		lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
		lp.gravity = Gravity.CENTER_VERTICAL;
		setLayoutParams(lp);
		// Each inset is truncated to int before the top and bottom values are doubled. For
		// example, a ratio of 1.3 gives (int)5.2 = 5 on the sides and 10 on the top and bottom,
		// and a ratio of 1 gives the 4 and 8 the comment names.
		setPadding(
				(int) (4.f * CompatibilityTester.compatibilityRatio), 
				2 * (int) (4.f * CompatibilityTester.compatibilityRatio), 
				(int) (4.f * CompatibilityTester.compatibilityRatio), 
				2 * (int) (4.f * CompatibilityTester.compatibilityRatio));	// Pad it top by 8 and sides by 4


		FrameLayout frame = new FrameLayout(context);
		frame.setBackgroundColor(Color.GRAY);
		frame.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		// Add it to the frame
		ImageView gold_image = new ImageView(context);
		gold_image.setImageDrawable(ImageManager.getImageDrawable(context, isCoinImage ? "gold_iap_coins" : "gold_iap_chest"));
		gold_image.setLayoutParams(lp);

		frame.addView(gold_image);

		// Add Quantity Text
		TextView quantity = new TextView(context);

		// Margins for the gold TextView
		FrameLayout.LayoutParams gold_params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// A 12 px base size scaled by the ratio. For example, a ratio of 1.5 gives 18 px.
		quantity.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12.0f * CompatibilityTester.compatibilityRatio);
		// For example, a quantity of 500 shows as "500 " followed by the translated word for Gold.
		quantity.setText(Integer.toString(buyQuantity) + " " + Translator.translate("Gold"));
		quantity.setTextColor(Color.YELLOW);
		// Anchors the label to the bottom center of the image, lifted by a 2 px margin scaled by
		// the ratio.
		gold_params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		gold_params.setMargins(0, 0, 0, (int) (2.0f * CompatibilityTester.compatibilityRatio));

		quantity.setLayoutParams(gold_params);
		frame.addView(quantity);

		addView(frame);

		// Add Text
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
		textParams.gravity = Gravity.CENTER;
		
		LinearLayout textLayout = new LinearLayout(context);
		textLayout.setOrientation(VERTICAL);
		textLayout.setLayoutParams(textParams);
		
		TextView text = new TextView(context);
		text.setText(itemName);
		text.setTextColor(Color.BLACK);
		text.setTypeface(ValorTypeface.getTrajan());
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
		text.setGravity(Gravity.CENTER);
		
		LinearLayout.LayoutParams linear_params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
		text.setLayoutParams(linear_params);
		textLayout.addView(text);
		
		
		// GoldOffer.getSubtitle returns null when there is no bonus or sale text, and those rows
		// get only the name line.
		if (itemDescription != null) {
			// Subtext
			TextView subText = new TextView(context);
			subText.setText(itemDescription);
			subText.setTextColor(Color.BLACK);
			subText.setTypeface(ValorTypeface.getTrajan());
			subText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
			subText.setGravity(Gravity.CENTER);
			
			linear_params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
			subText.setLayoutParams(linear_params);
			
			textLayout.addView(subText);
		}
		
		addView(textLayout);
		
		// Button
		mBuyButton = new Button(context);
		mBuyButton.setBackgroundDrawable(ImageManager.getButtonDrawable(context, "buy_gold_button"));
		mBuyButton.setText(buyText);
		
		// Weight 0 keeps the button at its own width instead of sharing the spare space.
		lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.f);
		lp.gravity = Gravity.CENTER_VERTICAL;
		mBuyButton.setLayoutParams(lp);
		addView(mBuyButton);
	}
	
	
	/**
	 * Sends clicks to the buy button only, so the BuyButtonListener that DungeonsOld attaches
	 * fires from the button.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		mBuyButton.setOnClickListener(listener);
	}
}
