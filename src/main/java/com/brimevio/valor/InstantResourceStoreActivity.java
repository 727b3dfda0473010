/*
 * Shows a store screen where the player spends gold on wood, clay and iron packs to cover what a
 * building upgrade or research still lacks. onCreate reads the target key and level from the
 * intent and builds a StoreAdapter. doLayout then takes the three 1000 packs from that adapter,
 * builds three quantity rows and fills them through calculateCostAndQuantities. The plus, minus
 * and max controls and the purchase button all reach onClick and are told apart by string tags;
 * each quantity change reruns updatePurchaseCost, which retags the button as buy or get-more-gold.
 * Buying sends the chosen pack counts to the server as a consumables JSON object.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the pack offers, per-resource deficits and pack maxima in fields, so doLayout, onClick and
 * the quantity helpers share one view of the current purchase; most of these fields are only
 * filled once doLayout has run.
 */
public class InstantResourceStoreActivity extends PMActivity {
	
	/**
	 * Built in onCreate; its mResourceOffers map supplies the three packs, and it is passed to the
	 * purchase Connection.
	 */
	StoreAdapter mAdapter = null;
	/**
	 * Packs stored under wood_1000, clay_1000 and iron_1000 in the adapter's offers and set at the
	 * start of doLayout; every cost, amount and name read below comes from them, so nothing that
	 * uses them may run before doLayout.
	 */
	StoreOfferPack m1000Wood = null;
	StoreOfferPack m1000Clay = null;
	StoreOfferPack m1000Iron = null;
	/**
	 * Key of the building or research being upgraded; a b_ prefix selects a building and rd_ a
	 * research in calculateCostAndQuantities.
	 */
	String mResourceToBuild = null;
	/**
	 * Null only when the intent carries no extras; Bundle.getInt returns 0 for a missing key, so
	 * whenever extras exist it holds a number and the context message gets built.
	 */
	Integer mResourceLevelToBuild = null;
	/**
	 * Both cost calculations reset and recompute this before reading it, so the starting value
	 * never reaches the button text.
	 */
	int mCalculatedCostGold = 80;
	/**
	 * Deficits in resource units, not packs, copied from calculateResourceDeficit;
	 * buildContextMessage lists only the positive ones.
	 */
	int mWoodResourcesNeeded = 0;
	int mClayResourcesNeeded = 0;
	int mIronResourcesNeeded = 0;
	/**
	 * Most packs of each resource that fit the free warehouse room; they bound rollQuantity and
	 * maximizeQuantity and decide when the plus image turns gray.
	 */
	int mMaxWoodResourcesPack = 0;
	int mMaxClayResourcesPack = 0;
	int mMaxIronResourcesPack = 0;
	/**
	 * Rows inflated from instant_resource_row; each holds one quantity EditText whose text is the
	 * pack count used for both cost and purchase.
	 */
	LinearCellView mWoodToBuy = null;
	LinearCellView mClayToBuy = null;
	LinearCellView mIronToBuy = null;
	/**
	 * updatePurchaseCost switches its tag between the buy and get-more-gold constants, and onClick
	 * acts on whichever tag it holds at click time.
	 */
	Button mPurchase = null;
	
	/* TAG constants */
	private static final String INSTANT_RESOURCES_ROW_DECREMENT = "INSTANT_RESOURCES_ROW_DECREMENT_";
	private static final String INSTANT_RESOURCES_ROW_INCREMENT = "INSTANT_RESOURCES_ROW_INCREMENT_";
	private static final String INSTANT_RESOURCES_ROW_MAXIMIZE = "INSTANT_RESOURCES_ROW_MAXIMIZE_";
	private static final String INSTANT_RESOURCES_BUY = "INSTANT_RESOURCES_BUY";
	/**
	 * Tag for the purchase button when the total exceeds the gold owned.
	 */
	private static final String INSTANT_RESOURCES_GET_MORE_GOLD = "get_more_gold";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// When mStartingIntro is set the method stops here, so neither the extras nor mAdapter get
		// set.
		if (mStartingIntro) return;
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {	
			mResourceToBuild = extras.getString("resource_to_build");
			// The Integer field is assigned by autoboxing, so a missing key still stores 0 rather
			// than null.
			mResourceLevelToBuild = extras.getInt("resource_level_to_build");
		}
		
		// doLayout reads mResourceOffers from this adapter, so it must be built and filled with
		// the delegate's data before layout.
		mAdapter = new StoreAdapter(this);
		mAdapter.updateData(delegate.getDatalist(), false);
	}
	
	/**
	 * Builds the translated sentence naming the target and level, then appends one amount-and-name
	 * phrase per resource with a positive deficit, joined by commas and ended with a period. It
	 * reads the deficit fields and pack names, so it must run after calculateCostAndQuantities;
	 * the first phrase is read without a size check, so at least one deficit must be positive. For
	 * example, deficits of 300 wood, 0 clay and 50 iron give the context sentence, the wood
	 * phrase, a comma, the iron phrase and a period.
	 */
	String buildContextMessage(int resourceLevel) {
		String contextMessage = Translator.translate("instant_resources_purchase_context");
		// The translated context string serves as a format whose two arguments are the translated
		// target name and the level.
		contextMessage = String.format(contextMessage, Translator.translate(mResourceToBuild), resourceLevel);
		ArrayList<String> purchaseSummaryList = new ArrayList<String>();
		if (mWoodResourcesNeeded > 0)
			purchaseSummaryList.add(String.format(Translator.translate("instant_resources_purchase_amount"), mWoodResourcesNeeded, m1000Wood.mName));
		if (mClayResourcesNeeded > 0)
			purchaseSummaryList.add(String.format(Translator.translate("instant_resources_purchase_amount"), mClayResourcesNeeded, m1000Clay.mName));
		if (mIronResourcesNeeded > 0)
			purchaseSummaryList.add(String.format(Translator.translate("instant_resources_purchase_amount"), mIronResourcesNeeded, m1000Iron.mName));
		contextMessage += purchaseSummaryList.get(0);
		for (int i = 1; i < purchaseSummaryList.size(); i++) {
			contextMessage += ", " + purchaseSummaryList.get(i);
		}
		contextMessage += ".";
		return contextMessage;
	}
	
	/**
	 * Tags each control in a row with its action prefix plus the resource type and makes this
	 * activity its click listener, so one onClick serves the controls of all three rows.
	 */
	void setupTags(View resourceRow, String resourceType) {
		View decrement = resourceRow.findViewById(R.id.instant_resource_row_decrement);
		View increment = resourceRow.findViewById(R.id.instant_resource_row_increment);
		View maxResources = resourceRow.findViewById(R.id.instant_resource_row_max);
		decrement.setTag(INSTANT_RESOURCES_ROW_DECREMENT + resourceType);
		increment.setTag(INSTANT_RESOURCES_ROW_INCREMENT + resourceType);
		maxResources.setTag(INSTANT_RESOURCES_ROW_MAXIMIZE + resourceType);
		increment.setOnClickListener(this);
		decrement.setOnClickListener(this);
		maxResources.setOnClickListener(this);
	}
	
	/**
	 * Unit 0 in setTextSize is pixels, so the size is scaled by compatibilityRatio by hand;
	 * resetTextView and setResourceTextViewWithPad scale the same way.
	 */
	void resetButtonText(Button button, Typeface typeface, float size, int color) {
		button.setTypeface(typeface);
		button.setTextSize(0, size * CompatibilityTester.compatibilityRatio);
		button.setTextColor(color);
	}
	
	void resetTextView(TextView textView, Typeface typeface, float size, int color) {
		textView.setTypeface(typeface);
		textView.setTextSize(0, size * CompatibilityTester.compatibilityRatio);
		textView.setTextColor(color);
	}
	
	/**
	 * Styles the view as resetTextView does, applies the padding in pixels and shows resourceCount
	 * as plain decimal text.
	 */
	void setResourceTextViewWithPad(TextView textView, Typeface typeface, float size, int color, int resourceCount, int l, int u, int r, int d) {
		textView.setTypeface(typeface);
		textView.setTextSize(0, size * CompatibilityTester.compatibilityRatio);
		textView.setTextColor(color);
		textView.setPadding(l, u, r, d);
		textView.setText(Integer.toString(resourceCount));
	}
	
	/**
	 * Works out the resource deficit for the target, converts it to whole packs capped by free
	 * warehouse room, totals their gold cost and writes the pack counts into the three quantity
	 * fields. The rows and pack offers from doLayout must already exist.
	 */
	void calculateCostAndQuantities(String buildResource) {
		EditText editTextWood = (EditText) mWoodToBuy.findViewById(R.id.instant_resource_row_quantity);
		EditText editTextClay = (EditText) mClayToBuy.findViewById(R.id.instant_resource_row_quantity);
		EditText editTextIron = (EditText) mIronToBuy.findViewById(R.id.instant_resource_row_quantity);
		int[] buildingResourcesNeeded = null;
		// Building keys yield their upgrade cost array directly; research keys get an array built
		// from their wood, clay and iron requirements with a fourth entry of 0.
		if (buildResource.startsWith("b_")) {
			buildingResourcesNeeded = delegate.getCityModel().getBuilding(buildResource).getResourcesToNextUpgrade();	
		}
		else if (buildResource.startsWith("rd_")) {
			ForgeResearch target = delegate.getCityModel().getResearch(buildResource);
			
			if (target == null){
				// throw an exception listing the known research keys instead of crashing with no useful data
				StringBuilder keys = new StringBuilder();
				
				ArrayList<ForgeResearch> researchList = (ArrayList<ForgeResearch>) delegate.getCityModel().getProperty("mResearch");                            

				for( ForgeResearch research : researchList){
					keys.append(research.mKey);
				}
				// The message names the key that was not found and lists every research key read
				// from the city model's mResearch property.
				throw new IllegalStateException (String.format("Couldn't find data while trying to access research information for key %s (research keys encountered = [%s])", buildResource, keys.toString()));
			}
			
			// Each requirement is unboxed from the map, so the research must define all three keys
			// r_w, r_c and r_i.
			buildingResourcesNeeded = new int[] {
					target.mResourceRequirements.get("r_w"),
					target.mResourceRequirements.get("r_c"),
					target.mResourceRequirements.get("r_i"),
					0
			};
		}
			
		// Only the first three deficit entries are used, in wood, clay, iron order, matching the
		// packs array below.
		int[] resourceDeficit = delegate.getCityModel().calculateResourceDeficit(buildingResourcesNeeded);
		int[] resourcePacksRequired = new int[3];
		
		mWoodResourcesNeeded = resourceDeficit[0];
		mClayResourcesNeeded = resourceDeficit[1];
		mIronResourcesNeeded = resourceDeficit[2];
		
		int[] resources = (int[]) delegate.getCityModel().getProperty("mResources");
		int resourceCap = (Integer) delegate.getCityModel().getProperty("mWarehouseCapacity");
		// Max packs is the free warehouse room divided by the pack size, rounded up so a
		// part-filled last pack still counts. With a cap of 10000, 8500 wood stored and 1000 per
		// pack, (10000 - 8500) / 1000 = 1.5 gives 2.
		mMaxWoodResourcesPack = (int) Math.ceil((resourceCap - resources[0]) / (float)m1000Wood.mAmount);
		mMaxClayResourcesPack = (int) Math.ceil((resourceCap - resources[1]) / (float)m1000Clay.mAmount);
		mMaxIronResourcesPack = (int) Math.ceil((resourceCap - resources[2]) / (float)m1000Iron.mAmount);		
		
		StoreOfferPack[] packs = {m1000Wood, m1000Clay, m1000Iron};
		// Needed packs round up the same way and are then capped: a wood deficit of 2300 gives
		// ceil(2.3) = 3, and with the max of 2 above the field shows 2.
		for (int i = 0; i < 3; ++i) {
			resourcePacksRequired[i] = (int) Math.ceil(resourceDeficit[i] / (float)packs[i].mAmount);
		}
		resourcePacksRequired[0] = Math.min(resourcePacksRequired[0], mMaxWoodResourcesPack);
		resourcePacksRequired[1] = Math.min(resourcePacksRequired[1], mMaxClayResourcesPack);
		resourcePacksRequired[2] = Math.min(resourcePacksRequired[2], mMaxIronResourcesPack);
		
		// Reset before summing because the field keeps the previous total; each resource adds its
		// pack count times its pack cost.
		mCalculatedCostGold = 0;

		
		for (int i = 0; i < 3; ++i) {
			mCalculatedCostGold += resourcePacksRequired[i] * packs[i].mCost;
		}
		
		// doLayout parses these texts to set the initial button images, so they must hold plain
		// integers.
		editTextWood.setText(Integer.toString(resourcePacksRequired[0]));
		editTextClay.setText(Integer.toString(resourcePacksRequired[1]));
		editTextIron.setText(Integer.toString(resourcePacksRequired[2]));
		
	}
	
	/**
	 * Sets a row to its maximum, which grays its plus image because quantity equals max, and
	 * refreshes the purchase cost.
	 */
	void maximizeQuantity(View resourceRow, int maxQuantity) {
		EditText quantity = (EditText) resourceRow.findViewById(R.id.instant_resource_row_quantity);
		quantity.setText(Integer.toString(maxQuantity));
		updateIncrementAndDecrementButtons(resourceRow, maxQuantity, maxQuantity);
		updatePurchaseCost();
	}
	
	/**
	 * Adds roll (+1 or -1 from onClick) to the row's quantity, reading an empty field as 0, and
	 * clamps the result to the range 0 to maxQuantity. With max 2 and current 2, +1 gives 3, which
	 * is clamped back to 2. The limit is held here, since the buttons only change image and stay
	 * clickable.
	 */
	void rollQuantity(View resourceRow, int maxQuantity, int roll) {
		EditText quantity = (EditText) resourceRow.findViewById(R.id.instant_resource_row_quantity);
		int current = (quantity.getText().length() > 0) ? Integer.parseInt(quantity.getText().toString()) : 0;
		int newQuantity = current + roll;
		if (newQuantity < 0)
			newQuantity = 0;
		if (newQuantity > maxQuantity)
			newQuantity = maxQuantity;
		quantity.setText(Integer.toString(newQuantity));
		updateIncrementAndDecrementButtons(resourceRow, newQuantity, maxQuantity);
		updatePurchaseCost();
	}
	
	/**
	 * Recomputes the gold total from whatever the three fields hold now, reading empty fields as
	 * 0, and picks the button's action from it. It needs mPurchase, which exists only after
	 * doLayout creates it.
	 */
	void updatePurchaseCost() {
		EditText editTextWood = (EditText) mWoodToBuy.findViewById(R.id.instant_resource_row_quantity);
		EditText editTextClay = (EditText) mClayToBuy.findViewById(R.id.instant_resource_row_quantity);
		EditText editTextIron = (EditText) mIronToBuy.findViewById(R.id.instant_resource_row_quantity);
		int[] purchaseQuantity = new int[3];
		
		purchaseQuantity[0] = (editTextWood.getText().length() > 0) ? Integer.parseInt(editTextWood.getText().toString()) : 0;
		purchaseQuantity[1] = (editTextClay.getText().length() > 0) ? Integer.parseInt(editTextClay.getText().toString()) : 0;
		purchaseQuantity[2] = (editTextIron.getText().length() > 0) ? Integer.parseInt(editTextIron.getText().toString()) : 0;
		
		StoreOfferPack[] packs = {m1000Wood, m1000Clay, m1000Iron};
		mCalculatedCostGold = 0;
		
		for (int i = 0; i < 3; ++i) {
			mCalculatedCostGold += purchaseQuantity[i] * packs[i].mCost;
		}
		
		// A cost equal to the gold owned still counts as affordable and gets the buy tag.
		if (mCalculatedCostGold > delegate.getUser_2().getGoldOwned()) {
			mPurchase.setTag(INSTANT_RESOURCES_GET_MORE_GOLD);
			mPurchase.setText(Translator.translate("instant_resources_get_more_gold"));
		}
		else {
			mPurchase.setTag(INSTANT_RESOURCES_BUY);
			// The translated buy text is a format that takes the gold total as its one argument.
			String purchaseButton = String.format(Translator.translate("instant_resources_buy_for"), mCalculatedCostGold);
			mPurchase.setText(purchaseButton);
		}
		
	}
	
	/**
	 * Only swaps images: minus is gray at 0 and plus is gray at the maximum, so both are gray when
	 * the maximum is 0.
	 */
	void updateIncrementAndDecrementButtons(View resourceRow, int quantity, int maxQuantity) {
		
		ImageView decrement = (ImageView) resourceRow.findViewById(R.id.instant_resource_row_decrement);
		ImageView increment = (ImageView) resourceRow.findViewById(R.id.instant_resource_row_increment);
		
		if (quantity == 0)
			decrement.setImageDrawable(ImageManager.getButtonDrawable(this, "store_minus_gray_btn"));
		else
			decrement.setImageDrawable(ImageManager.getButtonDrawable(this, "store_minus_btn"));
		
		if (quantity == maxQuantity)
			increment.setImageDrawable(ImageManager.getButtonDrawable(this, "store_plus_gray_btn"));
		else
			increment.setImageDrawable(ImageManager.getButtonDrawable(this, "store_plus_btn"));
		
	}
	
	/**
	 * Builds the screen in a fixed order: offers first, then the header views, the context
	 * message, the three rows, the purchase button and the fine print, and finally styling, input
	 * filters and the initial button states.
	 */
	@Override
	public void doLayout() {
		super.doLayout();
		
		// Fetched first because calculateCostAndQuantities, buildContextMessage and the rate
		// labels below all dereference these packs.
		m1000Wood = mAdapter.mResourceOffers.get("wood_1000");
		m1000Clay = mAdapter.mResourceOffers.get("clay_1000");
		m1000Iron = mAdapter.mResourceOffers.get("iron_1000");

		int spacing = (int) (4 * CompatibilityTester.compatibilityRatio);
		
		// A zero-size view that is focusable in touch mode takes focus first; the wood quantity
		// field requests focus later in this method.
		LinearLayout corral = new LinearLayout(this);
		corral.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
		corral.setFocusableInTouchMode(true);
		corral.requestFocus();
		mContentView.addView(corral);
		mContentView.setBackgroundResource(R.drawable.full_paper_bg);
		
		// Inflated straight into mCellLayout, so its rate and amount labels are found later
		// through mCellLayout.findViewById.
		LinearLayout purchase = (LinearLayout) View.inflate(this, R.layout.instant_resource_contents, mCellLayout);
		LinearLayout resourceRow = (LinearLayout) View.inflate(this, R.layout.instant_resource_row, null);
		resourceRow.setPadding(spacing, spacing, spacing, spacing);
		
		LinearCellView instantHeader = (LinearCellView) resourceRow.findViewById(R.id.LinearCellView1);
		instantHeader.setPadding(0, (int) (4 * CompatibilityTester.compatibilityRatio), 0, (int) (4 * CompatibilityTester.compatibilityRatio));
		
		EditText manipulateText = (EditText) resourceRow.findViewById(R.id.instant_resource_row_quantity);
		manipulateText.setGravity(Gravity.CENTER);
		manipulateText.setMaxEms(3);
		manipulateText.setMinEms(3);
		
		int textSpacing = (int) (2 * CompatibilityTester.compatibilityRatio);
		manipulateText.setPadding(textSpacing, textSpacing, textSpacing, textSpacing);
		
		TextView resourceAmountText = (TextView) purchase.findViewById(R.id.resourceAmountForSale);
		resourceAmountText.setPadding(0, (spacing + 10), 0, spacing);
		
		ValorEditText.installBehaviorFor(manipulateText);
		
		LinearLayout instantResourcesHeader = (LinearLayout) purchase.findViewById(R.id.store_instant_header);
		instantResourcesHeader.setBackgroundDrawable(ImageManager.getImageDrawable(this, "row_bg"));
		
		((ImageView) purchase.findViewById(R.id.imageView1)).setImageDrawable(ImageManager.getImageDrawable(this, "more_resources_icon"));
		((ImageView) purchase.findViewById(R.id.ImageView03)).setImageDrawable(ImageManager.getImageDrawable(this, "wood_prod_icon"));
		((ImageView) purchase.findViewById(R.id.ImageView04)).setImageDrawable(ImageManager.getImageDrawable(this, "gold_coins_tight"));
		((ImageView) purchase.findViewById(R.id.ImageView01)).setImageDrawable(ImageManager.getImageDrawable(this, "clay_prod_icon"));
		((ImageView) purchase.findViewById(R.id.ImageView01)).setImageDrawable(ImageManager.getImageDrawable(this, "clay_prod_icon"));
		((ImageView) purchase.findViewById(R.id.ImageView02)).setImageDrawable(ImageManager.getImageDrawable(this, "gold_coins_tight"));
		((ImageView) purchase.findViewById(R.id.imageView2)).setImageDrawable(ImageManager.getImageDrawable(this, "ore_prod_icon"));
		((ImageView) purchase.findViewById(R.id.imageView3)).setImageDrawable(ImageManager.getImageDrawable(this, "gold_coins_tight"));
		
		((ImageView) resourceRow.findViewById(R.id.instant_resource_icon)).setImageDrawable(ImageManager.getImageDrawable(this, "wood_prod_icon"));
		((ImageView) resourceRow.findViewById(R.id.instant_resource_row_decrement)).setImageDrawable(ImageManager.getButtonDrawable(this, "store_minus_btn"));
		((ImageView) resourceRow.findViewById(R.id.instant_resource_row_increment)).setImageDrawable(ImageManager.getButtonDrawable(this, "store_plus_btn"));
		((TextView) resourceRow.findViewById(R.id.instant_resource_row_max)).setBackgroundDrawable(ImageManager.getButtonDrawable(this, "mini_brown_btn"));

		LinearCellView topBlank = new LinearCellView(this);
		topBlank.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		this.mTitleBar = new TitleBar(this,Translator.translate("instant_resources_title"),PMTime.timeDelta);
		mContentView.addView(mTitleBar);

		ImageView baseDiv = new ImageView(this);
		baseDiv.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(baseDiv);

		// Its gold_page view reports clicks to this activity; onClick here does nothing with that
		// tag beyond calling super.onClick.
		GoldHeaderCell adjustableGold = new GoldHeaderCell(this, delegate.getUser_2().getGoldOwned(), Color.BLACK);
		adjustableGold.findViewWithTag("gold_page").setOnClickListener(this);
		mContentView.addView(adjustableGold);

		ImageView endDiv = new ImageView(this);
		endDiv.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(endDiv);
		
		// The text of this cell is set only after calculateCostAndQuantities, because the message
		// reads the deficits it computes.
		LinearCellView contextMessageCell = new LinearCellView(this);
		contextMessageCell.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		TextView contextMessage = new TextView(this);
		LinearLayout.LayoutParams contextMessageLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		contextMessageLayout.gravity = Gravity.CENTER;
		contextMessage.setLayoutParams(contextMessageLayout);
		contextMessage.setTextSize(0, 12 * CompatibilityTester.compatibilityRatio);
		contextMessage.setGravity(Gravity.CENTER);
		contextMessage.setTextColor(Color.BLACK);
		contextMessage.setPadding(spacing, spacing*2, spacing, spacing*2);
		contextMessage.setTypeface(ValorTypeface.getTrebuchet());
		contextMessageCell.addView(contextMessage);
		mCellLayout.addView(contextMessageCell);
		
		// One params object each is shared by the manipulate and header sublayouts of all three
		// rows.
		LinearLayout.LayoutParams manipulateRow = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		manipulateRow.setMargins(spacing, spacing, spacing, spacing);
		LinearLayout.LayoutParams resourceRowHeader = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		resourceRowHeader.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		resourceRowHeader.setMargins(spacing, spacing, spacing, spacing);
		// Each row is inflated without a parent, given full width and then added to mCellLayout
		// before its fields are filled.
		mWoodToBuy = (LinearCellView) View.inflate(this, R.layout.instant_resource_row, null);
		mWoodToBuy.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		((LinearLayout) mWoodToBuy.findViewById(R.id.instant_resource_row_manipulate)).setLayoutParams(manipulateRow);
		((LinearLayout) mWoodToBuy.findViewById(R.id.instant_resource_row_header)).setLayoutParams(resourceRowHeader);
		((ImageView) mWoodToBuy.findViewById(R.id.instant_resource_icon)).setImageDrawable(ImageManager.getImageDrawable(this, "wood_prod_icon"));
		mCellLayout.addView(mWoodToBuy);
		mClayToBuy = (LinearCellView) View.inflate(this, R.layout.instant_resource_row, null);
		mClayToBuy.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		((LinearLayout) mClayToBuy.findViewById(R.id.instant_resource_row_manipulate)).setLayoutParams(manipulateRow);
		((LinearLayout) mClayToBuy.findViewById(R.id.instant_resource_row_header)).setLayoutParams(resourceRowHeader);
		((ImageView) mClayToBuy.findViewById(R.id.instant_resource_icon)).setImageDrawable(ImageManager.getImageDrawable(this, "clay_prod_icon"));
		mCellLayout.addView(mClayToBuy);
		mIronToBuy = (LinearCellView) View.inflate(this, R.layout.instant_resource_row, null);
		mIronToBuy.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		((LinearLayout) mIronToBuy.findViewById(R.id.instant_resource_row_manipulate)).setLayoutParams(manipulateRow);
		((LinearLayout) mIronToBuy.findViewById(R.id.instant_resource_row_header)).setLayoutParams(resourceRowHeader);
		((ImageView) mIronToBuy.findViewById(R.id.instant_resource_icon)).setImageDrawable(ImageManager.getImageDrawable(this, "ore_prod_icon"));
		mCellLayout.addView(mIronToBuy);
		
		// Must follow the row inflation, since it writes the rows' fields, and come before
		// buildContextMessage and the parseInt calls below, which read what it sets.
		calculateCostAndQuantities(mResourceToBuild);
		
		// With no extras the message stays empty; otherwise buildContextMessage runs with the
		// received level.
		if (mResourceLevelToBuild != null)
			contextMessage.setText(buildContextMessage(mResourceLevelToBuild));
		else
			contextMessage.setText("");
		
		// These suffixes match the map keys that onClick uses to look up rows and maxima.
		setupTags(mWoodToBuy, "WOOD");
		setupTags(mClayToBuy, "CLAY");
		setupTags(mIronToBuy, "IRON");

		LinearCellView purchaseCell = new LinearCellView(this);
		purchaseCell.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Created after calculateCostAndQuantities, which does not touch it; the
		// updatePurchaseCost call at the end sets its first text and tag.
		mPurchase = new Button(this);
		mPurchase.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_brown_btn"));
		mPurchase.setTextColor(Color.BLACK);
		mPurchase.setShadowLayer(0.1f, 0f, 1f, Color.argb(77, 255, 255, 255));
		mPurchase.setTextSize(0, ValorFontSize.kSubHeader.size());
		mPurchase.setTypeface(ValorTypeface.getTrajan());
		LinearLayout.LayoutParams purchaseParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		purchaseParams.setMargins(0, spacing, 0, spacing);
		mPurchase.setLayoutParams(purchaseParams);
		mPurchase.setOnClickListener(this);
		purchaseCell.addView(mPurchase);
		mCellLayout.addView(purchaseCell);

		LinearCellView requirementsCell = new LinearCellView(this);
		requirementsCell.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		requirementsCell.shouldDrawBot = true;
		TextView requirements = new TextView(this);
		LinearLayout.LayoutParams reqParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		reqParam.gravity = Gravity.CENTER;
		requirements.setLayoutParams(reqParam);
		requirements.setTextSize(0, 12 * CompatibilityTester.compatibilityRatio);
		requirements.setText(Translator.translate("instant_resources_items_purchased_fine_print"));
		requirements.setTypeface(ValorTypeface.getTrebuchet());
		requirements.setTextColor(Color.BLACK);
		requirements.setGravity(Gravity.CENTER);
		requirementsCell.addView(requirements);
		requirementsCell.setPadding(spacing, spacing*2, spacing, 0);
		requirementsCell.shouldDrawBot = false;
		mCellLayout.addView(requirementsCell);
		
		/* CONTENTS */
		
		// resourceAmountForSale
		resetTextView((TextView) mCellLayout.findViewById(R.id.resourceAmountForSale), ValorTypeface.getTrebuchet(), 14f, Color.WHITE);
		
		// store_instant_resource_gold_per_wood_rate
		setResourceTextViewWithPad((TextView) mCellLayout.findViewById(R.id.store_instant_resource_gold_per_wood_rate), ValorTypeface.getTrebuchet(), 12f, Color.WHITE, m1000Wood.mCost, 0, 0, spacing, 0);

		// store_instant_resource_gold_per_clay_rate
		setResourceTextViewWithPad((TextView) mCellLayout.findViewById(R.id.store_instant_resource_gold_per_clay_rate), ValorTypeface.getTrebuchet(), 12f, Color.WHITE, m1000Clay.mCost, 0, 0, spacing, 0);
		
		// store_instant_resource_gold_per_iron_rate
		setResourceTextViewWithPad((TextView) mCellLayout.findViewById(R.id.store_instant_resource_gold_per_iron_rate), ValorTypeface.getTrebuchet(), 12f, Color.WHITE, m1000Iron.mCost, 0, 0, spacing, 0);		
		
		/* WOOD */
		
		// instant_resource_resources_per_pack
		setResourceTextViewWithPad((TextView) mWoodToBuy.findViewById(R.id.instant_resource_resources_per_pack), ValorTypeface.getTrebuchet(), 12f, Color.BLACK, m1000Wood.mAmount, 0, 0, 0, 0);
		// instant_resource_row_quantity
		resetTextView((EditText) mWoodToBuy.findViewById(R.id.instant_resource_row_quantity), ValorTypeface.getTrebuchet(), 16f, Color.BLACK);
		ValorEditText.installBehaviorFor((EditText) mWoodToBuy.findViewById(R.id.instant_resource_row_quantity));
		// instant_resource_row_max
		resetTextView((TextView) mWoodToBuy.findViewById(R.id.instant_resource_row_max), ValorTypeface.getTrajan(), 14f, Color.BLACK);

		/* CLAY */
		
		// instant_resource_resources_per_pack
		setResourceTextViewWithPad((TextView) mClayToBuy.findViewById(R.id.instant_resource_resources_per_pack), ValorTypeface.getTrebuchet(), 12f, Color.BLACK, m1000Clay.mAmount, 0, 0, 0, 0);
		// instant_resource_row_quantity
		resetTextView((EditText) mClayToBuy.findViewById(R.id.instant_resource_row_quantity), ValorTypeface.getTrebuchet(), 16f, Color.BLACK);
		ValorEditText.installBehaviorFor((EditText) mClayToBuy.findViewById(R.id.instant_resource_row_quantity));
		// instant_resource_row_max
		resetTextView((TextView) mClayToBuy.findViewById(R.id.instant_resource_row_max), ValorTypeface.getTrajan(), 14f, Color.BLACK);
	
		/* IRON */
		
		// instant_resource_resources_per_pack
		setResourceTextViewWithPad((TextView) mIronToBuy.findViewById(R.id.instant_resource_resources_per_pack), ValorTypeface.getTrebuchet(), 12f, Color.BLACK, m1000Iron.mAmount, 0, 0, 0, 0);
		// instant_resource_row_quantity
		resetTextView((EditText) mIronToBuy.findViewById(R.id.instant_resource_row_quantity), ValorTypeface.getTrebuchet(), 16f, Color.BLACK);
		ValorEditText.installBehaviorFor((EditText) mIronToBuy.findViewById(R.id.instant_resource_row_quantity));
		// instant_resource_row_max
		resetTextView((TextView) mIronToBuy.findViewById(R.id.instant_resource_row_max), ValorTypeface.getTrajan(), 14f, Color.BLACK);

		EditText editTextWood = (EditText) mWoodToBuy.findViewById(R.id.instant_resource_row_quantity);
		editTextWood.requestFocus();
		
		EditText editTextClay = (EditText) mClayToBuy.findViewById(R.id.instant_resource_row_quantity);
		
		EditText editTextIron = (EditText) mIronToBuy.findViewById(R.id.instant_resource_row_quantity);
		
		// Limits each field to three characters, so a typed count is at most 999 and parsing it
		// cannot overflow an int.
		editTextWood.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(3) });
		editTextClay.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(3) });
		editTextIron.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(3) });
		
		// Parses the counts just written by calculateCostAndQuantities to set each row's starting
		// button images against its maximum.
		updateIncrementAndDecrementButtons(mWoodToBuy, Integer.parseInt(editTextWood.getText().toString()), mMaxWoodResourcesPack);
		updateIncrementAndDecrementButtons(mClayToBuy, Integer.parseInt(editTextClay.getText().toString()), mMaxClayResourcesPack);
		updateIncrementAndDecrementButtons(mIronToBuy, Integer.parseInt(editTextIron.getText().toString()), mMaxIronResourcesPack);
		// Comes last among the setup calls because it needs both mPurchase and the filled quantity
		// fields.
		updatePurchaseCost();
		
		applyOpToViewHierarchy(new CustomizeText());
		
		setLayout();
	}
	
	/**
	 * Routes each click by the view's String tag: row prefixes pick a row and its maximum from
	 * maps keyed WOOD, CLAY and IRON, while the purchase tags either open the gold page or send
	 * the order. Views with no tag or a tag of another class get only super.onClick.
	 */
	@Override
	public void onClick(View view) {
		super.onClick(view);
		
		if (view == null || view.getTag() == null)
			return;

		Object tag = view.getTag();
		if (tag == null)
			return;
		
		// Rebuilt on every click so they hold the current maxima and row views.
		HashMap<String, Integer> maxResourcePacks = new HashMap<String, Integer>();
		HashMap<String, View> resourcePackRow = new HashMap<String, View>();
		
		maxResourcePacks.put("WOOD", mMaxWoodResourcesPack);
		maxResourcePacks.put("CLAY", mMaxClayResourcesPack);
		maxResourcePacks.put("IRON", mMaxIronResourcesPack);
		
		resourcePackRow.put("WOOD", mWoodToBuy);
		resourcePackRow.put("CLAY", mClayToBuy);
		resourcePackRow.put("IRON", mIronToBuy);
		
		if (tag.getClass() == String.class) {
			if (((String)tag).startsWith(INSTANT_RESOURCES_ROW_DECREMENT)) {
				// Stripping the prefix leaves the resource type that setupTags appended, such as
				// WOOD.
				String resourceName = ((String)tag).substring(INSTANT_RESOURCES_ROW_DECREMENT.length());
				rollQuantity(resourcePackRow.get(resourceName), maxResourcePacks.get(resourceName), -1);
			}
			else if (((String)tag).startsWith(INSTANT_RESOURCES_ROW_INCREMENT)) {
				String resourceName = ((String)tag).substring(INSTANT_RESOURCES_ROW_INCREMENT.length());
				rollQuantity(resourcePackRow.get(resourceName), maxResourcePacks.get(resourceName), 1);
			}
			else if (((String)tag).startsWith(INSTANT_RESOURCES_ROW_MAXIMIZE)) {
				String resourceName = ((String)tag).substring(INSTANT_RESOURCES_ROW_MAXIMIZE.length());
				maximizeQuantity(resourcePackRow.get(resourceName), maxResourcePacks.get(resourceName));
			}
			else if (INSTANT_RESOURCES_GET_MORE_GOLD.equals(tag)) {
				goToGoldPage();
			}
			else if (INSTANT_RESOURCES_BUY.equals(tag)) {
				
				// params keeps this same JSONObject, so the puts below fill the object that is
				// sent.
				HashMap<String, Object> params = new HashMap<String, Object>();
				JSONObject consumables = new JSONObject();
				params.put("consumables", consumables);
				
				int purchaseWood = 0;
				int purchaseClay = 0;
				int purchaseIron = 0;
				
				EditText editTextWood = (EditText) mWoodToBuy.findViewById(R.id.instant_resource_row_quantity);
				EditText editTextClay = (EditText) mClayToBuy.findViewById(R.id.instant_resource_row_quantity);
				EditText editTextIron = (EditText) mIronToBuy.findViewById(R.id.instant_resource_row_quantity);
				
				// Counts are read fresh from the fields, so the order matches the fields as they
				// stand at click time.
				if (editTextWood.getText().length() > 0)
					purchaseWood = Integer.parseInt(editTextWood.getText().toString());
				if (editTextClay.getText().length() > 0)
					purchaseClay = Integer.parseInt(editTextClay.getText().toString());
				if (editTextIron.getText().length() > 0)
					purchaseIron = Integer.parseInt(editTextIron.getText().toString());
				
				boolean error = false;
				// An all-zero order shows dialog 1 with the zero_purchase_error body and sends
				// nothing; a failure to show the dialog is only logged.
				if (purchaseWood == 0 && purchaseClay == 0 && purchaseIron == 0) {
					error = true;
					final Bundle bundle = new Bundle();
					bundle.putString("body", Translator.translate("zero_purchase_error"));
					try {
						showDialog(1, bundle);
					} catch (Exception e) {
						Log.e("DEBUG",  "Offscreen Error:");
					}
				}
				
				if (!error) {
					try {
						// Only positive counts are sent, under the same offer keys that doLayout
						// used to fetch the packs.
						if (purchaseWood > 0) {
							consumables.put("wood_1000", purchaseWood);
						}
						if (purchaseClay > 0) {
							consumables.put("clay_1000", purchaseClay);
						}
						if (purchaseIron > 0) {
							consumables.put("iron_1000", purchaseIron);
						}
					} catch (JSONException e) {
						Log.e("CONNECTION",e.getMessage());
						e.printStackTrace();
					}
					
					// Asks for close on success and queues the call at immediate priority, passing
					// mAdapter as the connection's first argument.
					params.put("close_on_success", 1);
					Connection instantBuyMassConsumables = new Connection(mAdapter,"base_server","api/buy_mass_consumables",params);
					ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, instantBuyMassConsumables);
					
				}
				
			}
		}
	}
	
}
