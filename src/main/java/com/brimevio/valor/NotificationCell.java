/*
 * Builds one notification row: a fixed-size image on the left, and beside it a column with the
 * message text above a short row that holds a category icon and the date. The setters fill these
 * views from a NotificationModel after construction, and setIsRead dims the text and image of read
 * items. The cell keeps the model so a click handler can reach it, and the tag set in the
 * constructor lets that handler recognize the view.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.petebevin.markdown.MarkdownProcessor;

public class NotificationCell extends LinearCellView
{
    /**
     * Sizes are design values scaled by the compatibility ratio and truncated to int. With a ratio
     * of 1.5, the image box is 150 by 135, the padding is 6 and the icon row is 42.
     */
    private static final int IMAGE_RATIO_WIDTH = (int) (CompatibilityTester.compatibilityRatio * 100f);
    private static final int IMAGE_RATIO_HEIGHT = (int) (CompatibilityTester.compatibilityRatio * 90f);
    private static final int LAYOUT_PADDING = (int) (CompatibilityTester.compatibilityRatio * 4f);
    private static final int MINICON_RATIO_HEIGHT = (int) (CompatibilityTester.compatibilityRatio * 28f);
    
    /**
     * Read directly by code in the package, such as the click handler that gets the model back
     * from a clicked cell.
     */
    protected NotificationModel mModel;
	private TextView mText;
	private TextView mDate;
	private ImageView mImage;
	private ImageView mMinicon;
	
	public NotificationCell(Context context)
	{
		super(context);
		// NotificationActivity.onClick compares the view's tag with this string before it casts
		// the view to NotificationCell.
		this.setTag("notification_item");
		
		FrameLayout image_container;		
		
		image_container = new FrameLayout(context);
		image_container.setLayoutParams(new LinearLayout.LayoutParams(IMAGE_RATIO_WIDTH, IMAGE_RATIO_HEIGHT));
		
		FrameLayout.LayoutParams layoutParams;
		// These params center the image in its box and are reused for the category icon below.
		layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		
		mImage = new ImageView(context);
		mImage.setScaleType(ImageView.ScaleType.FIT_XY);
		mImage.setLayoutParams(layoutParams);
		
		image_container.addView(mImage);
		addView(image_container);
		
		LinearLayout cellRowLayout = new LinearLayout(context);
		// Weight 1 lets this column take the width left over after the fixed image box.
		cellRowLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,1));
		
		LinearLayout minorLayout = new LinearLayout(context);
		minorLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,1));
		minorLayout.setOrientation(LinearLayout.VERTICAL);		
		int padding = LAYOUT_PADDING;

		
		LinearLayout cellDescriptonLayout = new LinearLayout(context);
		LinearLayout.LayoutParams descriptionLayout = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,1); 
		descriptionLayout.setMargins(padding, padding, padding, 0);
		cellDescriptonLayout.setLayoutParams(descriptionLayout);
		
		mText = new TextView(context);
		LinearLayout.LayoutParams g_layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,1);
		g_layoutParams.gravity = Gravity.CENTER_VERTICAL;
		mText.setLayoutParams(g_layoutParams);
		mText.setTextColor(Color.BLACK);
		mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		mText.setTypeface(ValorTypeface.getTrebuchet());
		mText.setPadding(padding, padding, padding, padding);		
		
		cellDescriptonLayout.addView(mText);		
		minorLayout.addView(cellDescriptonLayout);
		
		LinearLayout reportingCellLayout = new LinearLayout(context);
		reportingCellLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, MINICON_RATIO_HEIGHT));
		reportingCellLayout.setOrientation(LinearLayout.HORIZONTAL);
		reportingCellLayout.setPadding(padding, padding, padding, padding);
				
		mMinicon = new ImageView(context);
		mMinicon.setLayoutParams(layoutParams);
		reportingCellLayout.addView(mMinicon);		
		
		mDate = new TextView(context);
		mDate.setTextColor(Color.GRAY);
		mDate.setPadding(padding, 0, 0, 0);	
		mDate.setTypeface(ValorTypeface.getTrebuchet());
		mDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
		reportingCellLayout.addView(mDate);
		
		minorLayout.addView(reportingCellLayout);
		
		cellRowLayout.addView(minorLayout);
		
		addView(cellRowLayout);
	}
	
	public void setModel(NotificationModel model)
	{
		mModel = model;
	}	
	
	public void setText(String str) 
	{
		// The text is read as Markdown, converted to HTML and shown as styled spans.
		MarkdownProcessor markdown = new MarkdownProcessor();
		final String result = markdown.markdown(str);
		mText.setText(Html.fromHtml(result), TextView.BufferType.SPANNABLE);
	}
	
	public String getText()
	{
		return mText.getText().toString();
	}
	
	public void setImage(Drawable d)
	{
		mImage.setImageDrawable(d);
	}
	
	public void setDate(String str) 
	{
		mDate.setText(str);	
	}
	
	public void setMinicon(Drawable d)
	{
		mMinicon.setImageDrawable(d);
	}
	
	public void setIsRead(Boolean b)
	{
		// Read items get half-opaque text and image (alpha 127 of 255). b is unboxed, so it must
		// not be null.
		mText.setTextColor(b ? Color.argb(127, 0, 0, 0) : Color.BLACK);
		mImage.setAlpha(b ? 127 : 255);
	}	
}
