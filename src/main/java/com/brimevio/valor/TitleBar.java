/*
 * Builds the app's header bar: a centered title with an optional subtitle, a left button, and on
 * the right a date/time stack with an optional settings button. Each constructor stores its
 * options in fields, then calls init(), which builds the child views from those fields, and
 * setTime(), which formats the starting date and time. setTime() also registers a ticker on the
 * activity's per-second timer, and the ticker rewrites the date and time views on each tick.
 * Because tick() writes to mDateView and mTimeView, it relies on init() having created them.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TitleBar extends FrameLayout {
	public static final String FORUM_URL = "http://community.example";
	
	protected PMActivity mCtx;

	protected View mCenterView;
	protected TextView mDateView, mTimeView;
	protected String mTitle = "";
	protected String mSubTitle;

	protected String mDate = "11/11/11";
	protected String mTime = "23:23:23";
	protected boolean mShowBackButton    = false;
	protected boolean mShowHelp          = true;
	protected boolean showBack           = true;
	private boolean mShowSettings       = true;
	protected Drawable leftButtonResource;
	/**
	 * Milliseconds added to System.currentTimeMillis() for every date and time this bar shows; the
	 * constructor that takes a right image name never sets it, so it stays 0 there.
	 */
	protected long mTimeDelta;
	/**
	 * Kept so cleanUp() can drop the reference; it never reports finished, so the timer keeps it
	 * until removed elsewhere.
	 */
	protected PerSecondTimerTask.Ticker mUpdateTimeTask;
	protected String mRightImageName;
	protected Class mRightClass;

	public ImageButton leftButton;
	/**
	 * The settings button's drawable, stored after a click so update() can later clear the press
	 * filter from it.
	 */
	protected Drawable drawableUndoFilter;

	/**
	 * @param timeDelta Time Offset from UTC
	 */
	public TitleBar(PMActivity ctx, String title, long timeDelta) {
		super(ctx);
		mCtx = ctx;
		// A null title becomes "" because init() calls mTitle.length() and measures the text when
		// fitting the title.
		mTitle = title == null ? "" : title;
		mTimeDelta = timeDelta;
		// init() runs before setTime() here, so the title-fitting step measures mDate while it
		// still holds its initial field value rather than today's date.
		init(true);
		setTime();
	}

	public TitleBar(PMActivity ctx, String title, long timeDelta, int drawable) {
		super(ctx);
		mCtx = ctx;
		mTitle = title == null ? "" : title;
		mTimeDelta = timeDelta;
		leftButtonResource = getResources().getDrawable(drawable);
		// Here setTime() runs first, so init() measures the real formatted date; both orders give
		// an eight-character MM/dd/yy-shaped string.
		setTime();
		init(true);
	}

	public TitleBar(PMActivity ctx, String title, long timeDelta, int drawable, String subTitle) {
		super(ctx);
		mCtx = ctx;
		mTitle = title == null ? "" : title;
		mSubTitle = subTitle;
		mTimeDelta = timeDelta;
		leftButtonResource = getResources().getDrawable(drawable);
		setTime();
		init(true);
	}
	
	public TitleBar(PMActivity ctx, String title, long timeDelta, String imageName, String subTitle) {
		super(ctx);
		mCtx = ctx;
		mTitle = title == null ? "" : title;
		mSubTitle = subTitle;
		mTimeDelta = timeDelta;
		leftButtonResource = ImageManager.getImageDrawable(ctx, imageName);
		setTime();
		init(true);
	}

	/**
	 * @param showSettings - if false, no settings button is shown on the right side of TB
	 */
	public TitleBar(PMActivity ctx, String title, long timeDelta, boolean showSettings) {
		super(ctx);
		mCtx = ctx;
		mTitle = title == null ? "" : title;
		mTimeDelta = timeDelta;
		mShowSettings = showSettings;
		init(true);
		setTime();
	}
	
	/**
	 * @param showBack - if false and no left button drawable is set, no back button is shown
	 * @param withBackground - if true, the sky background is drawn
	 */
	public TitleBar(PMActivity ctx, String title, long timeDelta, boolean showBack, boolean withBackground) {
		super(ctx);
		mCtx = ctx;
		mTitle = title == null ? "" : title;
		mTimeDelta = timeDelta;
		this.showBack = showBack;
		init(withBackground);
		setTime();
	}

	/**
	 * A right image name replaces the settings icon, and a right class of ValorWebActivity makes
	 * that button open the forum page instead of settings.
	 */
	public TitleBar(PMActivity ctx, String title, String rightImageName, Class rightClass) {
		super(ctx);
		
		mCtx = ctx;
		mTitle = title == null ? "" : title;
		mRightImageName = rightImageName;
		mRightClass = rightClass;
		
		mShowSettings = true;
		setTime();

		init(true);
	}

	/**
	 * Nulling mCtx makes every click listener below skip its body, because each one checks mCtx
	 * for null first.
	 */
	public void cleanUp() {
		destroyDrawingCache();
		removeAllViews();
		mCtx = null;
		mTitle = null;
		mSubTitle = null;
		mUpdateTimeTask = null;
	}

	/**
	 * Formats the starting date in a UTC calendar and the time with PMTime, both offset by
	 * mTimeDelta, then hooks the ticker into mCtx.mPerSecondTimerTask, so mCtx must be set before
	 * this is called.
	 */
	private void setTime() {
		long currentTime = System.currentTimeMillis() + mTimeDelta;

		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(currentTime);
		mDate = DateFormat.format("MM/dd/yy", cal).toString();
		mTime = PMTime.getTimeFromDate(new Date(currentTime), "HH:mm:ss");
		
		mUpdateTimeTask = new PerSecondTimerTask.Ticker() {
			@Override
			public boolean isFinished() {
				return false;
			}

			@Override
			public void onFinish() {
			}

			@Override
			public void tick(long milis) {
				long currentTime = System.currentTimeMillis() + mTimeDelta;
				// Recomputes from the clock on each tick instead of adding elapsed time, so a
				// missed tick does not leave the display behind.
				mDateView.setText(PMTime.getDateFromDate(new Date(currentTime)));
				mTimeView.setText(PMTime.getTimeFromDate(new Date(currentTime), "HH:mm:ss"));
			}
		};
		mCtx.mPerSecondTimerTask.addTicker(mUpdateTimeTask);
	}

	protected void init(boolean showBackground) {
		// Scales a 4-unit gap by the device ratio; for example, a ratio of 1.5 gives a 6 px
		// margin.
		int margin = (int) (4 * CompatibilityTester.compatibilityRatio);

		// initialize self
		setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		if(showBackground) {
			setBackgroundDrawable(ImageManager.getImageDrawable(getContext(), "sky"));
		}
		// initialize title
		FrameLayout.LayoutParams lpTitle = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpTitle.rightMargin = margin;
		lpTitle.gravity = Gravity.CENTER;
		// A center view that is already set is added as it is, and the title-fitting step at the
		// end only runs if that view is a TextView.
		if(mCenterView == null) {
			TextView titleTV = new TextView(getContext());
			mCenterView = titleTV;
			titleTV.setShadowLayer(0.1f, 0f, 1f, Color.argb(0x4d, 0xff, 0xff, 0xff));
			titleTV.setGravity(Gravity.CENTER);
			titleTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kHeader.size());
			titleTV.setSingleLine();
			titleTV.setTypeface(ValorTypeface.getTrajan());
			titleTV.setTextColor(Color.BLACK);
			titleTV.setText(mTitle);
			addView(mCenterView);

			// With a subtitle, both text views keep default FrameLayout params; the title sticks
			// to the top and the subtitle is pushed down by padding so that it sits right under
			// it.
			if(mSubTitle != null) {
				titleTV.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				mCenterView.setPadding(0, 0, 0, 0);

				TextView tv = new TextView(getContext());
				tv.setTextColor(Color.BLACK);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
				tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
				tv.setTypeface(ValorTypeface.getTrajan());
				tv.setText(mSubTitle);
				tv.setShadowLayer(0.1f, 0, 1, Color.argb(0x4d, 0xff, 0xff, 0xff));
				// Top padding equals one title line minus 2 scaled units, which pulls the subtitle
				// slightly up into the title's line spacing.
				tv.setPadding(0, titleTV.getLineHeight() - (int) (2 * CompatibilityTester.compatibilityRatio), 0, 0);
				addView(tv);
			}
			else {
				mCenterView.setLayoutParams(lpTitle);
			}
		}
		else {
			addView(mCenterView);
		}

		// initialize back button
		leftButton = new ImageButton(getContext());
		FrameLayout.LayoutParams lpBack = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpBack.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		lpBack.leftMargin = margin;
		leftButton.setLayoutParams(lpBack);

		// A custom left drawable sends the click to the activity's onClick with this button, and
		// the tag lets that handler recognize it; otherwise, a back arrow calls backAction(),
		// unless showBack is false, in which case no left button is added.
		if(leftButtonResource != null) {
			leftButton.setBackgroundDrawable(leftButtonResource);
			leftButton.setTag("title_bar_left_button");
			leftButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mCtx != null) {
					    ColorFilter cF = PMActivity.getStandardButtonPressColorFilter();
					    leftButton.getBackground().setColorFilter(cF);
					    leftButton.invalidate();
					    
						mCtx.onClick(v);
					}
				}
			});
			addView(leftButton);
		}
		else if(showBack) {
			leftButton.setBackgroundDrawable(ImageManager.getButtonDrawable(mCtx, "stone_back_arrow_btn"));
			leftButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mCtx != null) {
						
						// set press color filter
				        ColorFilter cF = PMActivity.getStandardButtonPressColorFilter();
				        leftButton.getBackground().setColorFilter(cF);
				        leftButton.invalidate();
						
						mCtx.backAction();
					}
				}
			});
			addView(leftButton);
		}

		// Right-hand row holding the date/time column and, if enabled, the settings button, pinned
		// right and centered vertically.
		LinearLayout ll = new LinearLayout(mCtx);
		FrameLayout.LayoutParams lpRight = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpRight.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		ll.setLayoutParams(lpRight);

		// initialize date and time
		LinearLayout linearLayout = new LinearLayout(getContext());
		LinearLayout.LayoutParams llLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llLP.leftMargin = margin;
		llLP.gravity = Gravity.CENTER_VERTICAL;
		linearLayout.setLayoutParams(llLP);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		mDateView = new TextView(getContext());
		mDateView.setShadowLayer(0.1f, 0, 1, Color.argb(0x4d, 0xff, 0xff, 0xff));
		LinearLayout.LayoutParams llLP2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llLP2.gravity = Gravity.RIGHT;
		mDateView.setLayoutParams(llLP2);
		mDateView.setGravity(Gravity.RIGHT);
		mDateView.setText(mDate);
		mDateView.setTextColor(Color.BLACK);
		mDateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
		mDateView.setTypeface(ValorTypeface.getTrebuchet());
		linearLayout.addView(mDateView);

		mTimeView = new TextView(getContext());
		mTimeView.setShadowLayer(0.1f, 0f, 1f, Color.argb(0x4d, 0xff, 0xff, 0xff));
		mTimeView.setLayoutParams(llLP2);
		mTimeView.setGravity(Gravity.RIGHT);
		mTimeView.setText(mTime);
		mTimeView.setTextColor(Color.BLACK);
		mTimeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
		mTimeView.setTypeface(ValorTypeface.getTrebuchet());
		linearLayout.addView(mTimeView);

		ll.addView(linearLayout);

		// Replaces the mDate/mTime text set just above with PMTime's date format, so the visible
		// text matches what the ticker writes later.
		long currentTime = System.currentTimeMillis() + mTimeDelta;
		mDateView.setText(PMTime.getDateFromDate(new Date(currentTime)));
		mTimeView.setText(PMTime.getTimeFromDate(new Date(currentTime), "HH:mm:ss"));
		
		
		// Stays empty, with width 0, when settings are hidden, so only the date width counts
		// toward the space kept clear of the title.
		Rect rBtn = new Rect();
		if(mShowSettings) {
			LinearLayout.LayoutParams llLP3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			llLP3.gravity = Gravity.CENTER_VERTICAL;
			llLP3.setMargins(margin, 0, margin, 0);
			rBtn = ImageManager.getImageRect(mCtx, "settings_btn");
			ImageButton settingsBtn = new ImageButton(getContext());
			// Visibility follows mShowHelp, which starts true, so the button only disappears if
			// that flag is false when init() runs.
			settingsBtn.setVisibility(mShowHelp ? View.VISIBLE : View.GONE);
			settingsBtn.setPadding(0, 0, 0, 0);
			settingsBtn.setLayoutParams(llLP3);
			String buttonName = (mRightImageName != null) ? mRightImageName : "settings_btn";
			settingsBtn.setImageDrawable(ImageManager.getButtonDrawable(getContext(), buttonName));
			settingsBtn.setBackgroundDrawable(null);
			settingsBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mCtx != null) {
						
						// set press color filter
					    ColorFilter cF = PMActivity.getStandardButtonPressColorFilter();
					    ImageButton button = (ImageButton)v;
					    button.getDrawable().setColorFilter(cF);
					    v.invalidate();
						
						// Passes null to the activity's click handler, unlike the left button,
						// which passes the view.
						mCtx.onClick(null);
						
						if(mRightClass != null && mRightClass.equals(ValorWebActivity.class)) {
							mCtx.startNextActivity(mRightClass, new PMActivity.IntentPair("url", "http://community.example"));
						}
						else {
							startSettingsActivity();
						}
						
						// The press filter stays on until update() clears it through this saved
						// reference.
						drawableUndoFilter = button.getDrawable();
					}
				}
			});
			
			ll.addView(settingsBtn);
		}
		else {
			// With no settings button after them, the date and time get right padding so they do
			// not touch the screen edge.
			mTimeView.setPadding(0, 0, margin, 0);
			mDateView.setPadding(0, 0, margin, 0);
		}

		addView(ll);

		// title size
		if(mCenterView instanceof TextView) {
			Rect r = new Rect();
			Paint sizeP = mDateView.getPaint();
			sizeP.getTextBounds(mDate, 0, mDate.length(), r);
			
			// Reserves the right-side width on both sides, because the title is centered; for
			// example, contentWidth 480, date 60, button 40 and margin 4 give 480 − (60+40+8)×2 =
			// 264 px.
			int titleWidth = mCtx.contentWidth - (r.width()+rBtn.width()+margin*2)*2;
			
			TextView tv = (TextView)mCenterView;
			Paint p = tv.getPaint();
			float originalSize = tv.getTextSize();
			float fontSize = originalSize;
			int length = mTitle.length();
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			p.getTextBounds(mTitle, 0, mTitle.length(), r);
			// Shrinks the title by 1 px at a time until it fits or its size reaches the small-text
			// size; each step re-measures through the TextView's paint, which picks up the new
			// size.
			while(fontSize > ValorFontSize.kSmallText.size() && r.width() > titleWidth) {
				--fontSize;
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
				p.getTextBounds(mTitle, 0, length, r);
			}
			
			// The max width still bounds the title when shrinking stops at the minimum size and
			// the text is wider than the space.
			tv.setMaxWidth(titleWidth);
		}
		
	}
	
	protected void startSettingsActivity() {
		mCtx.showSettings();
	}
	
	/**
	 * Removes the press tint left on the settings button after its last click; the left button's
	 * tint is not touched here.
	 */
	public void update() {
		// reset help button to unpressed
		if(drawableUndoFilter != null) {
			drawableUndoFilter.setColorFilter(null);
			drawableUndoFilter = null;
		}
	}
}
