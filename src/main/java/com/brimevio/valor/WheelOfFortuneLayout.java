/*
 * Lays out a Wheel of Fortune board: child 0 is a centre panel, and children 1 to 16 form the ring
 * of a five-by-five grid. The ring runs along the top row left to right, down the right column,
 * back along the bottom and up the left. onMeasure sizes the group to its background and forces
 * the centre to a fixed scaled size. onLayout places the ring with even gaps and puts the centre
 * at a fixed scaled offset. Children are drawn in reverse order, so the centre ends up on top.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class WheelOfFortuneLayout extends ViewGroup {
	public int marginX;
	public int marginY;

	public WheelOfFortuneLayout(Context context) {
		super(context);
		// Only this constructor enables the custom order from getChildDrawingOrder.
		setChildrenDrawingOrderEnabled(true);
	}

	public WheelOfFortuneLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof ViewGroup.LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
		return new ViewGroup.LayoutParams(lp);
	}	

	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		// Reverses drawing order: with 17 children, pass 0 draws child 16 and pass 16 draws child
		// 0, the centre.
		return childCount - i - 1;
	}
	
	View mCenter = null;
	ArrayList<View> mCells = null;

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View center = getChildAt(0); // Center Cell
		View cell = getChildAt(1); // Cell 0 is the same size as other cells
		int cellWidth = cell.getMeasuredWidth();
		int cellHeight = cell.getMeasuredHeight();
		// Starting 4 scaled pixels outside the padding lets the outer cells overhang the padded
		// edge.
		int left = (int)(getPaddingLeft() - 4 * CompatibilityTester.compatibilityRatio);
		int top = (int)(getPaddingTop() - 4 * CompatibilityTester.compatibilityRatio);
		int right = getWidth() - getPaddingRight();
		int bottom = getHeight() - getPaddingBottom();
		
		int widthSpace = right - left - (cellWidth * 5);
		// The four gaps between five columns share the free width; e.g. width 480, no padding,
		// ratio 1 and cells 80 wide give a span of 484, free space of 84 and gaps of 21.
		int widthSpacing = widthSpace / 4;
		
		int heightSpace = bottom - top - (cellHeight * 5);
		int heightSpacing = heightSpace / 4;
		
		int x = left;
		int y = top;
		
		for (int i = 1; i < 6; i++) {
			cell = getChildAt(i);
			cell.layout(x, y, x + cellWidth, y + cellHeight);
			x += cellWidth + widthSpacing;
		}
		
		// Steps back to the fifth column and down one row, so the right column starts under the
		// top-right cell.
		x -= cellWidth + widthSpacing;
		y += cellHeight + heightSpacing;
		
		for (int i = 6; i < 10; i++) {
			cell = getChildAt(i);
			cell.layout(x, y, x + cellWidth, y + cellHeight);
			y += cellHeight + heightSpacing;
		}
		
		// Puts the bottom row on the fifth row, raised a further ceil(ratio) pixels, starting in
		// the fourth column.
		y -= cellHeight + heightSpacing + Math.ceil(CompatibilityTester.compatibilityRatio);
		x -= cellWidth + widthSpacing;
		
		for (int i = 10; i < 14; i++) {
			cell = getChildAt(i);
			cell.layout(x, y, x + cellWidth, y + cellHeight);
			x -= cellWidth + widthSpacing;
		}
		
		// Back to the first column and up one row for the three left-column cells, which end just
		// below the top-left cell.
		x += cellWidth + widthSpacing;
		y -= cellHeight + heightSpacing;
		
		for (int i = 14; i < 17; i++) {
			cell = getChildAt(i);
			cell.layout(x, y, x + cellWidth, y + cellHeight);
			y -= cellHeight + heightSpacing;
		}
		
		x = (int)(67 * CompatibilityTester.compatibilityRatio);
		y = (int)(103 * CompatibilityTester.compatibilityRatio);

		center.layout(x, y, x + center.getMeasuredWidth(), y + center.getMeasuredHeight());
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final Drawable background = getBackground();
		// The group's size comes from its background's intrinsic size, so a background must be set
		// before measuring.
		final int width = background.getIntrinsicWidth();
		final int height = background.getIntrinsicHeight();
		
		measureChildren(widthMeasureSpec, heightMeasureSpec);

		View center = getChildAt(0);
		center.measure(widthMeasureSpec, heightMeasureSpec);
		// Gives the centre exact scaled dimensions, whatever the parent's constraints.
		center.measure(
				MeasureSpec.makeMeasureSpec((int)(170 * CompatibilityTester.compatibilityRatio), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec((int)(150 * CompatibilityTester.compatibilityRatio), MeasureSpec.EXACTLY)
				);
		
		setMeasuredDimension(width, height);
	}
}
