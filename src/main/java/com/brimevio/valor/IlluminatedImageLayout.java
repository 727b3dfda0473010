/*
 * A FrameLayout that stacks a glow image, filling the layout, under a top-centred icon. When
 * blinking is on and the AnimationState allows it, the glow alternates fadein and fadeout
 * animations. Each animation's end listener posts the runnable that launches the other one and
 * counts the transition in the shared state. After cutoff*2 transitions, on a fade-out end, the
 * glow hides and animation pauses for interval milliseconds on a static Handler before resuming.
 * getBackground reports the icon's drawable, not the frame's.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class IlluminatedImageLayout extends FrameLayout {
	/**
	 * Blink settings: cutoff is the number of fade-in and fade-out pairs per burst, interval is
	 * the pause in milliseconds, counter counts fade ends since the last pause, and mAnimate tells
	 * whether blinking may run now.
	 */
	public static class AnimationState {
		private int mCutoff;
		private int mInterval;
		private int mCounter;
		private boolean mAnimate = true;
		
		public AnimationState() {
			// With animation off, this default never blinks. Doubled, its cutoff gives exactly
			// Integer.MIN_VALUE without overflow.
			this(Integer.MIN_VALUE/2, 0, 0);
			mAnimate = false;
		}
		
		public AnimationState(int cutoff, int interval, int counter) {
			mCutoff = cutoff;
			mInterval = interval;
			mCounter = counter;
		}
	}
	
	private Context mContext;
	
	public ImageView iconImage;
	public ImageView lightImage;
	private AnimationState blinkState;
	private	static Handler mDelayHandler = new Handler();
	
	//TODO: Set Interval/Cutoff. For now deal w/ defaults
	private LocalFadeInAnimationListener myFadeInAnimationListener = new LocalFadeInAnimationListener();
	private LocalFadeOutAnimationListener myFadeOutAnimationListener = new LocalFadeOutAnimationListener();
	Animation fadeIn;
	Animation fadeOut;
	private boolean blinking = false;
	/**
	 * Remembered so that illuminate can re-apply it when blinking resumes after a pause.
	 */
	private boolean isIlluminated = false;

	public IlluminatedImageLayout(Context context, String iconImage) {
		super(context);
		Drawable icon = ImageManager.getImageDrawable(context, iconImage);
		init(context, icon);
	}
	
	public IlluminatedImageLayout(Context context, String iconImage, boolean blink) {
		super(context);
		// Set before init, because init starts the animation check.
		blinking = blink;
		Drawable icon = ImageManager.getImageDrawable(context, iconImage);
		init(context, icon);
	}
	
	public IlluminatedImageLayout(Context context, int iconImage) {
		super(context);
		Drawable icon = getResources().getDrawable(iconImage);
		init(context, icon);
	}
	
	public IlluminatedImageLayout(Context context, int iconImage, boolean blink) {
		super(context);
		blinking = blink;
		Drawable icon = getResources().getDrawable(iconImage);
		init(context, icon);
	}
	
	public IlluminatedImageLayout(Context context, Drawable iconDrawable, Drawable glowDrawable, boolean blink){
		super(context);
		blinking = blink;
		// This path skips the two-argument init, so the context used for loading animations is
		// stored here.
		mContext = context;
		init(context, iconDrawable, glowDrawable);
	}
	
	private void init(Context context, Drawable iconDrawable) {
		mContext = context;
		// "bg_light" is the default glow when none is given.
		init(context, iconDrawable, ImageManager.getImageDrawable(context, "bg_light"));
	}
	
	private void init(Context context, Drawable iconDrawable, Drawable glowDrawable) {
		// At construction blinkState is always null, so the non-animating default is used.
		// setAnimationState must supply a real state before blinking can start.
		if(blinkState == null) {
			blinkState = new AnimationState();
		}
		
		lightImage = new ImageView(context);
		lightImage.setBackgroundDrawable(glowDrawable);
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		params.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
		lightImage.setLayoutParams(params);
		addView(lightImage);
		// This runs before iconImage exists; only lightImage is animated.
		updatingBlinkingAnimation();
		
		iconImage = new ImageView(context);
		iconImage.setBackgroundDrawable(iconDrawable);
		LayoutParams params2 = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params2.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
		iconImage.setLayoutParams(params2);
		addView(iconImage);
		
		setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}
	
	public void setBlinking(boolean blink) {
		// Only a change restarts the animation check; setting the same value again does nothing.
		if(blinking != blink) {
			blinking = blink;
			updatingBlinkingAnimation();
		}
	}
	
	public void setIlluminatedImageVisibility(int visibility) {
		// While blinking is paused or disabled, the glow stays hidden whatever visibility is
		// requested.
		if(!blinkState.mAnimate) {
			lightImage.setVisibility(View.INVISIBLE);
		} else {
			lightImage.setVisibility(visibility);			
		}
	}
	
	@Override
	public Drawable getBackground() {
		return iconImage.getBackground();
	}
	
	private void updatingBlinkingAnimation() {
		// Each call loads new fadeIn and fadeOut animations, replacing the previous ones.
		if (blinking && blinkState.mAnimate ) {
			fadeIn = AnimationUtils.loadAnimation(mContext, R.anim.fadein);
			fadeIn.setAnimationListener(myFadeInAnimationListener);
			fadeOut = AnimationUtils.loadAnimation(mContext, R.anim.fadeout);
			fadeOut.setAnimationListener(myFadeOutAnimationListener);
			
			launchInAnimation();
		}
	}
	
	public void illuminate(boolean illuminated) {
		isIlluminated = illuminated;
		
		// Without blinking, the glow follows the illuminated flag. While blinking is paused it is
		// hidden. While the animation runs, its visibility is left to the animations.
		if ( ! blinking )
			lightImage.setVisibility(isIlluminated ? View.VISIBLE : View.INVISIBLE);
		else if ( ! blinkState.mAnimate ) 
			lightImage.setVisibility(View.INVISIBLE);
	}
	
	private class LocalFadeOutAnimationListener implements Animation.AnimationListener {
		public void onAnimationEnd(Animation animation)
		{
			blinkWithRunnable(mLaunchFadeInAnimation);
		}

		public void onAnimationRepeat(Animation animation)
		{}

		public void onAnimationStart(Animation animation)
		{}
	}
	
	private class LocalFadeInAnimationListener implements Animation.AnimationListener {
		public void onAnimationEnd(Animation animation) 
		{
			blinkWithRunnable(mLaunchFadeOutAnimation);
		}

		public void onAnimationRepeat(Animation animation)
		{}

		public void onAnimationStart(Animation animation)
		{}
	}
	
	/**
	 * Example with cutoff 3: the fade-in end takes the counter to 1 and posts fade-out, the
	 * fade-out end takes it to 2 and targets fade-in, and so on. At the third fade-out end the
	 * counter is 6, which is at least 3*2, so the burst ends.
	 */
	private void blinkWithRunnable(Runnable fadePlacement) {
		if(blinking && blinkState.mAnimate) {
			blinkState.mCounter++;
			if(blinkState.mCounter >= blinkState.mCutoff*2 && fadePlacement.equals(mLaunchFadeInAnimation)) {
				blinkState.mCounter = 0;
				lightImage.setVisibility(View.INVISIBLE);
				blinkState.mAnimate = false;
				mDelayHandler.postDelayed(mLaunchAnimationAfterDelay, blinkState.mInterval);
			} else {
				// Posting defers the next animation until the current end callback has returned.
				lightImage.post(fadePlacement);
			}
		} else {
			// Nothing is posted here, so the chain stops, and the next burst counts from zero.
			blinkState.mCounter = 0;
		}
	}
	
	private Runnable mLaunchAnimationAfterDelay = new Runnable() {
		public void run () {
			// After the pause, animation is re-enabled and the illumination re-applied.
			// updatingBlinkingAnimation then restarts with a fade-in, but only if blinking is
			// still on.
			blinkState.mAnimate = true;
			illuminate(isIlluminated);
			updatingBlinkingAnimation();
		}
	};
	
	private Runnable mLaunchFadeOutAnimation = new Runnable() {
		public void run () { // Fading Out
			launchOutAnimation();
		}
	};
	
	private Runnable mLaunchFadeInAnimation = new Runnable() {
		public void run () { // Fading In
			launchInAnimation();
		}
	};
	
	public void launchInAnimation() {
		lightImage.startAnimation(fadeIn);	
	}
	
	public void launchOutAnimation() {
		lightImage.startAnimation(fadeOut);
	}
	
	/**
	 * The new state is not applied at once; it is read at the next animation end or setBlinking
	 * change.
	 */
	public void setAnimationState(AnimationState state) {
		blinkState = state;
	}
}
