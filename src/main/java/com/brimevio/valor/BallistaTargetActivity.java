/*
 * Lists building keys as tappable white cells, each showing its translated name, and hands the
 * tapped key back to the calling activity as the "ballista_target" extra with RESULT_OK before
 * finishing. onCreate builds the list only when mStartingIntro is unset; doLayout adds a title
 * bar, divider and one cell per key; onClick recognizes these cells by their plain tag.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.brimevio.valor_utils.Translator;

/** Activity for selecting a target building */

public class BallistaTargetActivity extends PMActivity {
	
	// Building keys, translated for display and returned as the selected target
	private static String[] buildings = {
		"b_r",
		"b_hq",
		"b_m",
		"b_c",
		"b_f",
		"b_a",
		"b_s",
		"b_i",
		"b_wa",
		"b_b",
		"b_st",
		"b_wh",
		"b_wo",
		"b_w",
	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		if (mStartingIntro) {
			return;
		}
		
		doLayout();
	}
	
	@Override
	protected void doLayout() {
		
		super.doLayout();
		
		mTitleBar = new TitleBar(this, Translator.translate("Select Target"), PMTime.timeDelta);
		mContentView.addView(mTitleBar);
		
		// Div
		ImageView divImage = new ImageView(this);
		divImage.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(divImage);
		
		mContentView.setBackgroundDrawable(ImageManager.getImageDrawable(this, "inside_bg"));
		
		for (String b : buildings) {
			
			TextCell cell = new TextCell(this);
			cell.setLeftText(Translator.translate(b));
			cell.setOnClickListener(this);
			cell.setTag("ballista_target");
			cell.setTextColor(Color.WHITE);
			// A separate keyed tag slot carries the raw key, so the plain tag can stay
			// "ballista_target" for onClick to match.
			cell.setTag(R.id.assignmentID, b);
			cell.setLeftTextPadding(5, 10, 5, 10);
			mCellLayout.addView(cell);
		}
				
		setLayout();
	}
	
	
	@Override
	public void onClick(View v) {
		
		super.onClick(v);
		
		if (v == null) {
			return;
		}
		
		// Other views get only the superclass click handling here.
		if ("ballista_target".equals(v.getTag())) {
			
			Intent returnIntent = new Intent();
			returnIntent.putExtra("ballista_target", v.getTag(R.id.assignmentID).toString());
			setResult(RESULT_OK, returnIntent);
			
			finish();
		}
	}
}
