/*
 * GCOLayout subclass whose addView(View) override passes the child straight to its superclass.
 */
package com.brimevio.valor;

import android.content.Context;
import android.view.View;

class GCOCityView extends GCOLayout {
	public GCOCityView(Context context) {
		super(context);
	}

	@Override
	public void addView(View child) {
		super.addView(child);
	}
}
