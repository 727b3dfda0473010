/*
 * Table row that draws a one-pixel translucent white line along its top edge and a translucent
 * black line along its bottom edge over its normal content, with horizontal padding scaled by the
 * compatibility ratio.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.widget.TableRow;

class TableCellRow extends TableRow
{
	ShapeDrawable mTopDraw;

	ShapeDrawable mBotDraw;

	public TableCellRow(Context ctx)
	{
		super(ctx);
		mTopDraw = new ShapeDrawable(new RectShape());
		mBotDraw = new ShapeDrawable(new RectShape());

		int padding = (int)(4 * CompatibilityTester.compatibilityRatio);
		this.setPadding(padding, 0, padding, 0);

		mBotDraw.getPaint().setColor(Color.argb(50, 0, 0, 0));
		mTopDraw.getPaint().setColor(Color.argb(50, 255, 255, 255));

		// ViewGroups skip onDraw by default; without this call the two edge lines would never be
		// drawn.
		this.setWillNotDraw(false);

	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if (mBotDraw != null)
		{
			// Bounds are recomputed on every draw, so the lines follow the row's current size.
			mBotDraw.setBounds(0, getHeight() - 1, getWidth(), getHeight());
			mBotDraw.draw(canvas);
		}

		if (mTopDraw != null)
		{
			mTopDraw.setBounds(0, 0, getWidth(), 1);
			mTopDraw.draw(canvas);
		}

	}

}
