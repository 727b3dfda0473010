/*
 * A flat menu button that shares the width of its row by layout weight. The constructors store its
 * index and whether it is the last button, then init styles it. onDraw paints a one-pixel black
 * divider on the right edge unless the button is selected or last, and setSelected swaps in a
 * pressed background while the button is selected.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

public class MenuButton extends Button
{
	private boolean selected = false;
	private ShapeDrawable mRightBorder;
	/**
	 * When true, no right divider is drawn, so the row ends without a trailing line.
	 */
	boolean last = false;
	int id;
	
	public MenuButton(Context context, int id)
	{
		super(context);
		this.id = id;
		init(context,id);
	}
	
	public MenuButton(Context context, int id, boolean last)
	{
		super(context);
		this.id = id;
		this.last = last;
		init(context,id);
	}
	
	private void init(Context context, int id)
	{
		this.setTextColor(Color.WHITE);
		final LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1);
		layout.bottomMargin = 1;
		this.setLayoutParams(layout);
    	this.setBackgroundResource(0);
		this.setGravity(Gravity.CENTER);
		this.setTypeface(ValorTypeface.getTrebuchet());
		this.setPadding(0, 0, 0, 0);
		setShadowLayer(0.1f, 0f, -1f, Color.argb(255, 0, 0, 0));
		mRightBorder = new ShapeDrawable(new RectShape());
		mRightBorder.getPaint().setColor(Color.argb(255, 0, 0, 0));
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (!selected && !last)
		{
			// The divider is a strip one pixel wide at the right edge; for a width of 120 its
			// bounds run from 119 to 120.
			mRightBorder.setBounds(getWidth()-1, 0, getWidth(), getHeight());
			mRightBorder.draw(canvas);
		}
	}
	
	@Override
	public void setSelected(boolean flag)
	{
		if (flag != selected)
		{			
			selected = flag;
			if (selected)
			{
				setBackgroundResource(R.drawable.depressed_shadow);
			}
			else
			{
				setBackgroundResource(0);
			}
			// Setting a background can apply that drawable's padding, so padding is reset to zero
			// after each swap.
			setPadding(0, 0, 0, 0);
		}
	}	
}
