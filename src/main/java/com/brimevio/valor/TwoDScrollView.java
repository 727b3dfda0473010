package com.brimevio.valor;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * A frame that scrolls its single child both horizontally and vertically. The child is measured
 * without limits (the spec sizes still carry this view's size), dragged with a finger, flung on
 * release, and scrollTo keeps the position inside the child's bounds.
 */
public class TwoDScrollView extends FrameLayout {
	private OverScroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	private int mMinimumVelocity;
	private int mMaximumVelocity;
	private boolean mIsBeingDragged = false;
	/**
	 * Raw screen coordinates: a child may rewrite the event's own coordinates while it handles
	 * the event (GCOLayout divides them by its scale), the raw ones stay as the finger is.
	 */
	private float mLastMotionX;
	private float mLastMotionY;

	public TwoDScrollView(Context context) {
		super(context);
		mScroller = new OverScroller(context);
		setFocusable(true);
		setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
		setWillNotDraw(false);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	/**
	 * How far the content can scroll to the right, 0 when it fits.
	 */
	private int getScrollRangeX() {
		if (getChildCount() == 0) {
			return 0;
		}
		int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		return Math.max(0, getChildAt(0).getWidth() - viewWidth);
	}

	/**
	 * How far the content can scroll down, 0 when it fits.
	 */
	private int getScrollRangeY() {
		if (getChildCount() == 0) {
			return 0;
		}
		int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		return Math.max(0, getChildAt(0).getHeight() - viewHeight);
	}

	@Override
	protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
		child.measure(unlimited(parentWidthMeasureSpec, getPaddingLeft() + getPaddingRight()),
				unlimited(parentHeightMeasureSpec, getPaddingTop() + getPaddingBottom()));
	}

	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
			int parentHeightMeasureSpec, int heightUsed) {
		MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
		child.measure(unlimited(parentWidthMeasureSpec, getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin + widthUsed),
				unlimited(parentHeightMeasureSpec, getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin + heightUsed));
	}

	/**
	 * An UNSPECIFIED spec that still tells the child how much room is visible.
	 */
	private static int unlimited(int parentSpec, int used) {
		return MeasureSpec.makeMeasureSpec(Math.max(0, MeasureSpec.getSize(parentSpec) - used), MeasureSpec.UNSPECIFIED);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Keeps the position valid when the content or this view changed size.
		scrollTo(getScrollX(), getScrollY());
	}

	/**
	 * Clamps the position to the content, so 0,0 is the top left and the bottom right corner of
	 * the child is the farthest point.
	 */
	@Override
	public void scrollTo(int x, int y) {
		x = Math.max(0, Math.min(x, getScrollRangeX()));
		y = Math.max(0, Math.min(y, getScrollRangeY()));
		if (x != getScrollX() || y != getScrollY()) {
			super.scrollTo(x, y);
		}
	}

	/**
	 * Moves the content one animation frame along a running fling.
	 */
	private final Runnable mFlingStep = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
				postOnAnimation(this);
			}
		}
	};

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_MOVE && mIsBeingDragged) {
			return true;
		}

		float x = ev.getRawX();
		float y = ev.getRawY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			mLastMotionY = y;
			// A touch during a fling stops it and keeps the content for dragging.
			mIsBeingDragged = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(x - mLastMotionX) > mTouchSlop || Math.abs(y - mLastMotionY) > mTouchSlop) {
				mIsBeingDragged = true;
				mLastMotionX = x;
				mLastMotionY = y;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			break;
		}

		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getChildCount() == 0) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);

		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		float x = ev.getRawX();
		float y = ev.getRawY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged && (Math.abs(x - mLastMotionX) > mTouchSlop || Math.abs(y - mLastMotionY) > mTouchSlop)) {
				mIsBeingDragged = true;
			}
			if (mIsBeingDragged) {
				int deltaX = (int) (mLastMotionX - x);
				int deltaY = (int) (mLastMotionY - y);
				mLastMotionX = x;
				mLastMotionY = y;
				scrollTo(getScrollX() + deltaX, getScrollY() + deltaY);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mIsBeingDragged) {
				mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
				int velocityX = (int) mVelocityTracker.getXVelocity();
				int velocityY = (int) mVelocityTracker.getYVelocity();
				if (Math.abs(velocityX) > mMinimumVelocity || Math.abs(velocityY) > mMinimumVelocity) {
					fling(-velocityX, -velocityY);
				}
			}
			mIsBeingDragged = false;
			releaseVelocityTracker();
			break;
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			releaseVelocityTracker();
			break;
		}

		return true;
	}

	/**
	 * Starts a fling with the given velocity in pixels per second; positive values move towards
	 * the bottom right of the content.
	 */
	private void fling(int velocityX, int velocityY) {
		if (getChildCount() > 0) {
			mScroller.fling(getScrollX(), getScrollY(), velocityX, velocityY, 0, getScrollRangeX(), 0, getScrollRangeY());
			removeCallbacks(mFlingStep);
			postOnAnimation(mFlingStep);
		}
	}

	private void releaseVelocityTracker() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}
}
