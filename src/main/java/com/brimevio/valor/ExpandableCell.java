package com.brimevio.valor;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A cell for one item (a building, a research, a queue) with a header row that shows an arrow,
 * the item's title and a value such as its level, and details below that are built when the cell
 * opens. Subclasses call initLayout from their constructor and build the details in
 * openCellShowContents.
 */
public class ExpandableCell<T> extends LinearCellView {
	protected T mData;
	protected LinearLayout mCellHeader;
	protected TextView mCellHeaderText;
	protected TextView mLevelTV;
	protected ImageView mArrow;
	protected ImageButton mInfoButton;
	/**
	 * Built anew by openCellShowContents on every opening and removed again on closing.
	 */
	protected LinearLayout mCellDetails;
	protected boolean mExpanded = false;

	public ExpandableCell(Context context, T data) {
		super(context);
		mData = data;
		setOrientation(LinearLayout.VERTICAL);
	}

	public ExpandableCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
	}

	/**
	 * A header with an info button.
	 */
	protected void initLayout(String title, String value) {
		initLayout(title, value, true);
	}

	/**
	 * Builds the header: arrow, title, value and, with showInfo, an info button that calls
	 * handleGetInfo. A tap on the header opens the cell; a tap on the arrow opens or closes it.
	 */
	protected void initLayout(String title, String value, boolean showInfo) {
		final int pad = (int)(4 * CompatibilityTester.compatibilityRatio);

		mCellHeader = new LinearLayout(getContext());
		mCellHeader.setOrientation(LinearLayout.HORIZONTAL);
		mCellHeader.setGravity(Gravity.CENTER_VERTICAL);
		mCellHeader.setPadding(pad, pad, pad, pad);
		mCellHeader.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mCellHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleCellExpansion("cell", true);
			}
		});

		mArrow = new ImageView(getContext());
		LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		arrowParams.gravity = Gravity.CENTER_VERTICAL;
		mArrow.setLayoutParams(arrowParams);
		mArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleCellExpansion("arrow", true);
			}
		});
		updateArrow();
		mCellHeader.addView(mArrow);

		mCellHeaderText = new TextView(getContext());
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		titleParams.gravity = Gravity.CENTER_VERTICAL;
		mCellHeaderText.setLayoutParams(titleParams);
		mCellHeaderText.setPadding(pad, 0, pad, 0);
		mCellHeaderText.setTypeface(ValorTypeface.getTrebuchet());
		mCellHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		mCellHeaderText.setTextColor(Color.WHITE);
		mCellHeaderText.setShadowLayer(0.2f, 0.0f, -1, Color.argb(77, 0, 0, 0));
		mCellHeaderText.setText(title);
		mCellHeader.addView(mCellHeaderText);

		mLevelTV = new TextView(getContext());
		LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		valueParams.gravity = Gravity.CENTER_VERTICAL;
		mLevelTV.setLayoutParams(valueParams);
		mLevelTV.setPadding(pad, 0, pad, 0);
		mLevelTV.setTypeface(ValorTypeface.getTrebuchet());
		mLevelTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		mLevelTV.setTextColor(Color.WHITE);
		mLevelTV.setShadowLayer(0.2f, 0.0f, -1, Color.argb(77, 0, 0, 0));
		mLevelTV.setText(value);
		mCellHeader.addView(mLevelTV);

		if (showInfo) {
			mInfoButton = new ImageButton(getContext());
			LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			infoParams.gravity = Gravity.CENTER_VERTICAL;
			infoParams.rightMargin = pad;
			mInfoButton.setLayoutParams(infoParams);
			mInfoButton.setBackgroundDrawable(ImageManager.getButtonDrawable(getContext(), "portal_info_btn"));
			mInfoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleGetInfo();
				}
			});
			mCellHeader.addView(mInfoButton);
		}

		addView(mCellHeader, 0);
	}

	/**
	 * Shows the details built into mCellDetails. Subclasses build them first and then call this.
	 */
	protected void openCellShowContents(T data) {
		if (mCellDetails != null && mCellDetails.getParent() == null) {
			addView(mCellDetails);
		}
	}

	/**
	 * A closed cell opens for any handler, with freshly built details. An open cell closes only
	 * for "arrow" or "expandButton", so other taps on the cell never close it. With
	 * notifyClickListener the screen plays its click sound.
	 */
	protected void handleCellExpansion(String handlerName, boolean notifyClickListener) {
		if (!mExpanded) {
			playClick(notifyClickListener);
			if (mCellDetails != null) {
				removeView(mCellDetails);
				mCellDetails = null;
			}
			mExpanded = true;
			openCellShowContents(mData);
		} else if ("arrow".equals(handlerName) || "expandButton".equals(handlerName)) {
			playClick(notifyClickListener);
			if (mCellDetails != null) {
				removeView(mCellDetails);
				mCellDetails = null;
			}
			mExpanded = false;
		}
		updateArrow();
	}

	/**
	 * Plays the click sound; subclasses add what the info button shows.
	 */
	protected void handleGetInfo() {
		playClick(true);
	}

	private void playClick(boolean notifyClickListener) {
		if (notifyClickListener && getContext() instanceof PMActivity) {
			// A null view only plays the click sound.
			((PMActivity) getContext()).onClick(null);
		}
	}

	private void updateArrow() {
		if (mArrow != null) {
			mArrow.setImageDrawable(ImageManager.getImageDrawable(getContext(), mExpanded ? "expanded_arrow_btn" : "expand_arrow_btn"));
		}
	}
}
