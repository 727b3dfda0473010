/*
 * Shows a screen with two tappable rows, one for the terms of use and one for the privacy policy,
 * under a title bar on a paper background. doLayout builds the rows and tags each one with a
 * constant. onClick reads that tag to pick a PDF file name and a translated title, then opens
 * ValorWebActivity on a viewer address built from that file name. onCreate fills a plain Adapter
 * from the delegate's data list unless the intro is starting.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brimevio.valor_utils.Translator;

public class LegalActivity extends PMActivity {

	/**
	 * These are the tags set on the two rows in doLayout and compared in onClick. Changing one
	 * side without the other leaves that row doing nothing when tapped.
	 */
	private static final String TERMS_OF_USE = "Terms_Of_Use";
	private static final String PRIVACY_POLICY = "Privacy_Policy";


	Adapter mAdapter;
	
	@Override
	protected void doLayout() {
		super.doLayout();
		
		mTitleBar = new TitleBar(this, "Legal", PMTime.timeDelta, false);
		mContentView.addView(mTitleBar);

		mContentView.setBackgroundDrawable(ImageManager.getImageDrawable(this, "full_paper_bg"));
		
		ImageView divider = new ImageView(this);
		divider.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(divider);
		
		
		TextCell cell = new TextCell(this, false, null, true, 0);
		cell.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		cell.setLeftText(Translator.translate("terms_of_use"));
		cell.setTag(TERMS_OF_USE);
		cell.setOnClickListener(this);
		cell.setTextColor(Color.BLACK);
		
		mCellLayout.addView(cell);
		
		cell = new TextCell(this, false, null, true, 0);
		cell.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		cell.setLeftText(Translator.translate("privacy_policy"));
		cell.setTag(PRIVACY_POLICY);
		cell.setOnClickListener(this);
		cell.setTextColor(Color.BLACK);
		
		mCellLayout.addView(cell);
		
		// This divider is 2 pixels high with its bottom line turned off, so only its faint white
		// top line is drawn below the last row.
		LinearCellView topDivider = new LinearCellView(this);
		topDivider.shouldDrawBot = false;
		mCellLayout.addView(topDivider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 2));

		
		setLayout();
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mStartingIntro)
			return;
		
		
		mAdapter = new Adapter(this);
		pmAdapter = mAdapter;
		mAdapter.updateData(delegate.getDatalist(), false);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == null)
			return;
		
		Object tag = v.getTag();
		
		String url = null;
		String title = null;
		
		// Any other tag, including a view with no tag, leaves url null, so no activity is started.
		if (TERMS_OF_USE.equals(tag)){
			url = "terms.pdf";
			title = Translator.translate("terms_of_use");
		}
		else if (PRIVACY_POLICY.equals(tag))
		{
			url = "privacy.pdf";
			title = Translator.translate("privacy_policy");

		}
			
		if (url != null){
			url = "http://docs.google.com/viewer?url=http://game-files.example/files/" + url;
			Intent in = new Intent(this, ValorWebActivity.class);
			in.putExtra("url", url);
			in.putExtra("use_navbar", false);
			in.putExtra("use_titlebar", true);
			in.putExtra("title", title);
			in.putExtra("hide_titlebar_settings", true);
			// The hide flags are the inverse of this activity's own bar settings, so the web
			// screen shows the same top, bottom and system bars as this one.
			in.putExtra("hide_top_bar", !addTopBar);
			in.putExtra("hide_bottom_bar", !addBottomBar);
			in.putExtra("hide_system_menu", !addSystemMenu);
			startActivity(in);
		}
	}

}
