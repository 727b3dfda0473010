/*
 * Shows a row of centered labels, one for each string in texts. The labels are kept in textArray
 * so the two setters can recolor or resize all of them at once; an empty array adds no labels.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class TextsCellView extends LinearCellView
{
	private ArrayList<TextView> textArray;

	public TextsCellView(Context context, String[] texts)
	{
		super(context);

		int standardMargin = (int)(4 * CompatibilityTester.compatibilityRatio);
		Typeface tf = ValorTypeface.getTrebuchet();
		this.textArray = new ArrayList<TextView>(texts.length);
		// One params object is shared by every label, giving each the same weight and a doubled
		// vertical margin. Changing it through one label changes it for all of them.
		LayoutParams linLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);	
		linLayoutParams.setMargins(0, standardMargin*2, 0, standardMargin*2);
		
		for (String text : texts)
		{
			TextView textView = new TextView(context);
			textView.setGravity(Gravity.CENTER);
			textView.setTypeface(tf);
			textView.setText(text);
			textArray.add(textView);
			textView.setLayoutParams(linLayoutParams);
			addView(textView);
		}
	}

	public void setTextsColor(int color)
	{
		for (TextView tv : textArray)
		{
			tv.setTextColor(color);
		}
	}

	public void setFontSize(float fontSize)
	{
		for (TextView tv : textArray)
		{
			// A size of 10 at a ratio of 1.5 becomes 15 px on every label.
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * CompatibilityTester.compatibilityRatio);
		}
	}
}
