/*
 * Wraps a LinearLayout that, when given a remaining time, holds a white countdown label driven by
 * a CountdownRunnable registered with the activity's per-second ticker. Each tick writes the
 * remaining time in digital form. On finish the label reads zeros, the runnable unregisters itself
 * and the activity refreshes. The context must be a PMActivity, because it is cast to one.
 */
package com.brimevio.valor;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class TimerView
{
	final LinearLayout mTimerView;
	CountdownRunnable mTimer;
	Context mCtx;

	public TimerView(Context ctx)
	{
		mCtx = ctx;
		// init(null) returns at once, so calling it before mTimerView is assigned is valid only
		// for a null time. The 0 by 0 params keep the empty container from taking space.
		init(null);
		mTimerView = new LinearLayout(mCtx);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 0);
		mTimerView.setLayoutParams(layoutParams);
	}

	public TimerView(Context ctx, Long timeLeft)
	{
		mCtx = ctx;
		mTimerView = new LinearLayout(mCtx);
		init(timeLeft);
	}

	private void init(Long timeLeft)
	{
		// At a ratio of 1.5 the scale is 1.0 and the text is 18 px; at a ratio of 3.0 it is 36 px.
		float	compatibilityScaleForShadow = CompatibilityTester.compatibilityRatio / 1.5f;
		if(timeLeft==null)
		{
			return;
		}
		LinearLayout.LayoutParams	params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		params.gravity = Gravity.LEFT| Gravity.BOTTOM;
		
		final TextView	timerView = new TextView(mCtx);
		timerView.setPadding((int)(CompatibilityTester.compatibilityRatio * 1.0f), (int)Math.ceil(CompatibilityTester.compatibilityRatio * 1.0f), (int)Math.ceil(CompatibilityTester.compatibilityRatio * 3.0f), 0);
		timerView.setTextColor(0xffffffff);
		timerView.setTypeface(ValorTypeface.getTrebuchet());
		timerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18*compatibilityScaleForShadow);
		timerView.setGravity(Gravity.LEFT| Gravity.CENTER_VERTICAL);

		mTimer = new CountdownRunnable((PMActivity)mCtx,timeLeft)
		{
			@Override
			public void onTick()
			{
				super.onTick();
				// The label stays empty until the first tick sets its text.
				timerView.setText(PMTime.digitalFromTime(mMillisecondsLeft));
			}
			@Override
			public void onFinish()
			{
				timerView.setText("00:00:00");
				((PMActivity)TimerView.this.mCtx).mPerSecondTimerTask.removeTicker(this);
				((PMActivity)TimerView.this.mCtx).refreshAction(null);
			}

		};
		((PMActivity)mCtx).mPerSecondTimerTask.addTicker(mTimer);

		timerView.setLayoutParams(params);
		mTimerView.addView(timerView);
	}

	public void setLayoutParams(LinearLayout.LayoutParams layoutParams)
	{
		mTimerView.setLayoutParams(layoutParams);
	}

	public LinearLayout getView()
	{
		return mTimerView;
	}

}
