/*
 * Builds a navigation bar whose centre holds two numeric entry fields for x and y map coordinates
 * and a magnifying-glass button. Pressing the button, or the search key while typing in the y
 * field, reads both fields and asks the current MapScreen to recentre on them. init must run
 * before setCenterCoords or performSearch, because it creates both fields. The constructor needs a
 * PMActivity context; init also needs a GLGame whose current screen is a MapScreen, and
 * performSearch needs a MapGLGame.
 */
package com.brimevio.valor;

import android.content.Context;
import android.content.res.Configuration;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.badlogic.androidgames.framework.impl.GLGame;

public class MapCenterBarView extends TitleBar {

	/**
	 * Feeds the LengthFilter on both fields, so each accepts at most three characters.
	 */
	private static int MAX_COORD_DIGITS = 3;
	
	
	/**
	 * These ids let focus move from the x field to the y field through setNextFocusDownId and
	 * setNextFocusRightId in init.
	 */
	private static final int XCOORD_ID = 100;
	private static final int YCOORD_ID = 101;
	private ValorEditText mXCoord;
	private ValorEditText mYCoord;
	
	private class OnMapSearchClickListener implements OnClickListener
	{
		/**
		 * The screen argument is not kept; the search reads the current screen again each time it
		 * runs.
		 */
		public OnMapSearchClickListener(MapScreen _screen){}
		
		public void onClick(View v) {
			performSearch();	
		}
		
	}
	
	public MapCenterBarView(Context context, boolean useDefaultBackground, long timerInMillies)
	{
		super((PMActivity) context, "", timerInMillies, useDefaultBackground, true);
	}
	
	/**
	 * Writes both values as decimal text, so it only works after init has created the fields.
	 */
	protected void setCenterCoords(int mX, int mY)
	{
		mXCoord.setText(Integer.toString(mX));

		mYCoord.setText(Integer.toString(mY));
		
	}
	
	protected void init(boolean createCenterView)
	{
		// The spacing is the compatibility ratio times 4, truncated to an int: a ratio of 1.5
		// gives 6 pixels. It is reused for padding and margins throughout the bar.
		int twoDpSpacer = (int)(CompatibilityTester.compatibilityRatio * 4);
		// The background is applied only on request; the base class setup at the end is always
		// called with false.
		if(createCenterView)
		{
			this.setBackgroundDrawable(ImageManager.getImageDrawable(getContext(), "bg_navbar"));
		}
		
		LinearLayout centerView = new LinearLayout(getContext());
		// Assigned to mCenterView before super.init(false) runs at the end of this method.
		this.mCenterView = centerView;
		FrameLayout.LayoutParams centerLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		centerLayout.gravity = Gravity.CENTER;
		centerView.setLayoutParams(centerLayout);
		
		mXCoord = new ValorEditText(getContext()){

			// Returning false leaves every editor action on the x field unconsumed, so the default
			// handling applies.
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean returnVal = false;
			
				return returnVal;
			}
			
		};
		mXCoord.setBackgroundColor(0xFFFFFFFF);
		mXCoord.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		mXCoord.setGravity(Gravity.CENTER);
		mXCoord.setPadding(twoDpSpacer, 0, twoDpSpacer, 0);
		mXCoord.setRawInputType(Configuration.KEYBOARD_QWERTY);
		// The length limit comes first, followed by the number filter, for every edit.
		mXCoord.setFilters(new InputFilter[]{
	               new InputFilter.LengthFilter(MAX_COORD_DIGITS),
	               ValorEditText.getNumberFilter() });
		// Equal minimum and maximum ems fix the field width at three characters.
		mXCoord.setMaxEms(3);
		mXCoord.setMinEms(3);
        // Both coordinate fields share this params object, so they get the same margins.
        LinearLayout.LayoutParams numberParams =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        numberParams.topMargin = twoDpSpacer;
        numberParams.bottomMargin = twoDpSpacer;
        numberParams.rightMargin = twoDpSpacer;
        mXCoord.setLayoutParams(numberParams);
        mXCoord.setId(XCOORD_ID);
		centerView.addView(mXCoord);
		
		mYCoord = new ValorEditText(getContext()){

			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Forwards to the shared handler and returns its result. Only the search action
				// also hides the keyboard and runs the search.
				boolean returnVal = onEditorActionImpl(getContext(),v,actionId,event);
				if(actionId == EditorInfo.IME_ACTION_SEARCH )
				{
					InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mYCoord.getWindowToken() ,0);
					
					performSearch();

				}
				return returnVal;
			}
			public void beforeTextChanged(CharSequence s, int start, int before,
					int after) {
	
			}
			
		};
		mYCoord.setBackgroundColor(0xFFFFFFFF);
		mYCoord.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		mYCoord.setGravity(Gravity.CENTER);
		mYCoord.setPadding(twoDpSpacer, 0, twoDpSpacer, 0);
		mYCoord.setRawInputType(Configuration.KEYBOARD_QWERTY);
		mYCoord.setFilters(new InputFilter[]{
	               new InputFilter.LengthFilter(MAX_COORD_DIGITS),
	               ValorEditText.getNumberFilter() });
		mYCoord.setMaxEms(3);
		mYCoord.setMinEms(3);
		mYCoord.setLayoutParams(numberParams);
		mYCoord.setId(YCOORD_ID);
		// Makes the keyboard show a search action on the y field, which triggers the search branch
		// in onEditorAction above.
		mYCoord.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		centerView.addView(mYCoord);
		
		
        
		ImageButton searchButton = new ImageButton(this.getContext());
		searchButton.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams searchButtonParams =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        searchButtonParams.setMargins(twoDpSpacer, 0, twoDpSpacer, 0);
        searchButtonParams.gravity = Gravity.CENTER_VERTICAL;
        searchButton.setLayoutParams(searchButtonParams);
        searchButton.setImageDrawable(ImageManager.getButtonDrawable(getContext(), "map_magnifying_btn"));
        searchButton.setBackgroundDrawable(null);
        // The cast fails unless the game's current screen is a MapScreen.
        MapScreen screen = (MapScreen)((GLGame)getContext()).getScreen();
        searchButton.setOnClickListener(new OnMapSearchClickListener(screen));
        centerView.addView(searchButton);

        mXCoord.setNextFocusDownId(YCOORD_ID);
        mXCoord.setNextFocusRightId(YCOORD_ID);
        
		// Runs last, after the centre view and all its children exist.
		super.init(false);
	}
	
	protected void performSearch()
	{
		// Runs nothing when either field is empty. Otherwise both texts are parsed as ints; for
		// example, "12" and "340" lead to updateCenterPoint(12, 340).
		MapScreen screen = ((MapGLGame)getContext()).getScreen();
		String xcoordString = mXCoord.getText().toString();
		String yCoordString = mYCoord.getText().toString();
		
		if(!xcoordString.equals("") && !yCoordString.equals(""))
		{
			int newX = Integer.parseInt(xcoordString);
			int newY = Integer.parseInt(yCoordString);
			screen.updateCenterPoint(newX,newY);
			
		} 
	}
	
}
