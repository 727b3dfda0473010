/*
 * A horizontal row of equal or weighted columns, each pairing an icon with a label, is built here.
 * Every constructor turns its arguments into a weights array and a margin and hands them to
 * doLayout, which fills three parallel lists of labels, icons and icon holders in column order.
 * The public setters then reach into those lists by column index. Setters that take arrays stop at
 * whichever is shorter, the array or the column count.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ResourceLayout extends LinearLayout{

	/**
	 * One label per column, in column order; index n here matches index n in images and
	 * imageBoxes.
	 */
	private ArrayList<TextView> texts;
	private ArrayList<ImageView> images;
	/**
	 * The FrameLayout around each icon, kept so addImageAtIndex can stack a second image on it.
	 */
	private ArrayList<ViewGroup> imageBoxes;
	
	public ResourceLayout(Context context, int numCols){
		super(context);
		// The default margin scales the base value 4 by the device ratio, so a ratio of 1.5 gives
		// (int)6.0 = 6 pixels.
		int compatibilityMargin = (int)(CompatibilityTester.compatibilityRatio * 4);
		// Each column gets weight 1, so the row's width is split evenly; numCols of 0 builds an
		// empty row.
		float[] weights = new float[numCols];
		for(int n = 0; n < numCols; n++){
			weights[n] = 1;
		}
		doLayout(context, weights, compatibilityMargin);
	}
	
	public ResourceLayout(Context context, float[] weights){
		super(context);
		int compatibilityMargin = (int)(CompatibilityTester.compatibilityRatio * 4);
		doLayout(context, weights, compatibilityMargin);
	}
	
	public ResourceLayout(Context context, float[] weights, int margin){
		super(context);
		doLayout(context, weights, margin);
	}
	
	public ResourceLayout(Context context, int numCols, int margin){
		super(context);
		float[] weights = new float[numCols];
		for(int n = 0; n < numCols; n++){
			weights[n] = 1;
		}
		doLayout(context, weights, margin);
	}
	
	/**
	 * Builds one column per weight and clears any earlier lists, so calling it twice would add a
	 * second set of columns while the lists keep only the new ones.
	 */
	private void doLayout(Context context, float[] weights, int margin){
		setOrientation(LinearLayout.HORIZONTAL);
		
		LinearLayout column;
		FrameLayout imageBox;
		TextView text;
		ImageView image;
		LayoutParams params;
		
		// column spacing comes from the margin passed in
		int compatibilityMargin = margin;
		texts = new ArrayList<TextView>(weights.length);
		imageBoxes = new ArrayList<ViewGroup>(weights.length);
		images = new ArrayList<ImageView>(weights.length);
		for(int n = 0; n < weights.length; n++){
			column = new LinearLayout(context);
			column.setOrientation(LinearLayout.HORIZONTAL);
			params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, weights[n]);
			// The first column gets no left margin and the last no right margin, so the outer
			// edges stay flush; with margin 4, inner columns get a left margin of 8 and a right
			// margin of 2.
			params.leftMargin = n == 0 ? 0 : (int)(compatibilityMargin / .5f);
			params.rightMargin = n == weights.length - 1 ? 0 : compatibilityMargin / 2;
			column.setLayoutParams(params);
			
			//image
			imageBox = new FrameLayout(context);
			// Weight 0 with WRAP_CONTENT lets the icon take only its own width, leaving the rest
			// to the label.
			imageBox.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 0f));
			image = new ImageView(context);
			image.setTag("resource_image");
			image.setScaleType(ImageView.ScaleType.CENTER);
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 0f);
			params.setMargins(compatibilityMargin,0,0,0);
			image.setLayoutParams(params);
			imageBox.addView(image);
			imageBoxes.add(imageBox);
			images.add(image);
			column.addView(imageBox);
			
			text = new TextView(context);
			text.setTag("resource_text");
			// Weight 1 makes the label take whatever width the icon leaves in the column.
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 1f);
			params.gravity = Gravity.CENTER;
			text.setLayoutParams(params);
			text.setTypeface(ValorTypeface.getTrebuchet());
			text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			texts.add(text);
			column.addView(text);
			addView(column);
		}
	}
	public void setTextsColor(int color){
		for(TextView text : texts){
			text.setTextColor(color);
		}
	}
	public void setTextColor(int index, int color){
		// Indexes past the last column are ignored; a negative index still reaches get and throws.
		if(index < texts.size())
			texts.get(index).setTextColor(color);
	}
	public void setTextsSize(float value){
		for(TextView text : texts){
			// The size is scaled by the device ratio and applied in raw pixels, so 12 at a ratio
			// of 2 gives 24 px.
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (value * CompatibilityTester.compatibilityRatio));
		}
	}
	public void setTypefaces(Typeface typeface){
		for(TextView text : texts){
			text.setTypeface(typeface);
		}
	}
	public void setStrings(String[] newStrings){
		setStrings(newStrings, true);
	}
	/**
	 * leftPad puts one space before each string so the text does not touch the icon.
	 */
	public void setStrings(String[] newStrings, boolean leftPad){
		for(int n = 0; n < newStrings.length && n < texts.size(); n++){
			texts.get(n).setText(leftPad ? " " + newStrings[n] : newStrings[n]);
		}
	}
	public void setImages(String[] names){
		for(int n = 0; n < names.length && n < images.size(); n++){
			images.get(n).setImageDrawable(ImageManager.getImageDrawable(getContext(), names[n]));
		}
	}
	/**
	 * Overlays a second image at the top right of that column's icon holder; the negative right
	 * margin pushes it slightly past the holder's edge. An index outside the column range throws.
	 */
	public void addImageAtIndex(int index, String name){
		ImageView image = new ImageView(getContext());
		image.setImageDrawable(ImageManager.getImageDrawable(getContext(), name));
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.rightMargin = (int)-(CompatibilityTester.compatibilityRatio * 4);
		params.gravity = Gravity.TOP | Gravity.RIGHT;
		image.setLayoutParams(params);
		imageBoxes.get(index).addView(image);
	}
	public void setTextGravity(int gravity){
		LayoutParams params;
		for(TextView text : texts){
			// This replaces each label's params with WRAP_CONTENT and no weight, so labels stop
			// filling the rest of their column.
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.gravity = gravity;
			text.setLayoutParams(params);
		}
	}
}
