/*
 * Lays out one horizontal header row with a translated You Own label, a gold coin icon, the gold
 * count and a get-more-gold button. Only the constructor taking a PMActivity builds this row; the
 * AttributeSet constructor leaves the cell empty. The button carries the GOLD_PAGE tag and sends
 * its clicks to the hosting PMActivity.
 */
package com.brimevio.valor;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

/**
 * Header row showing the amount of gold owned and a button to get more gold.
 */
public class GoldHeaderCell extends LinearCellView
{
	public static final String GOLD_PAGE = "gold_page";
	protected void doLayout (int numberOfGold, int txtColor)
	{
		// Padding and text size scale with the compatibility ratio: at a ratio of 1.5, pad is 6 px
		// and the text is 18 px.
		int pad = (int) (4.0f * CompatibilityTester.compatibilityRatio);
				
		LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		parms.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
		
		TextView ownedGold = new TextView(getContext());
		ownedGold.setText(Translator.translate("You Own:"));
		ownedGold.setTextColor(txtColor);
		ownedGold.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12.0f * CompatibilityTester.compatibilityRatio);
		ownedGold.setPadding(pad, pad, 0, pad);	
		ownedGold.setTypeface(ValorTypeface.getTrebuchet());
		ownedGold.setLayoutParams(parms);
		addView(ownedGold);
		
		ImageView goldIcon = new ImageView(getContext());		 
		LinearLayout.LayoutParams icon = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		icon.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
		icon.setMargins(pad, pad, pad, pad);
		goldIcon.setLayoutParams(icon);
		//Set our image drawable
	    goldIcon.setBackgroundDrawable(ImageManager.getImageDrawable(getContext(), "gold_coins"));
		addView(goldIcon);
		
		TextView numberOfGoldText = new TextView(getContext());
		// Weight 1 gives the count all leftover width, which pushes the button to the far end of
		// the row.
		LinearLayout.LayoutParams goldParms = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
		goldParms.gravity = Gravity.CENTER_VERTICAL;
		numberOfGoldText.setText(Integer.toString(numberOfGold));
		numberOfGoldText.setTextColor(txtColor);
		numberOfGoldText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12.0f * CompatibilityTester.compatibilityRatio);
		numberOfGoldText.setLayoutParams(goldParms);
		numberOfGoldText.setTypeface(ValorTypeface.getTrebuchet());
		addView(numberOfGoldText);
		
		
		ImageView leftBtnImage = new ImageView(getContext());
		// The label and the button share one LayoutParams object, so changing its gravity or size
		// affects both.
		leftBtnImage.setLayoutParams(parms);
		leftBtnImage.setBackgroundDrawable(ImageManager.getButtonDrawable(getContext(), "get_more_gold_button"));
		// The cast requires the cell to live in a PMActivity, and the constructor's parameter type
		// ensures that.
		leftBtnImage.setOnClickListener((PMActivity) getContext());
		leftBtnImage.setTag(GOLD_PAGE);
		leftBtnImage.setPadding(0, pad, 0, pad);
		addView(leftBtnImage);
	}
	
	
	public GoldHeaderCell(Context context, AttributeSet attrs)
	{
		super(context, attrs);	
	}
	
	public GoldHeaderCell(PMActivity context, int numberOfGold, int txtColor)
	{
		super(context);
		doLayout (numberOfGold, txtColor);
	}


}
