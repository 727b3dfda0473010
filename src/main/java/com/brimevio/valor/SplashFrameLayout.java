/*
 * Shows the "splash" image centred, fades it in and then out, and calls the owning IntroActivity's
 * finishedSplash when the animation set ends.
 */
package com.brimevio.valor;

import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class SplashFrameLayout extends FrameLayout {
  
  /**
   * Start offset in milliseconds for the fade-out, measured from the start of the set.
   */
  static public final int       PM_DELAY = 2000;
  
  IntroActivity introActivity;
  
  public SplashFrameLayout(IntroActivity intro) {
    super(intro);
    introActivity = intro;

    // One params object is shared by the frame and the image, so both are wrap-content and
    // centred.
    LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    layoutParams.gravity = Gravity.CENTER;
    setLayoutParams(layoutParams);
    
    ImageView image = new ImageView(intro);
    image.setLayoutParams(layoutParams);
    image.setImageDrawable(ImageManager.getImageDrawable(intro, "splash"));
    image.setScaleType(ImageView.ScaleType.CENTER);
    addView(image);
    
    // animate the opacity
    AnimationSet set = new AnimationSet(true);
    // fade in
    Animation fadein = AnimationUtils.loadAnimation(intro, android.R.anim.fade_in);
    set.addAnimation(fadein);
    // fade out
    Animation fadeOut = AnimationUtils.loadAnimation(intro, android.R.anim.fade_out);
    // Delaying the fade-out by 2000 ms keeps the image visible after fading in, instead of both
    // fades running at once.
    fadeOut.setStartOffset(PM_DELAY);
    set.addAnimation(fadeOut);
    startAnimation(set);
  }
  
  @Override
  public void onAnimationEnd() {
    super.onAnimationEnd();
    
    introActivity.finishedSplash();
  }
  
}
