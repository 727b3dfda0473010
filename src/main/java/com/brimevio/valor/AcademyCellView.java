/*
 * Builds one list row with two columns. The first shows a name, an image and a value. The second
 * shows a three-icon resource row, a population-and-time pair, a slider tied to a numeric text
 * box, and a button. The slider and text box mirror each other: moving the slider rewrites the
 * text, and pressing Enter in the text box clamps the typed number to the slider maximum and moves
 * the slider. Callers fill the row through the setters and read the chosen count back with
 * getScholarshipCount.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

public class AcademyCellView extends LinearCellView {
    private TextView name;

    private ResourceLayout pop_time;

    private ResourceLayout resources;

    private ImageView image;

    private TextView value;

    private LinearLayout numberScroller;

    private ValorSlider slider;

    private ValorEditText scholarShipNumber;

    public AcademyCellView(Context context) {
        super(context);
        final Drawable stone = ImageManager.getImageDrawable(context, "stone_row_bg");
        setBackgroundDrawable(stone);
        setLayoutParams(new android.widget.LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));

        // Padding scales with the device ratio and is truncated to whole pixels, e.g. a ratio of
        // 1.5 gives 6.
        int padding = (int) (CompatibilityTester.compatibilityRatio * 4);
        LinearLayout column1 = new LinearLayout(context);
        column1.setOrientation(LinearLayout.VERTICAL);
        column1.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
        column1.setGravity(Gravity.CENTER);
        name = new TextView(context);
        name.setTextColor(Color.WHITE);
        name.setTypeface(ValorTypeface.getTrebuchet());
        name.setPadding(0, padding, 0, padding);
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
        LayoutParams ly = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 1.0f);
        ly.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        name.setLayoutParams(ly);
        column1.addView(name);

        image = new ImageView(context);
        FrameLayout.LayoutParams lly = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
        image.setLayoutParams(lly);
        column1.addView(image);

        value = new TextView(context);
        value.setTextColor(Color.WHITE);
        value.setGravity(Gravity.BOTTOM | Gravity.CENTER);
        value.setTypeface(ValorTypeface.getTrebuchet());
        value.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
        layoutParams.setMargins(0, padding, 0, padding);
        value.setLayoutParams(layoutParams);
        column1.addView(value);

        addView(column1);

        LinearLayout column2 = new LinearLayout(context);
        column2.setOrientation(LinearLayout.VERTICAL);
        column2.setGravity(Gravity.CENTER);
        LayoutParams msLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, 0.34f);
        column2.setLayoutParams(msLp);

        int girlPadding = (int) (CompatibilityTester.compatibilityRatio * 4);

        // A three-slot layout whose icons are the wood, clay and ore images; setResources later
        // supplies its texts.
        resources = new ResourceLayout(context, 3);
        String[] iRes = {"wood_new_img", "clay_new_img", "ore_new_img"};
        resources.setTextsColor(Color.WHITE);
        resources.setTextsSize(ValorFontSize.kSmallText.mSize);
        resources.setImages(iRes);
        resources.setPadding(girlPadding, girlPadding, 0, girlPadding);
        column2.addView(resources);

        // Two slots weighted 2 to 1, so the population cell gets twice the width of the time cell.
        pop_time = new ResourceLayout(context,
                new float[] {
                        2f, 1f
                });
        pop_time.setTextsColor(Color.WHITE);
        pop_time.setTextsSize(ValorFontSize.kSmallText.mSize);
        pop_time.setPadding(girlPadding, girlPadding, 0, girlPadding);
        String[] popTime = {"man_new_img", "time_new_img"};
        pop_time.setImages(popTime);
        column2.addView(pop_time);

        numberScroller = new LinearLayout(context);
        LayoutParams nslp = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        nslp.setMargins(girlPadding, 0, girlPadding, 0);
        numberScroller.setLayoutParams(nslp);

        slider = new ValorSlider(context);
        slider.setId(12);
        // The maximum starts at 0 until setScholarshipMaxNumber supplies a real limit.
        slider.setMax(0);
        slider.setProgress(1);
        LayoutParams slp = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 1.0f);
        slp.setMargins(0, 0, girlPadding, 0);
        slp.gravity = Gravity.CENTER_VERTICAL;
        slider.setLayoutParams(slp);
        numberScroller.addView(slider);

        // An anonymous subclass that handles key events so that Enter commits the typed number.
        scholarShipNumber = new ValorEditText(context) {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The parent's handling always runs first, but its return value is discarded and
                // this method alone decides whether the key is consumed.
                super.onKey(v, keyCode, event);
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                        {
                            // set the slider
                            int troops = 0;
                            // Empty or non-numeric text falls back to the slider maximum instead
                            // of failing.
                            try {
                                troops = Integer.parseInt(scholarShipNumber.getText().toString());
                            }
                            catch (NumberFormatException e) {
                                Log.e("RecruitActivity", e.getMessage());
                                e.printStackTrace();
                                troops = slider.getMax();
                            }
                            // Clamps to the maximum; for example, with a maximum of 20, typing 35
                            // and pressing Enter leaves both the slider and the text at 20.
                            if (troops > slider.getMax()) {
                                troops = slider.getMax();
                            }
                            slider.setProgress(troops);
                            // set the text box
                            scholarShipNumber.setText(Integer.toString(troops));
                            // Only an Enter key-down is consumed; other keys and all key-up events
                            // return false.
                            return true;
                        }
                        default:
                            return false;
                    }
                }
                return false;
            }
        };
        // The filters are gathered in an ArrayList and copied into a presized array, because
        // setFilters takes an array.
        ArrayList<InputFilter> alInputFilters = ValorEditText.createNumberInputFilters();
        alInputFilters.add(ValorEditText.getNumberFilter());
        InputFilter[] ifilters = new InputFilter[alInputFilters.size()];
        scholarShipNumber.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        alInputFilters.toArray(ifilters);
        scholarShipNumber.setFilters(ifilters);
        // Sets a numeric keyboard type without changing any other state, so the filters set just
        // above stay in place.
        scholarShipNumber.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        scholarShipNumber.setGravity(Gravity.CENTER);
        scholarShipNumber.setPadding(girlPadding, 0, girlPadding, 0);
        LayoutParams numlp = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 2.7f);
        numlp.gravity = Gravity.CENTER;
        numlp.setMargins(girlPadding, girlPadding, girlPadding, girlPadding);
        scholarShipNumber.setLayoutParams(numlp);
        scholarShipNumber.setText("1");
        scholarShipNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
        scholarShipNumber.setBackgroundColor(Color.WHITE);
        numberScroller.addView(scholarShipNumber);

        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                scholarShipNumber.setText(Integer.toString(seekBar.getProgress()));
            }
        });

        column2.addView(numberScroller);

        // Only the background and text size are set here; the label and click handling are left to
        // whoever uses the package-visible field.
        button = new Button(context);
        Drawable btn = ImageManager.getButtonDrawable(context, "medium_brown_btn");
        button.setBackgroundDrawable(btn);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        button.setLayoutParams(lp);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
        column2.addView(button);

        addView(column2);
    }

    public void setScholarshipMaxNumber(int number) {
        // Negative maxima are ignored, and the text box is not touched here.
        if (number >= 0) {
            slider.setMax(number);
        }
    }

    public void setScholarshipNumber(int number) {
        // Values outside 0 to the current maximum are silently ignored, leaving the slider and
        // text unchanged; e.g. with a maximum of 10, passing 11 does nothing.
        if (number >= 0 && number <= slider.getMax()) {
            slider.setProgress(number);
            scholarShipNumber.setText(Integer.toString(number));
        }
    }

    public void setName(String nm)
    {
        name.setText(nm);
    }

    public void setValue(String vl)
    {
        value.setText(vl);
    }

    public void setImage(String vl)
    {
        // The drawable is looked up by name and set as the view's background, not as its image
        // source.
        image.setBackgroundDrawable(ImageManager.getImageDrawable(this.getContext(), vl));
    }

    public void setResources(String[] vals)
    {
        // A null array hides the resource row with INVISIBLE, so it still takes up space;
        // setPopTime uses GONE instead, which collapses its row.
        if (vals == null) {
            resources.setVisibility(View.INVISIBLE);
        }
        else {
            resources.setStrings(vals);
        }
    }

    public void setPopTime(String[] vals) {
        if (vals == null) {
            pop_time.setVisibility(View.GONE);
        }
        else {
            pop_time.setStrings(vals);
        }
    }

    public void setNumberScrollerVisible(boolean show) {
        // GONE removes both the slider and the text box from the layout.
        numberScroller.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public int getScholarshipCount() {
        // Reads the text box directly, so a value typed but not yet committed with Enter comes
        // back unclamped; empty or non-numeric text throws NumberFormatException.
        return Integer.parseInt(scholarShipNumber.getText().toString());
    }

    Button button;
}
