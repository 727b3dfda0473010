/*
 * Builds a horizontal row of text columns whose widths follow weight ratios, optionally with an
 * icon beside the first column and an arrow image at the right end. Every constructor delegates to
 * setUpCell, which creates one TextView per ratio and keeps them in textViews in column order.
 * setTexts, setTextSize, setTextColor and setGravities then style those views by index after
 * construction. When a drawable is given, the first text view and its icon are wrapped in an inner
 * layout that takes the first column's weight.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class FlexCell extends LinearCellView {

	/**
	 * Holds one TextView per ratio in column order, including the one placed inside the icon
	 * layout, so index i in setTexts and setGravities always addresses column i.
	 */
	private ArrayList<TextView> textViews;
	
	public FlexCell(Context context, int numCells) {
		super(context);
		
		// Builds equal weights, so numCells 3 gives {1,1,1} and each column gets a third of the
		// free width.
		float[] ratios = new float[numCells];
		int index = 0;
		while( index < numCells ) {
			ratios[index] = 1;
			index++;
		}
		
		setUpCell(context, numCells, ratios, false);
	}
	
	public FlexCell(Context context, float[] ratios) {
		super(context);	
		
		setUpCell(context, ratios.length, ratios, false);
	}
	
	public FlexCell(Context context, float[] ratios, boolean includeRightArrow) {
		super(context);	
		
		setUpCell(context, ratios.length, ratios, includeRightArrow);
	}
	
	public FlexCell(Context context, float[] ratios, boolean includeRightArrow, String bmapName) {
		super(context);
		
		setUpCell(context, ratios.length, ratios, includeRightArrow, ImageManager.getImageDrawable(context, bmapName), 0);
	}
	
	public FlexCell(Context context, float[] ratios, boolean includeRightArrow, int drawableResource) {
		super(context);
		
		setUpCell(context, ratios.length, ratios, includeRightArrow, drawableResource > 0 ? context.getResources().getDrawable(drawableResource) : null, 0);
	}
	
	public FlexCell(Context context, float[] ratios, boolean includeRightArrow, int drawableResource, int iconLeftPadding) {
		super(context);
		
		setUpCell(context, ratios.length, ratios, includeRightArrow, drawableResource > 0 ? context.getResources().getDrawable(drawableResource) : null, iconLeftPadding);
	}
	
	private void setUpCell(Context context, int numCells, float[] ratios, boolean includeRightArrow) {
		setUpCell(context, numCells, ratios, includeRightArrow, null, 0);
	}
	
	/**
	 * ratios must hold at least one entry, since ratios[0] is read before the loop. paddingSize is
	 * 4 scaled by compatibilityRatio, so a ratio of 1.5 gives 6 px: every column gets 12 px top
	 * and bottom margins, and only the first gets a 6 px left margin.
	 */
	private void setUpCell(Context context, int numCells, float[] ratios, boolean includeRightArrow, Drawable cellDrawable, int iconLeftPadding) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		
		int paddingSize = (int)(4.0f * CompatibilityTester.compatibilityRatio);
		
		this.setLayoutParams(params);
		this.setPadding(iconLeftPadding, 0, 0, 0);
		
		textViews = new ArrayList<TextView>();
		LinearLayout cellLayout = new LinearLayout(context);
		// This inner layout carries the first column's weight and is added to the row only when a
		// drawable is present.
		cellLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, ratios[0]));

		int index = 0;
		TextView textView = null;
		
		for( float ratio : ratios ) {
			
			textView = new TextView(context);
			
			LinearLayout.LayoutParams innerParams;
			
			// With an icon, the first text view only wraps its content, so the weighted inner
			// layout is what shares width with the other columns.
			if( index == 0 && cellDrawable != null ) {
				innerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			else {
				innerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, ratio);
			}
			
			innerParams.setMargins(index == 0 ? paddingSize : 0, 2 * paddingSize, 0, 2 * paddingSize);
			innerParams.gravity = Gravity.CENTER_VERTICAL;
			
			textView.setLayoutParams(innerParams);
			textView.setTypeface(ValorTypeface.getTrebuchet());
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textViews.add(textView);
						
			if( index == 0 && cellDrawable != null ) {				
				ImageView imageView = new ImageView(context);
				imageView.setImageDrawable(cellDrawable);
				
				LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				iconParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
				imageView.setLayoutParams(iconParams);

				cellLayout.addView(textView);
				cellLayout.addView(imageView);
				
				addView(cellLayout);
			}
			else {
				addView(textView);
			}
			
			index++;
		}
		
		// After the loop textView holds the last column, so only that column gets right padding.
		if( textView != null ) {
			textView.setPadding(0, 0, paddingSize, 0);
		}
		
		// A weight of 0 keeps the arrow at its own width, leaving all spare width to the text
		// columns.
		LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);		
		arrowParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
	
		if( includeRightArrow ) {
			ImageView arrowView = new ImageView(context);
			
			arrowParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			arrowView.setLayoutParams(arrowParams);
			arrowView.setImageDrawable(ImageManager.getImageDrawable(context, "tan_arrow_img"));
			arrowView.setPadding(0, 0, paddingSize, 0);
			
			addView(arrowView);
		}
	}
	
	public void setTexts(String[] texts) {
		
		int index = 0;
		
		// Stops at the shorter of texts and the column count, so extra strings are ignored and
		// extra columns keep their old text.
		while( index < texts.length && index < textViews.size() ) {
			
			TextView view = textViews.get(index);
			view.setText(texts[index]);
			
			index++;
		}
	}
	
	public void setTextSize(float size) {
		
		for( TextView view : textViews ) {
            // size is scaled and set in pixels, so 12 with a ratio of 1.5 becomes 18 px.
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, CompatibilityTester.compatibilityRatio * size);
		}
	}

	public void setTextColor(int color) {

		for( TextView view : textViews ) {
			view.setTextColor(color);
		}
	}

	public void setGravities(int[] gravities) {

		int index = 0;

		// Same bound as setTexts: gravities beyond the column count are ignored.
		while( index < gravities.length && index < textViews.size() ) {

			TextView view = textViews.get(index);
			view.setGravity(gravities[index]);

			index++;
		}
	}
	
}
