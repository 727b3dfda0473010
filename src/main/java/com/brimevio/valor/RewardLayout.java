/*
 * A reward panel is built in one pass inside the constructor: a heading, then one icon per reward
 * item with its quantity drawn over the bottom. Item keys are first mapped to icon names, and the
 * drawables loaded from those names size the quantity strip. itemNames and quantity are read by
 * the same index, so quantity must have at least as many entries as itemNames.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class RewardLayout extends LinearLayout {

	public RewardLayout(Context context, String[] itemNames, int[] quantity){
		super(context);
		// Base spacing of 4 scaled by the device ratio, reused for the panel, the heading and the
		// item frames.
		int margin = (int)(CompatibilityTester.compatibilityRatio * 4);
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(margin, margin, margin, margin);
		setLayoutParams(params);
		setBackgroundResource(R.drawable.reward_bg);
		
		TextView rewardText = new TextView(context);
		rewardText.setText("What you'll get:");
		params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
		params.setMargins(margin, margin, margin, margin);
		rewardText.setLayoutParams(params);
		rewardText.setTypeface(ValorTypeface.getTrebuchetBold());
		rewardText.setTextColor(Color.BLACK);
		rewardText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		addView(rewardText);
		
		// map reward keys to their icon names
		ArrayList<String> modItemNames = new ArrayList<String>();
		for(String baseItemName : itemNames){
				if("r_w".equals(baseItemName)){
						modItemNames.add("wheel_wood");
				}else if("r_i".equals(baseItemName)){
						modItemNames.add("wheel_iron");
				}else if("r_c".equals(baseItemName)){
						modItemNames.add("wheel_clay");
				}else if("amulet".equals(baseItemName)){
					modItemNames.add("wheel_amulet");	
				}else{
					modItemNames.add(baseItemName);
				}
		}
		FrameLayout rewardFrame;
		ImageView rewardImage;
		TextView rewardQuantity;
		// A single params object is shared by every item frame, so all frames get the same
		// margins.
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(4, margin + 4, margin - 4, margin + 4);
		Rect textRect;
		FrameLayout.LayoutParams frameParams;
		Drawable imageDrawable;
		for(int n = 0; n < modItemNames.size(); n++){
			imageDrawable = ImageManager.getImageDrawable(context, modItemNames.get(n));
			rewardFrame = new FrameLayout(context);
			rewardImage = new ImageView(context);
			rewardImage.setBackgroundDrawable(imageDrawable);
			rewardFrame.setLayoutParams(params);
			rewardFrame.addView(rewardImage);
			rewardQuantity = new TextView(context);
			// The quantity is formatted with thousands separators before display.
			String quantityText = TextFormatting.addCommaForThousands(Integer.toString(quantity[n]));
			rewardQuantity.setText(quantityText);
			rewardQuantity.setTextColor(Color.WHITE);
			rewardQuantity.setTypeface(ValorTypeface.getTrebuchetBold());
			rewardQuantity.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
			rewardQuantity.setGravity(Gravity.CENTER);
			textRect = new Rect();
			rewardQuantity.getPaint().getTextBounds(quantityText, 0, quantityText.length(), textRect);
			// Giving the strip the icon's intrinsic width makes the translucent band span exactly
			// the icon's width, centred at its bottom.
			frameParams = new FrameLayout.LayoutParams(imageDrawable.getIntrinsicWidth(), LayoutParams.WRAP_CONTENT);
			frameParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			rewardQuantity.setLayoutParams(frameParams);
			// Alpha 125 of 255 gives a half-dark band so the white number stays readable over any
			// icon.
			rewardQuantity.setBackgroundColor(Color.argb(125, 0, 0, 0));
			rewardFrame.addView(rewardQuantity);
			addView(rewardFrame);
		}
	}
}
