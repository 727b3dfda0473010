/*
 * Shows the recruit screen for one of three building tabs and sends recruit and cancel requests.
 * RecruitAdapter holds every tab's troops and queue: onResume fills it from the delegate's data,
 * refreshAction asks the server for fresh troop data, and doLayout rebuilds the views for the
 * selected tab from it. While building rows, getTroopBoxLayout collects each slider row's quantity
 * field into valorEditTexts, and onClick later reads those fields to build the recruit request.
 * Each lifecycle method here returns right after its superclass call when mStartingIntro is set.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class RecruitActivity extends PMActivity implements View.OnClickListener {
	
	/**
	 * Holds the troop lists and queues for all three tabs; it also handles the results of every
	 * Connection this activity launches.
	 */
	private RecruitAdapter mRecruitAdapter;
	/**
	 * Set only when a layout finds queued entries and never cleared, so it can still point at an
	 * earlier layout's view; it is kept so its timers can be cancelled.
	 */
	private QueueView queueView;
	/**
	 * Quantity fields of the current troop list, one per row that shows a slider, in row order;
	 * cleared and refilled each time the list is built.
	 */
	private ArrayList<ValorEditText> valorEditTexts;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With mStartingIntro set, none of the fields are created, which is why the other
		// lifecycle methods also return early.
		if (mStartingIntro) return;
		valorEditTexts = new ArrayList<ValorEditText>();
		mRecruitAdapter = new RecruitAdapter(this);
		// pmAdapter is inherited, so the superclass works with the same adapter object.
		pmAdapter = mRecruitAdapter;
		// The index 0, 1 or 2 picks barracks, stable or workshop, both in the adapter and in
		// onClick; with no extra, the first tab is shown.
		mMenuSelection = getIntent().getIntExtra("menu_selection", 0);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (mStartingIntro) return;
		if (queueView != null) {
			// Stops the queue countdowns while the screen is paused.
			queueView.cancelTimers();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (mStartingIntro) return;
		// Refills the adapter's troop lists and queues from the delegate's stored data, replacing
		// them rather than appending.
		mRecruitAdapter.updateData(delegate.getDatalist(), false);
	}
	
	@Override
	public void refreshAction(HashMap<String,Object> reqData) {
		// A null map is replaced so that the spin flag can still be added.
		if (reqData == null) {
			reqData = new HashMap<String,Object>();
		}
		// The flag goes in before the superclass call, so both the superclass and the server
		// request receive it.
		reqData.put("spin", "1");
		super.refreshAction(reqData);
		Connection connection = new Connection(mRecruitAdapter, "base_server", "village/troops", reqData);
		ConnectionManager cm = ConnectionManager.getConnectionManager();
		// Results go to mRecruitAdapter; this refresh uses background priority, while recruit and
		// cancel requests use immediate priority.
		cm.addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, connection);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mStartingIntro) return;
		System.gc();
	}
	
	/**
	 * Builds the title bar, the building tabs, the recruit queue,
	 * the troop list and the recruit button.
	 */
	@Override
	protected void doLayout() {
		super.doLayout();
		
		mTitleBar  = new TitleBar(this, "Recruit", PMTime.timeDelta);
		mContentView.addView(mTitleBar);
		
		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
		
		// Three tab buttons with the current selection marked; their order matches the indexes 0
		// to 2 used by the adapter and by onClick.
		MenuButtons menu = new MenuButtons(this, 3, mMenuSelection);
		menu.setTextSize(12.0f);
		String[] menuTitles = {"Barracks", "Stable", "Workshop"};
		menu.setTexts(menuTitles);
		mContentView.addView(menu);

		// The queue view only appears when the tab has queued entries. An old view's timers are
		// cancelled before it is replaced or dropped, so no timer counts down for a view that is
		// gone.
		Queue queue = mRecruitAdapter.getQueue(mMenuSelection);
		if (queueView != null) {
			queueView.cancelTimers();
		}
		if (queue != null && !queue.isEmpty()) {
			queueView = new QueueView(this, queue, false);
			mCellLayout.addView(queueView.getLayout());
		}
		mCellLayout.addView(getTroopListLayout());

		Button recruitTroops = new Button(this);
		recruitTroops.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_brown_btn"));
		recruitTroops.setText("Recruit Troops");
		recruitTroops.setTextSize(TypedValue.COMPLEX_UNIT_PX, CompatibilityTester.compatibilityRatio * 18.0f);
		recruitTroops.setShadowLayer(0.1f, 0, 1, Color.argb(77, 255, 255, 255));
		recruitTroops.setTypeface(ValorTypeface.getTrajan());
		LinearLayout.LayoutParams recruitTroopsLP = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		recruitTroopsLP.setMargins( 0, pad, 0, pad );
		recruitTroops.setLayoutParams(recruitTroopsLP);
		// This tag sends taps on the button to the recruit branch of onClick.
		recruitTroops.setTag("recruit_troops");
		recruitTroops.setOnClickListener(this);
		mCellLayout.addView(recruitTroops);

		setLayout();
	}
	
	
	/**
	 * Builds a vertical list of troop rows for the selected tab and gives the last quantity field
	 * the shared editor-action handler.
	 */
	private LinearLayout getTroopListLayout() {
		LinearLayout list = new LinearLayout(this);
		LinearLayout.LayoutParams listLP = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setLayoutParams(listLP);
		
		// A zero-size view that can take focus in touch mode asks for focus first, so focus starts
		// on it and not on a troop's quantity field.
		LinearLayout fakeET = new LinearLayout(this);
		fakeET.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
		fakeET.setFocusableInTouchMode(true);
		fakeET.requestFocus(View.FOCUS_BACKWARD);
		list.addView(fakeET);
		
		ArrayList<Troop> troops = mRecruitAdapter.getData(mMenuSelection);
		// Cleared before the rows are built, because getTroopBoxLayout appends one field per
		// slider row; without this, fields from an earlier layout would also be read by onClick.
		valorEditTexts.clear();

		for (int i=0; i < troops.size(); i++) {
			list.addView( getTroopBoxLayout(troops.get(i)) );
		}
		// Only rows that show a slider add a field, so a tab with no such rows leaves the list
		// empty.
		if (valorEditTexts.size() > 0) {
			// Only the last field gets this handler. The others return false from onEditorAction,
			// so the keyboard's default next action moves focus on to the following field.
			valorEditTexts.get(valorEditTexts.size()-1).setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					return ValorEditText.onEditorActionImpl(RecruitActivity.this, v, actionId, event);
				}
			});
		}

		return list;
	}

	/**
	 * Builds one troop row. On the left, a frame stacks the name, image and owned count; on the
	 * right, a cost column shows either a quantity slider and field or a prerequisite button.
	 */
	private LinearLayout getTroopBoxLayout(Troop troop) {

		Typeface trebuchetTypeface = ValorTypeface.getTrebuchet();

		/*
		 * Root layout for the box, image to the left, text to the right
		*/
		LinearLayout troopBoxRootLayout = new LinearLayout(this);
		LinearLayout.LayoutParams troopBoxRootLayoutLP = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		troopBoxRootLayout.setLayoutParams(troopBoxRootLayoutLP);
		Drawable troopBoxBg = ImageManager.getImageDrawable(this, "stone_row_bg");
		troopBoxRootLayout.setBackgroundDrawable(troopBoxBg);

		/*
		 * Add a FramLayout for the troop name (string), number owned
		 * (string) over the troop image
		 */
		FrameLayout troopTextImageOverlay = new FrameLayout(this);
		LinearLayout.LayoutParams troopTextImageOverlayLP = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, 1);
		troopTextImageOverlay.setLayoutParams(troopTextImageOverlayLP);

		/*
		 * Troop Name string
		*/
		TextView troopName = new TextView(this);
		FrameLayout.LayoutParams troopNameLP = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		troopNameLP.setMargins(5, 5, 5, 5);
		troopNameLP.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		troopName.setGravity(Gravity.CENTER);
		troopName.setText(troop.getName());
		troopName.setTextColor(0xFFFFFFFF);
		troopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		troopName.setTypeface(trebuchetTypeface);
		troopName.setLayoutParams(troopNameLP);
		troopTextImageOverlay.addView(troopName);

		/*
		 * Troop image View
		*/
		ImageView troopImage = new ImageView(this);
		FrameLayout.LayoutParams troopImageLP = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		troopImageLP.gravity = Gravity.CENTER;
		troopImage.setLayoutParams(troopImageLP);
		Drawable troopImageDrawable = troop.getImageResource(this);
		troopImage.setBackgroundDrawable(troopImageDrawable);
		// The "troop" tag makes onClick open TroopInfoActivity.
		troopImage.setTag("troop");
		troopImage.setOnClickListener(this);
		troopTextImageOverlay.addView(troopImage);

		TextView numberTroops = new TextView(this);
		FrameLayout.LayoutParams numberTroopsLP = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		numberTroopsLP.setMargins(5, 5, 5, 5);
		numberTroopsLP.gravity = Gravity.BOTTOM |
		Gravity.CENTER_HORIZONTAL;
		numberTroops.setLayoutParams(numberTroopsLP);
		numberTroops.setTextColor(0xFFFFFFFF);
		numberTroops.setTypeface(trebuchetTypeface);
		// Shows how many of this troop the village already has, taken from the troops_in_village
		// table.
		numberTroops.setText(Integer.toString(troop.getQuantity()));
		numberTroops.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
		troopTextImageOverlay.addView(numberTroops);
		troopBoxRootLayout.addView(troopTextImageOverlay);


		LinearLayout troopCostModule = new LinearLayout(this);
		LinearLayout.LayoutParams troopCostModuleLP = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT,
				0.34f);
		troopCostModule.setOrientation(LinearLayout.VERTICAL);
		troopCostModule.setGravity(Gravity.CENTER);
		troopCostModule.setLayoutParams(troopCostModuleLP);
		troopCostModule.setPadding(pad, pad, pad, pad*2);

		// One scale factor for each of the five icons below.
		ResourceLayout rl = new ResourceLayout(this, 
				new float[]{1.0f, 1.0f, 1.0f, 1.05f, 0.93f});
		String[] imgs =  { 
				"wood_new_img", 
				"clay_new_img", 
				"ore_new_img", 
				"man_new_img",  
		"time_new_img" };
		rl.setImages(imgs);
		String[] strs = new String[imgs.length];
		// The cost array fills the leading slots and the time fills the rest. With the adapter's
		// four costs, for example {50, 30, 20, 1}, the five strings become "50", "30", "20", "1"
		// and then the troop's time string.
		for (int i=0; i < imgs.length; i++) {
			if (i < troop.getResourcesToRecruit().length) {
				strs[i] = Integer.toString(troop.getResourcesToRecruit()[i]);
			} else {
				strs[i] = troop.getTime();
			}
		}
		rl.setStrings(strs);
		rl.setTextsColor(0xFFFFFFFF);
		rl.setTextsSize(10.0f);
		rl.setPadding(0, pad, 0, 0);

		troopCostModule.addView(rl);

		// The slider and quantity field appear only when the troop's hasPrereqs flag is set;
		// otherwise the row shows the prerequisite text as a button that opens the forge.
		if (troop.hasPrereqs()) {
			LinearLayout sliderET = new LinearLayout(this);
			sliderET.setOrientation(LinearLayout.VERTICAL);
			sliderET.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			LinearLayout barLayout = new LinearLayout(this);
			barLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			final ValorSlider slider = new ValorSlider(this);
			// The slider's maximum is the city model's result for this troop's cost array; the max
			// button and the clamp in afterTextChanged both use it.
			slider.setMax(delegate.getCityModel().canBuildObjectWithCost(troop.getResourcesToRecruit()));
			LinearLayout.LayoutParams sliderLP = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 
					LayoutParams.WRAP_CONTENT, 1);
			sliderLP.setMargins(0, pad, pad, pad);
			slider.setLayoutParams(sliderLP);
			barLayout.addView(slider);

			final ValorEditText topEdit = new ValorEditText(this) {
				@Override
				public void afterTextChanged(Editable s) {
					// Typed text drives the slider, and values above the maximum are replaced. For
					// example, with max 12, typing 20 sets the progress to 20 (SeekBar clamps it
					// to 12) and the text becomes "12".
					if (getText().length() > 0) {
						int progress = Integer.parseInt(getText().toString());
						slider.setProgress(progress);
						if (progress > slider.getMax()) {
							setText(Integer.toString(slider.getMax()));
						}
					}
				}
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					// Returning false keeps the default IME handling for this field.
					return false;
				}
			};
			topEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);
			topEdit.setFilters(new InputFilter[] { ValorEditText.getNumberFilter() });
			topEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			if (slider.getKeyProgressIncrement() != 0) {
				topEdit.setText(Integer.toString(slider.getKeyProgressIncrement()));
			}
			topEdit.setTag("EDIT_TEXT");
			topEdit.setTag(R.id.editText,"EDIT_TEXT");
			// This overrides the increment text set above, so the field always starts at "0".
			topEdit.setText("0");
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 3.25f);
			lp.gravity = Gravity.CENTER_VERTICAL;
			topEdit.setLayoutParams(lp);
			topEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, CompatibilityTester.compatibilityRatio * 10);
			topEdit.setTypeface(trebuchetTypeface);
			topEdit.setGravity(Gravity.CENTER);
			// This replaces the "EDIT_TEXT" tag set above, leaving the troop key as the plain tag;
			// onClick uses it to build each recruit argument name. The tag under R.id.editText is
			// kept.
			topEdit.setTag(troop.getKey());
			barLayout.addView(topEdit);

			// Registers the field so that onClick counts its quantity.
			valorEditTexts.add(topEdit);

			sliderET.addView(barLayout);

			LinearLayout maxAvailableLayout = new LinearLayout(this);
			maxAvailableLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			TextView maxAvailableTitle = new TextView(this);
			maxAvailableTitle.setText(Translator.translate("Max"));
			maxAvailableTitle.setTextColor(Color.GRAY);
			maxAvailableTitle.setTypeface(trebuchetTypeface);
			maxAvailableTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
			maxAvailableTitle.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
			maxAvailableTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			maxAvailableTitle.setPadding(pad, 0, 0, 0);
			maxAvailableLayout.addView(maxAvailableTitle);

			FrameLayout maxButtonLayout = new FrameLayout(this);
			LinearLayout.LayoutParams maxButtonLayoutLP = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 3.25f);
			maxButtonLayoutLP.gravity = Gravity.CENTER;
			maxButtonLayout.setLayoutParams(maxButtonLayoutLP);
			
			ImageButton maxButton = new ImageButton(this);
			maxButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SoundManager.playSound(R.raw.button_generic);
					// Fills both the field and the slider with the maximum.
					topEdit.setText(Integer.toString(slider.getMax()));
					slider.setProgress(slider.getMax());
				}
			});
			TextView maxButtonText = new TextView(this);
			// The label shows the maximum as it was when the row was built.
			maxButtonText.setText(Integer.toString(slider.getMax()));
			maxButtonText.setShadowLayer(0.1f, 0, -1, Color.argb(77, 0, 0, 0));
			maxButtonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
			maxButtonText.setTextColor(Color.WHITE);
			maxButtonText.setTypeface(trebuchetTypeface);
			maxButtonText.setGravity(Gravity.CENTER);
			maxButton.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "max_btn"));
			FrameLayout.LayoutParams maxButtonLP = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			maxButtonLP.gravity = Gravity.CENTER;
			maxButtonText.setLayoutParams(maxButtonLP);

			maxButtonLayout.addView(maxButton);
			maxButtonLayout.addView(maxButtonText);
			maxAvailableLayout.addView(maxButtonLayout);
			
			sliderET.addView(maxAvailableLayout);

			slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Only user drags update the text. The setProgress calls in afterTextChanged
					// report fromUser as false, so the text and slider do not keep updating each
					// other.
					if (fromUser) {
						topEdit.setText(Integer.toString(seekBar.getProgress()));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			troopCostModule.addView(sliderET);


		} else {
			
			
			FrameLayout troopRequirements = new FrameLayout(this);
			troopRequirements.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f));
			
			// Margins scale with the compatibility ratio, so for a ratio of 1.5 the result is
			// (int) 6.0 = 6 pixels.
			int margins = (int)(CompatibilityTester.compatibilityRatio * 4);
			
			Button layoutBg = new Button(this);
			layoutBg.setText(troop.getPrereqText());
			layoutBg.setTextColor(Color.WHITE);
			layoutBg.setTextSize(TypedValue.COMPLEX_UNIT_PX, CompatibilityTester.compatibilityRatio * 10);
			layoutBg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the prerequisite text opens the forge screen.
					launchForgeActivity();
				}
			});
			layoutBg.setBackgroundResource(R.drawable.not_upgradeable_btn);
			FrameLayout.LayoutParams layoutBgLP = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			layoutBgLP.setMargins(margins, margins, margins, margins);
			layoutBgLP.gravity = Gravity.CENTER;
			layoutBg.setLayoutParams(layoutBgLP);
			troopRequirements.addView(layoutBg);
			
			ImageView troopRequirementsIMG = new ImageView(this);
			troopRequirementsIMG.setBackgroundDrawable(ImageManager.getImageDrawable(this, "accessory_img"));
			FrameLayout.LayoutParams troopRequirementsIMGLP = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			troopRequirementsIMGLP.rightMargin = margins*2;
			// The accessory image sits at the right edge inside the button, inset by twice the
			// margin.
			troopRequirementsIMGLP.gravity = Gravity.CENTER | Gravity.RIGHT;
			troopRequirementsIMG.setLayoutParams(troopRequirementsIMGLP);
			troopRequirements.addView(troopRequirementsIMG);
			troopCostModule.addView(troopRequirements);
		}
		troopBoxRootLayout.addView(troopCostModule);


		return troopBoxRootLayout;
	}
	
	/**
	 * Handles the recruit button, the troop images and views tagged cancel_button; all other taps,
	 * and null, go only to the superclass.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			// A null view comes from launchForgeActivity and is only passed on to the superclass.
			super.onClick(null);
			return;
		}
		Object tag = view.getTag();
		HashMap<String,Object> args = new HashMap<String,Object>();
		// Every request from this method carries the building key for the selected tab; any other
		// index leaves it out.
		switch (mMenuSelection) {
		case 0:
			args.put("troop_building_key","b_b");
			break;
		case 1:
			args.put("troop_building_key","b_st");
			break;
		case 2:
			args.put("troop_building_key","b_wo");
			break;
		default:
			break;
		}

		// Sends one argument per quantity field. If every field is empty or 0, a dialog is shown
		// instead of a request.
		if ("recruit_troops".equals(tag)) {
			String sVID,sQuantity;
	    	int iQuantity;
	    	int totalTroops = 0;
			Iterator<ValorEditText> i = valorEditTexts.iterator();
			while (i.hasNext()) {
				ValorEditText et = i.next();
				// The village id is read again from the city model for each field.
				sVID = (String) delegate.getCityModel().getProperty("mVID");
				sQuantity = et.getText().toString();
	    		// An empty field counts as 0.
	    		if (sQuantity != null && sQuantity.length() != 0) {
					iQuantity = Integer.valueOf(sQuantity);
				} else {
					iQuantity = 0;
				}
	    		totalTroops += iQuantity;
				// For example, village id "7", troop key "spear" and text "5" give the argument
				// recruit_7_spear = 5.
				args.put("recruit_" + sVID + "_" + et.getTag().toString(), iQuantity);
			}
			if (totalTroops == 0) {
				Bundle bundle = new Bundle();
				bundle.putString("body", Translator.translate("recruit_too_few_recruited"));
				// Dialog id 1 receives the translated message in its "body" entry.
				showDialog(1, bundle);
			} else {
				SoundManager.playSound(R.raw.recruit);
				Connection connection = new Connection(mRecruitAdapter, "base_server", "api/recruit", args);
				ConnectionManager cm = ConnectionManager.getConnectionManager();
				cm.addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
			}
		} else {
			// The superclass sees every tap other than recruit, even those handled below.
			super.onClick(view);
			if ("cancel_button".equals(tag)) {
				// The cancel request sends the id stored on the tapped view under
				// R.id.assignmentID, together with the building key.
				args.put("assignment_id", view.getTag(R.id.assignmentID));
				Connection connection = new Connection(mRecruitAdapter, "base_server", "api/cancel_recruit", args);
				ConnectionManager cm = ConnectionManager.getConnectionManager();
				cm.addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
			} else if ("troop".equals(tag)) {
				Intent intent = new Intent(this, TroopInfoActivity.class);
				intent.putExtra("animate", true);
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Passes null to onClick, which hands it to the superclass, before the forge screen is
	 * started.
	 */
	private void launchForgeActivity() {
		onClick(null);
		Intent intent = new Intent(this, ForgeActivity.class);
		intent.putExtra("animate", true);
		startActivity(intent);
	}
	
}
