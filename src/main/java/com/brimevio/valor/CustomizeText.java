/*
 * ViewOp that swaps a TextView's typeface for one of the game's fonts. The caller's map is checked
 * first; then the default, bold, monospace and sans-serif system faces, and a null typeface,
 * become Trebuchet, and serif becomes Trajan. Views that are not TextViews, and any other
 * typeface, are left unchanged.
 */
package com.brimevio.valor;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

public class CustomizeText implements ViewOp {
    HashMap<Typeface, Typeface> mTypefaceMap;
    public CustomizeText(HashMap<Typeface, Typeface> typefaceMap){
        mTypefaceMap = typefaceMap;        
    }
    public CustomizeText() {
        mTypefaceMap = new HashMap<Typeface, Typeface>();
    }
    @Override
    public void doViewOp(View view) {
        if ( !TextView.class.isInstance(view) ) {
            return;
        }
        TextView text = (TextView) view;
        Typeface currFont = text.getTypeface();
        Typeface trajan = ValorTypeface.getTrajan();
        Typeface trebuchet = ValorTypeface.getTrebuchet();
        // Typefaces are compared as instances, and a map entry takes precedence even for the
        // system faces listed below.
        if ( mTypefaceMap.containsKey(currFont) ) {
            text.setTypeface(mTypefaceMap.get(currFont));
        } else if ( currFont == Typeface.DEFAULT || currFont == null ) {
            text.setTypeface(trebuchet);
        } else if ( currFont == Typeface.DEFAULT_BOLD ){
            text.setTypeface(trebuchet);
        } else if ( currFont == Typeface.MONOSPACE ){
            text.setTypeface(trebuchet);
        } else if ( currFont == Typeface.SANS_SERIF ){
            text.setTypeface(trebuchet);
        } else if ( currFont == Typeface.SERIF ){
            text.setTypeface(trajan);
        }
    }
}
