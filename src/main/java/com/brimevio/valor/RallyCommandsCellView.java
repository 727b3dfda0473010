/*
 * Builds one row of the rally point commands list: a unit icon above the count of troops here, a
 * slider, and a numeric text box, all in one horizontal LinearLayout added to this view. Both
 * constructors run init to build the widgets. setIcon and setAvailable then fill in a unit type
 * and its count. setListeners ties the slider and text box to a RallyPointTroops object, so either
 * one records the pending amount to send. The two mirror each other: moving the slider rewrites
 * the text, and confirming the text moves the slider.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Creates the cell for the rally point commands overview window.
 *
 */
public class RallyCommandsCellView extends LinearLayout {

	private Context mCtx;
	private ImageView mIcon;
	private TextView mTroopsHere;
	private ValorSlider mSlider;
	private EditText mTroopSelect;
	private static final int RALLY_MAX_DIGITS = 5;
	
	/**
	 * Indexed directly by the unit type given to setIcon, so a type outside 0 to 8 throws
	 * ArrayIndexOutOfBoundsException. Entry 0 is shown until setIcon runs.
	 */
	private String[] mIcons = {
			"small_t_sf",
			"small_t_sw",
			"small_t_a",
			"small_t_sc",
			"small_t_lc",
			"small_t_hc",
			"small_t_r",
			"small_t_c",
			"small_t_n"
	};
	
	public RallyCommandsCellView(Context context) {
		super(context);
		mCtx = context;
		init();
	}
	
	/**
	 * The attrs are passed to super, so attributes set in XML are applied to this view.
	 */
	public RallyCommandsCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mCtx = context;
		init();
	}
	
	/**
	 * Initialize the layout
	 */
	protected void init(){
		
		// Padding is scaled by the device ratio, and the cast truncates: a ratio of 1.5 gives 6
		// px.
		int padding = (int)(4 * CompatibilityTester.compatibilityRatio);
		
		LinearLayout parent = new LinearLayout(mCtx);
		parent.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		//icon and description
		LinearLayout iconCont = new LinearLayout(mCtx);
		iconCont.setPadding(padding, padding * 2, padding, padding * 2);
		// The fixed scaled width and a weight of 0.01 keep this column almost out of the share of
		// spare width. The slider's weight of 1 takes the rest.
		iconCont.setLayoutParams(new LayoutParams((int)(40 * CompatibilityTester.compatibilityRatio), LayoutParams.WRAP_CONTENT, 0.01f));
		iconCont.setOrientation(LinearLayout.VERTICAL);
		
		mIcon = new ImageView(mCtx);
		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		iconParams.bottomMargin = padding;
		iconParams.gravity = Gravity.CENTER_HORIZONTAL;
		mIcon.setLayoutParams(iconParams);
		mIcon.setImageDrawable(ImageManager.getImageDrawable(mCtx, mIcons[0]));
		iconCont.addView(mIcon);
		
		mTroopsHere = new TextView(mCtx);
		mTroopsHere.setText("0");
		mTroopsHere.setTextColor(Color.WHITE);
		mTroopsHere.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		mTroopsHere.setTypeface(ValorTypeface.getTrebuchet());
		
		LinearLayout.LayoutParams troopParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		troopParams.gravity = Gravity.CENTER_HORIZONTAL;
		mTroopsHere.setLayoutParams(troopParams);
		iconCont.addView(mTroopsHere);
		
		
		parent.addView(iconCont);
		
		//slider
		mSlider = new ValorSlider(mCtx);
		// A max of 0 holds the slider at zero until setAvailable gives it a real maximum.
		mSlider.setMax(0);
		LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);
		seekParams.gravity = Gravity.CENTER_VERTICAL;
		seekParams.rightMargin = padding;
		mSlider.setLayoutParams(seekParams);
		
		parent.addView(mSlider);
		
		//edittext
		mTroopSelect = new ValorEditText(mCtx) {
			@Override
			public boolean onEditorAction(
					TextView textView, int i, KeyEvent keyEvent) {
				return false;
			}
		};
		mTroopSelect.setBackgroundColor(Color.WHITE);
		mTroopSelect.setPadding(0, padding, 0, padding);
		mTroopSelect.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		mTroopSelect.setGravity(Gravity.CENTER);
		mTroopSelect.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		// Input is capped at RALLY_MAX_DIGITS characters (five, so at most 99999) and limited to
		// what the shared number filter lets through.
		mTroopSelect.setFilters(new InputFilter[]{new InputFilter.LengthFilter(RALLY_MAX_DIGITS), ValorEditText.getNumberFilter()});
		mTroopSelect.setMaxEms(3);
		mTroopSelect.setMinEms(3);
		// The keyboard shows a Next action. Because the listener returns false, the default Next
		// handling still moves focus on.
		mTroopSelect.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		mTroopSelect.setId(0);
		ValorEditText.installBehaviorFor(mTroopSelect);
		
		// A weight of 0 keeps the box at its fixed 3-em width while the slider stretches.
		LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0f);
		editParams.gravity = Gravity.CENTER;
		mTroopSelect.setLayoutParams(editParams);
		
		parent.addView(mTroopSelect);
		
		this.addView(parent);
		
	}
	
	/**
	 * Make sure all of the listeners are installed and functioning
	 * @param type Tells us what type of unit we are operating on
	 */
	protected void setListeners(final int type, final int lastType, final RallyPointTroops rallyTroopsData){
		
		// The count is read once, when the listeners are installed. The clamp below uses this
		// value, so a later change in RallyPointTroops is not seen until setListeners is called
		// again.
		final int troopsHere = rallyTroopsData.getTroopsInThisCity(type);
		
		mSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// When the drag ends, the final position is stored again, matching what
				// onProgressChanged already wrote.
				int troops = seekBar.getProgress();
				rallyTroopsData.setPendingSendAbroad(type, troops);
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Android also calls this for programmatic setProgress calls, such as those from
				// selectAll and the text listener. The text and the pending amount therefore
				// follow every change of the slider.
				mTroopSelect.setText(Integer.toString(seekBar.getProgress()));
				rallyTroopsData.setPendingSendAbroad(type, seekBar.getProgress());
			}
		});
		
		mTroopSelect.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				// Empty or unparsable text leaves select at 0, so confirming an empty box resets
				// the pending amount to zero.
				int select = 0;
				
				if(mTroopSelect.getText().length() > 0){
					try{
						select = Integer.parseInt(mTroopSelect.getText().toString());
					}
					catch(NumberFormatException e){
						Log.e("RecruitActivity", e.getMessage());
						e.printStackTrace();
					}
				}
				
				//clamp the entered number to the troops in this city
				if(select > troopsHere){
					select = troopsHere;
				}
				
				// The value is stored first. If setProgress then changes the slider's position,
				// onProgressChanged rewrites the text and pending amount with the slider's value,
				// which is bounded by the max from setAvailable.
				rallyTroopsData.setPendingSendAbroad(type, select);
				
				//update the display
				mTroopSelect.setText(Integer.toString(select));
				mSlider.setProgress(select);
				
				// Only the row for the last unit type hides the keyboard. Earlier rows leave it
				// open so Next can move on to the following row.
				if(type == lastType){
					InputMethodManager imm = (InputMethodManager)mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}

				return false;
			}
		});
	}
	
	
	protected void setIcon(int type){
		mIcon.setImageDrawable(ImageManager.getImageDrawable(mCtx, mIcons[type]));
	}
	
	//set the available troops
	protected void setAvailable(int available){
		// The slider's max bounds what dragging can select. The label shows the same count.
		mSlider.setMax(available);
		mTroopSelect.setHint("0");
		mTroopsHere.setText(Integer.toString(available));
	}
	
	@Override
	protected void onLayout (boolean changed, int left, int top, int right, int bottom){
		super.onLayout(changed, left, top, right, bottom);
	}
	
	protected void selectAll(int amount){
		// Setting the slider goes through onProgressChanged to update the pending amount once
		// listeners are installed. The explicit setText also covers the case where the progress
		// does not change, so no callback fires.
		mSlider.setProgress(amount);
		mTroopSelect.setText(Integer.toString(amount));
	}
	
	protected String getEditText(){
		return mTroopSelect.getText().toString();
	}
	
	protected EditText getTroopSelect(){
		return mTroopSelect;
	}
}
