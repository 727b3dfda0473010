package com.brimevio.valor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Absolute-position container: each child sits at its LayoutParams x,y times staticScale, the
 * whole content is drawn scaled by dynamicScale, and touch points are divided by it.
 */
class GCOLayout extends ViewGroup
{

	public static class LayoutParams extends ViewGroup.LayoutParams
	{
		/**
		 * Unscaled coordinates; onMeasure and onLayout multiply them by staticScale and truncate
		 * to int.
		 */
		int x;
		int y;

		/** Creates a new layout params that wraps its content, placed at the origin. */
		public LayoutParams()
		{
			super(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}

		/** Creates a new layout params that wraps its content.
		 * Coordinates are multiplied by the static scale at layout time.
		 * @param x the horizontal coordinate
		 * @param y the vertical coordinate
		 */
		public LayoutParams(int x, int y)
		{
			super(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			this.x = x;
			this.y = y;
		}

		/** Creates a new layout params for a generic child view of a GCOLayout.
		 * 
		 * @param w the width of the view
		 * @param h the height of the view
		 * @param x the x coordinate
		 * @param y the y coordinate
		 */
		public LayoutParams(int w, int h, int x, int y)
		{
			super(w, h);
			this.x = x;
			this.y = y;
		}

		/**
		 * Copies only width and height; x and y stay 0.
		 */
		public LayoutParams(ViewGroup.LayoutParams params)
		{
			super(params);
		}
		
		public LayoutParams(Context context, AttributeSet st)
		{
			super(context, st);
		}
	}

	/** The scale applied to the children when drawing and to incoming touch events. */
	float dynamicScale = 0.5f;
	/** The fixed scale applied to child coordinates */
	float staticScale = 1.0f;
	/** The minimum width taken into account when constraining the dynamic scale */
	float minimumWidth = 0;
	/** The minimum height taken into account when constraining the dynamic scale */
	float minimumHeight = 0;
	/**
	 * Union of the child rectangles from the last layout pass.
	 */
	Rect buildingBounds = null;

	public GCOLayout(Context context)
	{
		super(context);
		setClipChildren(false);
		setClipToPadding(false);
		setWillNotDraw(false);
		// With ratio 1.5 this gives 1.0; with ratio 3.0 it gives 2.0.
		staticScale = CompatibilityTester.compatibilityRatio / 1.5f;
		buildingBounds = new Rect();
	}
	
	public void setDynamicScale(float f)
	{
		dynamicScale = f;
	}
	
	/** Return a scaling factor that can be applied to the buildingStack with matrix scaling such 
	 * that it will fill the view and its scaled dimensions are greater than the view dimensions.
	 */
	public float constrainDynamicScale(int widthMeasureSpec, int heightMeasureSpec)
	{
		float scale = 1;
		
		if (getParent() != null)
		{
			float width = MeasureSpec.getSize(widthMeasureSpec);
			float height = MeasureSpec.getSize(heightMeasureSpec);
			float measuredWidth = getMeasuredWidth();
			float measuredHeight = getMeasuredHeight();
			
			//The minimum scaling required to fill the view, with a lower bound derived from
			//the compatibility ratio and the static scale
			
			float min = Math.max(8 * CompatibilityTester.compatibilityRatio / (15.0f * staticScale), 
							 Math.max(width / measuredWidth, height / measuredHeight)); 
			
			// Shrinks toward the minimum size along the dimension with the larger shortfall.
			if (minimumWidth > width || minimumHeight > height)
			{
				float delta1 = minimumWidth - width;
				float delta2 = minimumHeight - height;
				
				if (delta1 > delta2)
				{
					scale = Math.max(min, width / minimumWidth);
				}
				else
				{
					scale = Math.max(min, height / minimumHeight);
				}
			}
			else
			{
				// min already includes both of these ratios, so this branch always returns min.
				float delta1 = getMeasuredWidth() - width;
				float delta2 = getMeasuredHeight() - height;
				
				if (delta1 < delta2)
				{
					scale = Math.max(min, width / getMeasuredWidth());
				}
				else
				{
					scale = Math.max(min, height / getMeasuredHeight());
				}
			}
		}

		return scale;
	}
	
	public float getDynamicScale()
	{
		return dynamicScale;
	}
	
	@Override
	public void dispatchDraw(Canvas canvas)
	{
		// The save/restore pair keeps the scale from leaking into the parent's drawing.
		canvas.save();
		canvas.scale(dynamicScale, dynamicScale);
		super.dispatchDraw(canvas);
		canvas.restore();

		//Always request another draw so animating children keep being redrawn
		invalidate();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		float invScale = dynamicScale;
		
		//Map the touch location into the unscaled coordinate space of the children
		float x = ev.getX();
		float y = ev.getY();
		ev.setLocation(x / invScale, y / invScale);
		
		boolean handled = super.dispatchTouchEvent(ev);
		ev.setLocation(x, y);
		return handled;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		{
			int c = getChildCount();
			// Starting empty means the bounds cover only the children, not the origin.
			buildingBounds.setEmpty();

			for (int i = 0; i < c; i++)
			{
				View child = getChildAt(i);

				if (child.getVisibility() == View.GONE)
					continue;

				if (!LayoutParams.class.isInstance(child.getLayoutParams()))
				{
					//Children without GCOLayout.LayoutParams cannot be positioned, so hide them
					Log.e("GCO", "Detected a non GCOLayout.LayoutParams layout parameter object");
					// INVISIBLE children still count for measuring; hidden children are never laid
					// out.
					child.setVisibility(View.INVISIBLE);
					
					continue;
				}

				//Only the coordinate location needs to be scaled manually
				LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
				l = (int) (layoutParams.x * staticScale);
				t = (int) (layoutParams.y * staticScale);
				r = l + child.getMeasuredWidth();
				b = t + child.getMeasuredHeight();

				child.layout(l, t, r, b);
				buildingBounds.union(l, t, r, b);
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		Rect bounds = new Rect();
		int left, right, top, bottom;
		// Mode 0 is UNSPECIFIED, so children get their preferred size and the parent size is only
		// a hint.
		int w = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), 0);
		int h = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), 0);
		int c = getChildCount();
		
		for (int i = 0; i < c; i++)
		{
			View child = getChildAt(i);

			if (child.getVisibility() == View.GONE)
				continue;
			
			// Unlike onLayout, this skips such children without hiding them.
			if (!LayoutParams.class.isInstance(child.getLayoutParams()))
				continue;

			measureChild(child, w, h);
			LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
			left = (int) (layoutParams.x * staticScale);
			right = left + child.getMeasuredWidth();
			top = (int) (layoutParams.y * staticScale);
			bottom = top + child.getMeasuredHeight();
			bounds.union(left, top, right, bottom);
		}

		//Measure the unscaled bounds first so the dynamic scale can be derived from them,
		//then report the scaled dimensions.
		setMeasuredDimension(bounds.width(), bounds.height());
		dynamicScale = constrainDynamicScale(widthMeasureSpec, heightMeasureSpec);
		// For example, bounds of 1000x600 at scale 0.8 report 800x480.
		setMeasuredDimension((int)(bounds.width() * dynamicScale), (int)(bounds.height() * dynamicScale));
	}

	@Override
	public ViewGroup.LayoutParams generateDefaultLayoutParams()
	{
		return new LayoutParams();
	}
	
	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet set)
	{
		return new LayoutParams(getContext(), set);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p)
	{
		// A false result makes addView convert through generateLayoutParams(p), which resets x,y
		// to 0.
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p)
	{
		return new LayoutParams(p);
	}
}
