/*
 * Draws 1-pixel divider lines on top of a RelativeLayout's children: a translucent white line
 * along the top edge and a translucent black line along the bottom. Either line is turned off by
 * clearing shouldDrawTop or shouldDrawBot. The bounds are set on each draw from the current size,
 * so the lines follow size changes.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.widget.RelativeLayout;

public class RelativeCellView extends RelativeLayout {
	
	public boolean shouldDrawTop = true;
	public boolean shouldDrawBot = true;
	
	private ShapeDrawable mBottomLine = new ShapeDrawable(new RectShape());
	private ShapeDrawable mTopLine;
	
	public RelativeCellView(Context context) {
		super(context);
		mBottomLine.getPaint().setColor(Color.argb(50, 0, 0, 0));
		mTopLine = new ShapeDrawable(new RectShape());
		mTopLine.getPaint().setColor(Color.argb(50, 255, 255, 255));
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (shouldDrawTop) {
			mTopLine.setBounds(0, 0, getWidth(), 1);
			mTopLine.draw(canvas);
		}
		if (shouldDrawBot) {
			mBottomLine.setBounds(0, getHeight() - 1, getWidth(), getHeight());
			mBottomLine.draw(canvas);
		}
	}
}
