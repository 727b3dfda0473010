/*
 * A SeekBar that paints its own track: a stretched middle bar between left and right end caps,
 * with the caps swapped for highlighted images while a finger is down. The built-in progress track
 * is replaced by a transparent rectangle and the background is removed, so only the custom images
 * and the thumb appear. onTouch keeps the touching flag, and onDraw reads it to choose the cap
 * images before letting SeekBar draw the thumb on top.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

public class ValorSlider extends SeekBar implements View.OnTouchListener {

    private boolean touching = false;
    private Drawable sliderBackground;
    private Drawable rightBackground;
    private Drawable leftBackground;
    private Drawable rightHighlightedBackground;
    private Drawable leftHighlightedBackground;
    
    public ValorSlider(Context context){
        super(context);
        // Without this, a View can skip onDraw, and the custom track would never be painted.
        this.setWillNotDraw(false);
        
        Drawable highlightedThumb = ImageManager.getImageDrawable(context, "top_sld_hd");
        sliderBackground = ImageManager.getImageDrawable(context, "bar_sld");
        leftBackground = ImageManager.getImageDrawable(context, "left_end_sld");
        rightBackground = ImageManager.getImageDrawable(context, "right_end_sld");
        leftHighlightedBackground = ImageManager.getImageDrawable(context, "left_end_selected_sld");
        rightHighlightedBackground = ImageManager.getImageDrawable(context, "right_end_selected_sld");
        
        this.setThumb(highlightedThumb);
        // Each side is padded by the cap width plus half the thumb width, which keeps the thumb's
        // travel between the caps; for example, a 20 px cap and a 30 px thumb give 35 px of
        // padding on each side.
        int horizontalPadding = leftBackground.getIntrinsicWidth() + highlightedThumb.getIntrinsicWidth() / 2;
        this.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        
        // A fully transparent fill (alpha 0) means SeekBar's own progress track draws nothing
        // visible. Its height is set to the bar image's height.
        ShapeDrawable rect  = new ShapeDrawable(new RectShape());
        rect.getPaint().setStyle(Paint.Style.FILL);
        rect.getPaint().setColor(Color.argb(0, 0, 0, 0));
        rect.setBounds(0, 0, 1, sliderBackground.getIntrinsicHeight());
        this.setProgressDrawable(rect);
        this.setBackgroundDrawable(null);
        this.setOnTouchListener(this);
    }
    
    @Override
    protected void onDraw(Canvas canvas){
        
        // Centers the images vertically; for example, a 60 px view with a 20 px bar leaves 20 px
        // above it.
        int backgroundTopBuffer = (this.getHeight() - sliderBackground.getIntrinsicHeight()) / 2;
        
        // The middle bar spans between the caps, inset by the left cap's width on both sides.
        sliderBackground.setBounds(
                leftBackground.getIntrinsicWidth(), 
                backgroundTopBuffer, 
                this.getWidth() - leftBackground.getIntrinsicWidth(), 
                backgroundTopBuffer + sliderBackground.getIntrinsicHeight());
        sliderBackground.draw(canvas);
        
        // Only the image choice depends on touching; the bounds always come from the normal
        // images, so highlighted images are drawn at the normal size.
        Drawable leftImage = touching ? leftHighlightedBackground : leftBackground;
        Drawable rightImage = touching ? rightHighlightedBackground : rightBackground;
        
        leftImage.setBounds(0, backgroundTopBuffer, leftBackground.getIntrinsicWidth(), backgroundTopBuffer + leftBackground.getIntrinsicHeight());
        leftImage.draw(canvas);
        
        rightImage.setBounds(
                this.getWidth() - rightBackground.getIntrinsicWidth(), 
                backgroundTopBuffer, 
                this.getWidth(), 
                backgroundTopBuffer + rightBackground.getIntrinsicHeight());
        rightImage.draw(canvas);
        
        // Called last so the thumb is painted over the custom track and caps.
        super.onDraw(canvas);
        
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only press and release change the flag; other actions, such as moves, leave it as it
        // was.
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                touching = true;
                break;
            case MotionEvent.ACTION_UP:
                touching = false;
                break;
        }
        
        
        //propagate the event like normal, we're just setting global flags
        return false;
    }
}
