/*
 * Shows the city's buildings and their construction queue, lets the player construct or demolish
 * them, and handles the requests and dialogs that follow. onCreate creates a CityHallAdapter and
 * stores it as pmAdapter, and onResume feeds that adapter the delegate's data list. requestAction
 * receives a response map, may advance the tutorial and then rebuilds the screen through doLayout,
 * which reads the adapter's queue and demolish flag and the city model's buildings. Clicks are
 * dispatched by the string tag on the view, and dialog results can open the store or send
 * api/cancel_expand. Each of the four lifecycle methods returns early while mStartingIntro is set.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.hookmobile.age.Discoverer;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class CityHallActivity extends PMActivity {
	
	/**
	 * Replaced from the city model's mBuildings on every doLayout.
	 */
	ArrayList<CityHallBuilding> cityHallData;
	
	private CityHallAdapter mCityHallBuilder;
	
	/**
	 * The QueueView last added to mCellLayout; it is kept so its timers can be cancelled on pause
	 * and before a re-layout.
	 */
	private QueueView queue;
	
	/**
	 * The menu index that puts cells in construct mode; onClick likewise sends api/expand for
	 * selection 0 and api/demolish for any other selection.
	 */
	private static final int ARROW_INDEX = 0;
	
	/**
	 * Cells of the current layout; doLayout clears and refills the list, and the expand-all button
	 * walks it.
	 */
	private ArrayList<BuildingCell> mCells;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		if(mStartingIntro) return;
		
		
		mCells = new ArrayList<BuildingCell>();
		// Opening this screen during the tutorial completes step 1.
		if (!Tutorial.isComplete()) {
			Tutorial.stepComplete(1);
		}
		mCityHallBuilder = new CityHallAdapter(this);
		pmAdapter = mCityHallBuilder;
		
	}
		
	@Override
	protected void onResume() {
		super.onResume();

		if(mStartingIntro) return;
		// Passes false as isStale.
		mCityHallBuilder.updateData(delegate.getDatalist(),false);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if(mStartingIntro) return;
		
		if(queue != null) {
			queue.cancelTimers();
			
		}
	}
	
	/**
	 * Adds queue_hq as a stale key and sets the spin and skip_error flags, lets the superclass
	 * handle the map, then sends village/get at background priority with the adapter as the
	 * connection's target. A null map is replaced by an empty one so the flags can still be added.
	 */
	public void refreshAction(HashMap<String,Object> indata)
	{
		if(indata == null) { indata = new HashMap<String,Object>(); }
		JSONArray needstale = new JSONArray();
		needstale.put("queue_hq");
		indata.put("stale_keys", needstale);
		indata.put("spin", "1");
		indata.put("skip_error",1);
		
		super.refreshAction(indata);
		
		Connection conn = new Connection(mCityHallBuilder,"base_server","village/get",indata);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, conn);
		
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		if(mStartingIntro) return;
			// clean up the views to gc this activities memory
		   
			Log.d("CITYHALL","onDestroy called, manually deallocating views...");

		   // Each container is emptied before its reference is dropped, so the views no longer
		   // hold each other once the activity is gone.
		   for (int i = 0; i < mContentView.getChildCount(); i++)			
		   {
				 View contentChild = mContentView.getChildAt(i);
				 if (contentChild instanceof LinearLayout) {
					 ((LinearLayout) contentChild).removeAllViews();
				 }
		   }
		   mContentView = null;
		   for (int i = 0; i < mCellLayout.getChildCount(); i++)			
		   {
			   
				  ((LinearLayout) mCellLayout.getChildAt(i)).removeAllViews();
		   }
			
				mCellLayout = null;
				mScrollView = null;
			
			for (int i = 0; i < mCells.size(); i++) {
				mCells.get(i).removeAllViews();
			}
			
			mCells = null;
			// Runs after the fields are nulled; mFrame is still set and is walked in full.
			unbindDrawables(mFrame);

			System.gc();
			
	}
	
	/**
	 * Recurses depth first: detaches the callback of each view's background drawable, and empties
	 * every ViewGroup only after all of its children have been handled.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}
	
	@Override
	protected void doLayout()
	{
		long t = System.currentTimeMillis();
		super.doLayout();
		
		mTitleBar = new TitleBar(this, "City Hall", PMTime.timeDelta);
		
		mContentView.addView(mTitleBar);
		
		// show Demolish button only if can demolish
		
		if (mCityHallBuilder.canDemolish()) {
			// Two-entry menu bound to mMenuSelection, with Construct at index 0 and Demolish at
			// index 1.
			MenuButtons mb = new MenuButtons(this, 2, mMenuSelection);
			mb.setTextSize(12.0f);
			mb.setTexts(new String[] {"Construct", "Demolish"});
			mContentView.addView(mb);
		} else {
			// Without demolish rights, a divider image takes the place of the menu.
			ImageView imgSpacer = new ImageView(this);
			imgSpacer.setBackgroundDrawable(ImageManager.getImageDrawable(this,"base_div"));
			mContentView.addView(imgSpacer);
		}
		
		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
		
		cityHallData = (ArrayList<CityHallBuilding>) delegate.getCityModel().getProperty("mBuildings");
		
		Queue q = mCityHallBuilder.getQueue();
		// Cancels the old view's timers before it is replaced or dropped, so they stop running
		// when no view shows them.
		if (queue != null) {
			queue.cancelTimers();
		}
		// A queue view is added only when the queue has at least one entry.
		if(q != null && !q.isEmpty())
		{
			queue = new QueueView(this,q,true);
			mCellLayout.addView(queue.getLayout());
		}
		
		boolean followOnTutorial = false;
		// Scrolling to the quarry happens only while the tutorial is on step 2.
		if (!Tutorial.isComplete() && Tutorial.getCurrentStep() == 2) {			
			followOnTutorial = true;
		}
		
		// mCells is null after onDestroy, so it is recreated before use.
		if (mCells == null) {
			mCells = new ArrayList<BuildingCell>();
		}
		mCells.clear();
		
		if(cityHallData != null) {
			
			boolean firstBuilding = true;
			
			for (int i = 0; i < cityHallData.size(); i++) {				
				// A cell is built in construct mode only while the menu is on ARROW_INDEX.
				BuildingCell bc = new BuildingCell(this, cityHallData.get(i), mMenuSelection == ARROW_INDEX);				
				mCells.add(bc);
				mCellLayout.addView(bc);
				// Only the first cell becomes focusable in touch mode.
				if(firstBuilding) { 	bc.setFocusableInTouchMode(true);
				firstBuilding = false;
				}
				
				if (followOnTutorial) {
					// scroll to the building the tutorial asks for
					if ("b_c".equals(bc.getKey())) {
						// The index is taken from mCellLayout, so it also counts the queue view
						// before the cells. The scroll is posted so that it runs after the current
						// layout pass, when getTop has a value.
						final int index = mCellLayout.indexOfChild(bc);
						mScrollView.post(new Runnable() {
							
							@Override
							public void run() {
								mScrollView.scrollTo(0, mCellLayout.getChildAt(index).getTop());								
							}
						});
					}
				}
			}
			// The expand-all button is added only when there is building data.
			mCellLayout.addView(getExpandAllButton());
			
		}
		mCellLayout.addView((new InputSubmitView(this)).getView());
		
		// The scroll view's old first child is removed before setLayout runs.
		if(mScrollView.getChildAt(0) != null) {
			mScrollView.removeViewAt(0);
		}
		
		setLayout();
		Log.d("CITY-HALL-DEBUG","time to draw: "+(System.currentTimeMillis() - t));
	}
	
	private LinearLayout getExpandAllButton() {
		// show the expand/collapse all button
		LinearCellView ll = new LinearCellView(this);
		// Four padding units scaled by compatibilityRatio and truncated by the int cast; a ratio
		// of 1.33 gives 5.32, so the padding is 5.
		int cellPadding = (int) ((float) (4) * CompatibilityTester.compatibilityRatio);
		ll.setPadding(cellPadding, cellPadding, cellPadding, 0);
		ll.shouldDrawBot = false;
		ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ll.setGravity(Gravity.CENTER);
		ImageButton button = new ImageButton(this);
		button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		button.setBackgroundDrawable(
				ImageManager.getButtonDrawable(this, "expand_all_sections_btn")
				);
		
		button.setOnClickListener(
				new View.OnClickListener() {
					// Each click calls handleCellExpansion only on cells whose mExpanded equals
					// this flag, then flips the flag. The first click acts on cells with mExpanded
					// false, the next on those with it true, and so on, and the button image
					// alternates with it.
					private boolean expanded = false;
					@Override
					public void onClick(View v) {
						buttonAction(null);
						// Iterates a shallow copy, so changes to mCells during handleCellExpansion
						// cannot upset the loop.
						for (BuildingCell cell : (ArrayList<BuildingCell>) mCells.clone()) {
							if (cell.mExpanded == expanded) {
								cell.handleCellExpansion("expandButton", false);
							}
						}
						expanded = !expanded;
						((ImageButton) v).setBackgroundDrawable(ImageManager.getImageDrawable(v.getContext(), expanded ? "collapse_all_sections_btn" : "expand_all_sections_btn"));
					}
				}
				);
		ll.addView(button);
		
		return ll;
	}
	
	@Override
	public void requestAction(HashMap<String, Object> data) {
		// During the tutorial, a response with neither error nor Error whose body has BUILD_ACTION
		// and key b_c completes step 2. Every response then finishes any activity started with
		// request code 0 and rebuilds the screen.
		if (!Tutorial.isComplete()) {
			if (data.get("error") == null && data.get("Error") == null) {
				HashMap<String, Object> body = (HashMap<String, Object>) data.get("body");
				if (body != null) {
					if (body.get("BUILD_ACTION") != null && body.get("key") != null && "b_c".equals(body.get("key"))) {
						Tutorial.stepComplete(2);
					}	
				}
			}
		}
		finishActivity(0); 
		doLayout();
	}
	
	public void buttonAction(Object inst){
		super.onClick(null);
		
		
	}
	
	private void changeName(String newName) {
		// A city that has already changed its name opens SpeedUpActivity with the new name under
		// city_change_purchase; otherwise the name is sent at once to api/change_village_name.
		if ((Boolean) delegate.getCityModel().getProperty("mHasChangedCityName")) {
			// show city change premium
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("city_change_purchase", newName);
			Intent intent = new Intent(this, SpeedUpActivity.class);
			intent.putExtra("extra", data);
			startActivity(intent);
		} else {
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("name", newName);
			Connection conn = new Connection(mCityHallBuilder, "base_server", "api/change_village_name", data);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, conn);
		}
	}
	
	@Override
	protected int buildErrorDialog(HashMap<String, Object> dataHash, Bundle dataBundle) {
		int selection = super.buildErrorDialog(dataHash, dataBundle);
		// When the error map has reached_queue_limit, a queue of at most 2 entries gives selection
		// 3 and sets queue_limit in the bundle, the key dialogReceiver checks; a longer queue
		// gives selection 4.
		if (dataHash.containsKey("reached_queue_limit")) {
			if (mCityHallBuilder.getQueue().size() <= 2) {
				selection = 3;
				dataBundle.putBoolean("queue_limit", true);
			} else {
				selection = 4;
			}
		}
		return selection;
	}
	
	@Override
	public void onClick(View view) {
		// Only tags starting with b_ skip the superclass's onClick; a null view, a non-string tag
		// or an unmatched tag all reach it.
		boolean callSuper = true;
		if(view != null) {
			if((String.class).isInstance(view.getTag())) {
				String tagString = (String) view.getTag();
				if ("change_name".equals(tagString)) {
					changeName(view.getTag(R.id.editText).toString());
				} else if ("cancel_button".equals(tagString)) {
					Bundle dat = new Bundle();
					// The dialog is removed first, so showDialog builds dialog 0 again with this
					// assignment's bundle.
					dat.putInt("assignment_id", Integer.parseInt(view.getTag(R.id.assignmentID).toString()));
					removeDialog(0);
					showDialog(0, dat);
				} else if ("details_button".equals(tagString)) {
					
				} else if ("speed_up".equals(tagString)) {
					Intent intent = new Intent(this, SpeedUpActivity.class);
					intent.putExtra("assignment_id", Integer.parseInt(view.getTag(R.id.assignmentID).toString()));
					startActivity(intent);
				} else if (tagString.startsWith("add_resources_for_")) {
					// For the tag add_resources_for_iron, resource_to_build is "iron".
					String resource_to_build = tagString.substring("add_resources_for_".length());
					Intent intent = new Intent(this, InstantResourceStoreActivity.class);
					intent.putExtra("resource_to_build", resource_to_build);
					BuildingCell cell = null;
					View parent = view;
					// Walks up the parents to the nearest view whose class is exactly
					// BuildingCell; the next level comes from that cell, and no activity starts
					// when none is found.
					while (cell == null && parent != null) {
						if (parent.getClass().equals(BuildingCell.class)) {
							cell = (BuildingCell) parent;
						} else {
							parent = (View) parent.getParent();
						}
					}
					if (cell != null) {
						intent.putExtra("resource_level_to_build", cell.mData.mNextLevel);
						startActivity(intent);
					}
				} else if (tagString.startsWith("b_")) {
					SoundManager.playSound(R.raw.build);		
					HashMap<String,Object> indata = new HashMap<String,Object>();
					indata.put("BUILD_ACTION", 1);
					indata.put("key", tagString);
					String action = (mMenuSelection == 0 ? "api/expand" : "api/demolish");
					Connection conn = new Connection(mCityHallBuilder,"base_server",action,indata);
					ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, conn);		
					CityModel cityModel = delegate.getCityModel(); // track constructing the city hall up to level 5
					if (tagString != null && tagString.equals("b_hq") && cityModel != null) {
						CityHallBuilding building = cityModel.getBuilding(tagString);
						if (building != null) {
							int nextLevel = building.mNextLevel;
							// Fires only when constructing and when the next level is exactly 5.
							if (nextLevel == 5 && mMenuSelection == 0) {
								Discoverer.getInstance().trackEvent("city_hall_construct", new Integer(nextLevel).toString());
							}
						}
					}
					callSuper = false;
				}
			}
		}
		if (callSuper) {
			super.onClick(view);
		}
	}

	@Override
	public void dialogReceiver(Bundle data) {
		super.dialogReceiver(data);
		
		// Stops on a cancelled dialog or null data. A queue_limit flag opens store item 4, and
		// dialog 4 and ERROR titles end here. Only a bundle with assignment_id sends
		// api/cancel_expand.
		if(mDialogCancelled) return;
		
		if (data == null) {
			return;
		}
		if (data.containsKey("queue_limit")) {
			Intent intent = new Intent(this, StoreDetailActivity.class);
			intent.putExtra("store_item_id", "4");
			dialogSkipFixer = true;
			startActivity(intent);
			return;
		}
		if (data.getInt("which_dialog") == 4) {
			return;
		}
		String title = data.getString("title");
		if(title.equals("ERROR")) {
			return;
		}
		
		if (data.containsKey("assignment_id")) {
			HashMap<String, Object> dat = new HashMap<String, Object>();
			dat.put("assignment_id", data.getInt("assignment_id"));
			Connection conn = new Connection(mCityHallBuilder, "base_server", "api/cancel_expand", dat);
			dialogSkipFixer = true;
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, conn);
		}
	}

}
