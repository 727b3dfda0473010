/*
 * Positions one or two children. onMeasure measures the children and sizes the group from them,
 * and onLayout then places the first child, and the second when present, using those measured
 * sizes. bottomMargin adds space beneath the content in both cases.
 */
package com.brimevio.valor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A {@link ViewGroup} that centers its first child and, if present, lays out
 * the second child centered below it, overlapping the first child's bottom edge by half its height.
 */
public class OverlappedLayout extends ViewGroup {
	public OverlappedLayout(Context context) {
		super(context);
	}

	public OverlappedLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OverlappedLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new ViewGroup.LayoutParams(getContext(), attrs);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Any layout params pass this check, so plain ViewGroup.LayoutParams are all the children
		// need.
		return p instanceof ViewGroup.LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new ViewGroup.LayoutParams(p);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View view0 = getChildAt(0);
		View view1 = getChildAt(1);

		int width = r - l;
		int height = b - t;

		int child0W = view0.getMeasuredWidth();
		int child0H = view0.getMeasuredHeight();

		if (view1 != null) {
			// 2 Children
			int child1W = view1.getMeasuredWidth();
			int child1H = view1.getMeasuredHeight();

			// Horizontal midpoint of the content area; the left padding is added back to each
			// coordinate.
			int center = (width - getPaddingLeft() - getPaddingRight()) / 2;

			view0.layout(center - child0W / 2 + getPaddingLeft(),
					0		  + getPaddingTop(),
					center + child0W / 2 +     getPaddingLeft(),
					child0H            +       getPaddingTop()
			);

			// The second child's top is child0H - child1H/2, so its vertical middle lies on the
			// first child's bottom edge; with child0H 100 and child1H 40 it spans 80 to 120 below
			// the top padding.
			view1.layout(center - child1W / 2 + getPaddingLeft(),
					child0H            - child1H / 2 + getPaddingTop(),
					center + child1W / 2 +			getPaddingLeft(),
					child0H - child1H / 2 + child1H + getPaddingTop()
			);
		} else {
			// MATCH_PARENT fills the content area along that axis; otherwise the measured size is
			// centered.
			int child0AuxW = (view0.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT) ? width - getPaddingLeft() - getPaddingRight() : child0W;
			int child0AuxH = (view0.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT) ? height - getPaddingTop() - getPaddingBottom() : child0H;
			int centerW = (width - getPaddingLeft() - getPaddingRight()) / 2;
			int centerH = (height - getPaddingTop() - getPaddingBottom()) / 2;

			view0.layout(centerW - child0AuxW / 2 + getPaddingLeft(),
					centerH - child0AuxH / 2 + getPaddingTop(),
					centerW + child0AuxW / 2 + getPaddingLeft(),
					centerH + child0AuxH / 2 + getPaddingTop()
			);
		}
	}

	/**
	 * Extra height added to the measured height; layout ignores it, so it shows as empty space
	 * below the children.
	 */
	public int bottomMargin;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);

		int w = 0;
		int h = 0;
		View view0 = getChildAt(0);
		View view1 = getChildAt(1);

		if (view1 != null) {
			int child0H = view0.getMeasuredHeight();
			// Only the half of the second child that hangs below the first adds to the height: 100
			// + 40/2 = 120, plus vertical padding.
			int child1H = (view1.getMeasuredHeight() / 2);
			h = child0H + child1H + getPaddingTop() + getPaddingBottom();
			w = Math.max(view0.getMeasuredWidth(),
					view1.getMeasuredWidth()
			) + getPaddingLeft() + getPaddingRight();

			w = Math.max(w, getSuggestedMinimumWidth());
			h = Math.max(h, getSuggestedMinimumHeight());

			w = resolveSize(w, widthMeasureSpec);
			h = resolveSize(h, heightMeasureSpec);
		} else {
			// A single child sets the size directly, without padding, minimum size or resolveSize
			// against the parent spec.
			w = view0.getMeasuredWidth();
			h = view0.getMeasuredHeight();
		}
		
		setMeasuredDimension(w, h + bottomMargin);
	}
}
