/*
 * A LinearCellView row holding one ImageView per image name, each sharing equal weight so the
 * images split the row evenly. The first constructor shows each image as content with margins on
 * all sides, and the second shows it as the view background with only top and bottom margins.
 * setImagesVisible applies one visibility to every image.
 */
package com.brimevio.valor;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class ImagesCellView extends LinearCellView {
	
	private ArrayList<ImageView> imageArray;
	
	public ImagesCellView(Context context, String[] imageArray, float weight) {
		super(context);
		// Margins are scaled by the compatibility ratio; at 1.5 the side margin is 3 px and the
		// top margin 6 px after truncation.
		int margin = (int)(2 * CompatibilityTester.compatibilityRatio);
		int topMargin = (int)(4 * CompatibilityTester.compatibilityRatio);
		
		this.imageArray = new ArrayList<ImageView>(imageArray.length);
		
		// One LayoutParams object is shared by every ImageView, and each has weight 1, so n images
		// each get 1/n of the width.
		LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		imageViewLayoutParams.setMargins(margin, topMargin, margin, topMargin);
		for (String curImageName : imageArray) {
			ImageView curImageView = new ImageView(context);
			curImageView.setImageDrawable(ImageManager.getImageDrawable(context, curImageName));
			curImageView.setLayoutParams(imageViewLayoutParams);
			this.imageArray.add(curImageView);
			addView(curImageView);
		}
	}
	
	public ImagesCellView(Context context, String[] imageArray)
	{
		super(context);
		int margin = (int)(4 * CompatibilityTester.compatibilityRatio);
		this.imageArray = new ArrayList<ImageView>(imageArray.length);
		
		LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		imageViewLayoutParams.setMargins(0, margin, 0, margin);
		for (String curImageName : imageArray) {
			ImageView curImageView = new ImageView(context);
			// As a background the image is stretched to the view's bounds rather than drawn as
			// scaled content.
			curImageView.setBackgroundDrawable(ImageManager.getImageDrawable(context, curImageName));
			this.imageArray.add(curImageView);
			curImageView.setLayoutParams(imageViewLayoutParams);
			addView(curImageView);
		}
	}
	
	public void setImagesVisible(int visible) {
		for (ImageView curImageView : imageArray) {
			curImageView.setVisibility(visible);
		}
	}
}
