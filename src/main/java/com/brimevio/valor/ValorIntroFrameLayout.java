package com.brimevio.valor;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

/**
 * The title screen that IntroActivity fades in over the splash. Once it is fully shown it stays
 * for INTRO_DELAY and then hands over to the worlds screen, but never before api/init has
 * answered (initDone). A tap while the splash still shows skips the splash; a tap on the title
 * screen skips the rest of its time.
 */
public class ValorIntroFrameLayout extends FrameLayout implements View.OnClickListener {

	/** How long the title screen stays after its fade-in, unless tapped. */
	static public final int INTRO_DELAY = 3000;

	IntroActivity introActivity;

	private TextView mStatusText;
	/** The fade-in is over (or was skipped), so the title screen is showing. */
	private boolean mShown = false;
	/** The title screen has stayed its time or was tapped away. */
	private boolean mDelayDone = false;
	/** api/init has answered. */
	private boolean mInitDone = false;
	/** finishedValorIntro has been called; it is called only once. */
	private boolean mFinished = false;

	private final Runnable mDelayRunnable = new Runnable() {
		@Override
		public void run() {
			mDelayDone = true;
			tryFinish();
		}
	};

	public ValorIntroFrameLayout(IntroActivity intro) {
		super(intro);
		introActivity = intro;

		setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		setBackgroundColor(Color.BLACK);

		ImageView background = new ImageView(intro);
		background.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		background.setImageDrawable(ImageManager.getImageDrawable(intro, "intro_bg"));
		background.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(background);

		ImageView logo = new ImageView(intro);
		FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		logoParams.gravity = Gravity.CENTER;
		logo.setLayoutParams(logoParams);
		logo.setImageDrawable(ImageManager.getImageDrawable(intro, "intro_logo"));
		logo.setScaleType(ImageView.ScaleType.CENTER);
		addView(logo);

		int pad = (int) (4 * CompatibilityTester.compatibilityRatio);
		mStatusText = new TextView(intro);
		FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		statusParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		statusParams.bottomMargin = pad * 8;
		mStatusText.setLayoutParams(statusParams);
		mStatusText.setGravity(Gravity.CENTER);
		mStatusText.setTextColor(Color.WHITE);
		mStatusText.setTypeface(ValorTypeface.getTrajan());
		mStatusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.0f * CompatibilityTester.compatibilityRatio);
		mStatusText.setText(Translator.translate("Loading..."));
		addView(mStatusText);

		setOnClickListener(this);
	}

	/**
	 * Called by IntroActivity when api/init has answered with a world.
	 */
	public void initDone() {
		mInitDone = true;
		mStatusText.setText(Translator.translate("Tap to continue"));
		tryFinish();
	}

	/**
	 * The fade-in IntroActivity started on this view has ended.
	 */
	@Override
	public void onAnimationEnd() {
		super.onAnimationEnd();

		showIntro();
	}

	private void showIntro() {
		if (mShown) {
			return;
		}
		mShown = true;
		// The title screen now covers the splash.
		introActivity.finishedSplash();
		postDelayed(mDelayRunnable, INTRO_DELAY);
	}

	@Override
	public void onClick(View v) {
		if (!mShown) {
			// Still on the splash: drop the fade-in delay and show the title screen now.
			clearAnimation();
			showIntro();
		} else {
			removeCallbacks(mDelayRunnable);
			mDelayDone = true;
			tryFinish();
		}
	}

	private void tryFinish() {
		if (mDelayDone && mInitDone && !mFinished) {
			mFinished = true;
			removeCallbacks(mDelayRunnable);
			introActivity.finishedValorIntro();
		}
	}
}
