/*
 * Drives the rally point screen. It reads a tab choice, optional target coordinates and a tutorial
 * flag from the launching intent, and loads the delegate's cached rally data into a
 * RallyPointAdapter. doLayout then rebuilds the whole content view for one of four tabs: troops,
 * commands, movements or a battle simulator. The layout builders tag their views, and onClick
 * later finds those views by tag to read inputs and post requests through ConnectionManager, with
 * the adapter as receiver. Fields such as mCoordinates, mTroopCells, mBallistaTarget and the
 * toggle flags carry state across rebuilds. An attack that carries ballistas first detours through
 * a target picker and resumes in onActivityResult.
 */
package com.brimevio.valor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;

public class RallyPointActivity extends PMActivity {
	/**
	 * View tag that onClick matches to start the reveal_incoming_troops purchase flow; the tagged
	 * view must also carry its QueueEntry under R.id.incomingAttackID.
	 */
	private static final String REVEAL_INCOMING = "reveal_incoming";
	/**
	 * Passed with every attack or support request under intent_with_result, next to
	 * AttackSupportDetailsActivity as the new_intent.
	 */
	protected static final int ATTACK_SUPPORT_DETAILS = 33;
	/**
	 * Request code for BallistaTargetActivity; onActivityResult uses it to pick up the chosen
	 * building and resend the attack that was waiting for it.
	 */
	private static final int BALLISTA_TARGET = 34;
	protected static final String OUTGOING_SUPPORT = "os";
	protected static final String OUTGOING_ATTACK = "oa";
	protected static final String INCOMING_ATTACK = "ia";
	protected static final String RETURNING_ATTACK = "ora";
	protected static final String RETURNING_SUPPORT = "orp";

	/**
	 * Tags of the simulator's calculate button and its two select-all buttons. getSimulatorLayout
	 * sets them and onClick compares against them, so both sides must use these same constants.
	 */
	private static final String SIMULATOR_CALCULATE_BATTLE = "Simulator_Calculate_Battle";
	private static final String SIMULATOR_ATTACKER_SELECT_ALL = "Simulator_Attacker_SelectAll";
	private static final String SIMULATOR_DEFENDER_SELECT_ALL = "Simulator_Defender_SelectAll";

	/**
	 * Every send-back or withdraw checkbox created by the troop sub-layouts is appended here, so
	 * the select-all toggles can repaint all of them in one pass.
	 */
	private ArrayList<ImageButton> mCitySelectors;

	/**
	 * Constant order matches the MenuButtons positions that doLayout switches on (0 troops, 1
	 * commands, 2 movements). Position 3, the simulator, has no constant, so an intent reaches it
	 * only through the integer menu_selection extra.
	 */
	public enum ERallyPointMenus {
		kTroops, kCommands, kMovements
	}

	/**
	 * Holds the rally data and receives the server responses. refreshAction replaces it with a new
	 * instance and also stores that instance in pmAdapter, so this class and the base class work
	 * on the same object.
	 */
	private RallyPointAdapter mAdapter;
	private TitleBar mTitleBar;
	/**
	 * Target coordinates for commands; -1 on either axis means unset. It is filled from the coords
	 * extra, the coordinate fields' text watchers and sendAttackSupport, and read when an attack
	 * or support is posted or resent after the ballista picker.
	 */
	private Point mCoordinates;
	private QueueView mQueueView;
	/**
	 * Fixed ids given to the coordinate fields so the x field can name the y field as its next
	 * focus target.
	 */
	private static final int XCOORD_ID = 100;
	private static final int YCOORD_ID = 101;
	/**
	 * Set once the commands tab's select-all button is pressed. From then on rebuilds no longer
	 * request the selector cell's tutorial arrow, and the arrow by the attack button is created
	 * visible.
	 */
	private boolean mAllSelected = false;
	/**
	 * Troop icons in troop-index order. Position i here is the same troop type as index i in the
	 * adapter's troop arrays, in each city's getTroops() array and in mTroopCells, and
	 * sendAttackOrSupportInfo reads position 7 as ballistas. Its nine entries set the column count
	 * of every troop grid.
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
	/**
	 * Quantity cells of the commands tab, one per icon. getCommandsLayout reads the old array
	 * before replacing it so typed amounts carry over into the rebuilt cells.
	 */
	private RallyCommandsCellView[] mTroopCells;
	private FlipperButtons mFlipperButton;
	/**
	 * Chooses the troops sub-view: true builds getTroopsHereLayout, false builds
	 * getTroopsAbroadLayout. flipperButtonAction copies it from the flipper's mRightDepressed.
	 */
	private boolean mTroopsInCityViewOn = true;
	private FlipperButtons mFlipperButtonMove;
	/**
	 * Chooses the incoming queue (true) or the outgoing queue (false) on the movements tab.
	 * onActivityResult forces it to false when a returning screen names a menu_selection.
	 */
	private boolean mIsIncomingTroopMovement = true;
	/**
	 * Set only when the screen opens with is_barb during an unfinished tutorial. It adds IS_BARB
	 * to the sent attack and enables the tutorial arrows on the commands tab.
	 */
	private boolean mIsBarbarian = false;
	private TutorialArrow mArrow;
	/**
	 * True until the first onResume, which then skips the data reload because onCreate has just
	 * loaded the same data.
	 */
	private boolean mOnCreate = true;
	private RallyCommandsSelectorCell mSelectAllCell;
	/**
	 * Building chosen in BallistaTargetActivity for the next attack. It is cleared as soon as one
	 * request includes it, so each later attack with ballistas asks for a target again.
	 */
	private String mBallistaTarget;

	/**
	 * Reads the launch extras, then loads the cached data. When mStartingIntro is set, nothing
	 * here runs, and the other lifecycle methods test the same flag because the fields assigned
	 * here stay null in that case.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mStartingIntro) {
			return;
		}
		// Keeps the soft keyboard closed when the screen opens, even though the commands and
		// simulator tabs hold text fields that could take focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mAdapter = new RallyPointAdapter(this);
		pmAdapter = mAdapter;
		mCoordinates = new Point(-1, -1);
		mCitySelectors = new ArrayList<ImageButton>();
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			// menu_selection arrives either as a top-level int or as an enum name inside the
			// serialized extra map. For example, extra {menu_selection: "kCommands"} gives ordinal
			// 1. A missing map or a missing key falls back to the troops tab.
			if (!extras.containsKey("menu_selection")) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> extra = (HashMap<String, Object>) extras.get("extra");
				if (extra == null) {
					mMenuSelection = ERallyPointMenus.kTroops.ordinal();
				} else {
					Object selection = extra.get("menu_selection");
					if (selection == null) {
						mMenuSelection = ERallyPointMenus.kTroops.ordinal();
					} else {
						mMenuSelection = ERallyPointMenus.valueOf(selection.toString()).ordinal();
					}
				}
			} else {
				mMenuSelection = extras.getInt("menu_selection");
			}
			// coords is expected as "x,y". For "312,455", mCoordinates becomes (312, 455). Text
			// that does not split into exactly two parts leaves (-1, -1), and a parse failure is
			// swallowed by the empty catch.
			final String coords = extras.getString("coords");
			if (coords != null) {
				final String strCoords = extras.getString("coords");
				try {
					String[] points = strCoords.split(",");
					if (points.length == 2) {
						mCoordinates.x = Integer.parseInt(points[0]);
						mCoordinates.y = Integer.parseInt(points[1]);
					}
				} catch (Exception e) { }
			}

			{
				// Barbarian attack during the tutorial
				if (!Tutorial.isComplete() && extras.containsKey("is_barb")) {
					// Marks tutorial step 4 done and suppresses the menu prompt while the tutorial
					// is on step 4 or 5. onResume lifts that suppression once step 6 is reached.
					mIsBarbarian = true;
					Tutorial.stepComplete(4);
					final int tutorialStep = Tutorial.getCurrentStep();
					dontShowMenuPrompt = (tutorialStep >= 4 && tutorialStep <= 5);
				}
			}
		}
		// Uses the data the delegate already holds, with no network call; refreshAction is the
		// path that queries the server.
		final HashMap<String, Object> data = delegate.getDatalist();
		mAdapter.updateData(data, false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mStartingIntro) {
			return;
		}

		// Reaching tutorial step 6 re-enables the menu prompt that onCreate suppressed for a
		// barbarian tutorial entry.
		if (!Tutorial.isComplete()) {
			final int step = Tutorial.getCurrentStep();
			if (step == 6) {
				dontShowMenuPrompt = false;
			}
		}

		if (!mOnCreate) {
			mAdapter.updateData(delegate.getDatalist(), false);
		}
		mOnCreate = false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (mStartingIntro) {
			return;
		}
		// Stops the movement queue's timers while the screen is hidden. mQueueView is only
		// assigned after the movements tab has shown a non-empty queue, so it can still be null
		// here.
		if (mQueueView != null) {
			mQueueView.cancelTimers();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mStartingIntro) {
			return;
		}
		// Frees the title bar's drawing cache and resources before dropping the reference.
		// System.gc is only a request to the runtime.
		mTitleBar.destroyDrawingCache();
		mTitleBar.cleanUp();
		mTitleBar = null;
		System.gc();
	}

	@Override
	public void refreshAction(HashMap<String, Object> params) {
		// A null map is replaced by an empty one so spin can be added; spin is in the map before
		// the base class sees it.
		if (params == null) {
			params = new HashMap<String, Object>();
		}
		params.put("spin", "1");
		super.refreshAction(params);
		// A fresh adapter is built for each refresh and published through pmAdapter. The new
		// Connection is given this instance, and the layout builders read whatever it holds from
		// then on.
		mAdapter = new RallyPointAdapter(RallyPointActivity.this);
		pmAdapter = mAdapter;
		Connection connection = new Connection(mAdapter, "base_server", "village/rally", params);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, connection);
	}

	@Override
	protected void doLayout() {
		super.doLayout();
		if (mTitleBar != null) {
			mTitleBar.cleanUp();
			mTitleBar = null;
		}
		mTitleBar = new TitleBar(this, "Rally Point", PMTime.timeDelta);
		mContentView.addView(mTitleBar);
		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
		MenuButtons menuButtons = new MenuButtons(this, 4, mMenuSelection);
		menuButtons.setTextSize(ValorFontSize.kBodyText.mSize);
		// Button texts in index order, matching the numbers in the switch below.
		menuButtons.setTexts(new String[] { "Troops", "Commands", "Movements", "Simulator" });
		mContentView.addView(menuButtons);
		// 0: troops, 1: commands, 2: movements, 3: simulator
		switch (mMenuSelection) {
		case 0:
			mCellLayout = getTroopsLayout();
			break;
		case 1:
			mCellLayout = getCommandsLayout();
			break;
		case 2:
			mCellLayout = getMovementLayout();
			break;
		case 3:
			mCellLayout = getSimulatorLayout();
			break;
		default:
			break;
		}
		setLayout();
	}

	private ViewGroup getSimulatorLayout() {
		// Builds a two-column table. A header row holds the Attacker and Defender titles with
		// their select-all buttons, then come one row per troop type, scholars, morale/wall,
		// luck/ballista target, and a calculate button spanning both columns. Each input field is
		// tagged so onClick can find it again.
		TableLayout ret = new TableLayout(RallyPointActivity.this);
		ret.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		ret.setColumnStretchable(0, true);
		ret.setColumnStretchable(1, true);

		TableRow tableRow = new TableRow(this);
		tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		tableRow.setBackgroundDrawable((BitmapDrawable) ImageManager.getImageDrawable(RallyPointActivity.this, "rally_target_long"));
		tableRow.setGravity(Gravity.CENTER_VERTICAL);
		tableRow.setPadding(0, pad, 0, pad);

		LinearLayout layout = new LinearLayout(RallyPointActivity.this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		TableRow.LayoutParams tableLayoutParams = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		tableLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		layout.setLayoutParams(tableLayoutParams);
		TextView headerText = new TextView(RallyPointActivity.this);
		headerText.setTypeface(ValorTypeface.getTrajan());
		headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		headerText.setTextColor(Color.WHITE);
		LinearLayout.LayoutParams leftLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		leftLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		headerText.setLayoutParams(leftLayoutParams);
		headerText.setText("Attacker");
		layout.addView(headerText);
		// Routed to this activity's onClick, which copies this city's troop counts into every
		// attacker quantity field.
		ImageButton selectAll = new ImageButton(this);
		selectAll.setOnClickListener(this);
		selectAll.setTag(SIMULATOR_ATTACKER_SELECT_ALL);
		selectAll.setBackgroundDrawable(null);
		selectAll.setImageDrawable(ImageManager.getButtonDrawable(this, "down_fill_btn"));
		selectAll.setScaleType(ImageView.ScaleType.CENTER);
		LinearLayout.LayoutParams selectAllParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		selectAllParams.gravity = Gravity.CENTER_VERTICAL;
		selectAll.setLayoutParams(selectAllParams);
		layout.addView(selectAll);
		tableRow.addView(layout);

		layout = new LinearLayout(RallyPointActivity.this);
		tableLayoutParams = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		tableLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		layout.setLayoutParams(tableLayoutParams);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		headerText = new TextView(RallyPointActivity.this);
		headerText.setTypeface(ValorTypeface.getTrajan());
		headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		leftLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		leftLayoutParams.gravity = Gravity.CENTER;
		headerText.setLayoutParams(leftLayoutParams);
		headerText.setTextColor(Color.WHITE);
		headerText.setText("Defender");
		layout.addView(headerText);
		selectAll = new ImageButton(this);
		selectAll.setTag(SIMULATOR_DEFENDER_SELECT_ALL);
		selectAll.setOnClickListener(this);
		selectAll.setBackgroundDrawable(null);
		selectAll.setImageDrawable(ImageManager.getButtonDrawable(this, "down_fill_btn"));
		selectAll.setScaleType(ImageView.ScaleType.CENTER);
		selectAllParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		selectAllParams.gravity = Gravity.CENTER_VERTICAL;
		selectAll.setLayoutParams(selectAllParams);
		layout.addView(selectAll);
		tableRow.addView(layout);
		ret.addView(tableRow);

		final int numTroops = RallyPointTroops.TROOP_KEYS.length;
		// Covers every key but the last. Scholars get their own row after the loop with a title,
		// so they get a quantity field but no level button. For a key such as t_n, troopType is
		// the text after the first underscore, n.
		for (int i = 0; i < numTroops - 1; i++) {
			final String key = RallyPointTroops.TROOP_KEYS[i];
			final String troopType = key.substring(key.indexOf("_") + 1);
			tableRow = new TableRow(RallyPointActivity.this);
			tableRow.addView(getUnitBox(key, troopType, "a_", null));
			tableRow.addView(getUnitBox(key, troopType, "d_", null));
			ret.addView(tableRow);
		}

		// Scholars
		tableRow = new TableRow(RallyPointActivity.this);
		tableRow.addView(getUnitBox("t_n", "n", "a_", "Scholar"));
		tableRow.addView(getUnitBox("t_n", "n", "d_", "Scholar"));
		ret.addView(tableRow);

		// Morale | Wall
		tableRow = new TableRow(RallyPointActivity.this);
		// Morale and luck use an empty prefix, which gives field tags such as sim_t_morale. Wall
		// and ballista target pass a null icon plus a title, so they show only a label and a
		// field, on a separate background.
		tableRow.addView(getUnitBox("morale_img", "morale", "", "Morale"));
		ViewGroup wallBox = getUnitBox(null, "wall", "", "Wall Level");
		BitmapDrawable bitmapDrawable = (BitmapDrawable)ImageManager.getImageDrawable(RallyPointActivity.this, "rally_target_bg");
		wallBox.setBackgroundDrawable(bitmapDrawable);
		tableRow.addView(wallBox);
		ret.addView(tableRow);

		// Luck | Catapult
		tableRow = new TableRow(RallyPointActivity.this);
		tableRow.addView(getUnitBox("luck_img", "luck", "", "Luck"));
		ViewGroup catapultBox = getUnitBox(null, "cat", "", "Ballista Target Level");
		bitmapDrawable = (BitmapDrawable)ImageManager.getImageDrawable(RallyPointActivity.this, "rally_target_bg");
		catapultBox.setBackgroundDrawable(bitmapDrawable);
		tableRow.addView(catapultBox);
		ret.addView(tableRow);

		TableRow calculateButtonLayout = new TableRow(this);
		calculateButtonLayout.setPadding(0, pad, 0, pad);
		Button calculateButton = new Button(this);
		calculateButton.setOnClickListener(this);
		// This tag sends the press to onClick's calculate branch, which gathers all simulator
		// fields into one api/simulator request.
		calculateButton.setTag(SIMULATOR_CALCULATE_BATTLE);
		calculateButton.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_brown_btn"));
		calculateButton.setTextColor(Color.BLACK);
		calculateButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		calculateButton.setText("Calculate Battle");
		calculateButton.setTypeface(ValorTypeface.getTrajan());
		calculateButton.setShadowLayer(0.1f, 0, 1, 0x4DFFFFFF);

		TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
		// span 2 stretches the button across both table columns.
		layoutParams.span = 2;
		layoutParams.setMargins(0, pad, 0, pad);
		calculateButton.setLayoutParams(layoutParams);
		calculateButtonLayout.addView(calculateButton);
		ret.addView(calculateButtonLayout);

		return ret;
	}

	/**
	 * Builds one simulator box: an optional icon, then either a level button (when title is null)
	 * or a text label, then a numeric quantity field. Tags are built from prefix and type; prefix
	 * a_ and type x give level tag sim_a_rd_x and field tag sim_a_t_x, the same strings onClick
	 * composes when calculating.
	 */
	protected ViewGroup getUnitBox(String icon, String type, String prefix, String title) {
		LinearLayout ret = new LinearLayout(RallyPointActivity.this);
		ret.setBackgroundDrawable(ImageManager.getImageDrawable(RallyPointActivity.this, "rally_unit_bg"));
		ret.setGravity(Gravity.CENTER_VERTICAL);

		if (icon != null) {
			ImageView image = new ImageView(this);
			image.setImageDrawable(ImageManager.getImageDrawable(this, icon));
			image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			image.setLayoutParams(new FrameLayout.LayoutParams((int)(40f * CompatibilityTester.compatibilityRatio), LinearLayout.LayoutParams.MATCH_PARENT));
			ret.addView(image);
		}

		if (title == null) {
			Button levelButton = new Button(this);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams((int)(80 * CompatibilityTester.compatibilityRatio), LinearLayout.LayoutParams.MATCH_PARENT);
			p.gravity = Gravity.CENTER;
			p.setMargins(pad, pad, 0, pad);
			levelButton.setLayoutParams(p);
			levelButton.setTag("sim_" + prefix + "rd_" + type);
			// The level lives under the R.id.simulatorTroopLevel key, apart from the string tag
			// used for lookup, and starts at 1.
			levelButton.setTag(R.id.simulatorTroopLevel, 1);
			levelButton.setText(String.format("Level %d", levelButton.getTag(R.id.simulatorTroopLevel)));
			levelButton.setTextColor(Color.WHITE);
			levelButton.setTypeface(ValorTypeface.getTrajan());
			levelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
			levelButton.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "max_btn"));
			levelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int level = ((Integer)v.getTag(R.id.simulatorTroopLevel));
					// Each press cycles the level 1, 2, 3, 1: (1 % 3) + 1 = 2, (2 % 3) + 1 = 3, (3
					// % 3) + 1 = 1.
					level = (level % 3) + 1;
					v.setTag(R.id.simulatorTroopLevel, level);
					((Button)v).setText(String.format("Level %d", level));
				}
			});
			ret.addView(levelButton);
		} else {
			TextView label = new TextView(this);
			label.setTypeface(ValorTypeface.getTrebuchet());
			label.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
			label.setTextColor(Color.WHITE);
			label.setText(title);
			label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
			p.gravity = Gravity.CENTER;
			p.setMargins(pad * (int) CompatibilityTester.compatibilityRatio, pad, 0, pad);
			label.setLayoutParams(p);
			ret.addView(label);
		}

		ValorEditText editText = new ValorEditText(RallyPointActivity.this) {
			@Override
			public boolean onEditorAction(TextView view, int actionID, KeyEvent event) {
				return false;
			}
		};
		editText.setTag("RallyPoint_Simulator_" + prefix + type + "_Quantity");

		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f);
		p.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

		editText.setTag("sim_" + prefix + "t_" + type);

		editText.setGravity(Gravity.CENTER);
		p.setMargins(pad, pad, pad, pad);
		editText.setLines(1);
		editText.setLayoutParams(p);
		editText.setMaxEms(4);
		editText.setMinEms(4);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
		// Input is capped at MAX_NUMBER_DIGITS characters and passed through ValorEditText's
		// number filter. onClick parses any non-empty text with Integer.parseInt and treats empty
		// text as 0.
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(ValorEditText.MAX_NUMBER_DIGITS), ValorEditText.getNumberFilter() });
		editText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		ret.addView(editText);

		return ret;
	}

	/**
	 * Stacks the troop icon row, the counts of troops from this city, a divider, the here/abroad
	 * flipper, and the sub-view chosen by mTroopsInCityViewOn. Each grid box is square,
	 * contentWidth / mIcons.length pixels a side; with contentWidth 450 and 9 icons that is 50,
	 * and integer division drops any remainder.
	 */
	private LinearLayout getTroopsLayout() {
		LinearLayout ret = new LinearLayout(RallyPointActivity.this);
		ret.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ret.setOrientation(LinearLayout.VERTICAL);
		LinearLayout troopIconLayout = new LinearLayout(RallyPointActivity.this);
		troopIconLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		troopIconLayout.setOrientation(LinearLayout.HORIZONTAL);
		// One icon for each troop type
		boolean first = true;
		for (int i = 0; i < mIcons.length; i++) {
			BoxOutlineLayout currentView = new BoxOutlineLayout(RallyPointActivity.this);
			// Only the first box of each row has drawLeft turned off; every later box keeps its
			// default.
			if (first) {
				currentView.drawLeft = false;
				first = false;
			}
			currentView.setId(11);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((contentWidth / mIcons.length), (contentWidth / mIcons.length));
			currentView.setBackgroundColor(Color.TRANSPARENT);
			currentView.setLayoutParams(layoutParams);
			ImageView resourceImage = new ImageView(RallyPointActivity.this);
			resourceImage.setBackgroundDrawable(ImageManager.getImageDrawable(RallyPointActivity.this, mIcons[i]));
			RelativeLayout.LayoutParams tempLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			tempLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			tempLayoutParams.setMargins(pad * 2, pad * 2, pad * 2, pad * 2);
			resourceImage.setLayoutParams(tempLayoutParams);
			currentView.addView(resourceImage);
			troopIconLayout.addView(currentView);
		}

		final int numPad = (int) (4f * CompatibilityTester.compatibilityRatio);
		ret.addView(troopIconLayout);
		TextView totalTroopsFromCity = new TextView(RallyPointActivity.this);
		totalTroopsFromCity.setText(Translator.translate("troops_total_from_city"));
		totalTroopsFromCity.setPadding(numPad, numPad * 2, numPad, numPad * 2);
		totalTroopsFromCity.setTextColor(Color.WHITE);
		totalTroopsFromCity.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		totalTroopsFromCity.setTypeface(ValorTypeface.getTrebuchet());
		totalTroopsFromCity.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		ret.addView(totalTroopsFromCity);
		LinearLayout troopLayout = new LinearLayout(RallyPointActivity.this);
		troopLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		troopLayout.setOrientation(LinearLayout.HORIZONTAL);
		first = true;
		for (int i = 0; i < mIcons.length; i++) {
			BoxOutlineLayout currentView = new BoxOutlineLayout(RallyPointActivity.this);
			if (first) {
				currentView.drawLeft = false;
				first = false;
			}
			currentView.setBackgroundColor(Color.TRANSPARENT);
			currentView.setLayoutParams(new RelativeLayout.LayoutParams((contentWidth / mIcons.length), (contentWidth / mIcons.length)));
			TextView resourceLabel = new TextView(RallyPointActivity.this);
			// Column i shows getTroopsFromThisCity(i), in the same order as the icon row above.
			resourceLabel.setText(Integer.toString(mAdapter.getTroopData().getTroopsFromThisCity(i)));
			resourceLabel.setTextColor(Color.WHITE);
			resourceLabel.setTypeface(ValorTypeface.getTrebuchet());
			resourceLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
			RelativeLayout.LayoutParams tempLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			tempLayoutParams.setMargins(0, 0, 0, 0);
			tempLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			resourceLabel.setLayoutParams(tempLayoutParams);
			currentView.addView(resourceLabel);
			troopLayout.addView(currentView);
		}
		ret.addView(troopLayout);
		ImageView divider = new ImageView(RallyPointActivity.this);
		divider.setBackgroundDrawable(ImageManager.getImageDrawable(RallyPointActivity.this, "bar_div"));
		divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ret.addView(divider);
		FrameCellView buttonFrame = new FrameCellView(this);
		buttonFrame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		// flipperButtonAction tells this flipper apart from the movements flipper by reference.
		mFlipperButton = new FlipperButtons(this, mTroopsInCityViewOn, Translator.translate("troops_support_local"), Translator.translate("troops_support_abroad"));
		buttonFrame.addView(mFlipperButton);
		ret.addView(buttonFrame);
		ret.addView(mTroopsInCityViewOn ? getTroopsHereLayout() : getTroopsAbroadLayout());
		return ret;
	}

	@Override
	public void flipperButtonAction(FlipperButtons buttons) {
		if (mFlipperButton == buttons) {
			mTroopsInCityViewOn = buttons.mRightDepressed;
		} else if (mFlipperButtonMove == buttons) {
			mIsIncomingTroopMovement = buttons.mRightDepressed;
		}
		doLayout();
	}

	/**
	 * Shows a flipper whose labels carry queue sizes, then either a queue view for the chosen
	 * direction or a centred no-movement message. For example, three incoming entries give
	 * Incoming (3), and none gives plain Incoming.
	 */
	private LinearLayout getMovementLayout() {
		LinearLayout ret = new LinearLayout(RallyPointActivity.this);
		ret.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ret.setOrientation(LinearLayout.VERTICAL);
		final int numPad = (int) (4f * CompatibilityTester.compatibilityRatio);

		final int incomingCount = mAdapter.getQueue(true).size();
		final int outgoingCount = mAdapter.getQueue(false).size();

		final String incoming = incomingCount > 0 ? String.format("Incoming (%d)", incomingCount) : "Incoming";
		final String outgoing = outgoingCount > 0 ? String.format("Outgoing (%d)", outgoingCount) : "Outgoing";
		mFlipperButtonMove = new FlipperButtons(this, mIsIncomingTroopMovement, incoming, outgoing);
		ret.addView(mFlipperButtonMove);

		Queue queue = mAdapter.getQueue(mIsIncomingTroopMovement);
		// Timers of the queue view being replaced or dropped are cancelled, so they do not keep
		// ticking for a view that is gone.
		if (mQueueView != null) {
			mQueueView.cancelTimers();
		}
		// A null or empty queue leaves mQueueView on the previous view, whose timers were just
		// cancelled above.
		if (queue != null && !queue.isEmpty()) {
			// The new queue view's own divider is hidden, and a two-pixel LinearCellView with
			// shouldDrawBot off is appended to its layout instead.
			mQueueView = new IncomingTroopsQueueView(this, queue, mIsIncomingTroopMovement ? "Incoming" : "Outgoing", "Arrival In",
					mIsIncomingTroopMovement);
			LinearCellView divider = new LinearCellView(this);
			divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
			divider.shouldDrawBot = false;
			mQueueView.getLayout().addView(divider);
			mQueueView.mDivider.setVisibility(View.GONE);
			ret.addView(mQueueView.getLayout());
		} else {
			TextView noMovement = new TextView(this);
			noMovement.setText(Translator.translate(mIsIncomingTroopMovement ? "no_incoming_movement" : "no_outgoing_movement"));
			noMovement.setTextColor(Color.WHITE);
			noMovement.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
			noMovement.setGravity(Gravity.CENTER);
			noMovement.setTypeface(ValorTypeface.getTrebuchet());
			LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			textParams.setMargins(0, numPad, 0, numPad);
			noMovement.setLayoutParams(textParams);
			ret.addView(noMovement);
		}
		return ret;
	}

	/**
	 * Shows three count rows and then the received-support list. The first row is troops from this
	 * city minus those it sent out plus those others stationed here: 100 from here, 30 sent abroad
	 * and 20 received show 90. The second row is getTroopsInThisCity, the third sums received
	 * support per type, and each supporting city then gets a checkbox line and its own counts.
	 */
	private LinearLayout getTroopsHereLayout() {
		LinearLayout ret = new LinearLayout(RallyPointActivity.this);
		ret.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ret.setOrientation(LinearLayout.VERTICAL);
		final int numPad = (int) (4f * CompatibilityTester.compatibilityRatio);

		TextCell total = new TextCell(RallyPointActivity.this);
		total.setLeftText(Translator.translate("troops_total_foreign_and_native"));
		total.setTextColor(Color.WHITE);
		total.setTypeface(ValorTypeface.getTrebuchet());
		total.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		ret.addView(total);
		LinearLayout resourceLayout = new LinearLayout(RallyPointActivity.this);
		resourceLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		resourceLayout.setOrientation(LinearLayout.HORIZONTAL);
		int[] combinedTroopsOwned = new int[mIcons.length];
		int[] combinedSupports = new int[mIcons.length];
		int[] foreignSupports = new int[mIcons.length];
		int[] combinedTroopsOwnedFromHere = mAdapter.getTroopData().getTroopsFromThisCity();
		RallyPointAbroad[] foreignTroops = mAdapter.getTroopData().getReceivedSupportCities();
		RallyPointAbroad[] myTroops = mAdapter.getTroopData().getSupportedCities();
		// Either support list may be null, and the sums then stay zero. Each city's getTroops()
		// array is read for indices 0 to mIcons.length - 1.
		if (foreignTroops != null) {
			for (int i = 0; i < foreignTroops.length; i++) {
				int[] troopNums = foreignTroops[i].getTroops();
				for (int t = 0; t < mIcons.length; t++) {
					foreignSupports[t] += troopNums[t];
				}
			}
		}
		if (myTroops != null) {
			for (int i = 0; i < myTroops.length; i++) {
				int[] troopNums = myTroops[i].getTroops();
				for (int t = 0; t < mIcons.length; t++) {
					combinedSupports[t] += troopNums[t];
				}
			}
		}
		for (int i = 0; i < combinedTroopsOwned.length; i++) {
			combinedTroopsOwned[i] = combinedTroopsOwnedFromHere[i] - combinedSupports[i] + foreignSupports[i];
		}
		boolean first = true;
		for (int i = 0; i < mIcons.length; i++) {
			BoxOutlineLayout currentView = new BoxOutlineLayout(RallyPointActivity.this);
			if (first) {
				currentView.drawLeft = false;
				first = false;
			}
			currentView.setBackgroundColor(Color.TRANSPARENT);
			currentView.setLayoutParams(new RelativeLayout.LayoutParams((contentWidth / mIcons.length), (contentWidth / mIcons.length)));
			TextView resourceLabel = new TextView(RallyPointActivity.this);
			resourceLabel.setText(Integer.toString(combinedTroopsOwned[i]));
			resourceLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
			resourceLabel.setTextColor(Color.WHITE);
			resourceLabel.setTypeface(ValorTypeface.getTrebuchet());
			RelativeLayout.LayoutParams tempLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			tempLayoutParams.setMargins(0, 0, 0, 0);
			tempLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			resourceLabel.setLayoutParams(tempLayoutParams);
			currentView.addView(resourceLabel);
			resourceLayout.addView(currentView);
		}
		ret.addView(resourceLayout);
		TextView troopsFromCity = new TextView(RallyPointActivity.this);
		troopsFromCity.setText(Translator.translate("troops_from_city"));
		troopsFromCity.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		troopsFromCity.setPadding(numPad, numPad * 2, numPad, numPad * 2);
		troopsFromCity.setTextColor(Color.WHITE);
		troopsFromCity.setTypeface(ValorTypeface.getTrebuchet());
		troopsFromCity.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		ret.addView(troopsFromCity);
		resourceLayout = new LinearLayout(RallyPointActivity.this);
		resourceLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		resourceLayout.setOrientation(LinearLayout.HORIZONTAL);
		first = true;
		for (int i = 0; i < mIcons.length; i++) {
			BoxOutlineLayout currentView = new BoxOutlineLayout(RallyPointActivity.this);
			if (first) {
				currentView.drawLeft = false;
				first = false;
			}
			currentView.setBackgroundColor(Color.TRANSPARENT);
			currentView.setLayoutParams(new RelativeLayout.LayoutParams((contentWidth / mIcons.length), (contentWidth / mIcons.length)));
			TextView resourceLabel = new TextView(RallyPointActivity.this);
			resourceLabel.setText(Integer.toString(mAdapter.getTroopData().getTroopsInThisCity(i)));
			resourceLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
			resourceLabel.setTextColor(Color.WHITE);
			resourceLabel.setTypeface(ValorTypeface.getTrebuchet());
			RelativeLayout.LayoutParams tempLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			tempLayoutParams.setMargins(0, 0, 0, 0);
			tempLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			resourceLabel.setLayoutParams(tempLayoutParams);
			currentView.addView(resourceLabel);
			resourceLayout.addView(currentView);
		}
		ret.addView(resourceLayout);
		ImageView divider = new ImageView(RallyPointActivity.this);
		divider.setBackgroundDrawable(ImageManager.getImageDrawable(RallyPointActivity.this, "bar_div"));
		divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ret.addView(divider);
		LinearLayout titleLayout = new LinearLayout(RallyPointActivity.this);
		titleLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));


		// The select-all toggle appears only when some city has support stationed here. Its
		// clicked flag lives in the listener and so starts false after each rebuild. Each press
		// repaints every checkbox in mCitySelectors, and the send-back set ends up with all cities
		// or none.
		if (mAdapter.getTroopData().hasReceivedSupport()) {
			ImageButton selectAllButton = new ImageButton(RallyPointActivity.this);
			selectAllButton.setOnClickListener(new OnClickListener() {
				boolean clicked = false;

				@Override
				public void onClick(View v) {
					// Passing null runs only the base class's click handling, because this class's
					// onClick returns right after it for a null view.
					RallyPointActivity.this.onClick(null);
					mAdapter.addAllToSlatedForSendBack();
					if (clicked) {
						Iterator<ImageButton> iter = mCitySelectors.iterator();
						while (iter.hasNext()) {
							ImageButton button = iter.next();
							button.setBackgroundDrawable(ImageManager.getImageDrawable(RallyPointActivity.this, "checkbox_off_btn"));
						}
						mAdapter.removeAllFromSlatedForSendBack();
						clicked = false;
					} else {
						Iterator<ImageButton> iter = mCitySelectors.iterator();
						while (iter.hasNext()) {
							ImageButton button = iter.next();
							button.setBackgroundDrawable(ImageManager.getImageDrawable(RallyPointActivity.this, "checkbox_on_btn"));
						}
						mAdapter.addAllToSlatedForSendBack();
						clicked = true;
					}
				}
			});
			selectAllButton.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "down_fill_btn"));
			LinearLayout.LayoutParams tempLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			tempLayoutParams.setMargins(numPad, numPad, numPad, numPad);
			selectAllButton.setLayoutParams(tempLayoutParams);
			titleLayout.addView(selectAllButton);
		}

		TextView timeLabel = new TextView(RallyPointActivity.this);
		timeLabel.setText(Translator.translate("troops_total_foreign"));
		timeLabel.setPadding(numPad, numPad * 2, numPad, numPad * 2);
		timeLabel.setTextColor(Color.WHITE);
		timeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		timeLabel.setTypeface(ValorTypeface.getTrebuchet());
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		param.gravity = Gravity.CENTER_VERTICAL;
		timeLabel.setLayoutParams(param);
		titleLayout.addView(timeLabel);
		ret.addView(titleLayout);
		{
			resourceLayout = new LinearLayout(RallyPointActivity.this);
			resourceLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			resourceLayout.setOrientation(LinearLayout.HORIZONTAL);
			combinedTroopsOwned = new int[mIcons.length];
			foreignTroops = mAdapter.getTroopData().getReceivedSupportCities();
			for (int j = 0; j < combinedTroopsOwned.length; j++) {
				combinedTroopsOwned[j] = 0;
			}
			if (foreignTroops != null) {
				for (int i = 0; i < foreignTroops.length; i++) {
					int[] troopNums = foreignTroops[i].getTroops();
					for (int t = 0; t < mIcons.length; t++) {
						combinedTroopsOwned[t] += troopNums[t];
					}
				}
			}
			first = true;
			for (int i = 0; i < mIcons.length; i++) {
				BoxOutlineLayout currentView = new BoxOutlineLayout(RallyPointActivity.this);
				if (first) {
					currentView.drawLeft = false;
					first = false;
				}
				currentView.setBackgroundColor(Color.TRANSPARENT);
				currentView.setLayoutParams(new RelativeLayout.LayoutParams((contentWidth / mIcons.length), (contentWidth / mIcons.length)));
				TextView resourceLabel = new TextView(RallyPointActivity.this);
				resourceLabel.setText(Integer.toString(combinedTroopsOwned[i]));
				resourceLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
				resourceLabel.setTextColor(Color.WHITE);
				resourceLabel.setTypeface(ValorTypeface.getTrebuchet());
				RelativeLayout.LayoutParams tempLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				tempLayoutParams.setMargins(0, 0, 0, 0);
				tempLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				resourceLabel.setLayoutParams(tempLayoutParams);
				currentView.addView(resourceLabel);
				resourceLayout.addView(currentView);
			}
			ret.addView(resourceLayout);
		}
		if (foreignTroops != null) {
			for (RallyPointAbroad foreignTrop : foreignTroops) {
				resourceLayout = new LinearLayout(RallyPointActivity.this);
				resourceLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				resourceLayout.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout nameLayout = new LinearLayout(RallyPointActivity.this);
				nameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				// Each checkbox keeps its own clicked state and its city in ff, adding that city
				// to or removing it from the adapter's send-back set. It is also registered in
				// mCitySelectors so the select-all toggle can repaint it.
				ImageButton returnSupportCheckbox = new ImageButton(RallyPointActivity.this);
				returnSupportCheckbox.setBackgroundDrawable(ImageManager.getImageDrawable(RallyPointActivity.this, "checkbox_off_btn"));
				returnSupportCheckbox.setOnClickListener(new OnClickListener() {
					private boolean clicked = false;

					final RallyPointAbroad ff = foreignTrop;

					@Override
					public void onClick(View v) {
						ImageButton button = (ImageButton) v;
						RallyPointActivity.this.onClick(null);
						if (!clicked) {
							button.setBackgroundDrawable(ImageManager.getImageDrawable(RallyPointActivity.this, "checkbox_on_btn"));
							mAdapter.addSlatedForSendBack(ff);
							clicked = true;
						} else {
							button.setBackgroundDrawable(ImageManager.getImageDrawable(RallyPointActivity.this, "checkbox_off_btn"));
							mAdapter.removeFromSlatedForSendBack(ff);
							clicked = false;
						}
					}
				});
				mCitySelectors.add(returnSupportCheckbox);
				LinearLayout.LayoutParams tempLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				tempLayoutParams.setMargins(numPad, numPad, numPad, numPad);
				returnSupportCheckbox.setLayoutParams(tempLayoutParams);
				nameLayout.addView(returnSupportCheckbox);
				TextView cityName = new TextView(RallyPointActivity.this);
				// Label format is the city name, the coordinates in brackets, then R followed by
				// the continent value.
				cityName.setText(foreignTrop.getCityName() + " (" + foreignTrop.getCoords() + ") R" + foreignTrop.getContinent());
				cityName.setPadding(numPad, numPad, numPad, numPad);
				cityName.setTextColor(Color.WHITE);
				cityName.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
				cityName.setTypeface(ValorTypeface.getTrebuchet());
				param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				param.gravity = Gravity.CENTER_VERTICAL;
				cityName.setLayoutParams(param);
				nameLayout.addView(cityName);
				ret.addView(nameLayout);
				first = true;
				for (int i = 0; i < mIcons.length; i++) {
					BoxOutlineLayout currentView = new BoxOutlineLayout(RallyPointActivity.this);
					if (first) {
						currentView.drawLeft = false;
						first = false;
					}
					currentView.setBackgroundColor(Color.TRANSPARENT);
					currentView.setLayoutParams(new RelativeLayout.LayoutParams((contentWidth / mIcons.length), (contentWidth / mIcons.length)));
					TextView resourceLabel = new TextView(RallyPointActivity.this);
					resourceLabel.setText(Integer.toString(foreignTrop.getTroops()[i]));
					resourceLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
					resourceLabel.setTextColor(Color.WHITE);
					resourceLabel.setTypeface(ValorTypeface.getTrebuchet());
					RelativeLayout.LayoutParams labelLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					labelLayoutParams.setMargins(0, 0, 0, 0);
					labelLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
					resourceLabel.setLayoutParams(labelLayoutParams);
					currentView.addView(resourceLabel);
					resourceLayout.addView(currentView);
				}
				ret.addView(resourceLayout);
			}

			// Send Troops Back posts the cities currently marked for send-back through
			// cancelSupport(false).
			if (mAdapter.getTroopData().hasReceivedSupport()) {
				Button returnAll = new Button(this);
				returnAll.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						cancelSupport(false);
					}
				});
				returnAll.setText("Send Troops Back");
				returnAll.setTypeface(ValorTypeface.getTrajan());
				returnAll.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kHeader.size());
				returnAll.setShadowLayer(0.1f, 0, 1, 0x4DFFFFFF);
				returnAll.setBackgroundDrawable(ImageManager.getImageDrawable(RallyPointActivity.this, "long_brown_btn"));
				param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
				param.setMargins(0, numPad, 0, numPad);
				returnAll.setLayoutParams(param);
				ret.addView(returnAll);
			}
		}
		return ret;
	}

	/**
	 * Lists support this city has sent out: an optional select-all toggle, a total row from
	 * getSupportSent per troop type, then a checkbox line and counts for each supported city, and
	 * finally a Withdraw Troops button. The per-city rows and the button are built only when
	 * hasSentSupport is true.
	 */
	private LinearLayout getTroopsAbroadLayout() {
		LinearLayout ret = new LinearLayout(RallyPointActivity.this);
		ret.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ret.setOrientation(LinearLayout.VERTICAL);
		LinearLayout titleLayout = new LinearLayout(RallyPointActivity.this);
		titleLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		final int numPad = (int) (4f * CompatibilityTester.compatibilityRatio);
		if (mAdapter.getTroopData().hasSentSupport()) {
			ImageButton selectAllButton = new ImageButton(RallyPointActivity.this);
			// Same toggle pattern as the send-back one, but it drives the adapter's withdraw set;
			// it repaints every checkbox in mCitySelectors.
			selectAllButton.setOnClickListener(new OnClickListener() {
				boolean clicked = false;

				@Override
				public void onClick(View v) {
					RallyPointActivity.this.onClick(null);
					mAdapter.addAllToSlatedForWithdraw();
					if (clicked) {
						Iterator<ImageButton> iter = mCitySelectors.iterator();
						while (iter.hasNext()) {
							View button = iter.next();
							button.setBackgroundDrawable(ImageManager.getImageDrawable(RallyPointActivity.this, "checkbox_off_btn"));
						}
						mAdapter.removeAllFromSlatedForWithdraw();
						clicked = false;
					} else {
						Iterator<ImageButton> iter = mCitySelectors.iterator();
						while (iter.hasNext()) {
							View button = iter.next();
							button.setBackgroundDrawable(ImageManager.getImageDrawable(RallyPointActivity.this, "checkbox_on_btn"));
						}
						mAdapter.addAllToSlatedForWithdraw();
						clicked = true;
					}
				}
			});
			selectAllButton.setBackgroundDrawable(ImageManager.getImageDrawable(this, "down_fill_btn"));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(numPad, numPad, numPad, numPad);
			selectAllButton.setLayoutParams(params);
			titleLayout.addView(selectAllButton);
		}
		LinearLayout resourceLayout = new LinearLayout(RallyPointActivity.this);
		resourceLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		resourceLayout.setOrientation(LinearLayout.HORIZONTAL);
		TextCell total = new TextCell(RallyPointActivity.this);
		total.setLeftText(Translator.translate("troops_total_abroad"));
		total.setTextColor(Color.WHITE);
		total.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		titleLayout.addView(total);
		ret.addView(titleLayout);
		boolean first = true;
		for (int i = 0; i < mIcons.length; i++) {
			BoxOutlineLayout currentView = new BoxOutlineLayout(RallyPointActivity.this);
			if (first) {
				currentView.drawLeft = false;
				first = false;
			}
			currentView.setBackgroundColor(Color.TRANSPARENT);
			currentView.setLayoutParams(new RelativeLayout.LayoutParams((contentWidth / mIcons.length), (contentWidth / mIcons.length)));
			TextView resourceLabel = new TextView(RallyPointActivity.this);
			resourceLabel.setText(Integer.toString(mAdapter.getTroopData().getSupportSent(i)));
			// This total row sizes its text as 10 px times compatibilityRatio instead of the
			// kSmallText size used in the other grids.
			resourceLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10f * CompatibilityTester.compatibilityRatio);
			resourceLabel.setTextColor(Color.WHITE);
			resourceLabel.setTypeface(ValorTypeface.getTrebuchet());
			RelativeLayout.LayoutParams tempLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			tempLayoutParams.setMargins(0, 0, 0, 0);
			tempLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			resourceLabel.setLayoutParams(tempLayoutParams);
			currentView.addView(resourceLabel);
			resourceLayout.addView(currentView);
		}
		ret.addView(resourceLayout);
		if (mAdapter.getTroopData().hasSentSupport()) {
			for (RallyPointAbroad sentSupport : mAdapter.getTroopData().getSupportedCities()) {
				LinearLayout countryRow = new LinearLayout(RallyPointActivity.this);
				countryRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				countryRow.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout cityRow = new LinearLayout(RallyPointActivity.this);
				cityRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				ImageButton selectCityCheckbox = new ImageButton(RallyPointActivity.this);
				selectCityCheckbox.setBackgroundDrawable(ImageManager.getImageDrawable(RallyPointActivity.this, "checkbox_off_btn"));
				// Each checkbox adds its own city (ff) to or removes it from the withdraw set and
				// flips its own image; its clicked flag resets on every rebuild.
				selectCityCheckbox.setOnClickListener(new OnClickListener() {
					private boolean clicked = false;

					final RallyPointAbroad ff = sentSupport;

					@Override
					public void onClick(View v) {
						RallyPointActivity.this.onClick(null);
						if (!clicked) {
							v.setBackgroundDrawable(ImageManager.getImageDrawable(RallyPointActivity.this, "checkbox_on_btn"));
							mAdapter.addSlatedForWithdraw(ff);
							clicked = true;
						} else {
							v.setBackgroundDrawable(ImageManager.getImageDrawable(RallyPointActivity.this, "checkbox_off_btn"));
							mAdapter.removeFromSlatedForWithdraw(ff);
							clicked = false;
						}
					}
				});
				mCitySelectors.add(selectCityCheckbox);
				LinearLayout.LayoutParams tempLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				tempLayoutParams.setMargins(numPad, numPad, numPad, numPad);
				selectCityCheckbox.setLayoutParams(tempLayoutParams);
				cityRow.addView(selectCityCheckbox);
				TextView countryCity = new TextView(RallyPointActivity.this);
				countryCity.setText(sentSupport.getCityName() + " (" + sentSupport.getCoords() + ") R" + sentSupport.getContinent());
				countryCity.setPadding(numPad, numPad, numPad, numPad);
				countryCity.setTextColor(Color.WHITE);
				countryCity.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
				countryCity.setTypeface(ValorTypeface.getTrebuchet());
				countryCity.setPadding(numPad, 0, 0, 0);
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				param.gravity = Gravity.CENTER_VERTICAL;
				countryCity.setLayoutParams(param);
				cityRow.addView(countryCity);
				ret.addView(cityRow);
				first = true;
				for (int i = 0; i < mIcons.length; i++) {
					BoxOutlineLayout currentView = new BoxOutlineLayout(RallyPointActivity.this);
					if (first) {
						currentView.drawLeft = false;
						first = false;
					}
					currentView.setBackgroundColor(Color.TRANSPARENT);
					currentView.setLayoutParams(new RelativeLayout.LayoutParams((contentWidth / mIcons.length), (contentWidth / mIcons.length)));
					TextView resourceLabel = new TextView(RallyPointActivity.this);
					resourceLabel.setText(Integer.toString(sentSupport.getTroops()[i]));
					resourceLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
					resourceLabel.setTextColor(Color.WHITE);
					resourceLabel.setTypeface(ValorTypeface.getTrebuchet());
					RelativeLayout.LayoutParams labelLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					labelLayoutParams.setMargins(0, 0, 0, 0);
					labelLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
					resourceLabel.setLayoutParams(labelLayoutParams);
					currentView.addView(resourceLabel);
					countryRow.addView(currentView);
				}
				ret.addView(countryRow);
			}
			Button returnAll = new Button(this);
			returnAll.setText(Translator.translate("Withdraw Troops"));
			returnAll.setTypeface(ValorTypeface.getTrajan());
			returnAll.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_brown_btn"));
			returnAll.setShadowLayer(0.1f, 0, 1, 0x4DFFFFFF);
			returnAll.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kHeader.size());
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
			param.setMargins(0, numPad, 0, numPad);
			returnAll.setLayoutParams(param);
			returnAll.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Withdraw Troops posts the cities marked for withdrawal through
					// cancelSupport(true).
					cancelSupport(true);
				}
			});
			ret.addView(returnAll);
		}
		return ret;
	}

	/**
	 * Builds the send form: x and y coordinate fields, the select-all cell, one quantity cell per
	 * troop type, and attack and support buttons that both go through sendAttackSupport.
	 * mCoordinates follows the fields as the user types, and quantities typed before a rebuild are
	 * copied into the new cells.
	 */
	private LinearLayout getCommandsLayout() {
		LinearCellView ret = new LinearCellView(RallyPointActivity.this);
		ret.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ret.setOrientation(LinearLayout.VERTICAL);
		LinearLayout coordMain = new LinearLayout(RallyPointActivity.this);
		coordMain.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		ret.addView(coordMain);
		Typeface tb = ValorTypeface.getTrebuchet();
		TextView coordLabel = new TextView(RallyPointActivity.this);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		p.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		p.setMargins(pad, pad, pad, pad);
		coordLabel.setLayoutParams(p);
		coordLabel.setText(Translator.translate("target_coords"));
		coordLabel.setTextColor(Color.WHITE);
		coordLabel.setTypeface(tb);
		coordLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		coordMain.addView(coordLabel);
		final RallyPointCommandsCoordsEditText xCoord = new RallyPointCommandsCoordsEditText(RallyPointActivity.this);
		xCoord.setId(XCOORD_ID);
		xCoord.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter on the x field commits its number to mCoordinates.x and consumes the key;
				// with an empty field the key is left unconsumed.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					if (xCoord.getText().length() != 0) {
						mCoordinates.x = Integer.parseInt(xCoord.getText().toString());
						return true;
					}
				}
				return false;
			}
		});
		xCoord.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Each edit rewrites the coordinate: typing 42 stores 42, and clearing the field
				// stores -1, the same unset value the activity starts with.
				int x = -1;
				if (s.length() > 0) {
					String xText = s.toString();
					x = Integer.parseInt(xText);
				}
				mCoordinates.x = x;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		});
		// mCoordinates is set in onCreate, so the field is filled even without a coords extra. It
		// then shows -1, which sendAttackSupport rejects. The watcher is already attached, so
		// setting the text writes the same value back.
		if (mCoordinates != null) {
			xCoord.setText(Integer.valueOf(mCoordinates.x).toString());
		}
		coordMain.addView(xCoord);
		LinearLayout.LayoutParams siblingParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f);
		siblingParams.rightMargin = pad;
		siblingParams.topMargin = pad * 2;
		siblingParams.bottomMargin = pad * 2;
		siblingParams.gravity = Gravity.CENTER_VERTICAL;
		TextView siblings = new TextView(RallyPointActivity.this);
		siblings.setText(",");
		siblings.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		siblings.setTextColor(Color.WHITE);
		siblings.setLayoutParams(siblingParams);
		coordMain.addView(siblings);
		final RallyPointCommandsCoordsEditText yCoord = new RallyPointCommandsCoordsEditText(RallyPointActivity.this);
		yCoord.setId(YCOORD_ID);
		yCoord.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// On Enter the keyboard is hidden whether or not the y field has text; only a
				// non-empty field commits its value and consumes the key.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					if (yCoord.getText().length() != 0) {
						mCoordinates.y = Integer.parseInt(yCoord.getText().toString());
						InputMethodManager imm = (InputMethodManager) yCoord.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(yCoord.getWindowToken(), 0);
						return true;
					}
					InputMethodManager imm = (InputMethodManager) yCoord.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(yCoord.getWindowToken(), 0);
				}
				return false;
			}
		});
		yCoord.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				int y = -1;
				if (s.length() > 0) {
					String yText = s.toString();
					y = Integer.parseInt(yText);
				}
				mCoordinates.y = y;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		});
		coordMain.addView(yCoord);
		if (mCoordinates != null) {
			yCoord.setText(Integer.valueOf(mCoordinates.y).toString());
		}
		// Moving focus right or down from x lands on y, using the fixed id given above.
		xCoord.setNextFocusRightId(YCOORD_ID);
		xCoord.setNextFocusDownId(YCOORD_ID);
		int tutStep = Tutorial.getCurrentStep();
		// The selector cell's arrow is requested only for a barbarian entry at tutorial step 4 or
		// 5, and only while select-all has not yet been pressed.
		boolean setArrow = (mIsBarbarian && !mAllSelected && !Tutorial.isComplete() && (tutStep >= 4 && tutStep <= 5));
		mSelectAllCell = new RallyCommandsSelectorCell(this, setArrow);
		ret.addView(mSelectAllCell);
		LinearCellView troopLayout = new LinearCellView(RallyPointActivity.this);
		troopLayout.shouldDrawBot = false;
		p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		p.rightMargin = pad;
		troopLayout.setLayoutParams(p);
		troopLayout.setOrientation(LinearLayout.VERTICAL);
		// The old cells are read before mTroopCells is replaced. For each index j whose old cell
		// holds text such as 25, the new cell gets selectAll(25), so amounts survive a tab flip or
		// any other doLayout.
		RallyCommandsCellView[] previousList = (mTroopCells != null) ? mTroopCells : null;
		mTroopCells = new RallyCommandsCellView[mIcons.length];
		for (int j = 0; j < mIcons.length; j++) {
			RallyCommandsCellView currentView = new RallyCommandsCellView(RallyPointActivity.this);
			currentView.setAvailable(mAdapter.getTroopData().getTroopsInThisCity(j));
			currentView.setIcon(j);
			// Each cell gets its index, the last index (mIcons.length - 1) and the shared troop
			// data.
			currentView.setListeners(j, mIcons.length - 1, mAdapter.getTroopData());
			if (previousList != null && previousList.length > j) {
				String text = previousList[j].getEditText();
				if (text != null && text.length() != 0) {
					currentView.selectAll(Integer.parseInt(text));
				}
			}
			troopLayout.addView(currentView);
			mTroopCells[j] = currentView;
		}
		ret.addView(troopLayout);
		FrameCellView buttonMain = new FrameCellView(RallyPointActivity.this);
		buttonMain.shouldDrawBot = false;
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonMain.setLayoutParams(frameParams);
		Button attack = new Button(RallyPointActivity.this);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		layoutParams.bottomMargin = (pad * 2);
		layoutParams.topMargin = (pad * 2);
		layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		attack.setLayoutParams(layoutParams);
		attack.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "attack_btn"));
		attack.setShadowLayer(0.1f, 0, 1, 0x4DFFFFFF);
		attack.setText(Translator.translate("attack"));
		attack.setTypeface(ValorTypeface.getTrajan());
		attack.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		attack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendAttackSupport(xCoord, yCoord, false);
			}
		});
		buttonMain.addView(attack);
		TextView orText = new TextView(RallyPointActivity.this);
		layoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		orText.setLayoutParams(layoutParams);
		orText.setText(Translator.translate("or"));
		orText.setPadding(pad, 0, pad, 0);
		orText.setTypeface(ValorTypeface.getTrajan());
		orText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		orText.setTextColor(Color.WHITE);
		buttonMain.addView(orText);
		// The attack-side arrow is built under the same tutorial condition but stays invisible
		// until mAllSelected is set. onClick's select-all branch makes it visible without a
		// rebuild.
		boolean showArrow = (mIsBarbarian && !Tutorial.isComplete() && (tutStep >= 4 && tutStep <= 5));
		if (showArrow) {
			mArrow = new TutorialArrow(this);
			mArrow.rotateArrow(270f);

			FrameLayout.LayoutParams arrowLayoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			arrowLayoutParams.gravity = Gravity.CENTER;
			mArrow.setLayoutParams(arrowLayoutParams);
			mArrow.setVisibility(mAllSelected ? View.VISIBLE : View.INVISIBLE);
			buttonMain.addView(mArrow);
			mArrow.prepAnimation();
		}
		Button support = new Button(RallyPointActivity.this);
		FrameLayout.LayoutParams supportLayoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		supportLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		support.setLayoutParams(supportLayoutParams);
		support.setText(Translator.translate("support"));
		support.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "support_btn"));
		support.setTypeface(ValorTypeface.getTrajan());
		support.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		support.setShadowLayer(0.1f, 0, 1, 0x4DFFFFFF);
		support.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendAttackSupport(xCoord, yCoord, true);
			}
		});
		buttonMain.addView(support);
		ret.addView(buttonMain);
		return ret;
	}

	/**
	 * Reads both coordinate fields again at send time and stores non-empty values in mCoordinates.
	 * If either value is -1 or its field is empty, it stops with the invalid-coordinates dialog; x
	 * "10" with y "" leaves y at -1 and shows the dialog. The troop amounts come from the
	 * adapter's pending send list.
	 */
	private void sendAttackSupport(RallyPointCommandsCoordsEditText xCoord, RallyPointCommandsCoordsEditText yCoord, boolean support) {
		int x = -1;
		int y = -1;
		if (xCoord.getText().length() != 0) {
			x = Integer.parseInt(xCoord.getText().toString());
			mCoordinates.x = x;
		}
		if (yCoord.getText().length() != 0) {
			y = Integer.parseInt(yCoord.getText().toString());
			mCoordinates.y = y;
		}
		if (x == -1 || y == -1) {
			showInvalidCoordsDialog();
			return;
		}

		sendAttackOrSupportInfo(mAdapter.getTroopData().getPendingSendAbroad(), mCoordinates, support);
	}

	/**
	 * Dialog id 1 is shared with the invalid-troops message; only the body text differs.
	 */
	private void showInvalidCoordsDialog() {
		Bundle extra = new Bundle();
		extra.putString("body", Translator.translate("invalid_coords"));
		showDialog(1, extra);
	}

	private void showInvalidTroopsDialog() {
		Bundle extra = new Bundle();
		extra.putString("body", Translator.translate("invalid_troops"));
		showDialog(1, extra);
	}

	/**
	 * Central click handler for the views tagged in this activity and for entries that carry
	 * cancel_button, SELECT_ALL_BUTTON, queue_drill or the reveal tag. The base class always runs
	 * first, and a null view stops right after it; the inner listeners rely on this to get only
	 * the base behaviour.
	 */
	@Override
	public void onClick(View view) {
		super.onClick(view);
		if (view == null) {
			return;
		}
		Object tag = view.getTag();
		if ("cancel_button".equals(tag)) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			// The rally to cancel is named by the id stored under R.id.assignmentID on the pressed
			// view, and the request runs at immediate priority.
			params.put("assignment_id", view.getTag(R.id.assignmentID));
			Connection connection = new Connection(mAdapter, "base_server", "api/cancel_rally", params);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
		} else if (SIMULATOR_ATTACKER_SELECT_ALL.equals(tag)) {
			// Fills each attacker field with the count now in this city, leaving it empty rather
			// than writing 0; with 12 of a type the field shows 12. The field tag is sim_a_ plus
			// the troop key, for example sim_a_t_n.
			for (int i=0; i<RallyPointTroops.TROOP_KEYS.length; i++) {
				final int troopsInThisCity = mAdapter.getTroopData().getTroopsInThisCity(i);
				final String fieldTag = "sim_a_" + RallyPointTroops.TROOP_KEYS[i];
				EditText editText = (EditText)mCellLayout.findViewWithTag(fieldTag);
				editText.setText(troopsInThisCity > 0 ? Integer.toString(troopsInThisCity) : "");
			}
		} else if (SIMULATOR_DEFENDER_SELECT_ALL.equals(tag)) {
			for (int i=0; i<RallyPointTroops.TROOP_KEYS.length; i++) {
				final int troopsInThisCity = mAdapter.getTroopData().getTroopsInThisCity(i);
				final String fieldTag = "sim_d_" + RallyPointTroops.TROOP_KEYS[i];
				EditText editText = (EditText)mCellLayout.findViewWithTag(fieldTag);
				editText.setText(troopsInThisCity > 0 ? Integer.toString(troopsInThisCity) : "");
			}
		} else if (SIMULATOR_CALCULATE_BATTLE.equals(tag)) {
			final HashMap<String, Object> params = new HashMap<String, Object>();
			// Collects a quantity and a level for each troop key and side. For key t_n and side a,
			// the quantity tag is sim_a_t_n and the level tag is sim_a_rd_n. Empty fields send 0,
			// and a side with no level button, such as scholars, sends level 1 because
			// findViewWithTag returns null.
			for (int i=0; i<RallyPointTroops.TROOP_KEYS.length; i++) {
				final String troopCategory = RallyPointTroops.TROOP_KEYS[i];
				final String troopType = troopCategory.substring(troopCategory.indexOf("_") + 1);
				for (String attackOrDefendString : new String[] {
					"a", "d"
				}) {
					final String quantityTag = "sim_" + attackOrDefendString + "_t_" + troopType;
					final String levelTag = "sim_" + attackOrDefendString + "_rd_" + troopType;
					final String quantityString = ((EditText)mCellLayout.findViewWithTag(quantityTag)).getText().toString();
					params.put(quantityTag, quantityString.length() > 0 ? Integer.parseInt(quantityString) : 0);
					final View levelView = mCellLayout.findViewWithTag(levelTag);
					params.put(levelTag, levelView != null ? (Integer)levelView.getTag(R.id.simulatorTroopLevel) : 1);
				}
			}

			{
				// The four battle modifiers come from fields built with an empty prefix. Morale is
				// sent under its field tag, while luck, wall and ballista target are sent as
				// sim_luck, sim_wall and sim_cat.
				EditText editText = (EditText)mCellLayout.findViewWithTag("sim_t_morale");
				params.put("sim_t_morale", editText.getText().length() > 0 ? Integer.parseInt(editText.getText().toString()) : 0);
			}

			{
				EditText editText = (EditText)mCellLayout.findViewWithTag("sim_t_luck");
				params.put("sim_luck", editText.getText().length() > 0 ? Integer.parseInt(editText.getText().toString()) : 0);
			}

			{
				EditText editText = (EditText)mCellLayout.findViewWithTag("sim_t_wall");
				params.put("sim_wall", editText.getText().length() > 0 ? Integer.parseInt(editText.getText().toString()) : 0);
			}

			{
				EditText editText = (EditText)mCellLayout.findViewWithTag("sim_t_cat");
				params.put("sim_cat", editText.getText().length() > 0 ? Integer.parseInt(editText.getText().toString()) : 0);
			}

			// SimulatorReportActivity goes along under new_intent with the collected inputs, at
			// background priority.
			params.put("new_intent", SimulatorReportActivity.class);

			final Connection connection = new Connection(mAdapter, "base_server", "api/simulator", params);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, connection);
		} else if ("SELECT_ALL_BUTTON".equals(tag)) {
			// Fills every quantity cell, hides the selector cell's arrow, shows the arrow by the
			// attack button, and records the press in mAllSelected so later rebuilds keep that
			// state.
			selectAll(view);
			mSelectAllCell.setTutorialArrowVisible(false);
			mAllSelected = true;
			if (mArrow != null) {
				mArrow.setVisibility(View.VISIBLE);
			}
		} else if ("queue_drill".equals(tag)) {
			// The entry stored under R.id.entryInfo supplies the details map. The title, an
			// optional cancel flag and the queue id are written into that same map before it is
			// passed as the extra to AttackSupportDetailsActivity.
			QueueEntry entry = (QueueEntry) view.getTag(R.id.entryInfo);
			if (entry != null) {
				HashMap<String, Object> incoming = entry.queueInfo;
				if (incoming != null) {
					incoming.put("title", entry.mText);
					if (entry.showCancelButton) {
						incoming.put("cancel", 1);
					}
					incoming.put("queueID", entry.queueID);
					Intent intent = new Intent(this, AttackSupportDetailsActivity.class);
					intent.putExtra("extra", incoming);
					startActivity(intent);
				}
			}
		} else if (REVEAL_INCOMING.equals(tag)) {
			QueueEntry entry = (QueueEntry) view.getTag(R.id.incomingAttackID);
			if (entry != null) {
				HashMap<String, Object> incoming = entry.queueInfo;
				if (incoming != null) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> itemsJSON = (HashMap<String, Object>) delegate.getDatalist().get("premium_items");
					InstantItemOfferPack offer = new InstantItemOfferPack((HashMap<String, Object>) itemsJSON.get("reveal_incoming_troops"));
					Intent i = new Intent(this, SpeedUpActivity.class);
					i.putExtra("id", (Integer) incoming.get("id"));
					i.putExtra("item_key", "reveal_incoming_troops");
					i.putExtra("offer", offer);
					// Request code 35 is handled in onActivityResult
					startActivityForResult(i, 35);
				}
			}
		}
	}

	/**
	 * Posts an attack (rally_key a) or a support (rally_key s) to maps/village. Offers that sum to
	 * 0 show the invalid-troops dialog and send nothing. The troops array is built from the text
	 * of each cell in mTroopCells, empty counting as 0: cells 10, "", 5 give [10, 0, 5, ...].
	 */
	protected void sendAttackOrSupportInfo(int[] offers, Point point, boolean support) {
		onClick(null);
		int temp = 0;
		for (int i : offers) {
			temp += i;
		}
		if (temp == 0) {
			showInvalidTroopsDialog();
			return;
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		if (support) {
			params.put("rally_key", "s");
		} else {
			params.put("rally_key", "a");
		}
		// coords is sent as "x,y", for example 312,455.
		params.put("coords", point.x + "," + point.y);
		int[] postVals = new int[mIcons.length];
		int counter = 0;
		for (RallyCommandsCellView cell : mTroopCells) {
			String text = cell.getEditText();
			if (text.length() != 0) {
				postVals[counter] = Integer.parseInt(text);
			}
			counter++;
		}
		// An attack that takes ballistas (t_c) along asks for their target building first.
		if (!support && postVals[7] > 0 && mBallistaTarget == null) {
			startActivityForResult(new Intent(this, BallistaTargetActivity.class), BALLISTA_TARGET);
			return;
		}
		// The chosen building is attached and then cleared, so it applies to this one request
		// only.
		if (mBallistaTarget != null) {
			params.put("ballista_target", mBallistaTarget);
			mBallistaTarget = null;
		}
		params.put("troops", postVals);
		params.put("new_intent", AttackSupportDetailsActivity.class);
		params.put("intent_with_result", ATTACK_SUPPORT_DETAILS);
		// IS_BARB is added only for the barbarian tutorial entry.
		if (mIsBarbarian) {
			params.put("IS_BARB", 1);
		}
		Connection connection = new Connection(mAdapter, "base_server", "maps/village", params);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
	}

	/**
	 * true posts the cities marked for withdrawal with support_type ss; false posts those marked
	 * for send-back with support_type sr. Each city adds its getUserId, parsed as an int, to
	 * support_ids, so an empty selection sends an empty array.
	 */
	private void cancelSupport(boolean isPeaceTreaty) {
		onClick(null);
		HashMap<String, Object> params = new HashMap<String, Object>();
		JSONArray support_ids = new JSONArray();
		if (isPeaceTreaty) {
			for (RallyPointAbroad citys : mAdapter.getSlatedForWithdraw()) {
				support_ids.put(Integer.parseInt(citys.getUserId()));
			}
			params.put("support_ids", support_ids);
			params.put("support_type", "ss");
		} else {
			for (RallyPointAbroad citys : mAdapter.getSlatedForSendBack()) {
				support_ids.put(Integer.parseInt(citys.getUserId()));
			}
			params.put("support_ids", support_ids);
			params.put("support_type", "sr");
		}
		Connection connection = new Connection(mAdapter, "base_server", "api/cancel_support", params);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
	}

	/**
	 * Sets each cell to the full count of its troop type in this city, cell i taking
	 * getTroopsInThisCity(i). After 750 ms it scrolls to the bottom of the tab body, where the
	 * attack and support buttons sit.
	 */
	public void selectAll(View v) {
		int troopCount = 0;
		for (RallyCommandsCellView cell : mTroopCells) {
			cell.selectAll(mAdapter.getTroopData().getTroopsInThisCity(troopCount));
			troopCount += 1;
		}
		mScrollView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mScrollView.scrollTo(0, mCellLayout.getBottom());
			}
		}, 750);
	}

	@Override
	protected void onActivityResult(int these, int work, Intent i) {
		super.onActivityResult(these, work, i);
		if (these == 35 && work == RESULT_OK) {
			final HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("new_intent", MailReportsActivity.class);
			params.put("report_id", 0);
			final Connection connection = new Connection(this, "base_server", "r/get_all_reports", params);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
		} else if (these == BALLISTA_TARGET && work == RESULT_OK) {
			// The picked building goes with the attack, which is sent on now.
			mBallistaTarget = i.getStringExtra("ballista_target");
			sendAttackOrSupportInfo(mAdapter.getTroopData().getPendingSendAbroad(), mCoordinates, false);
		} else if (work == RESULT_OK && i != null) {
			final Integer menuSelection = (Integer) i.getExtras().get("menu_selection");
			if (menuSelection != null) {
				mMenuSelection = menuSelection;
				mIsIncomingTroopMovement = false;
				// doLayout shows the chosen tab at once with the current data, and refreshAction
				// then asks the server for fresh rally data.
				doLayout();
				refreshAction(new HashMap<String, Object>());
			}
		}
	}
}
