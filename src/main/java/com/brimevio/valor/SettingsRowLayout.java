/*
 * A horizontal row that pairs a stretching label with a checkbox on the right and is used for
 * boolean settings. Click listeners go to the checkbox rather than the row.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SettingsRowLayout extends LinearCellView 
{
	private CheckBox mCheckbox;
	private TextView mSettingText;
	private Context mCtx;
	private boolean mCheckBoxOn = false;
	
	public SettingsRowLayout(Context ctx, boolean checkboxOn) 
	{
		super(ctx);
		
		mCtx = ctx;
		mCheckBoxOn = checkboxOn;
		
		// Scales 4 by the compatibility ratio and truncates: a ratio of 1.5 gives 6.
		int pad = (int) (CompatibilityTester.compatibilityRatio * 4.0F);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setPadding(0,pad,0,pad);
		this.setLayoutParams(params);
		
		mSettingText = new TextView(mCtx);
		mSettingText.setPadding(pad,pad,0,pad);
		mSettingText.setTextColor(Color.BLACK);
	    mSettingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
	    mSettingText.setTypeface(ValorTypeface.getTrebuchet());
		// Weight 1 lets the label take the remaining width, pushing the checkbox to the right
		// edge.
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		mSettingText.setLayoutParams(params);
		this.addView(mSettingText);
		
		mCheckbox = new CheckBox(mCtx);
		// A new CheckBox starts unchecked, so only the true case needs setting.
		if (mCheckBoxOn)
			mCheckbox.setChecked(mCheckBoxOn);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		params.setMargins(0, pad, 0, pad);
		mCheckbox.setLayoutParams(params);
		this.addView(mCheckbox);
	}
	
	protected CheckBox getCheckbox()
	{
		return mCheckbox;
	}
	
	protected void setText(String text)
	{
		mSettingText.setText(text);
	}
	
	/**
	 * Forwarded to the checkbox, so taps on the label do nothing and the listener's view is always
	 * the CheckBox.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener l) 
	{
		mCheckbox.setOnClickListener(l);
	}
}
