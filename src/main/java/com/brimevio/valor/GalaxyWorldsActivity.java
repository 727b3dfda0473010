/*
 * Lists the galaxy worlds found under the datalist's world entry as clickable rows, and opens a
 * detail screen for the tapped one. onCreate reads the world details and turns off all bars before
 * doLayout builds the rows. Each row carries its world key and its detail data as tags, and
 * onClick reads both back to build the intent.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;
import java.util.Set;

public class GalaxyWorldsActivity extends PMActivity
{
	HashMap<String, Object> worldDetails;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		//Make sure we are not just introing
		if (mStartingIntro) 
		{
			return;
		}
		
		addTopBar = false;
		addChatBar = false;
		addBottomBar = false;
		addSystemMenu = false;
		
		HashMap<String, Object> dataList = delegate.getDatalist();
		HashMap<String, Object> worldList = (HashMap<String, Object>) dataList.get("world");
		
		if (worldList != null)
		{
			// worldDetails stays null when there is no world entry, and doLayout then adds no
			// rows.
			worldDetails = (HashMap<String, Object>) worldList.get("all_worlds_details");
		}
		
		addChatBar = false;
		showTutorialOkay = false;
		
		doLayout();
	}
	
	/** 
	 * Opens the settings screen, passing the current visibility of the bars.
	 */
	@Override 
	public void showSettings()
	{
		// Each extra is the inverse of its add flag; since onCreate sets all four flags false,
		// every hide extra is true here.
		Intent intent = new Intent(this, SettingsActivity.class);

		//Send the States of the bars
		intent.putExtra("hide_bottom_bar", !addBottomBar);
		intent.putExtra("hide_top_bar", !addTopBar);
		intent.putExtra("hide_chat_bar", !addChatBar);
		intent.putExtra("hide_system_menu", !addSystemMenu);

		startActivity(intent);
	}
	
	@Override
	protected void doLayout()
	{
		super.doLayout();
		mContentView.setBackgroundDrawable(ImageManager.getImageDrawable(this, "full_paper_bg"));
		
		mTitleBar = new TitleBar(this, Translator.translate("Galaxy Worlds"), PMTime.timeDelta);
		mContentView.addView(mTitleBar);
		
		ImageView hor_div = new ImageView(this);
		hor_div.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(hor_div);
		
		//True pixels (no configuration or density scaling)
		int p = (int) (4.0f * CompatibilityTester.compatibilityRatio);
		
		if (worldDetails != null)
		{
			// Rows follow the HashMap's key order, which is unspecified, so the worlds are not
			// sorted.
			Set<String> worlds = worldDetails.keySet();
			
			for (String key : worlds)
			{
				TextCell world = new TextCell(this, false, null, true, 0);
				world.setLeftText("World " + key);
				world.setPadding(p, p, p, p);
				world.setTextColor(Color.BLACK);
				world.setTag(key);
				world.setTag(R.id.worldData, worldDetails.get(key));
				world.setOnClickListener(this);
				mCellLayout.addView(world);
			}
		}

		setLayout();
	}	
	
	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		
		if (v == null)
			return;
		
		Object t = v.getTag();
		Object data = v.getTag(R.id.worldData);

		// Views without both tags, such as those handled by super.onClick, open nothing here.
		if (t != null && data != null)
		{
			Intent intent = new Intent(this, WorldInfoActivity.class);
			HashMap<String, Object> extra = new HashMap<String, Object>();
			extra.put("data", data);
			extra.put("worldID", t);
			// The map goes in as a Serializable extra under the key extra.
			intent.putExtra("extra", extra);
			startActivity(intent);
		}
	}
}
