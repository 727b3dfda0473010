/*
 * FrameLayout that, in onDraw, paints a one-pixel translucent white line along its top edge and a
 * one-pixel translucent black line along its bottom edge, each switched by a package-visible flag.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.widget.FrameLayout;

public class FrameCellView extends FrameLayout {
	boolean shouldDrawTop = true;
	boolean shouldDrawBot = true;
	
	private ShapeDrawable mBotDraw;
	private ShapeDrawable mTopDraw;
	
	public FrameCellView(Context context)
	{
		super(context);
		mBotDraw = new ShapeDrawable(new RectShape());
		mBotDraw.getPaint().setColor(Color.argb(50, 0, 0, 0));
		mTopDraw = new ShapeDrawable(new RectShape());
		mTopDraw.getPaint().setColor(Color.argb(50, 255, 255, 255));
		
		//Otherwise we don't draw
		this.setWillNotDraw(false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Dark bottom line and light top line
		if(shouldDrawBot)
		{
        	// Bounds come from the current size on every draw, so the line follows resizes; a
        	// height of 40 fills the pixel row from 39 to 40.
        	mBotDraw.setBounds(0, getHeight() - 1, getWidth(), getHeight());
            mBotDraw.draw(canvas);
		}
		if(shouldDrawTop)
		{
        	mTopDraw.setBounds(0, 0, getWidth(), 1);
            mTopDraw.draw(canvas);
		}
	}
}
