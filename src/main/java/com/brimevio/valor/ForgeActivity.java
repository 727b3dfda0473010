/*
 * Screen that lists research entries from the city model and lets the player start, revoke or
 * cancel research, and expand or collapse all research cells at once. Network requests go through
 * ConnectionManager with ForgeAdapter as the handler. doLayout rebuilds the view tree from the
 * model each time: queue view, research point totals, one ForgeCell per research entry and the
 * expand-all toggle. Clicks are dispatched by view tag in onClick. When mStartingIntro is set,
 * onCreate and the lifecycle hooks return early, so mAdapter is not created in onCreate.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.HashMap;

public class ForgeActivity extends PMActivity {

	public static final String EXPAND_ALL_SECTIONS = "EXPAND_ALL_SECTIONS";
	public static final String COLLAPSE_ALL_SECTIONS = "COLLAPSE_ALL_SECTIONS";
	
	ForgeAdapter mAdapter;
	ArrayList<ForgeCell> mCells;
	ImageView mToggleCellExpansion = null;
	/**
	 * Tracks whether the expand-all toggle last expanded or collapsed the cells; doLayout resets
	 * it to kCollapsed along with the toggle image.
	 */
	EGlobalExpandedState mGlobalExpandedState = EGlobalExpandedState.kCollapsed;
	private QueueView queueView;

	enum EGlobalExpandedState {
		kExpanded,
		kCollapsed,
		kIndeterminate
	};
		
	/** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if( mStartingIntro ) {
        	return;
        }
		
		mAdapter = new ForgeAdapter(this);
	}
	
	@Override
	public void refreshAction(HashMap<String, Object> parameters) {
		// A fresh map lets the spin flag be added when the caller passes none; the same map then
		// goes both to the base refresh and to the background request.
		if(parameters == null) {
			parameters = new HashMap<String, Object>();
		}
		
		parameters.put("spin", "1");
		
		super.refreshAction(parameters);

		Connection conn = new Connection(mAdapter, "base_server", "village/rd", parameters);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, conn);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
        if( mStartingIntro ) {
        	return;
        }

		// Requests a garbage collection after the base teardown; skipped in the intro case like
		// the other hooks.
		System.gc();
	}
			
	@Override
	protected void doLayout() {
		super.doLayout();
		
		int paddingSize = (int)(4.0f * CompatibilityTester.compatibilityRatio);

		mTitleBar = new TitleBar(this, Translator.translate("b_s"), PMTime.timeDelta);
		mContentView.addView(mTitleBar);
		
		ImageView divider = new ImageView(this);
		divider.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(divider);

		mContentView.setBackgroundDrawable(this.getDefaultBackgroundDrawable());
		
		CityModel model = delegate.getCityModel();
		
		MenuButtons menuButtons = new MenuButtons(this, 2, mMenuSelection);
		menuButtons.setTextSize(12.0f);
		menuButtons.setTexts(new String[] { Translator.translate("forge_research"), Translator.translate("forge_revoke") });
		mContentView.addView(menuButtons);
		
		// The revoke menu shows only when the model's mCanRevokeResearch is true; the cast expects
		// a Boolean to be stored there.
		if(((Boolean)model.getProperty("mCanRevokeResearch")).booleanValue()) {
			menuButtons.setVisibility(View.VISIBLE);
		}
		else {
			menuButtons.setVisibility(View.GONE);
		}
		
		// Timers on the previous QueueView are cancelled before it is replaced or dropped, so a
		// relayout does not leave them running.
		if (queueView != null) {
			queueView.cancelTimers();
		}
		// A new QueueView is built only for a non-empty queue; mQueue comes from ForgeAdapter's
		// last update.
		if(mAdapter.mQueue != null && !mAdapter.mQueue.isEmpty()) {
			
			queueView = new QueueView(this, mAdapter.mQueue, false);
			mCellLayout.addView(queueView.getLayout());
		}		
		
		// The research description and point totals appear only when mResearchLevels exceeds 1.
		if(((Integer)model.getProperty("mResearchLevels")).intValue() > 1) {

			TextView desc = new TextView(this);
			desc.setPadding(2 * paddingSize, paddingSize, 2 * paddingSize, paddingSize);
			desc.setTypeface(ValorTypeface.getTrebuchet());
			desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12.0f * CompatibilityTester.compatibilityRatio);
			desc.setTextColor(Color.WHITE);
			desc.setGravity(Gravity.TOP | Gravity.LEFT);
			desc.setText((String)model.getProperty("mResearchDescription"));
			mCellLayout.addView(desc, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			
			Integer allocated = (Integer)model.getProperty("mAllocatedResearchPoints");
			Integer max = (Integer)model.getProperty("mMaxResearchPoints");
			
			LinearLayout researchPointsLayout = new LinearLayout(this);
			
			researchPointsLayout.setBackgroundDrawable(ImageManager.getImageDrawable(this, "details_section_div"));
			researchPointsLayout.setPadding(paddingSize, 4*paddingSize, paddingSize, paddingSize);
			researchPointsLayout.setOrientation(LinearLayout.HORIZONTAL);
			
			TextView rpa = new TextView(this);
			rpa.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
			rpa.setTypeface(ValorTypeface.getTrebuchet());
			rpa.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14.0f * CompatibilityTester.compatibilityRatio);
			rpa.setTextColor(Color.WHITE);
			rpa.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			rpa.setText(Translator.translate("forge_research_points_allocated"));
			// Both labels take weight 1, so the caption and the allocated/max figures split the
			// row equally.
			researchPointsLayout.addView(rpa, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT, 1.0f));			
			
			rpa = new TextView(this);
			rpa.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
			rpa.setTypeface(ValorTypeface.getTrebuchet());
			rpa.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14.0f * CompatibilityTester.compatibilityRatio);
			rpa.setTextColor(Color.WHITE);
			rpa.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			// The translated pattern receives allocated, then max, as format arguments.
			rpa.setText(String.format(Translator.translate("forge_research_points_ratio"), allocated, max));
			researchPointsLayout.addView(rpa, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT, 1.0f));			
			
			mCellLayout.addView(researchPointsLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));				
		}
		
		// mCells is rebuilt on every layout, so toggleCellExpansion acts on the cells now on
		// screen.
		mCells = new ArrayList<ForgeCell>();
		
		ArrayList<ForgeResearch> curResearch = (ArrayList<ForgeResearch>)delegate.getCityModel().getProperty("mResearch");
		
		for(ForgeResearch aResearch : curResearch) {
			
			// The flag tells each cell whether the first menu entry, labelled forge_research, is
			// selected.
			ForgeCell aCell = new ForgeCell(this, aResearch, mMenuSelection == 0);
			mCellLayout.addView(aCell);
			
			mCells.add(aCell);
		}
		
		LinearCellView expansionCell = new LinearCellView(this);
		expansionCell.setPadding(5, 5, 5, 5);
		expansionCell.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));		
		mToggleCellExpansion = new ImageView(this);
		mToggleCellExpansion.setImageDrawable(ImageManager.getButtonDrawable(this, "expand_all_sections_btn"));
		// The toggle is reset to its expand image and kCollapsed on each layout.
		mGlobalExpandedState = EGlobalExpandedState.kCollapsed;
		mToggleCellExpansion.setScaleType(ImageView.ScaleType.CENTER);
		// The tag stays EXPAND_ALL_SECTIONS even after the image changes; onClick treats both tags
		// the same, and toggleCellExpansion picks the direction from mGlobalExpandedState.
		mToggleCellExpansion.setTag(EXPAND_ALL_SECTIONS);
		mToggleCellExpansion.setOnClickListener(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		mToggleCellExpansion.setLayoutParams(params);
		expansionCell.addView(mToggleCellExpansion);
		expansionCell.shouldDrawBot = false;
		mCellLayout.addView(expansionCell);

		setLayout();
	}
	
	public void buttonAction(Object sender) {
		super.onClick(null);
	}
	
	@Override
	protected int buildErrorDialog(HashMap<String, Object> parameters, Bundle bundle) {
		int responseCode = super.buildErrorDialog(parameters, bundle);
		
		// A reached_queue_limit key overrides the base response code with 4.
		if(parameters.containsKey("reached_queue_limit")) {
			responseCode = 4;
		}
		
		return responseCode;
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		if( mStartingIntro ) {
        	return;
        }

		// Queue countdown timers stop while the screen is paused.
		if (queueView != null) {
			queueView.cancelTimers();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if( mStartingIntro ) {
        	return;
        }
		
		// Replays the delegate's stored data with shouldRefresh false, so ForgeAdapter rebuilds
		// its queue without calling connectionAction.
		mAdapter.updateData(delegate.getDatalist(), false);
	}
	
	void toggleCellExpansion()  {
		
		// From kCollapsed only collapsed cells are expanded and the state becomes kExpanded; from
		// kExpanded only expanded cells are collapsed and the state becomes kCollapsed.
		boolean shouldExpand = (mGlobalExpandedState == EGlobalExpandedState.kCollapsed || mGlobalExpandedState == EGlobalExpandedState.kIndeterminate);
		boolean shouldCollapse = (mGlobalExpandedState == EGlobalExpandedState.kExpanded || mGlobalExpandedState == EGlobalExpandedState.kIndeterminate);
		
		buttonAction(null);
		
		for(ForgeCell aCell : mCells) {
			if ((shouldExpand && !aCell.mExpanded) || (shouldCollapse && aCell.mExpanded)) {
				aCell.handleCellExpansion("expandButton", false);
			}		
		}		
		
		if(shouldExpand) {
			mToggleCellExpansion.setImageDrawable(ImageManager.getButtonDrawable(this, "collapse_all_sections_btn"));
			mGlobalExpandedState = EGlobalExpandedState.kExpanded;
		} else {
			mToggleCellExpansion.setImageDrawable(ImageManager.getButtonDrawable(this, "expand_all_sections_btn"));
			mGlobalExpandedState = EGlobalExpandedState.kCollapsed;
		}
	}

	@Override
	public void onClick(View view) {
		// The base handler runs for every click, including null, before tag dispatch.
		super.onClick(view);
		
        if( view == null ) {
        	return;
        }
        
		Object tag = view.getTag();
		
		if (tag != null) {
			// Exact class comparison, so a tag of a ForgeResearch subclass would match neither
			// branch.
			if(tag.getClass() == String.class) {
				if ( EXPAND_ALL_SECTIONS.equals(tag) || COLLAPSE_ALL_SECTIONS.equals(tag) ) {
					toggleCellExpansion();
				} 
				else if(((String)tag).startsWith("FORGE_CELL_DRILL_DOWN_")) {
					Intent intent = new Intent(this, CityHallActivity.class);
					startActivity(intent);
				}
				else if(((String)tag).startsWith("FORGE_CELL_DO_RESEARCH_")) {
					// 23 is the length of FORGE_CELL_DO_RESEARCH_, so a tag
					// FORGE_CELL_DO_RESEARCH_abc sends key abc.
					String resourceKey = ((String)tag).substring(23);
					HashMap<String, Object> parameters = new HashMap<String, Object>();
					parameters.put("key", resourceKey);
					
					Connection conn = new Connection(mAdapter, "base_server", "api/research", parameters);
					
					ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, conn);
				}
				else if(((String)tag).startsWith("FORGE_CELL_DO_REVOKE_")) {
					// 21 is the length of FORGE_CELL_DO_REVOKE_, leaving only the research key.
					String resourceKey = ((String)tag).substring(21);
					HashMap<String, Object> parameters = new HashMap<String, Object>();
					parameters.put("key", resourceKey);
					
					Connection conn = new Connection(mAdapter, "base_server", "api/revoke", parameters);
					
					ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, conn);
				}
				
				// Checked separately from the chain above; the assignment id comes from the view's
				// R.id.assignmentID tag, not from the string tag.
				if(((String)tag).equals("cancel_button")) {
					super.onClick(view);
					HashMap<String, Object> parameters = new HashMap<String, Object>();
					parameters.put("assignment_id", view.getTag(R.id.assignmentID));
					Connection conn = new Connection(mAdapter, "base_server", "api/cancel_research", parameters);
					ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, conn);
				}
			}
			else if(tag.getClass() == ForgeResearch.class) {
				// A ForgeResearch tag opens the instant store for that research's key and next
				// level.
				ForgeResearch research = (ForgeResearch)tag;
				Intent intent = new Intent(this, InstantResourceStoreActivity.class);
				intent.putExtra("resource_to_build", research.mKey);
				intent.putExtra("resource_level_to_build", research.mNextLevel);
				startActivity(intent);
			}
		}
	}

}
