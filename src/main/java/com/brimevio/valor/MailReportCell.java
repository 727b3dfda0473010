/*
 * Builds one list row for a mail or report: a new-item marker, a title with an optional subject
 * beneath it, a date above a time, and a right-hand image. The constructor adds these four
 * children in that order, using one text color, typeface and font size, and the setters later
 * change only text, visibility or drawables. The subject line starts hidden and appears only once
 * setSubject receives non-empty text.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MailReportCell extends LinearCellView
{
	private TextView mTitle;
	private TextView mSubject;
	private TextView mTime;
	private TextView mDate;
	private ImageView mReadImage;
	private ImageView mImage;
	
	public MailReportCell(Context context)
	{
		super(context);
		
		final int TEXT_COLOR = context.getResources().getColor(R.color.newScrollColor);
		final Typeface trebuchet = ValorTypeface.getTrebuchet();
		
		// Scaled padding truncated to whole pixels; a ratio of 2.0 gives 8 px margins around both
		// images.
		final int CELL_PADDING = (int) (4 * CompatibilityTester.compatibilityRatio);
		
		mReadImage = new ImageView(context);
		LinearLayout.LayoutParams typeImageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		typeImageParams.gravity = Gravity.CENTER;
		typeImageParams.setMargins(CELL_PADDING,CELL_PADDING,CELL_PADDING,CELL_PADDING);
		mReadImage.setLayoutParams(typeImageParams);
		// The marker is visible by default, so a row shows as unread until setRead(true) is
		// called.
		mReadImage.setImageDrawable(ImageManager.getImageDrawable(context, "mail_report_new_img"));
		addView(mReadImage);
		
		LinearLayout titles = new LinearLayout(context);
		titles.setOrientation(LinearLayout.VERTICAL);
		// Weight 1 lets the title column take whatever width the images and the date column leave
		// over.
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		titleParams.gravity = Gravity.CENTER_VERTICAL;
		titles.setLayoutParams(titleParams);
		mTitle = new TextView(context);
		mTitle.setGravity(Gravity.CENTER_VERTICAL);
		mTitle.setTextColor(TEXT_COLOR);
		mTitle.setTypeface(trebuchet);
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		mTitle.setPadding(0, CELL_PADDING, CELL_PADDING, CELL_PADDING);
		titles.addView(mTitle);
		
		mSubject = new TextView(context);
		mSubject.setTextColor(TEXT_COLOR);
		mSubject.setTypeface(trebuchet);
		mSubject.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		mSubject.setPadding(0, 0, CELL_PADDING, CELL_PADDING);
		mSubject.setVisibility(View.GONE);
		titles.addView(mSubject);
		
		addView(titles);
		
		LinearLayout times = new LinearLayout(context);
		times.setOrientation(LinearLayout.VERTICAL);
		
		mDate = new TextView(context);
		mDate.setTextColor(TEXT_COLOR);
		mDate.setTypeface(trebuchet);
		mDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		// Extra top padding on the date and extra bottom padding on the time push the pair away
		// from the row's edges.
		mDate.setPadding(CELL_PADDING, CELL_PADDING * 2, 0, 0);
		times.addView(mDate);
		
		mTime = new TextView(context);
		mTime.setTextColor(TEXT_COLOR);
		mTime.setTypeface(trebuchet);
		mTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		mTime.setGravity(Gravity.RIGHT);
		mTime.setPadding(CELL_PADDING, 0, 0, CELL_PADDING * 2);
		times.addView(mTime);
		
		addView(times);
		
		mImage = new ImageView(context);
		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		imageParams.gravity = Gravity.CENTER;
		imageParams.setMargins(CELL_PADDING,CELL_PADDING,CELL_PADDING,CELL_PADDING);
		mImage.setLayoutParams(imageParams);
		mImage.setImageDrawable(ImageManager.getImageDrawable(context, "tan_arrow_img"));
		addView(mImage);
	}
	
	public void setTitle(String title)
	{
		mTitle.setText(title);
	}
	
	public String getTitle()
	{
		return mTitle.getText().toString();
	}
	
	public void setTime(String time)
	{
		mTime.setText(time);
	}
	
	public void setDate(String date)
	{
		mDate.setText(date);
	}
	
	public void setTitleColor(int color)
	{
		mTitle.setTextColor(color);
	}
	
	public void setSubject(String subject)
	{
		// Null or empty text hides the line but keeps the earlier text, so getSubject can still
		// return the previous subject.
		if (subject == null || subject.equals("")) {
			mSubject.setVisibility(View.GONE);
		} else {
			mSubject.setText(subject);
			mSubject.setVisibility(View.VISIBLE);
		}
	
	}
	
	public String getSubject()
	{
		return mSubject.getText().toString();
	}
	
	public void setRead(Boolean read)
	{
		// INVISIBLE rather than GONE keeps the marker's space, so titles line up whether a row is
		// read or not; a null argument throws on unboxing.
		mReadImage.setVisibility((read) ? View.INVISIBLE : View.VISIBLE);
	}
	
	public void setRightImage(String resourceName)
	{
		// The width is set to 20 scaled pixels on every call, even when the drawable is left
		// unchanged.
		mImage.getLayoutParams().width = (int) (20 * CompatibilityTester.compatibilityRatio);
		
		// A null name, or a name for which ImageManager returns no drawable, keeps the current
		// image.
		if (resourceName != null) {
			Drawable d = ImageManager.getImageDrawable(getContext(), resourceName);
			
			if (d != null) {
				mImage.setImageDrawable(d);
			}
		}
	}
}
