/*
 * A LinearLayout that draws 1-pixel divider lines on its own canvas: a faint white line along the
 * top edge and a faint black line along the bottom edge. Each line has a flag that can be set in
 * code or read from XML attributes. init builds both drawables and turns drawing on, and onDraw
 * places the lines using the view's current size.
 */
package com.brimevio.valor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LinearCellView extends LinearLayout {

	private ShapeDrawable mBotDraw;
	private ShapeDrawable mTopDraw;

	boolean shouldDrawTop = true;
	boolean shouldDrawBot = true;
	
	public LinearCellView(Context context) {
		super(context);
		
		init();
	}

	public LinearCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// styleable index 1 toggles the top divider, index 0 the bottom one
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LinearCellView);
		// Both flags default to true when the attribute is absent.
		if (a.getBoolean(1, true))
			shouldDrawTop = true;
		else
			shouldDrawTop = false;
		
		if (a.getBoolean(0, true))
			shouldDrawBot = true;
		else
			shouldDrawBot = false;
		a.recycle();
		init();
	}

	
	private void init(){
		mBotDraw = new ShapeDrawable(new RectShape());
		mBotDraw.getPaint().setColor(Color.argb(50, 0, 0, 0));
		
		mTopDraw = new ShapeDrawable(new RectShape());
		mTopDraw.getPaint().setColor(Color.argb(50, 255, 255, 255));
		
		// Without this call a LinearLayout that has no background skips onDraw, so neither line
		// would appear.
		setWillNotDraw(false);
		
	}
	
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (shouldDrawBot) {
			mBotDraw.setBounds(0, getHeight() - 1, getWidth(), getHeight());
			mBotDraw.draw(canvas);
		}
		if (shouldDrawTop) {
			mTopDraw.setBounds(0, 0, getWidth(), 1);
			mTopDraw.draw(canvas);
		}
	}
}
