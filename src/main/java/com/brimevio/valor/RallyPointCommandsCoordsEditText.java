/*
 * Builds a numeric box for entering a coordinate, styled like the troop count box: white
 * background, centred text, a fixed 3-em width and a number keypad. Its own layout params are
 * LinearLayout params with vertical margins. Input is capped at ValorEditText.MAX_COORD_DIGITS
 * characters and limited to what the number filter passes.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RallyPointCommandsCoordsEditText extends ValorEditText {

  public RallyPointCommandsCoordsEditText(Context context) {
    super(context);
    init();
  }
  
  private void init(){
    int padding = (int)(4 * CompatibilityTester.compatibilityRatio);
  
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
        0f);
    params.rightMargin = padding;
    params.bottomMargin = params.topMargin = (padding * 2);
    params.gravity = Gravity.CENTER_VERTICAL;
    setLayoutParams(params);

    setBackgroundColor(Color.WHITE);
    setPadding(0, padding, 0, padding);
    setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
    setGravity(Gravity.CENTER);
    setRawInputType(InputType.TYPE_CLASS_NUMBER);
    setFilters(new InputFilter[]{new InputFilter.LengthFilter(ValorEditText.MAX_COORD_DIGITS), ValorEditText.getNumberFilter()});
    setMaxEms(3);
    setMinEms(3);
    setImeOptions(EditorInfo.IME_ACTION_NEXT);
  }

  /**
   * Returning false reports the editor action as not handled here, leaving it to any listener or
   * default handling.
   */
  @Override
  public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
    return false;
  }

}
