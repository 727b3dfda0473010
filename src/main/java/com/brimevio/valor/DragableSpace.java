package com.brimevio.valor;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontally paged container: every child is one page of pageWidth pixels, laid side by side.
 * A finger drag moves the pages and, on release, snaps to the nearest page or to the next one in
 * the direction of a fast swipe. When a snap lands on another page the owning PMActivity is told
 * through doLayout, and every drag step is reported through scrolledBy.
 */
public class DragableSpace extends ViewGroup {
	/** Swipe speed, in pixels per second, above which a release turns the page. */
	private static final int SNAP_VELOCITY = 500;
	/** Time for a snap across one whole page. */
	private static final int SNAP_DURATION = 400;

	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;

	/**
	 * Width of one page in pixels. 0 means the width of this view.
	 */
	public int pageWidth = 0;

	private PMActivity mActivity;
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	private int mTouchState = TOUCH_STATE_REST;
	private float mLastMotionX;
	private float mDownMotionX;
	/** The page shown when no snap is running. */
	private int mCurrentScreen = 0;
	/** The page a running snap ends on. */
	private int mNextScreen = 0;

	public DragableSpace(Context context) {
		super(context);
		if (context instanceof PMActivity) {
			mActivity = (PMActivity) context;
		}
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Returns the page a running snap is heading to, or the page shown.
	 */
	public int getCurrentScreen() {
		return mScroller.isFinished() ? mCurrentScreen : mNextScreen;
	}

	/**
	 * Jumps to a page at once, without animation and without telling the activity. Out-of-range
	 * pages are clamped to the first or last one.
	 */
	public void setToScreen(int whichScreen) {
		whichScreen = clampScreen(whichScreen);
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
		removeCallbacks(mSnapStep);
		mCurrentScreen = whichScreen;
		mNextScreen = whichScreen;
		scrollTo(whichScreen * getPageWidth(), 0);
		invalidate();
	}

	/**
	 * Animates delta pages forward (positive) or back (negative) from the page shown or being
	 * snapped to.
	 */
	public void turnPage(int delta) {
		snapToScreen(getCurrentScreen() + delta);
	}

	private int getPageWidth() {
		return pageWidth > 0 ? pageWidth : getWidth();
	}

	private int clampScreen(int whichScreen) {
		return Math.max(0, Math.min(whichScreen, getChildCount() - 1));
	}

	private void snapToScreen(int whichScreen) {
		whichScreen = clampScreen(whichScreen);
		mNextScreen = whichScreen;
		int newX = whichScreen * getPageWidth();
		int delta = newX - getScrollX();
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
		int duration = getPageWidth() > 0 ? Math.max(1, Math.abs(delta) * SNAP_DURATION / getPageWidth()) : 0;
		mScroller.startScroll(getScrollX(), 0, delta, 0, duration);
		removeCallbacks(mSnapStep);
		postOnAnimation(mSnapStep);
	}

	private void snapToDestination() {
		int width = getPageWidth();
		if (width <= 0) {
			return;
		}
		snapToScreen((getScrollX() + (width / 2)) / width);
	}

	/**
	 * Moves the pages one animation frame along the running snap, and when the snap has ended on
	 * another page tells the activity.
	 */
	private final Runnable mSnapStep = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
				postOnAnimation(this);
			} else if (mCurrentScreen != mNextScreen) {
				mCurrentScreen = mNextScreen;
				if (mActivity != null) {
					mActivity.doLayout();
				}
			}
		}
	};

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);

		int page = pageWidth > 0 ? pageWidth : width;
		// Every page is one page wide and as tall as this view.
		int childWidthSpec = MeasureSpec.makeMeasureSpec(page, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0, count = getChildCount(); i < count; i++) {
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0, count = getChildCount(); i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
			}
			left += getPageWidth();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_MOVE && mTouchState != TOUCH_STATE_REST) {
			return true;
		}

		float x = ev.getX();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			mDownMotionX = x;
			// A touch during a snap takes the pages over at once.
			mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(x - mDownMotionX) > mTouchSlop) {
				mTouchState = TOUCH_STATE_SCROLLING;
				mLastMotionX = x;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTouchState = TOUCH_STATE_REST;
			break;
		}

		return mTouchState != TOUCH_STATE_REST;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);

		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		float x = ev.getX();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// A running snap stops where it is; the page settles again on release.
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
				removeCallbacks(mSnapStep);
			}
			mLastMotionX = x;
			mDownMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mTouchState == TOUCH_STATE_REST && Math.abs(x - mDownMotionX) > mTouchSlop) {
				mTouchState = TOUCH_STATE_SCROLLING;
			}
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				int deltaX = (int) (mLastMotionX - x);
				mLastMotionX = x;
				int maxX = Math.max(0, (getChildCount() - 1) * getPageWidth());
				int newX = Math.max(0, Math.min(getScrollX() + deltaX, maxX));
				int moved = newX - getScrollX();
				if (moved != 0) {
					scrollTo(newX, 0);
					if (mActivity != null) {
						mActivity.scrolledBy(moved);
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				mVelocityTracker.computeCurrentVelocity(1000);
				int velocityX = (int) mVelocityTracker.getXVelocity();
				int width = getPageWidth();
				int from = width > 0 ? (getScrollX() + (width / 2)) / width : mCurrentScreen;
				if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
					snapToScreen(Math.min(from, mCurrentScreen - 1));
				} else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
					snapToScreen(Math.max(from, mCurrentScreen + 1));
				} else {
					snapToDestination();
				}
			} else {
				// Settles a snap that this touch stopped half way.
				snapToDestination();
			}
			releaseVelocityTracker();
			mTouchState = TOUCH_STATE_REST;
			break;
		case MotionEvent.ACTION_CANCEL:
			snapToDestination();
			releaseVelocityTracker();
			mTouchState = TOUCH_STATE_REST;
			break;
		}

		return true;
	}

	private void releaseVelocityTracker() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}
}
