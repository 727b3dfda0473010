/*
 * Shows a troop information screen: a translated "Troop Info" title bar and a divider in the
 * content view, plus a unit table image in the cell layout. The screen is rebuilt on every resume.
 */
package com.brimevio.valor;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.brimevio.valor_utils.Translator;

public class TroopInfoActivity extends PMActivity {
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Layout runs on each resume, so the title bar, divider and table are created anew every
		// time the activity returns to the foreground.
		doLayout();
	}
	
	@Override
	protected void doLayout() {
		super.doLayout();
		mTitleBar = new TitleBar(this, Translator.translate("Troop Info"), PMTime.timeDelta);
		mContentView.addView(mTitleBar);
		
		ImageView divider = new ImageView(this);
        divider.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
        mContentView.addView(divider);
    	
		ImageView unitTableView = new ImageView(this);
    	unitTableView.setBackgroundDrawable(ImageManager.getImageDrawable(this, "unit_table"));
    	unitTableView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    	mCellLayout.addView(unitTableView);
        
        // Called after the table image is added to the cell layout, so that setLayout works with
        // the complete set of views.
        setLayout();

	}

}
