/*
 * Relative layout that, after its normal drawing, paints one-pixel translucent white lines along
 * its top, left and bottom edges, each switchable by its public flag; the right edge gets no line.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.widget.RelativeLayout;

public class BoxOutlineLayout extends RelativeLayout {

	public boolean drawTop = true;
	public boolean drawLeft = true;
	public boolean drawBottom = true;
	
	public BoxOutlineLayout(Context context) {
		super(context);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		
		ShapeDrawable line = new ShapeDrawable(new RectShape());
	    line.getPaint().setColor(Color.argb(50, 255, 255, 255));

	    if (drawTop) {
	        line.setBounds(0, 0, getWidth(), 1);
	        line.draw(canvas);
	    }

	    if (drawLeft) {
	        line.setBounds(0, 0,  1,getHeight());
	        line.draw(canvas);
	    }

	    if (drawBottom) {
	        // Covers the last pixel row: a height of 100 gives vertical bounds from 99 to 100.
	        line.setBounds(0, getHeight()-1, getWidth(), getHeight());
	        line.draw(canvas);
	    }
	}
	
	@Override
	public void removeAllViews() {
		super.removeAllViews();
	}
}
