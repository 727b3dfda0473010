/*
 * Shows the player's cities in pages of ten, with a header row for the player and an attack-count
 * badge on cities under attack. onResume passes the delegate's data list to PortalAdapter for the
 * title and subtitle; doLayout builds the title bar, header and city rows from the "villages" id
 * list and the "new_overviews" map, and arrangeMainContainers appends the pagination bar below the
 * scroll view. currPage is shared by layout, refreshAction and the city request in onClick. Clicks
 * either start an activity directly or queue a Connection that uses mAdapter as its handler.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class PortalActivity extends PMActivity {


//=================================================================
//  MEMBER VARIABLES
//=================================================================
	PortalAdapter					mAdapter;
	/**
	 * Zero-based page index; doLayout may move it to the page of a city found in new_overviews,
	 * and it is sent as overviews_page in refreshAction and in the city request.
	 */
	private int 					currPage = 0;
	/**
	 * Used both to slice the city list into rows and to work out the number of pages.
	 */
	private final static int		CITIES_PER_PAGE	= 10;
	private TitleBar				mTitleBar;
	private PaginationView 			mPaginationView;

//=================================================================
//  ACTIVITY CALLBACKS
//=================================================================

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With mStartingIntro set, the rest of setup is skipped; onResume and onDestroy test the
		// same flag because mAdapter and mTitleBar are never created in that case.
		if(mStartingIntro)return;
		
		mAdapter = new PortalAdapter(this);
		pmAdapter=mAdapter;
		addChatBar = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		if(mStartingIntro)return;
		
		// Runs the current delegate data through the adapter on every resume, so the title and
		// subtitle follow the saved world id.
		mAdapter.updateData(delegate.getDatalist(),false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(mStartingIntro)return;
		// Releases the title bar that the last doLayout created.
		mTitleBar.cleanUp();

	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
//=================================================================
//  METHOD
//=================================================================
	@Override
	public void refreshAction(HashMap<String, Object> dataList)
	{
		if(dataList == null)
			dataList = new HashMap<String, Object>();
		
		// spin is put into the map before the base refreshAction runs, while overviews_page and
		// skip_error are added after it and travel only in the background village/get request.
		dataList.put("spin", "1");
		super.refreshAction(dataList);
		dataList.put("overviews_page", currPage);
		dataList.put("skip_error", 1);
		Connection	conn = new Connection(mAdapter,"base_server", "village/get", dataList);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY,conn);
	}
	
	@Override
	protected void doLayout() {
		super.doLayout();

		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
		
		// doLayout can run more than once, so the previous title bar is cleaned up before a new
		// one is added.
		if(mTitleBar != null) {
			mTitleBar.cleanUp();
			mTitleBar = null;
		}
		mTitleBar = new TitleBar(this, mAdapter.getTitle(), PMTime.timeDelta, "co_list_back_worlds_btn", mAdapter.getSubtitle());
		mContentView.addView(mTitleBar);
		
		// "villages" holds city ids in list order and "new_overviews" maps id strings to overview
		// maps; when either is missing, no rows are built, listCount stays 0 and no pagination bar
		// is made.
		ArrayList<?> cities = (ArrayList<?>)delegate.getDatalist().get("villages");
		final HashMap<String, Object> overviews = (HashMap<String, Object>)delegate.getDatalist().get("new_overviews");
		
		int listCount = 0;
		
		if(cities != null && overviews != null){
			//Move to the page of the latest update city
			for(String key : overviews.keySet()){
				int vid = Integer.parseInt(key);
				int found = -1;
				for(int pos = 0; pos < cities.size(); pos++){
					int cid = Integer.parseInt(cities.get(pos).toString());
					if(vid == cid){
						found = pos;
						break;
					}
				}
				
				if(found >= 0) {
					currPage = found/CITIES_PER_PAGE;
					break;
				}
			}
			//Total size
			listCount = cities.size();
			
			//Display player name
			final TextCell myName = new TextCell(this, false, null, true, 1);
			myName.setBackgroundDrawable(ImageManager.getImageDrawable(this, "co_list_name_banner_new_bg"));
			// Shows the login with the city count, using "City" for a count of 0 or 1 and "Cities"
			// above that; total_points must be present in the data list.
			myName.setLeftText(String.format("%s (%d %s)", delegate.getUser_2().getLogin(), listCount, (listCount > 1) ? "Cities" :"City"));
			myName.setRightText(TextFormatting.addCommaForThousands(delegate.getDatalist().get("total_points").toString()) + "P");
			myName.setTextColor(0xffffffff);
			myName.setFontSize(ValorFontSize.kSubHeader.mSize);
			myName.setTypeface(ValorTypeface.getTrajan());
			myName.setOnClickListener(this);
			myName.setTag("player_info");
			mContentView.addView(myName);
			
			// Base spacing of 4 scaled by the device ratio; rows, text and the pagination bar use
			// multiples of it.
			int pad = (int) (CompatibilityTester.compatibilityRatio*4);
			
			// With currPage 2, rows cover indexes 20 to 29; the loop also stops at listCount, so
			// with 25 cities only 20 to 24 are shown.
			int start = currPage*CITIES_PER_PAGE;
			int end = (start + CITIES_PER_PAGE);
	
			for(int i = start; i < end && i < listCount; i++){
				
				final String vid = cities.get(i).toString();

				HashMap<String, Object> overview = (HashMap<String, Object>)overviews.get(vid.toString());
					
				// A city without an overview falls back to the delegate's "village" and then
				// "oldvillage" when its id matches; a match is stored back into overviews so later
				// layouts find it, and the current attack count from the data list is copied in.
				if(overview == null){
					HashMap<String, Object> village = (HashMap<String, Object>)delegate.getDatalist().get("village");
					if(village != null && village.get("id").toString().equals(vid)){
						overview = new HashMap<String, Object>();
						overview.put("village", village);
						overviews.put(cities.get(i).toString(), overview);
						
						Object Num = delegate.getDatalist().get("num_incoming_attacks_current");
						if(Num != null) overview.put("num_incoming_attacks_current", Num);
					}
					
					village = (HashMap<String, Object>)delegate.getDatalist().get("oldvillage");
					if(village != null && village.get("id").toString().equals(vid)){

						overview = new HashMap<String, Object>();
						overview.put("village", village);
						overviews.put(cities.get(i).toString(), overview);
						
						Object Num = delegate.getDatalist().get("num_incoming_attacks_current");
						if(Num != null) overview.put("num_incoming_attacks_current", Num);
					}
				}
				
				// A city with no overview and no matching fallback gets no row.
				if(overview != null){
					
					int num = 0;
					Object obj = overview.get("num_incoming_attacks_current");
					if(obj != null) num = Integer.parseInt(obj.toString());
					
					HashMap<String, Object> village = (HashMap<String, Object>)overview.get("village");
						
					FrameLayout fl = null;
					// The badge frame is built only for a positive attack count; otherwise null is
					// passed to TextCell.
					if(num > 0){
					fl = new FrameLayout(this);
					LinearLayout.LayoutParams frameLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					frameLp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
					frameLp.setMargins(10, 5, 0, 5);
					fl.setLayoutParams(frameLp);
					
					ImageView badge = new ImageView(this);
					badge.setBackgroundDrawable(ImageManager.getImageDrawable(this, "badge_attack"));
					FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
					badgeLp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
					badge.setLayoutParams(badgeLp);
					fl.addView(badge);
					
					TextView num_attacks = new TextView(this);
					num_attacks.setTextColor(Color.WHITE);
					num_attacks.setText(Integer.toString(num));
					num_attacks.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
					num_attacks.setTypeface(ValorTypeface.getTrebuchet());
					FrameLayout.LayoutParams num_attacksLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
					num_attacksLp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
					num_attacksLp.bottomMargin = 2;
					num_attacks.setLayoutParams(num_attacksLp);
					fl.addView(num_attacks);
					}
					
					final TextCell cell = new TextCell(this, false, null, false , 0, fl);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					lp.topMargin = pad * 2;
					cell.setLayoutParams(lp);
					cell.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "q_head_textured_collapsed_bg"));
					// The name comes from "name" or, failing that, "city_name"; the village map
					// must also hold coords, continent, points and id.
					Object name = village.get("name");
					if(name == null)
						name = village.get("city_name");
					cell.setLeftText(String.format("%s (%s) R%s", name.toString(), village.get("coords").toString(), village.get("continent").toString()));
					cell.setRightText(TextFormatting.addCommaForThousands(village.get("points").toString()) + "P");
					cell.setTextColor(Color.WHITE);
					cell.setLeftTextPadding((int)(pad*1.5), pad, pad, pad);
					cell.setRightTextPadding(0, 0, (int)(pad*1.5), 0);
					cell.shouldDrawTop = false;
					cell.shouldDrawBot = false;
					cell.setOnClickListener(this);
					// The plain tag routes the click in onClick, and the tag keyed by
					// R.id.villageID carries the city id.
					cell.setTag("go_to_city");
					cell.setTag(R.id.villageID, village.get("id").toString());	
					cell.setArrowVisibility(View.GONE);
					mCellLayout.addView(cell);						
				}
			}
		}
		
		// numPages is the last zero-based page index, not a count: 25 cities give (25 - 1) / 10 =
		// 2, shown as a total of 3; ten or fewer cities give no pagination bar.
		int numPages = 0;
		if(listCount > CITIES_PER_PAGE){
			numPages = ((listCount - 1) / CITIES_PER_PAGE);
			mPaginationView = new PaginationView(this, "%d/%d");
			mPaginationView.setPage(currPage+1);
			mPaginationView.setTotalPages(numPages+1);
			mPaginationView.updateText();
			mPaginationView.enableGotoFirst();
			mPaginationView.enableGotoPrev();
			mPaginationView.enableGotoNext();
			mPaginationView.setOnClickListenerForButtons(this);

			// First and previous are disabled on page 0, next on the last page.
			if (currPage == 0) {
				mPaginationView.disableGotoFirst();
				mPaginationView.disableGotoPrev();
			}
			
			if (currPage >= numPages)
				mPaginationView.disableGotoNext();

	
			LinearLayout.LayoutParams paginationParam = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			paginationParam.setMargins(0, pad, 0, 0);
			mPaginationView.setBackgroundDrawable(ImageManager.getImageDrawable(
					this, "bg_navbar"));
			mPaginationView.setLayoutParams(paginationParam);



		}
		else
		{
			// Cleared so arrangeMainContainers does not add a bar left over from an earlier
			// layout.
			mPaginationView = null;
		}
		
		setLayout();
	}

	@Override
	protected void arrangeMainContainers()
	{
		// Weight 1 lets the scroll view take the leftover height in a LinearLayout parent, so the
		// pagination bar added after it stays below the list.
		mScrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		super.arrangeMainContainers();
		if (mPaginationView != null) {

			mContentView.addView(mPaginationView);
		}
	}
	
	@Override
	public void onClick(View v){
		super.onClick(v);
		
		if(v == null) return;
		
		Object tag = v.getTag();
		
		// The header row requests maps/user for the player's own uid at immediate priority, with
		// PlayerDetailsActivity passed as new_intent.
		if("player_info".equals(tag)){
			
			HashMap<String, Object> dataList = new HashMap<String, Object>();
			dataList.put("new_intent", PlayerDetailsActivity.class);
			dataList.put("target_uid",delegate.getUser_2().getUID());
			Connection conn = new Connection(mAdapter, "base_server", "maps/user", dataList);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, conn);
		}
		else if("go_to_city".equals(tag)){
			String vid = v.getTag(R.id.villageID).toString();
			
			// Already in this city: just return to it
			if( vid.equals( delegate.getCityModel().getProperty("mVID") ) ) {
				Intent intent = new Intent(this, GCOActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("no_animation", true);
				this.startActivity(intent);
				return;
			}
			
			// If the world switches the city locally, GCOActivity starts with update_gco;
			// otherwise village/get is requested for the city along with the current page and the
			// intent details.
			if (ValorApplication.getApplication().getWorld().switchCity(vid)) {
				Intent intent = new Intent(this, GCOActivity.class);
				intent.putExtra("update_gco", 1);
				this.startActivity(intent);
			} else {
				HashMap<String, Object> dataList = new HashMap<String, Object>();
				dataList.put("new_intent", GCOActivity.class);
				dataList.put("intent_flag", Intent.FLAG_ACTIVITY_CLEAR_TOP);
				dataList.put("vid", vid);
				dataList.put("overviews_page", currPage);
				dataList.put("no_animation", 1);
	
				Connection connection = new Connection(mAdapter,
						"base_server", "village/get", dataList);
	
				ConnectionManager.getConnectionManager()
						.addConnectionAndLaunch(
								ConnectionManager.IMMEDIATE_PRIORITY, connection);
			}
		}
		else if("title_bar_left_button".equals(tag)){
			// Before returning to the world list, the saved world id becomes lastWorld and inWorld
			// is cleared.
			delegate.lastWorld = delegate.getSavedWID();
			delegate.inWorld = false;
			Intent intent = new Intent(this,WorldsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("in_animation", android.R.anim.fade_in);
			intent.putExtra("out_animation", android.R.anim.fade_out);
			this.startActivity(intent);
		} else if("PAGINATION_GOTO_NEXT".equals(tag) ) {
			// goToPage receives currPage plus or minus one with no range check of its own.
			goToPage(currPage + 1);
		} else if("PAGINATION_GOTO_PREV".equals(tag) ) {
			goToPage(currPage - 1);
		} else if("PAGINATION_GOTO_FIRST".equals(tag) ) {
			goToPage(0);
		} 
	}

	/**
	 * Only requests the page from the server; currPage is not changed here.
	 */
	void goToPage(int goToPage) {
		HashMap<String, Object> dataList = new HashMap<String, Object>();
		dataList.put("overviews_page", goToPage);
		
		Connection connection = new Connection(mAdapter, "base_server", "village/get", dataList);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(
			ConnectionManager.IMMEDIATE_PRIORITY, connection);
	}
	
}
