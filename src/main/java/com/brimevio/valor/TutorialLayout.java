/*
 * Builds the tutorial prompt panel, with the prompt image centred at the top, the current step's
 * description on the right and a skip button at the bottom right. It measures the wrapped
 * description to work out the public height, which includes the skip button; width is the prompt
 * image's width. refreshText updates the text as the step changes, or hides the panel once the
 * tutorial is complete.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

// Used to display the tutorial text
@SuppressWarnings("ResourceType")
public class TutorialLayout extends FrameLayout {
    private TextView tutorialText;
    /**
     * Public sizes of the panel; the view's own layout params fill the parent instead.
     */
    public int height;
    public int width;
    /**
     * Evaluated once when the class loads, so the compatibility ratio must already be set by then.
     */
    private static final int MINIMUM_HEIGHT = (int) (84 * CompatibilityTester.compatibilityRatio);
    private static final int kTextWidth = 200;

    public TutorialLayout(PMActivity context) {
        super(context);
    
        Rect imgRect = ImageManager.getImageRect(context, "tutorial_prompt_img");
        width = imgRect.width();
        // At ratio 1 the padding is 4 px, which gives the text a top margin of 28 and a right
        // margin of 12.
        int padding = (int) (4 * CompatibilityTester.compatibilityRatio);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT));
        ImageView imgView = new ImageView(context);
        imgView.setImageDrawable(ImageManager.getImageDrawable(context, "tutorial_prompt_img"));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imgRect.width(),
                imgRect.height());
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        imgView.setLayoutParams(params);
        addView(imgView);

        tutorialText = new TextView(context);
        tutorialText.setTextColor(Color.WHITE);
        tutorialText.setTypeface(ValorTypeface.getTrebuchet());
        tutorialText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
        tutorialText.setText(Tutorial.getCurrentDescription());
        params = new FrameLayout.LayoutParams((int) (kTextWidth * CompatibilityTester.compatibilityRatio), FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.RIGHT;
        params.topMargin = 7 * padding;
        params.rightMargin = 3 * padding;
        tutorialText.setLayoutParams(params);
        addView(tutorialText);

        // To accommodate multiple lines, get the size of the text
        TextPaint paint = tutorialText.getPaint();
        // The text is measured at the same 200-times-ratio width as the TextView so that the lines
        // wrap alike; each line gets 4 times the ratio of extra spacing.
        StaticLayout textLayout = new StaticLayout(Tutorial.getCurrentDescription(), paint, (int) (kTextWidth * CompatibilityTester.compatibilityRatio),
                Layout.Alignment.ALIGN_NORMAL, 1.0F, 4 * CompatibilityTester.compatibilityRatio, true);
        // At ratio 1, three lines measuring 60 px give 60 + 16 = 76, which is raised to the 84
        // minimum; a 30 px skip image then makes 114.
        height = textLayout.getHeight() + 4 * padding;

        // if the description is too small resize to minimum height
        if (height < MINIMUM_HEIGHT) {
            height = MINIMUM_HEIGHT;
        }

        // add the skip button
        ImageView skipBtn = new ImageView(context);
        Drawable skipImage = ImageManager.getImageDrawable(context, "skip_btn");
        skipBtn.setBackgroundDrawable(skipImage);
        height += skipImage.getIntrinsicHeight();

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 4 * padding, 2 * padding);
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        skipBtn.setLayoutParams(params);
        // Clicks go to the activity, which tells this button apart by its tag.
        skipBtn.setOnClickListener(context);
        skipBtn.setTag("tutorial_skip_button");
        addView(skipBtn);
    }

    public void refreshText() {
        // Once the tutorial is complete the panel is hidden and its text is left as it was.
        if (Tutorial.isComplete()) {
            this.setVisibility(View.GONE);
        } else {
            tutorialText.setText(Tutorial.getCurrentDescription());
        }
    }
}
