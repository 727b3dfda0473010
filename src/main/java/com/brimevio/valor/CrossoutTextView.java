/*
 * TextView that, while strikeout is set, draws a solid black bar 4 pixels tall across its full
 * width at mid-height, on top of the text.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.ViewGroup;
import android.widget.TextView;

public class CrossoutTextView extends TextView {
    /**
     * Read only in onDraw, so a change shows on the next redraw.
     */
    boolean strikeout = false;
    public CrossoutTextView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if ( strikeout ) {
            ShapeDrawable mDrawable = new ShapeDrawable(new RectShape());
    
            mDrawable.getPaint().setColor(Color.argb(0xFF, 0, 0, 0));
    
            // For example, a height of 30 gives a bar from y 13 to 17.
            mDrawable.setBounds(0, getHeight()/2-2, getWidth(), getHeight()/2 + 2);
    
            mDrawable.draw(canvas);
        }
    }
}
