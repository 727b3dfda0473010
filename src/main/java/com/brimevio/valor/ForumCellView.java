/*
 * Builds one forum list row out of child views added in order: an optional action button, a
 * translated single-line title that takes the spare width, optional locked and sticky icons, an
 * optional "(n)" unread count, and a trailing arrow kept in a public field. Both constructors run
 * the same init, and the shorter one passes isNew as false. isNew switches the title and count
 * color from a fixed light blue to a resource color. All spacing comes from a 4-pixel base scaled
 * by CompatibilityTester.compatibilityRatio.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

public class ForumCellView extends LinearCellView {

	/**
	 * Assigned last in init, so it is non-null once either constructor returns; callers can reach
	 * the arrow image through it.
	 */
	public ImageView arrow;
	
	/**
	 * Same as the nine-argument constructor with isNew set to false.
	 */
	public ForumCellView(Context context, String title, int unread, boolean showButton, String buttonLabel, boolean locked, boolean sticky, OnClickListener l) {
		super(context);
		init(context, title, unread, showButton, buttonLabel, locked, sticky, l, false);
	}
	
	public ForumCellView(Context context, String title, int unread, boolean showButton, String buttonLabel, boolean locked, boolean sticky, OnClickListener l, boolean isNew) {
		super(context);
		init(context, title, unread, showButton, buttonLabel, locked, sticky, l, isNew);
	}
	
	private void init(Context context, String title, int unread, boolean showButton, String buttonLabel, boolean locked, boolean sticky, OnClickListener l, boolean isNew) {
		int horizontalPadding = 4;
		// With a ratio of 1.5 this gives 6 pixels; the halves used below are integer division, so
		// 6/2 = 3 and 5/2 = 2.
		int scaledPadding = (int)((float)horizontalPadding * CompatibilityTester.compatibilityRatio); 
		LinearLayout.LayoutParams myLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		setLayoutParams(myLayout);
		setPadding(0, scaledPadding, 0, scaledPadding);
		
		// The button is always created, added as the first child and given listener l, even when
		// showButton is false.
		Button b = new Button(context);
		b.setText(buttonLabel);
		b.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		b.setTypeface(ValorTypeface.getTrajan());
		Drawable d = ImageManager.getButtonDrawable(getContext(), "mini_brown_75_btn");
		b.setBackgroundDrawable(d);
		b.setShadowLayer(.1f, 0f, 1f, Color.argb(77, 255, 255, 255));
		b.setOnClickListener(l);
		
		// Weight 0 keeps the button at its content width, so the spare width goes to the title.
		LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,0);
	
		buttonLayout.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		buttonLayout.setMargins(scaledPadding, scaledPadding, scaledPadding/2, scaledPadding);
		b.setLayoutParams(buttonLayout);
		addView(b);
		
		// GONE, not INVISIBLE, so a hidden button takes no room and the title starts at the left
		// edge.
		if(!showButton)
			b.setVisibility(GONE);
		
		TextView t = new TextView(context);
		t.setText(Translator.translate(title));
		// Ellipsizing on a single line keeps a long title from wrapping and growing the row.
		t.setEllipsize(TextUtils.TruncateAt.END);
		t.setSingleLine();
		if (isNew)
			t.setTextColor(getResources().getColor(R.color.newScrollColor));
		else
			t.setTextColor(Color.argb(0xff, 102, 179, 255));
		t.setTypeface(ValorTypeface.getTrebuchet());
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		
		// Weight 1 makes the title take all leftover width, which pushes the icons, count and
		// arrow that follow to the right edge.
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1);
		layout.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		t.setPadding(scaledPadding, scaledPadding, scaledPadding/2, scaledPadding);
		
		t.setLayoutParams(layout);
		addView(t);
		

		// The locked and sticky icons are independent: both can show, with the locked one first.
		if (locked)
		{
			
			ImageView view = new ImageView(context);
			view.setPadding(scaledPadding/2, scaledPadding, scaledPadding/2, scaledPadding);
			view.setImageDrawable(ImageManager.getImageDrawable(this.getContext(), "guild_locked_img"));
			LinearLayout.LayoutParams ilayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,0);
			ilayout.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			view.setLayoutParams(ilayout);
			addView(view);
			
		}
		
		if (sticky)
		{
			
			ImageView view = new ImageView(context);
			view.setPadding(scaledPadding/2, scaledPadding, scaledPadding/2, scaledPadding);
			view.setImageDrawable(ImageManager.getImageDrawable(this.getContext(), "guild_sticky_img"));
			LinearLayout.LayoutParams ilayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,0);
			ilayout.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			view.setLayoutParams(ilayout);
			addView(view);
			
		}
		// Any value of -1 or below hides the count, while 0 still shows "(0)"; for example, 5
		// shows "(5)".
		if(unread > -1)
		{
			
		    TextView unreadView = new TextView(context);
		    if (isNew)
				unreadView.setTextColor(getResources().getColor(R.color.newScrollColor));
		    else
				unreadView.setTextColor(Color.argb(0xff, 102, 179, 255));

	
		    unreadView.setText("(" + Integer.toString(unread) + ")");
		    unreadView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		    unreadView.setTypeface(ValorTypeface.getTrebuchet());
		    unreadView.setPadding(scaledPadding/2, scaledPadding, scaledPadding/2, scaledPadding);
		    
		    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,0);
		    lp.gravity = Gravity.RIGHT| Gravity.CENTER_VERTICAL;
		    unreadView.setLayoutParams(lp);
		    addView(unreadView);
		}
		
		arrow = new ImageView(context);
		arrow.setImageDrawable(ImageManager.getImageDrawable(getContext(), "tan_arrow_img"));
		arrow.setPadding(scaledPadding/2, scaledPadding, scaledPadding, scaledPadding);
		arrow.setScaleType(ImageView.ScaleType.CENTER);
		// Filling the row height with CENTER scale type keeps the arrow vertically centered
		// however tall the row grows.
		LinearLayout.LayoutParams arrowLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT,0);
		arrowLayout.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
		
		arrow.setLayoutParams(arrowLayout);
		addView(arrow);
	}
}
