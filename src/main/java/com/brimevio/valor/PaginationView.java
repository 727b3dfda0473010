/*
 * Builds a horizontal pagination bar in which optional caller-supplied left and right views frame
 * optional first, previous and next image buttons around a centred page counter. Every setter
 * stores its value and then calls buildLayout. That method empties the row and re-adds whichever
 * children currently exist in a fixed order, so a lazily created button lands in its proper slot.
 * The enable and disable methods create a button on first use and afterwards only swap its
 * drawable and clickability. One click listener can be shared by the existing buttons, which are
 * told apart by their string tags.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PaginationView extends LinearCellView {
	View mLeft = null;
	View mRight = null;
	ImageView mGotoFirst = null;
	ImageView mGotoLast = null;
	ImageView mGotoPrev = null;
	ImageView mGotoNext = null;
	TextView mTextDisplay = null;
	/**
	 * The format receives the current page and then the total, in that order; with this default,
	 * page 3 of 10 shows "3/10".
	 */
	String mPageFormat = "%d/%d";
	int mPage = 1;
	/**
	 * Stays zero until setTotalPages is called.
	 */
	int mTotalPages = 0;
	
	public PaginationView(Context context) {
		super(context);
		
		buildLayout();
	}
	
	public PaginationView(Context context, String pageFormat) {
		super(context);
		
		mPageFormat = pageFormat;
		
		buildLayout();
	}
	
	public PaginationView(Context context, String pageFormat, View left) {
		super(context);
		
		mPageFormat = pageFormat;
		mLeft = left;
		
		buildLayout();
	}
	
	public PaginationView(Context context, String pageFormat, View left, View right) {
		super(context);
		
		mPageFormat = pageFormat;
		mLeft = left;
		mRight = right;
		
		buildLayout();
	}
	
	/**
	 * Removing every child first lets this run repeatedly; re-adding a view that is still attached
	 * would throw. The order is left, first, previous, text, next, last, right.
	 */
	private void buildLayout() {
		removeAllViews();
		
		if(mLeft != null) {
			// Scales 4 px by compatibilityRatio and truncates the result, so a ratio of 1.5 gives
			// a 6 px margin on each side.
			int w = (int) (4f * CompatibilityTester.compatibilityRatio);
			
			// Weight 0 keeps side views at their natural width, so the text view, whose weight is
			// 1, takes the leftover space.
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0f);
			lp.setMargins(w, w, w, w);
			lp.gravity = Gravity.CENTER_VERTICAL;
			mLeft.setLayoutParams(lp);
			addView(mLeft);
		}
		
		if(mGotoFirst != null) {
			addView(mGotoFirst);
		}
		
		if(mGotoPrev != null) {
			addView(mGotoPrev);
		}
		
		// The text view is recreated here whenever it is null, so a prior disableTextView lasts
		// only until the next rebuild.
		if(mTextDisplay == null) {
			createText();
		}
		
		addView(mTextDisplay);
		
		if(mGotoNext != null) {
			addView(mGotoNext);
		}
		
		if(mGotoLast != null) {
			addView(mGotoLast);
		}
		
		if(mRight != null) {
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0f);
			mRight.setLayoutParams(lp);
			addView(mRight);
		}
	}
	
	int getPage() {
		return mPage;
	}
	
	/**
	 * Only stores the page and rebuilds; the counter text is written by updateText, which
	 * buildLayout does not call.
	 */
	void setPage(int page) {
		mPage = page;
		buildLayout();
	}
	
	int getTotalPages() {
		return mTotalPages;
	}
	
	/**
	 * Clamps the current page down to the new total: page 5 with a total of 3 becomes page 3, and
	 * a total of 0 makes the page 0. The page is never raised.
	 */
	void setTotalPages(int tp) {
		mTotalPages = tp;
		if(mPage > mTotalPages) {
			mPage = mTotalPages;
		}
		buildLayout();
	}
	
	String getFormat() {
		return mPageFormat;
	}
	
	void setFormat(String fmt) {
		mPageFormat = fmt;
		buildLayout();
	}
	
	/**
	 * Requires the text view to exist; after disableTextView, mTextDisplay is null until a rebuild
	 * creates a new one.
	 */
	void updateText() {
		mTextDisplay.setText(String.format(mPageFormat, mPage, mTotalPages));
	}
	
	TextView getTextView() {
		return mTextDisplay;
	}
	
	void enableTextView() {
		if(mTextDisplay == null) {
			createText();
			buildLayout();
		}
	}
	
	/**
	 * Detaches the text view directly instead of rebuilding, because buildLayout would create it
	 * again.
	 */
	void disableTextView() {
		if(mTextDisplay != null) {
			removeView(mTextDisplay);
			mTextDisplay = null;
		}
	}
	
	View getLeftView() {
		return mLeft;
	}
	
	void setLeftView(View view) {
		mLeft = view;
		buildLayout();
	}
	
	View getRightView() {
		return mRight;
	}
	
	void setRightView(View view) {
		mRight = view;
		buildLayout();
	}
	
	ImageView getGotoFirst() {
		return mGotoFirst;
	}
	
	/**
	 * On first use this creates the button and rebuilds so it sits between the left view and the
	 * previous button; it then shows the active drawable and allows clicks. disableGotoFirst does
	 * the same with the gray drawable and turns clicks off.
	 */
	void enableGotoFirst() {
		if(mGotoFirst == null) {
			createGotoFirst();
			buildLayout();
		}
		
		mGotoFirst.setBackgroundDrawable(ImageManager.getButtonDrawable(getContext(), "brown_first_btn"));
		mGotoFirst.setClickable(true);
	}
	
	void disableGotoFirst() {
		if(mGotoFirst == null) {
			createGotoFirst();
			buildLayout();
		}
		
		mGotoFirst.setBackgroundDrawable(ImageManager.getImageDrawable(getContext(), "gray_first_btn"));
		mGotoFirst.setClickable(false);
	}
	
	ImageView getGotoNext() {
		return mGotoNext;
	}
	
	void enableGotoNext() {
		if(mGotoNext == null) {
			createGotoNext();
			buildLayout();
		}
		
		mGotoNext.setBackgroundDrawable(ImageManager.getButtonDrawable(getContext(), "small_right_btn"));
		mGotoNext.setClickable(true);
	}
	
	void disableGotoNext() {
		if(mGotoNext == null) {
			createGotoNext();
			buildLayout();
		}
		
		mGotoNext.setBackgroundDrawable(ImageManager.getImageDrawable(getContext(), "small_right_gray_btn"));
		mGotoNext.setClickable(false);
	}
	
	ImageView getGotoPrev() {
		return mGotoPrev;
	}
	
	void enableGotoPrev() {
		if(mGotoPrev == null) {
			createGotoPrev();
			buildLayout();
		}
		
		mGotoPrev.setBackgroundDrawable(ImageManager.getButtonDrawable(getContext(), "small_left_btn"));
		mGotoPrev.setClickable(true);
	}
	
	void disableGotoPrev() {
		if(mGotoPrev == null) {
			createGotoPrev();
			buildLayout();
		}
		
		mGotoPrev.setBackgroundDrawable(ImageManager.getImageDrawable(getContext(), "small_left_gray_btn"));
		mGotoPrev.setClickable(false);
	}
	
	
	/**
	 * Reaches only the buttons that exist at call time; a button created later by an enable or
	 * disable call gets no listener until this is called again.
	 */
	public void setOnClickListenerForButtons(OnClickListener click) {
		if(mGotoFirst != null) {
			mGotoFirst.setOnClickListener(click);
		}
		
		if(mGotoLast != null) {
			mGotoLast.setOnClickListener(click);
		}
		
		if(mGotoPrev != null) {
			mGotoPrev.setOnClickListener(click);
		}
		
		if(mGotoNext != null) {
			mGotoNext.setOnClickListener(click);
		}
	}
	
	protected void createGotoFirst() {
		int w = (int) (4f * CompatibilityTester.compatibilityRatio);
		
		mGotoFirst = new ImageView(getContext());
		mGotoFirst.setPadding(w, w, w, w);
		// The tag lets a shared click listener tell which button fired.
		mGotoFirst.setTag("PAGINATION_GOTO_FIRST");
		mGotoFirst.setBackgroundDrawable(ImageManager.getButtonDrawable(getContext(), "brown_first_btn"));
		mGotoFirst.setScaleType(ImageView.ScaleType.CENTER);
		
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0f);
		lp.gravity = Gravity.CENTER;
		lp.setMargins(w,w,w,w);
		mGotoFirst.setLayoutParams(lp);
	}
	
	protected void createGotoPrev() {
		int w = (int) (4f * CompatibilityTester.compatibilityRatio);
		
		mGotoPrev = new ImageView(getContext());
		mGotoPrev.setPadding(w, w, w, w);
		mGotoPrev.setTag("PAGINATION_GOTO_PREV");
		mGotoPrev.setBackgroundDrawable(ImageManager.getButtonDrawable(getContext(), "small_left_btn"));
		mGotoPrev.setScaleType(ImageView.ScaleType.CENTER);
		
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0f);
		lp.setMargins(w,w,w,w);
		lp.gravity = Gravity.CENTER;
		mGotoPrev.setLayoutParams(lp);
	}
	
	protected void createGotoNext() {
		int w = (int) (4f * CompatibilityTester.compatibilityRatio);
		
		mGotoNext = new ImageView(getContext());
		mGotoNext.setPadding(w, w, w, w);
		mGotoNext.setTag("PAGINATION_GOTO_NEXT");
		mGotoNext.setBackgroundDrawable(ImageManager.getButtonDrawable(getContext(), "small_right_btn"));
		mGotoNext.setScaleType(ImageView.ScaleType.CENTER);
		
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0f);
		lp.setMargins(w,w,w,w);
		lp.gravity = Gravity.CENTER;
		mGotoNext.setLayoutParams(lp);
	}
	
	protected void createText() {
		mTextDisplay = new TextView(getContext());
		mTextDisplay.setGravity(Gravity.CENTER);
		
		// Weight 1 with centre gravity lets the counter fill and centre itself in the space
		// between the buttons.
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);
		lp.gravity = Gravity.CENTER;
		mTextDisplay.setLayoutParams(lp);
		
		mTextDisplay.setText(String.format(mPageFormat, mPage, mTotalPages));
		mTextDisplay.setTextColor(Color.WHITE);
		mTextDisplay.setTypeface(ValorTypeface.getTrebuchet());
		// The shadow has a 0.1 radius, is offset one pixel up and is black at alpha 204 of 255.
		mTextDisplay.setShadowLayer(0.1f, 0f, -1f, Color.argb(204, 0, 0, 0));
		// The size is given in raw pixels, so it is not rescaled by the platform's text scaling.
		mTextDisplay.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
	}
	
}
