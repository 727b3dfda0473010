package com.brimevio.valor;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

public class TutorialArrow extends ImageView {
    Drawable arrow;

    public TutorialArrow(Context context) {
        super(context);
        arrow = ImageManager.getImageDrawable(getContext(),
                "tutorial_arrow");
        setImageDrawable(arrow);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void rotateArrow(float degrees){
        rotateAndScaleArrow(degrees, 1);
    }
    public void rotateAndScaleArrow(float degrees, float scaleFactor){
        this.setScaleType(ScaleType.MATRIX);
        Matrix matrix = new Matrix();
        // The drawable is treated as square: its intrinsic width sizes both sides and sets the
        // rotation pivot at the centre. With scaleFactor 1 the layout params are left untouched.
        int scaledHeight = (int) (getDrawable().getIntrinsicWidth()*scaleFactor);
        if (this.getLayoutParams() != null && scaleFactor!= 1){
            ViewGroup.LayoutParams lParam = getLayoutParams();
            getLayoutParams().height = scaledHeight;
            lParam.width = scaledHeight;
            matrix.postScale(scaleFactor,scaleFactor);
        }
        matrix.postRotate(degrees,scaledHeight / 2, scaledHeight / 2);
        setImageMatrix(matrix);

    }
    public void prepAnimation() {
        // prepare the task that starts animation playback
        Runnable waitForAnimToLoad = new MyAnimationRoutine();
        // The task runs once after 1000 ms on the UI thread, as the animation touches the view.
        // The cast requires the current drawable to be an AnimationDrawable.
        postDelayed(waitForAnimToLoad, 1000);
    }

    class MyAnimationRoutine implements Runnable {
        public void run() {
            AnimationDrawable fireworksFrameAnimation = (AnimationDrawable) TutorialArrow.this
                    .getDrawable();
            if (fireworksFrameAnimation != null)
                fireworksFrameAnimation.start();
        }
    }

}
