/*
 * Loads three TTF fonts from the application's assets on first request and caches each in its own
 * static field, so later calls return the same Typeface. The nested TypefaceSpan applies a given
 * Typeface to a range of text. It fakes bold or italic when the text's earlier style asked for one
 * that the new typeface does not carry.
 */
package com.brimevio.valor;

import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

public class ValorTypeface {

	private static Typeface _trebuchet;
	private static Typeface _trebuchetReal;
	private static Typeface _trajan;
	
	public static Typeface getTrebuchet() {
		if(_trebuchet != null) {
			return _trebuchet;
		}
		
		// The assets come through ValorApplication, so callers need no Context of their own.
		AssetManager mgr = ValorApplication.getApplication().getBaseContext().getResources().getAssets();
		_trebuchet = Typeface.createFromAsset(mgr,"TrebuchetMS-Bold.ttf");
		return _trebuchet;
	}
	
	public static Typeface getTrajan() {
		if(_trajan != null) {
			return _trajan;
		}
		
		AssetManager mgr = ValorApplication.getApplication().getBaseContext().getResources().getAssets();
		_trajan = Typeface.createFromAsset(mgr,"TrajanPro-Bold.ttf");
		return _trajan;
	}
	
	/**
	 * This loads a different asset file from getTrebuchet and caches it separately in
	 * _trebuchetReal.
	 */
	public static Typeface getTrebuchetBold() {
		if(_trebuchetReal != null) {
			return _trebuchetReal;
		}
		
		AssetManager mgr = ValorApplication.getApplication().getBaseContext().getResources().getAssets();
		_trebuchetReal = Typeface.createFromAsset(mgr,"TrebuchetMS-Bold-Real.ttf");
		return _trebuchetReal;
	}
	
	
	//builds a custom span
	protected static class TypefaceSpan extends android.text.style.TypefaceSpan {
	    private final Typeface newType;

	    /**
	     * The family name goes to the superclass, but drawing and measuring both use newType
	     * through the overrides below.
	     */
	    public TypefaceSpan(String family, Typeface type) {
	        super(family);
	        newType = type;
	    }

	    @Override
	    public void updateDrawState(TextPaint ds) {
	        applyCustomTypeFace(ds, newType);
	    }

	    @Override
	    public void updateMeasureState(TextPaint paint) {
	        applyCustomTypeFace(paint, newType);
	    }

	    private static void applyCustomTypeFace(Paint paint, Typeface tf) {
	        int oldStyle;
	        Typeface old = paint.getTypeface();
	        if (old == null) {
	            oldStyle = 0;
	        } else {
	            oldStyle = old.getStyle();
	        }

	        // fake holds the styles the old font had that tf lacks; for example, an old
	        // BOLD_ITALIC (3) with a BOLD (1) tf gives 2, so only italic is faked.
	        int fake = oldStyle & ~tf.getStyle();
	        if ((fake & Typeface.BOLD) != 0) {
	            paint.setFakeBoldText(true);
	        }

	        if ((fake & Typeface.ITALIC) != 0) {
	            // A negative horizontal skew slants the glyphs to the right, like italic.
	            paint.setTextSkewX(-0.25f);
	        }

	        paint.setTypeface(tf);
	    }
	}
}
