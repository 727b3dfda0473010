/*
 * Draws a pair of side-by-side buttons acting as a two-way switch, whose selected side is held in
 * mRightDepressed. setButtonLayout builds both buttons, registers this view as their click
 * listener and paints the starting state by calling onClick(null). A real tap is forwarded to the
 * owning PMActivity and flips the state unless the tap matches the current side. It then repaints
 * both buttons and reports the switch through flipperButtonAction.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

public class FlipperButtons extends LinearLayout implements View.OnClickListener {
	
	/**
	 * true by default; the one-argument constructor keeps it, the other takes it from
	 * buttonDepressed.
	 */
	boolean mRightDepressed = true;
	PMActivity mContext;
	
	Button mLeftButton;
	Button mRightButton;
	
	public FlipperButtons(PMActivity context) {
		super(context);
		
		mContext = context;
		
		setButtonLayout("", "");
	}
	
	public FlipperButtons(PMActivity context, boolean buttonDepressed, String leftTitle, String rightTitle) {
		super(context);
		
		mContext = context;
		mRightDepressed = buttonDepressed;
		
		setButtonLayout(leftTitle, rightTitle);
	}
	
	private void setButtonLayout(String leftTitle, String rightTitle) {
		int paddingSize = (int)(4.0f * CompatibilityTester.compatibilityRatio);
		this.setPadding(paddingSize, 2*paddingSize, paddingSize, 2*paddingSize);
		this.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		this.setOrientation(LinearLayout.HORIZONTAL);

		Typeface tf = ValorTypeface.getTrebuchet();

		mLeftButton = new Button(mContext);
		mLeftButton.setText(leftTitle);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		params.gravity = Gravity.CENTER_VERTICAL;
		
		mLeftButton.setLayoutParams(params);
		mLeftButton.setOnClickListener(this);
		mLeftButton.setTypeface(tf);
		mLeftButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13.0f * CompatibilityTester.compatibilityRatio);
		mLeftButton.setTag("LEFT_FLIPPER");
		mLeftButton.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		
		this.addView(mLeftButton);
		
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		params2.gravity = Gravity.CENTER_VERTICAL;
		mRightButton = new Button(mContext);
		mRightButton.setText(rightTitle);
		mRightButton.setLayoutParams(params2);
		mRightButton.setOnClickListener(this);
		mRightButton.setTypeface(tf);
		mRightButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13.0f * CompatibilityTester.compatibilityRatio);
		mRightButton.setTag("RIGHT_FLIPPER");
		mRightButton.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		
		this.addView(mRightButton);
		
		// Called with null so the buttons get their starting backgrounds and colours without
		// forwarding a click or calling flipperButtonAction.
		onClick(null);
	}

	@Override
	public void onClick(View view) {
		
		if(view != null) {
			
			// The activity sees every tap first, even one that leaves the state unchanged.
			mContext.onClick(view);
			
			// Flips first, then undoes the flip if the tapped side matches the new state: from
			// true, tapping LEFT_FLIPPER reverts to true and returns with no repaint, while
			// tapping RIGHT_FLIPPER leaves it false, repaints and notifies.
			mRightDepressed = !mRightDepressed;
			
			Object tag = view.getTag();
			
			if((mRightDepressed && "RIGHT_FLIPPER".equals(tag)) || (!mRightDepressed && "LEFT_FLIPPER".equals(tag))) {
				
				mRightDepressed = !mRightDepressed;
				return; // don't do anything if nothing's changed!
				
			} 
		}
		
		int darkColor = Color.argb(255, 0, 0, 0);
		// White at alpha 77 of 255, about 30% opacity, used as the shadow colour on whichever
		// button has black text.
		int lightColor = Color.argb(77, 255, 255, 255);
		
		mLeftButton.setBackgroundDrawable(ImageManager.getImageDrawable(getContext(), mRightDepressed ? "left_flipper_btn_d" : "left_flipper_btn"));
		mLeftButton.setTextColor(mRightDepressed ? Color.WHITE : Color.BLACK);
		// The shadow sits 1 px below black text and 1 px above white text, on both buttons.
		mLeftButton.setShadowLayer(0.1f, 0, mRightDepressed ? -1.0f : 1.0f, mRightDepressed ? darkColor : lightColor);
		
		mRightButton.setBackgroundDrawable(ImageManager.getImageDrawable(getContext(), mRightDepressed ? "right_flipper_btn" : "right_flipper_btn_d"));
		mRightButton.setTextColor(mRightDepressed ? Color.BLACK : Color.WHITE);
		mRightButton.setShadowLayer(0.1f, 0, mRightDepressed ? 1.0f : -1.0f, mRightDepressed ? lightColor: darkColor);

		if(view != null) {
			mContext.flipperButtonAction(this);
		}
	}

}
