/*
 * Shows a looping spinner animation built from numbered image resources and centred in a frame
 * sized to the first frame's image rect. onCreate loads the frames, attaches the AnimationDrawable
 * to an ImageView background and sets that view as the content. onWindowFocusChanged starts the
 * animation when the window gains focus and stops it when focus is lost. onDestroy detaches the
 * drawable's callback, and window transitions are suppressed when the activity opens and pauses.
 */
package com.brimevio.valor;

import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class SpinnerActivity extends PMActivity {
  
  public static final int SpinnerActivityRequest = 0;
  
  static final int kDuration = 10;
  
  private ImageView         mSpinnerView;
  private FrameLayout       mFrame;
  /**
   * Created in onCreate and started or stopped in onWindowFocusChanged, so it must exist before
   * the window first gains focus.
   */
  private AnimationDrawable mAnimation;
  
  
  protected void  onDestroy() {
    super.onDestroy();
    // Clearing the callback detaches the background drawable from the view, so later frame
    // invalidations no longer reach a destroyed view.
    Drawable drawable = mSpinnerView.getBackground();
    if (drawable != null) {
      drawable.setCallback(null);
    }
    System.gc();
  }
  
  protected void  onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    overridePendingTransition(0, 0);
    
    mFrame = new FrameLayout(this);
    
    mAnimation = new AnimationDrawable();
    
    // The view is sized from frame 1's rect alone, so every later frame is drawn within those
    // bounds.
    Rect targetBounds = ImageManager.getImageRect(this, "spinner_anim_1");
    // load numbered frames until one is missing
    for (int i = 1; true; i++) {
      // Names run "spinner_anim_1", "spinner_anim_2", and so on; loading stops at the first gap,
      // so with frames 1, 2, 3 and 5 present, only 3 frames are loaded.
      String resourceName = String.format("spinner_anim_%d", i);
      Drawable drawable = ImageManager.getImageDrawable(this, resourceName);
      if (drawable == null) {
        break;
      }
      // Each frame is shown for 100 ms.
      mAnimation.addFrame(drawable, 100);
    }

    mSpinnerView = new ImageView(this);
    mSpinnerView.setBackgroundDrawable(mAnimation);
    mSpinnerView.setAdjustViewBounds(true);
    mSpinnerView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(targetBounds.width(), targetBounds.height());
    layoutParams.gravity = Gravity.CENTER;
    mSpinnerView.setLayoutParams(layoutParams);
    
    // The callback lets the drawable invalidate the view on each frame change; setOneShot(false)
    // makes it loop until stopped.
    mAnimation.setCallback(mSpinnerView);
    mAnimation.setVisible(true, true);
    mAnimation.setOneShot(false);
    
    mFrame.addView(mSpinnerView);
    
    setContentView(mFrame);
  }
  
  @Override
  public void  onPause() {
    super.onPause();
    overridePendingTransition(0, 0);
  }
  
  public void  onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Starting here rather than in onCreate waits until the window is attached and focused.
    if (hasFocus)
      mAnimation.start();
    else
      mAnimation.stop();
  }
  
  protected void logActivityFlow() {
    return;
  }
  
  @Override
  protected void onResumeGuildChat() {}

  @Override
  protected void onPauseGuildChat() {}

  @Override
  protected void onResumeUpdateDelegate() {}
}
