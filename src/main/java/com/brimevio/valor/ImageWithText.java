/*
 * A FrameLayout that stacks an IlluminatedImageLayout under a white TextView centred along the
 * bottom edge. Its constructors resolve the image from a name through ImageManager, from a
 * resource id, or from a ready Drawable, and most setters forward to one of the two child views.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ImageWithText extends FrameLayout { 
	protected IlluminatedImageLayout iconImage;
	protected TextView textView;
		
	public ImageWithText(Context context, String imageName, String illuminatedImageName) {
		// Both names go through ImageManager, so a name that matches no resource yields a null
		// drawable for that slot.
		this(context, ImageManager.getImageDrawable(context, imageName), ImageManager.getImageDrawable(context, illuminatedImageName));
	}
	
	public ImageWithText(Context context, Drawable imageDrawable, Drawable illuminatedImageDrawable) {
		super(context);
		init(context, imageDrawable, illuminatedImageDrawable);
	}
	
	public ImageWithText(Context context, Drawable imageDrawable) {
		super(context);
		init(context, imageDrawable);
	}
	
	public ImageWithText(Context context, String iconImage) {
		super(context);
		init(context, ImageManager.getImageDrawable(context, iconImage));
	}
	
	public ImageWithText(Context context, int iconImage) {
		super(context);
		init(context, context.getResources().getDrawable(iconImage));
	}
	
	private void init(Context context, Drawable defImage) {
		init(context, defImage, null);
	}
	
	/**
	 * The image is added before the text because FrameLayout draws later children on top, which
	 * keeps the label visible over the icon.
	 */
	private void init(Context context, Drawable defImage, Drawable altImage) {
		iconImage = new IlluminatedImageLayout(context, defImage, altImage, false);
		addView(iconImage);
		
		// add the text
		textView = new TextView(context);
		textView.setTextColor(Color.WHITE);
		FrameLayout.LayoutParams textViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		textViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		textView.setLayoutParams(textViewLayoutParams);
		addView(textView); 
		
		// These are LinearLayout parameters for this view, so they only take effect when it is
		// placed in a LinearLayout.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		setLayoutParams(layoutParams); 
	}
	
	public void setAnimateBackgroundImage(boolean shouldAnimate) {
		iconImage.setBlinking(shouldAnimate);
	}

	public void setBackgroundImageVisibility(int visibility) {
		iconImage.setIlluminatedImageVisibility(visibility);
	}

	public void setText(String text) {
		textView.setText(text);
	}
	
	public void setTypeface(Typeface tf) {
		textView.setTypeface(tf);
	}
	
	/**
	 * Replaces the text's layout parameters as a whole, so the bottom-centre gravity set in init
	 * is lost unless it is passed in again.
	 */
	public void setTextGravity(int gravity, int bottomMargin) {
		FrameLayout.LayoutParams updatedLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		updatedLayoutParams.gravity = gravity;
		updatedLayoutParams.bottomMargin = bottomMargin;
		textView.setLayoutParams(updatedLayoutParams); 
	}	
	
	public void setFontSize(float textSize) {
		// The size is taken in pixels and scaled by the compatibility ratio: 20 with a ratio of
		// 1.5 gives 30 px.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, CompatibilityTester.compatibilityRatio * textSize);
	}

	public void setAnimationState(IlluminatedImageLayout.AnimationState state) {
		iconImage.setAnimationState(state);
	}
}
