/*
 * Shows the outcome of a battle simulation as a vertical stack of rows. onCreate takes the result
 * map passed in the launching intent under "extra" and hands it to a SimulatorAdapter. doLayout
 * then reads the adapter's winner, troop lists and wall and ballista levels to build the screen,
 * so the adapter has to be set and filled before doLayout runs. Each get* helper creates its views
 * and appends them straight to mCellLayout, so the order of calls in doLayout is the order of rows
 * on screen.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class SimulatorReportActivity extends PMActivity {
	SimulatorAdapter mAdapter;
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// While the intro is starting, no adapter is created or filled and the rest of setup is
		// skipped.
		if(mStartingIntro) {
			return;
		}
		
		mAdapter = new SimulatorAdapter(this);
    	// pmAdapter is the inherited reference to the same adapter object, so both names see the
    	// same data.
    	pmAdapter = mAdapter;
    	
    	// The intent must carry extras holding a HashMap under "extra"; getExtras() returns null
    	// when the intent has no extras at all.
    	HashMap<String, Object> data = (HashMap<String, Object>) this.getIntent().getExtras().get("extra");
    	mAdapter.updateData(data, false);
	}
	
	@Override
	public void doLayout() {
		super.doLayout();

		mContentView.setBackgroundDrawable(this.getDefaultBackgroundDrawable());
		
		mTitleBar = new TitleBar(this, "Sim Result", PMTime.timeDelta);
		mContentView.addView(mTitleBar);
		
		// Top padding is twice the side padding, e.g. with pad 8 the top is 16 and the other sides
		// 8.
		mCellLayout.setPadding(pad, pad*2, pad, pad);
		
		// Rows follow this call order: the winner header, the first troop block, a divider, then
		// the second troop block.
		getReportHeader(mAdapter.victor);		
		getReportText("Attacker", "");
		getTroopResult(Color.BLACK, mAdapter.totalAttackers, mAdapter.deadAttackers);
		getDivider();
		getReportText("Defender", "");
		getTroopResult(Color.BLACK, mAdapter.totalDefenders, mAdapter.deadDefenders);
		
		// The wall and ballista rows appear only when the adapter flags that damage, each showing
		// the starting and resulting level.
		if( mAdapter.isWallDamage ) {
			getReportText("Ram Damage:", "Wall reduced from " + mAdapter.startingWallLevel + " to " + mAdapter.resultingWallLevel);
		}
		
		if( mAdapter.isCatDamage ) {
			getReportText("Ballista Damage:", "Target reduced from " + mAdapter.startingBallistaTargetLevel + " to " + mAdapter.resultingBallistaTargetLevel );
		}
		
		this.setLayout();
	}
			
	private void getReportHeader(SimulatorAdapter.EVictor victor) {
		// The gradient runs from the darker colour at the bottom to the lighter one at the top.
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{ Color.argb(255, 149,136,110), Color.argb(255, 176,161,130)});		
		gradient.setShape( GradientDrawable.RECTANGLE);
	    // The eight values are x/y radius pairs for top-left, top-right, bottom-right and
	    // bottom-left, so only the two top corners are rounded, by pad.
	    gradient.setCornerRadii(new float[]{ pad, pad, pad, pad, 0,0,0,0});
	    gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		
		LinearLayout view = new LinearLayout(this);
		view.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		view.setBackgroundDrawable(gradient);
		view.setPadding(pad,pad,pad,pad);
		view.setOrientation(LinearLayout.VERTICAL);
		
		
		TextView viewText = new TextView(this);
		viewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		viewText.setTextColor( Color.BLACK);
		viewText.setTypeface( ValorTypeface.getTrebuchet());
		
		// Any other victor value, null included, shows the defender text.
		if( victor == SimulatorAdapter.EVictor.kAttacker ) {			
			viewText.setText( "The Attacker Wins");
		} 
		else {
			viewText.setText( "The Defender Wins");
		}
		
		view.addView(viewText);	
		
		mCellLayout.addView(view);	
	}
	
	/**
	 * textOne sits at the left; textTwo fills the rest of the row with right gravity, so it lands
	 * at the right edge. doLayout passes an empty textTwo for plain section headings.
	 */
	private void getReportText(String textOne, String textTwo) {
		LinearCellView view = new LinearCellView(this);
		view.setBackgroundColor( Color.argb(255, 176,161,130));
		view.setPadding(pad, pad, pad, pad);
		
		TextView viewTextOne = new TextView(this);
		viewTextOne.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		viewTextOne.setTextColor( Color.BLACK);
		viewTextOne.setTypeface( ValorTypeface.getTrebuchet());
		viewTextOne.setText( textOne);
		
		view.addView(viewTextOne);
		
		TextView viewTextTwo = new TextView(this);
		viewTextTwo.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		viewTextTwo.setTextColor( Color.BLACK);
		viewTextTwo.setTypeface( ValorTypeface.getTrebuchet());
		viewTextTwo.setText( textTwo);
		viewTextTwo.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		viewTextTwo.setGravity(Gravity.RIGHT);
		
		view.addView(viewTextTwo);
		
		mCellLayout.addView(view);
	}
	
	protected void getDivider() {
		ImageView div = new ImageView(this);
		div.setBackgroundDrawable( ImageManager.getImageDrawable(this, "base_div"));
		mCellLayout.addView(div);
	}
	
	protected void getText( int color, boolean visibleBorder, String leftText, String rightText) {
		TextCell cell = new TextCell(this, visibleBorder, null, false, 1);		
		cell.setArrowVisibility(View.GONE);
		cell.setLeftText(leftText);
		cell.setRightText( rightText);
		cell.setFontSize(ValorFontSize.kBodyText.mSize);

		mCellLayout.addView(cell);
	}
	
	/**
	 * Builds a two-column table: a narrow left column of row labels, and a right column of troop
	 * icons with sent and lost counts beneath. The right column's weight of 1 makes it take the
	 * remaining width. color tints only the sent label and counts; losses are always red.
	 */
	protected void getTroopResult( int color, ArrayList<Integer> sentTroops, ArrayList<Integer> dead) {
		float fontSize = ValorFontSize.kSmallText.mSize;
		LinearLayout view = new LinearLayout(this);
		view.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		view.setBackgroundColor( Color.argb(255, 176,161,130));
		
		LinearLayout leftLayout = new LinearLayout(this);
		leftLayout.setOrientation(LinearLayout.VERTICAL);
		leftLayout.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		//Troop Images
		ImagesCellView titleKeys = new ImagesCellView( this, new String[] { "small_t_sf" }, 1.0f);
		// Invisible keeps the row's height while hiding the icon, so the Sent and Losses labels
		// line up with the count rows on the right.
		titleKeys.setImagesVisible(View.INVISIBLE);
		leftLayout.addView(titleKeys);
		
		//Sent
		TextCell sentUnits = new TextCell(this);
		sentUnits.setLeftText("Sent");
		sentUnits.setFontSize(fontSize);
		sentUnits.setTextColor(color);
		leftLayout.addView(sentUnits);
		
		//Losses
		TextCell deadUnits = new TextCell(this);
		deadUnits.setLeftText("Losses");
		deadUnits.setFontSize(fontSize);
		deadUnits.setTextColor(Color.RED);
		leftLayout.addView(deadUnits);
		
		view.addView(leftLayout);
		
		LinearLayout rightLayout = new LinearLayout(this);
		rightLayout.setOrientation(LinearLayout.VERTICAL);
		rightLayout.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		
		//Troop Images
		String keys[] = { "small_t_sf", "small_t_sw", "small_t_a", "small_t_sc", 
						  "small_t_lc", "small_t_hc", "small_t_r", "small_t_c",
						  "small_t_n" };
		ImagesCellView allKeys = new ImagesCellView(this, keys, 1.0f);
		rightLayout.addView(allKeys);
		
		//Sent
		String[] texts = new String[RallyPointTroops.TROOP_KEYS.length];
		// List entry i fills slot i, so the list may hold at most TROOP_KEYS.length values, and
		// slots past its size stay null.
		for(int i = 0; i < sentTroops.size(); i++) {
			texts[i] = sentTroops.get(i).toString();
		}
		
		TextsCellView sentUnitsRow = new TextsCellView(this, texts);
		sentUnitsRow.setTextsColor(color);
		sentUnitsRow.setFontSize(fontSize);
		rightLayout.addView(sentUnitsRow);
		
		//Dead units
		String[] deadTexts = new String[RallyPointTroops.TROOP_KEYS.length];
		// Losses are placed by the same index, so a troop type's dead count sits in the same
		// column as its sent count.
		for(int i = 0; i < dead.size(); i++) {
			deadTexts[i] = dead.get(i).toString();
		}
		
		TextsCellView deadUnitsRow = new TextsCellView(this, deadTexts);
		deadUnitsRow.setTextsColor(Color.RED);
		deadUnitsRow.setFontSize(fontSize);
		rightLayout.addView(deadUnitsRow);
		
		view.addView(rightLayout);
		
		mCellLayout.addView(view);
	}
}
