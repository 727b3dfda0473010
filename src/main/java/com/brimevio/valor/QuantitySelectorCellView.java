/*
 * Builds a framed row for choosing a quantity: a "Buy" label on the left, a centred group of minus
 * button, numeric field and plus button, and a "Max" button on the right. All three buttons send
 * their clicks to the owning activity, which tells them apart by the tags "decrement", "increment"
 * and "max"; the cell keeps no count itself. The constructor sets no images on the minus and plus
 * views, so they show nothing until setMinusEnabled and setPlusEnabled are called.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class QuantitySelectorCellView extends FrameCellView
{

	private ImageView 		increment;
	private ImageView 		decrement;
	private TextView		leftText;
	ValorEditText			editText;

	public QuantitySelectorCellView(PMActivity activity)
	{
		super(activity);
		
		// Base spacing of 4 scaled by the device ratio; the cell uses twice this vertically and
		// once horizontally.
		int pad = (int) (CompatibilityTester.compatibilityRatio * 4);
		
		FrameLayout.LayoutParams qLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	
		setLayoutParams(qLp);
		setPadding(pad, pad*2, pad, pad*2);
		
		leftText = new TextView(activity);
		leftText.setText("Buy");
		leftText.setTextColor(Color.WHITE);
		leftText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		leftText.setTypeface(ValorTypeface.getTrebuchet());
		FrameLayout.LayoutParams tLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tLp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		leftText.setLayoutParams(tLp);
		addView(leftText);
		
		LinearLayout fl = new LinearLayout(activity);
		// Gravity CENTER keeps the minus, field and plus group in the middle of the frame, between
		// the label and the Max button.
		fl.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		// One params object is shared by the minus view, the field and the plus view, so changing
		// it affects all three.
		LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		iconLp.gravity = Gravity.CENTER_VERTICAL;
		
		decrement = new ImageView(activity);
		decrement.setLayoutParams(iconLp);
		decrement.setTag("decrement");
		decrement.setPadding(pad,pad,pad,pad);
		decrement.setOnClickListener(activity);
		fl.addView(decrement);
		
		editText = new ValorEditText(activity);
		// Raw input type 2 is InputType.TYPE_CLASS_NUMBER, which requests a numeric keyboard.
		editText.setRawInputType(2);
		InputFilter[] FilterArray = new InputFilter[2];
		// The length filter allows at most three characters, so the largest value that can be
		// typed is 999; the number filter from ValorEditText limits which characters are accepted.
		FilterArray[0] = new InputFilter.LengthFilter(3);
		FilterArray[1] = ValorEditText.getNumberFilter();
		editText.setFilters(FilterArray);
		editText.setLayoutParams(iconLp);
		// Fixing both minimum and maximum width at three ems keeps the group from resizing as
		// digits are typed.
		editText.setMaxEms(3);
		editText.setMinEms(3);
		
		editText.setGravity(Gravity.CENTER);
		
		fl.addView(editText);
		
		increment = new ImageView(activity);
		increment.setLayoutParams(iconLp);
		increment.setTag("increment");
		increment.setPadding(pad, pad, pad, pad);
		increment.setOnClickListener(activity);
		fl.addView(increment);
		
		addView(fl);
		
		TextView maxButton = new TextView(activity);
		maxButton.setBackgroundDrawable(ImageManager.getButtonDrawable(activity, "mini_brown_btn"));
		maxButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		maxButton.setText("Max");
		maxButton.setGravity(Gravity.CENTER);
		maxButton.setTextColor(Color.BLACK);
		maxButton.setShadowLayer((float) 0.1, 0, 1, Color.argb(77, 255, 255, 255));
		maxButton.setTypeface(ValorTypeface.getTrajan());
		FrameLayout.LayoutParams btnLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		btnLp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		maxButton.setLayoutParams(btnLp);
		maxButton.setTag("max");
		maxButton.setOnClickListener(activity);
		addView(maxButton);
	
	}
	
	public void setMinusEnabled(boolean enabled)
	{
		// Only the image changes; the click listener stays attached either way, so the activity
		// must check the limits itself.
		decrement.setImageDrawable(ImageManager.getButtonDrawable(getContext(),
				(enabled) ? "minus_btn" : "minus_gray"));
	}

	public void setPlusEnabled(boolean enabled)
	{
		increment.setImageDrawable(ImageManager.getButtonDrawable(getContext(),
				(enabled) ? "plus_btn" : "plus_gray_btn"));
	}
	
	public void setLeftTextColor(int color)
	{
		leftText.setTextColor(color);
	}

}
