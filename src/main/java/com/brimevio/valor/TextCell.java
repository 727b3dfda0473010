/*
 * Builds a cell from a weighted left label, a right label that stays hidden until it has text, and
 * a trailing arrow image, with an optional view placed before them. Every constructor except the
 * AttributeSet one goes through setUpCell, which creates the children, and the other methods
 * assume it has run. The first boolean constructor argument acts in setUpCell as a header flag.
 * The setters restyle both labels together or adjust the arrow.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TextCell extends LinearCellView
{
	private TextView leftText;

	private TextView rightText;

	private ImageView arrow;

	/**
	 * These are the arrow codes that setArrowImage accepts; any other value makes it throw
	 * IllegalStateException.
	 */
	public static final int DARK_ARROW = 0;
	public static final int LIGHT_ARROW = 1;
	public static final int GREEN_ARROW = 2;
	public static final int WHITE_ARROW = 3;
	public static final int NO_ARROW = -1;

	public TextCell(Context context)
	{
		super(context);
		setUpCell(context, false, null, false, NO_ARROW, null);
	}

	public TextCell(Context context, AttributeSet attrs)
	{
		// This constructor builds no children, so leftText, rightText and arrow stay null and the
		// setters throw NullPointerException.
		super(context, attrs);
	}

	public TextCell(Context context, boolean showArrow)
	{
		super(context);
		setUpCell(context, showArrow, null, false, NO_ARROW, null);
	}

	public TextCell(Context context, boolean showArrow, Drawable resource)
	{
		super(context);
		setUpCell(context, showArrow, resource, false, NO_ARROW, null);
	}

	public TextCell(Context context, boolean showArrow, Drawable resource, boolean showBackArrow)
	{
		super(context);
		setUpCell(context, showArrow, resource, showBackArrow, NO_ARROW, null);
	}

	public TextCell(Context context, boolean showArrow, Drawable resource, boolean showBackArrow, int arrowColor)
	{
		super(context);
		setUpCell(context, showArrow, resource, showBackArrow, arrowColor, null);
	}

	public TextCell(Context context, boolean showArrow, Drawable resource, boolean showBackArrow, int arrowColor,
			View imageView)
	{
		super(context);
		setUpCell(context, showArrow, resource, showBackArrow, arrowColor, imageView);
	}

	/**
	 * The first boolean, named showArrow in the constructors, selects header styling here: doubled
	 * vertical padding, bold subheader fonts and, when resource is null, the details_section_div
	 * background with extra top padding.
	 */
	private void setUpCell(Context context, boolean header, Drawable resource, boolean showBackArrow, int arrowColor,
			View imageView)
	{

		LayoutParams linLayoutParams;

		// At a ratio of 1.5 the margin is 6 px. A header then gets 12 px top and bottom, and 24 px
		// top once the default header background adds its extra 12.
		int standardMargin = (int)(4 * CompatibilityTester.compatibilityRatio);

		setPadding(0, (header ? standardMargin * 2 : standardMargin), 0, (header ? standardMargin * 2
				: standardMargin));

		if (imageView != null)
		{
			addView(imageView);
		}

		// Weight 1 lets the left label take all leftover width, which pushes the right label and
		// the arrow to the end of the row.
		linLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
		linLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		// The left margin is dropped when a leading view is given, so the label sits directly
		// against that view.
		linLayoutParams.setMargins((imageView == null ? standardMargin : 0), standardMargin, standardMargin,
				standardMargin);

		leftText = new TextView(context);
		leftText.setLayoutParams(linLayoutParams);
		leftText.setTypeface(ValorTypeface.getTrebuchet());
		leftText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		addView(leftText);

		linLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f);
		linLayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		linLayoutParams.setMargins(standardMargin, standardMargin, standardMargin, standardMargin);

		rightText = new TextView(context);
		rightText.setLayoutParams(linLayoutParams);
		rightText.setTypeface(ValorTypeface.getTrebuchet());
		rightText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		rightText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		// The label starts as GONE rather than INVISIBLE, so an empty right label takes no width;
		// setRightText switches it.
		rightText.setVisibility(View.GONE);
		addView(rightText);

		arrow = new ImageView(context);
		linLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f);
		linLayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		linLayoutParams.setMargins(standardMargin, standardMargin, standardMargin, standardMargin);
		arrow.setLayoutParams(linLayoutParams);

		setArrowImage(arrow, arrowColor);
		arrow.setScaleType(ScaleType.CENTER);
		addView(arrow);
		// INVISIBLE hides the arrow but keeps its width in the row.
		if(!showBackArrow)
		{
			arrow.setVisibility(View.INVISIBLE);
		}
		// the header background asset
		if (header)
		{
			if (resource == null)
			{
				setBackgroundDrawable(ImageManager.getImageDrawable(getContext(), "details_section_div"));
				setPadding(getPaddingLeft(), getPaddingTop() + standardMargin * 2, getPaddingRight(),
						getPaddingBottom());
			}

			leftText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
			rightText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
			leftText.setTypeface(ValorTypeface.getTrebuchetBold());
			rightText.setTypeface(ValorTypeface.getTrebuchetBold());
		}

		// Applied last, a supplied resource replaces any header background set above; the header's
		// extra top padding is added only when resource is null.
		if (resource != null)
			setBackgroundDrawable(resource);

	}

	public TextView getLeftText()
	{
		return leftText;
	}

	public void setLeftText(String text)
	{
		// A null text is ignored and the previous text stays. The Linkifier output is set on the
		// view first, and then linkify acts on that view.
		if (text != null)
		{
			Linkifier lfy = new Linkifier(text);
			String str = lfy.getRegexedText();
			leftText.setText(str);
			lfy.linkify(leftText);
		}
	}

	public TextView getRightText()
	{
		return rightText;
	}

	public void setRightText(String text)
	{
		rightText.setText(text);
		// Null or empty text hides the label with GONE; any other text shows it.
		boolean hasText = (text != null) && (text.length() > 0);
		rightText.setVisibility(hasText ? View.VISIBLE : View.GONE);
	}

	public void setFontSize(float fontSize)
	{
		// fontSize is given unscaled: 12 at a ratio of 1.5 becomes 18 px on both labels.
		leftText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * CompatibilityTester.compatibilityRatio);
		rightText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * CompatibilityTester.compatibilityRatio);
	}

	public void setTextColor(int color)
	{
		leftText.setTextColor(color);
		rightText.setTextColor(color);
	}

	public void setTypeface(Typeface tf)
	{
		leftText.setTypeface(tf);
		rightText.setTypeface(tf);
	}

	public void setLeftTextPadding(int padding1, int padding2, int padding3, int padding4)
	{
		leftText.setPadding(padding1, padding2, padding3, padding4);
	}

	public void setRightTextPadding(int padding1, int padding2, int padding3, int padding4)
	{
		rightText.setPadding(padding1, padding2, padding3, padding4);
	}

	public void setArrowPadding(int padding1, int padding2, int padding3, int padding4)
	{
		if(arrow!=null)
		{
			arrow.setPadding(padding1, padding2, padding3, padding4);
		}
	}

	public LinearLayout.LayoutParams getArrowParams()
	{
		// The cast holds because setUpCell gave the arrow LinearLayout.LayoutParams.
		return (LinearLayout.LayoutParams)arrow.getLayoutParams();
	}

	public void setArrowVisibility(int visibility)
	{
		arrow.setVisibility(visibility);
	}

	public void setArrowImage(ImageView imgView, int arrowColor)
	{
		// Each code loads a named image through ImageManager and NO_ARROW clears the image. An
		// unknown code throws, also during construction, because setUpCell calls this method.
		switch (arrowColor)
		{
			case NO_ARROW:
			{
				imgView.setImageDrawable(null);
			}
			break;

			case DARK_ARROW:
			{
				imgView.setImageDrawable(ImageManager.getImageDrawable(getContext(), "black_arrow_img"));
			}
			break;

			case LIGHT_ARROW:
			{
				imgView.setImageDrawable(ImageManager.getImageDrawable(getContext(), "tan_arrow_img"));
			}
			break;

			case GREEN_ARROW:
			{
				imgView.setImageDrawable(ImageManager.getImageDrawable(getContext(), "quest_collect_arrow_img"));
			}
			break;
			case WHITE_ARROW:
			{
				imgView.setImageDrawable(ImageManager.getImageDrawable(getContext(), "accessory_img"));
			}
			break;
			default:
				throw new IllegalStateException("Invalid arrow type");
		}
	}

}
