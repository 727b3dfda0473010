/*
 * Builds a horizontal row holding a single-line edit field, hinted with the city name, and a
 * "Change" button. A click copies the field's text onto the clicked view under R.id.editText and
 * passes the view on to the activity's own click handler, which reads the action from the
 * "change_name" tag.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

public class InputSubmitView implements View.OnClickListener
{
	private LinearLayout mll;
	private ValorEditText mEditText;
	private PMActivity mCtx = null;

	public InputSubmitView(PMActivity ctx)
	{
		mCtx = ctx;

		// Example: a compatibility ratio of 1.5 gives 6 px margins, and the button's top padding
		// below is 6 / 3 = 2 px.
		int topMargin = (int)(4 * CompatibilityTester.compatibilityRatio);

		LinearLayout ll = new LinearLayout(ctx);
		ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.HORIZONTAL);
		mEditText = new ValorEditText(ctx);
		mEditText.setTag("Edit");
		mEditText.setHint((String)mCtx.delegate.getCityModel().getProperty("mCityName"));
		mEditText.setSingleLine();
		mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());

		// Weight 1 lets the edit field take all the width the button leaves free.
		LinearLayout.LayoutParams editp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		editp.setMargins(topMargin, topMargin, topMargin, topMargin);
		editp.gravity = Gravity.CENTER_VERTICAL;
		mEditText.setLayoutParams(editp);

		mEditText.setScrollContainer(false);

		Button b = new Button(ctx);
		b.setBackgroundDrawable(ImageManager.getButtonDrawable(ctx, "mini_brown_btn"));
		b.setTypeface(ValorTypeface.getTrajan());
		b.setPadding(0, topMargin / 3, 0, 0);
		LinearLayout.LayoutParams btnp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		btnp.gravity = Gravity.CENTER_VERTICAL;
		btnp.setMargins(topMargin, topMargin, topMargin, topMargin);
		b.setLayoutParams(btnp);
		b.setGravity(Gravity.CENTER);
		b.setText("Change");
		b.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		b.setShadowLayer(.1f, 0, 1.0f, Color.argb(77, 255, 255, 255));
		b.setTag("change_name");
		b.setOnClickListener(this);

		// The edit field is child 0 and the button child 1; setButtonText depends on this order.
		ll.addView(mEditText);
		ll.addView(b);
		mll = ll;
	}

	public void setHint(String s)
	{
		mEditText.setHint(s);
	}

	public LinearLayout getView()
	{
		return mll;
	}
	
	public void setButtonText(String s)
	{
		Button btn = (Button)mll.getChildAt(1);
		btn.setText(s);
	}

	@Override
	public void onClick(View v)
	{
		if (v != null) {
			// The text is attached before forwarding so the activity's handler can read the
			// entered name from the view.
			v.setTag(R.id.editText, mEditText.getText());
		}
		mCtx.onClick(v);
	}
}
