/*
 * Builds the header row above the troop rows. It holds a translated "Select All" label, an
 * optional tutorial arrow, and a button image whose clicks go to the hosting PMActivity. After
 * layout, the button's touch area is enlarged through a TouchDelegate on its parent. The button is
 * tagged with a fixed string that identifies it.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

/**
 * Button to hit to allow bulk selection of troop numbers.
 * This goes at the top of the list.
 *
 */
public class RallyCommandsSelectorCell extends LinearCellView {

	TextView textView;
	/**
	 * This stays null when the cell is built without an arrow, which is why
	 * setTutorialArrowVisible checks it first.
	 */
	TutorialArrow arrow;
	
	public RallyCommandsSelectorCell(PMActivity context, boolean displayArrow) {
		super(context);
		
		final int pad = (int)(4 * CompatibilityTester.compatibilityRatio);
		
		textView = new TextView(context);
		// A weight of 1 lets the label take the spare width, pushing the arrow and button to the
		// right end.
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		textParams.gravity = Gravity.CENTER_VERTICAL;
		textView.setLayoutParams(textParams);
		textView.setPadding(pad, pad, 0, pad);

		textView.setText(Translator.translate("Select All"));
		textView.setTypeface(ValorTypeface.getTrebuchet());
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * CompatibilityTester.compatibilityRatio);
		textView.setTextColor(Color.WHITE);
		
		addView(textView);
		
		if(displayArrow){
			arrow = new TutorialArrow(context);

			arrow.rotateArrow(90f);
			addView(arrow);
			
			arrow.prepAnimation();
		}
		
		final ImageView iv = new ImageView(context);
		iv.setBackgroundDrawable(ImageManager.getButtonDrawable(context, "down_fill_btn"));
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		layoutParams.setMargins(pad, pad * 2, pad, pad * 2);
		
		iv.setLayoutParams(layoutParams);
		// The activity itself is the click listener, so PMActivity must implement
		// View.OnClickListener.
		iv.setOnClickListener(context);
		
    //post the touch area enlargement to the post queue
    iv.post(new Runnable() {
        // This runs from the view's message queue, after the button has been laid out, so
        // getHitRect returns real bounds. With pad 4, each edge grows by 8 px.
        public void run() {
            Rect rect = new Rect();
            iv.getHitRect(rect);
            
            rect.left -= (pad * 2);
            rect.right += (pad * 2);
            rect.top -= (pad * 2);
            rect.bottom += (pad * 2);
            
            TouchDelegate touch = new TouchDelegate(rect, iv);
            // getParent returns a ViewParent, and only a View can hold a touch delegate. A view
            // has one delegate, so this replaces any the parent already had.
            if(View.class.isInstance(iv.getParent())) {
              ((View)iv.getParent()).setTouchDelegate(touch);
            }
        }
    });
    iv.setTag("SELECT_ALL_BUTTON");
    
		addView(iv);
	}
	
	public void setTutorialArrowVisible(boolean visible){
		if(arrow != null){
			// INVISIBLE keeps the arrow's space in the row, so hiding it does not shift the
			// button.
			arrow.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
	}
}
