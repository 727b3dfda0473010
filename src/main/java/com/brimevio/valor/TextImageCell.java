/*
 * Lays out a row from optional pieces: a weighted text label, a rotated tutorial arrow, up to two
 * icons and a trailing drill arrow. setUpCell adds them in a fixed order: label (unless it goes
 * after the image), tutorial arrow, first icon, label (if it goes after), second icon, drill
 * arrow. The image setters act on imageView, which holds the last icon created, and
 * setArrowVisibility needs a drillable cell.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * This is a versatile Cell View. It can be configured to display an icon next to
 * the text. It can also be configured to be drillable, which displays an arrow to the right
 * of the text. The view can also be configured to display the text either before or after the icon
 * image. Another icon can be enabled to display after the text.
 */
public class TextImageCell extends LinearCellView
{

	private TextView textView;

	private ImageView imageView;

	private ImageView arrow;

	/**
	 * Recorded so isDrillable can report whether the drill arrow was created.
	 */
	private boolean drillable;

	public TextImageCell(Context context, String imageName)
	{
		super(context);
		setUpCell(context, imageName, false, false, false, false, null);
	}

	public TextImageCell(Context context, String imageName, boolean drillable, boolean textAfterImage,
			boolean leadingTutorialArrow)
	{
		super(context);
		setUpCell(context, imageName, drillable, textAfterImage, leadingTutorialArrow, false, null);
	}

	public TextImageCell(Context context, String imageName, boolean drillable)
	{
		super(context);
		setUpCell(context, imageName, drillable, false, false, false, null);
	}

	public TextImageCell(Context context, String imageName, boolean drillable, boolean textAfterImage)
	{
		super(context);
		setUpCell(context, imageName, drillable, textAfterImage, false, false, null);
	}

	public TextImageCell(Context context, String firstImageName, boolean drillable, boolean textAfterImage,
			boolean useSecondIcon, String secondImageName)
	{
		super(context);
		setUpCell(context, firstImageName, drillable, textAfterImage, false, useSecondIcon, secondImageName);
	}

	private void setUpCell(Context context, String imageName, boolean drillable, boolean textAfterImage,
			boolean leadingTutorialArrow, boolean useSecondIcon, String secondImageName)
	{

		this.drillable = drillable;
		// At a ratio of 2.0 this is 8 px, used for the row's vertical padding and around the label
		// and the icons.
		int padding = (int)(4.0f * CompatibilityTester.compatibilityRatio);
		// Weight 1 with full height lets the label fill the leftover width while the icons and
		// arrows keep their natural size.
		LayoutParams linLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1.0f);

		setPadding(0, padding, 0, padding);

		linLayoutParams.gravity = Gravity.LEFT;

		textView = new TextView(context);
		textView.setPadding(padding, padding, padding, padding);
		textView.setLayoutParams(linLayoutParams);
		textView.setGravity(Gravity.LEFT| Gravity.CENTER_VERTICAL);
		textView.setTypeface(ValorTypeface.getTrebuchet());
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());

		// With an image, textAfterImage false gives the order label then icon, and true gives icon
		// then label.
		if (!textAfterImage)
		{
			addView(textView);
		}

		if (leadingTutorialArrow)
		{
			TutorialArrow tutorialArrow = new TutorialArrow(context);
			tutorialArrow.rotateArrow(90.0f);

			linLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			linLayoutParams.gravity = Gravity.CENTER_VERTICAL;

			tutorialArrow.setLayoutParams(linLayoutParams);
			addView(tutorialArrow);
			// prepAnimation runs only after the arrow has been attached to this row.
			tutorialArrow.prepAnimation();
		}

		// A null imageName adds no first icon, and imageView stays null unless a second icon
		// follows.
		if (imageName != null)
		{

			linLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f);

			linLayoutParams.gravity = Gravity.CENTER_VERTICAL;

			imageView = new ImageView(context);
			imageView.setLayoutParams(linLayoutParams);
			imageView.setImageDrawable(ImageManager.getImageDrawable(context, imageName));

			imageView.setPadding(padding, padding, padding, padding);

			addView(imageView);
		}

		if (textAfterImage)
		{
			addView(textView);
		}

		if (useSecondIcon)
		{
			linLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f);

			linLayoutParams.gravity = Gravity.CENTER_VERTICAL;

			// Reassigning imageView means later calls to setImageAlpha, setImagePadding and
			// setImageDimensions affect the second icon, not the first.
			imageView = new ImageView(context);
			imageView.setLayoutParams(linLayoutParams);
			imageView.setImageDrawable(ImageManager.getImageDrawable(context, secondImageName));

			imageView.setPadding(padding, padding, padding, padding);

			addView(imageView);

		}

		if (drillable)
		{
			linLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f);

			linLayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

			arrow = new ImageView(context);
			arrow.setLayoutParams(linLayoutParams);
			arrow.setImageDrawable(ImageManager.getImageDrawable(context, "tan_arrow_img"));

			arrow.setPadding(0, 0, padding, 0);

			addView(arrow);
		}

	}

	public void setTextSize(float fontSize)
	{
		// fontSize is given unscaled: 14 at a ratio of 2.0 becomes 28 px.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * CompatibilityTester.compatibilityRatio);
	}

	public void setTextFont(Typeface tf)
	{
		textView.setTypeface(tf);
	}

	public void setText(String text)
	{
		textView.setText(text);
	}

	void setTextColor(int color)
	{
		textView.setTextColor(color);
	}

	public boolean isDrillable()
	{
		return drillable;
	}

	public void setImageAlpha(int alpha)
	{
		// Takes 0 to 255 and needs an icon, because imageView is null when none was created.
		imageView.setAlpha(alpha);
	}

	public void setImagePadding(int padding1, int padding2, int padding3, int padding4)
	{
		imageView.setPadding(padding1, padding2, padding3, padding4);
	}

	/**
	 * arrow exists only for drillable cells, so on any other cell this throws
	 * NullPointerException.
	 */
	public void setArrowVisibility(int visibility)
	{
		arrow.setVisibility(visibility);
	}

	public int getImageWidth()
	{
		int result = 0;
		// Returns 0 when there is no icon or no drawable; otherwise it returns the drawable's own
		// width before any scaling.
		if (imageView != null && imageView.getDrawable() != null)
		{
			result = imageView.getDrawable().getIntrinsicWidth();
		}
		return result;
	}

	public void setImageDimensions(int width, int margins)
	{
		// Makes the icon a width-by-width square, scaled down to fit if needed, with horizontal
		// margins only. The existing params object is changed in place rather than replaced.
		imageView.setScaleType(ScaleType.CENTER_INSIDE);

		LayoutParams imageLayoutParams = (LayoutParams)imageView.getLayoutParams();
		imageLayoutParams.width = width;
		imageLayoutParams.height = width;
		imageLayoutParams.setMargins(margins, 0, margins, 0);
	}

}
