/*
 * Builds a collapsible market search panel: a header with an arrow, and a body created on first
 * expansion that holds an offer row, a for row, a transport-time stepper and a search button. Taps
 * on the arrow or the cell go through handleCellExpansion, which builds or toggles the body and
 * then re-applies the stored selections. The chosen resources live in the adapter's
 * mSearchOfferResourceIndex and mSearchForResourceIndex (-1 any, 0 wood, 1 clay, 2 iron), so they
 * survive collapsing. onClick routes every child button by its tag string, and the search button
 * turns the indices and the typed number into request parameters.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the click listener for every button inside the body, so routing depends entirely on the
 * tag strings assigned in the row builders.
 */
public class MarketOtherOffersView extends LinearCellView implements View.OnClickListener {
	/**
	 * Written into the transport field when the body is first built, and later sent as
	 * trade_radius unless the user changes it.
	 */
	private static final int DEFAULT_TRADE_RADIUS = 5;
	enum ResourceOfferType {kOffer, kTradeFor}
	
	/**
	 * Owns the two selection indices that this view reads and rewrites, and is handed to the
	 * Connection built by executeSearchOffer.
	 */
	MarketAdapter mAdapter;
	ValorEditText mTransportTime;
	LinearCellView mTransportTimeRow, mNumOffersTimeRow, mTradeForRow;
	View mOfferRow;
	PMActivity mContext;
	
	/**
	 * Stays null until the first expansion; handleCellExpansion uses that null to decide whether
	 * the body must be built.
	 */
	LinearLayout mOfferCellDetails = null;
	private LinearLayout mHeader;
		
	protected BitmapDrawable mExpandedArrow, mExpandArrow;
	ImageButton mArrow = null;

	/**
	 * True while the body is visible; it selects the arrow image and gates the selection refresh
	 * after each toggle.
	 */
	boolean mExpanded = false;

	
	MarketOtherOffersView(PMActivity context, MarketAdapter adapter) {
		super(context);
		mAdapter = adapter;
		mContext = context;
		
		// Scales a 4 px base by the device ratio, e.g. a ratio of 1.5 gives (int)6.0 = 6; the row
		// builders repeat the same formula so spacing stays consistent.
		int padding = (int)(4.0f*CompatibilityTester.compatibilityRatio);
		this.setOrientation(VERTICAL);
		this.setPadding(padding, 2 * padding, padding, 2 * padding);
		
		this.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// The dialog header. Includes the top arrow, and the header text.
		mHeader = new LinearLayout(context);
		mHeader.setBackgroundDrawable(ImageManager.getImageDrawable(
				this.getContext(), "q_head_textured_collapsed_bg"));
		mHeader.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// The arrow at the top of the dialog.
		mArrow = new ImageButton(context);
		LinearLayout.LayoutParams arrowLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		arrowLayoutParams.gravity = Gravity.CENTER;
		arrowLayoutParams.topMargin = padding/2;
		mArrow.setLayoutParams(arrowLayoutParams);
		mArrow.setBackgroundDrawable(null); // set it to null so we can get transparency
		mExpandedArrow = (BitmapDrawable)ImageManager.getImageDrawable(context, "expanded_arrow_btn");
		mExpandArrow = (BitmapDrawable)ImageManager.getImageDrawable(context, "expand_arrow_btn");
		// Must run after both arrow drawables are loaded, since rotateArrow reads them; with
		// mExpanded false this shows the collapsed image.
		rotateArrow(mExpanded);
		mHeader.addView(mArrow);
		
		TextView headerText = new TextView(context);
		LinearLayout.LayoutParams headerTextLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		headerTextLayoutParams.gravity = Gravity.CENTER;
		headerText.setGravity(android.view.Gravity.CENTER);
		headerText.setLayoutParams(headerTextLayoutParams);
		headerText.setText(Translator.translate("market_other_offers_search_offer"));
		headerText.setTextColor(Color.WHITE);
		headerText.setShadowLayer(0.2f, 0, -1, Color.argb(77, 0, 0, 0));
        headerText.setTypeface(ValorTypeface.getTrebuchet());
        headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		mHeader.addView(headerText);
		this.addView(mHeader);
		
		// The arrow passes "arrow", which is allowed to collapse an open body.
		mArrow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleCellExpansion("arrow");
			}
		});
		
		// Allow the entire cell to be clickable.
		this.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleCellExpansion("cell");
			}			
		});
	}

	/**
	 * True shows the expanded image, false the collapsed one; invalidate forces a redraw.
	 */
	private void rotateArrow(boolean shouldRotate) {
		mArrow.setImageDrawable((shouldRotate ? mExpandedArrow : mExpandArrow));
		mArrow.invalidate();
	}
	
	/**
	 * Has three outcomes: build the body on first use, show a hidden body, or hide a visible one,
	 * but only for "arrow" or "expandButton". Any other type on a visible body changes nothing
	 * except the refresh that follows. When playSFX is true, the activity's onClick is first
	 * called with a null view.
	 */
	protected void handleCellExpansion(String type, boolean playSFX) {
		if (playSFX)
			mContext.onClick(null);
		if (mOfferCellDetails == null) { // If the cell contents haven't been created yet.
			openCellShowContents();
			mHeader.setBackgroundDrawable(ImageManager.
					getImageDrawable(this.getContext(), "q_head_textured_bg"));
			mExpanded = true;
		} else if (mOfferCellDetails.getVisibility() == View.GONE) {
			mOfferCellDetails.setVisibility(View.VISIBLE);
			mHeader.setBackgroundDrawable(ImageManager.
					getImageDrawable(this.getContext(), "q_head_textured_bg"));
			mExpanded = true;
		} else if (mOfferCellDetails.getVisibility() == View.VISIBLE &&
				(type.equals("arrow") || type.equals("expandButton"))) {
			// The header background and mExpanded are switched together with the visibility so the
			// arrow image stays in step.
			mOfferCellDetails.setVisibility(View.GONE);
			mHeader.setBackgroundDrawable(ImageManager.getImageDrawable(
					this.getContext(), "q_head_textured_collapsed_bg"));
			mExpanded = false;
		}
		rotateArrow(mExpanded);
		this.requestLayout();
		
		// The rows exist here, because mExpanded only becomes true after openCellShowContents has
		// run.
		if (mExpanded) { // update selected
			updateSelectedResources();
		}
	}
	
	/**
	 * Defaults to calling the activity's onClick as well.
	 */
	protected void handleCellExpansion(String type) {
		this.handleCellExpansion(type, true);
	}
	
	/**
	 * Returns a row with a label followed by any, wood, clay and iron buttons. Each button is
	 * tagged "Market_Search_Offer_" + identifier + resource, so "Offer" gives
	 * "Market_Search_Offer_OfferWood". The selection methods look up these exact strings and
	 * onClick matches them by substring, so changing an identifier or a suffix breaks both. The
	 * label has weight 1 and takes the leftover width, while the buttons keep weight 0.
	 */
	private LinearCellView addTradeRow(String text, String identifier) {
		int padding = (int)(4.0f*CompatibilityTester.compatibilityRatio);
		LinearCellView tradeRow = new LinearCellView(this.mContext);
		LinearLayout.LayoutParams tradeRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		tradeRow.setPadding(0, padding, 0, padding);
		tradeRow.setLayoutParams(tradeRowParams);
		
		TextView tradeText = new TextView(mContext);
		LinearLayout.LayoutParams tradeTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		tradeTextParams.setMargins(padding, padding, padding, padding);
		tradeTextParams.gravity = Gravity.CENTER;
		tradeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		tradeText.setLayoutParams(tradeTextParams);
		tradeText.setText(text);
		tradeText.setShadowLayer(0.1f, 0, 1, 0x4DFFFFFF);
		tradeText.setTextColor(Color.BLACK);
		tradeText.setTypeface(ValorTypeface.getTrebuchet());
		
		tradeRow.addView(tradeText);
		
		// Create an "any" button.
		ImageView anyButton = new ImageView(this.mContext);
		anyButton.setImageDrawable(ImageManager.getImageDrawable(
				this.getContext(), "market_resources_btn"));
		anyButton.setScaleType(ScaleType.CENTER_INSIDE);
		LinearLayout.LayoutParams anyButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT, 0f);
		anyButtonParams.setMargins(padding, padding, padding, padding);
		anyButton.setLayoutParams(anyButtonParams);
		anyButton.setTag("Market_Search_Offer_" + identifier + "Any");
		anyButton.setOnClickListener(this);
		tradeRow.addView(anyButton);
		
		// Create a wood button.
		ImageView woodButton = new ImageView(this.mContext);
		woodButton.setImageDrawable(ImageManager.getImageDrawable(
				this.getContext(), "market_wood_btn"));
		
		LinearLayout.LayoutParams woodButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		woodButtonParams.setMargins(0, padding, 0, padding);
		woodButton.setLayoutParams(woodButtonParams);
		woodButton.setTag("Market_Search_Offer_" + identifier + "Wood");
		woodButton.setOnClickListener(this);
		tradeRow.addView(woodButton);

		
		// Create a clay button.
		ImageView clayButton = new ImageView(this.mContext);
		clayButton.setImageDrawable(ImageManager.getImageDrawable(
				this.getContext(), "market_clay_btn"));
		LinearLayout.LayoutParams clayButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		clayButtonParams.setMargins(padding, padding, padding, padding);
		clayButton.setLayoutParams(clayButtonParams);
		clayButton.setTag("Market_Search_Offer_" + identifier + "Clay");
		clayButton.setOnClickListener(this);
		tradeRow.addView(clayButton);
		
		// Create an iron button.
		ImageView ironButton = new ImageView(this.mContext);
		ironButton.setImageDrawable(ImageManager.getImageDrawable(
				this.getContext(), "market_iron_btn"));
		LinearLayout.LayoutParams ironButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		ironButtonParams.setMargins(0, padding, padding, padding);
		ironButton.setLayoutParams(ironButtonParams);
		ironButton.setTag("Market_Search_Offer_" + identifier + "Iron");
		ironButton.setOnClickListener(this);
		tradeRow.addView(ironButton);
		
		return tradeRow;
	}
	
	/**
	 * Returns a row with a label, a minus button, a numeric field and a plus button, tagged Less,
	 * Quantity and More after the identifier. With "Transport", onClick matches "TransportMore"
	 * and "TransportLess", and openCellShowContents finds the field by
	 * "Market_Search_Offer_TransportQuantity".
	 */
	private LinearCellView addScalarParameterRow(String text, String identifier) {
		int padding = (int)(4.0f*CompatibilityTester.compatibilityRatio);
		LinearCellView transportTimeRow = new LinearCellView(this.mContext);
		LinearLayout.LayoutParams transportTimeParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		transportTimeRow.setPadding(0, padding, 0, padding);
		transportTimeRow.setLayoutParams(transportTimeParams);
		
		TextView transportTimeText = new TextView(mContext);
		LinearLayout.LayoutParams transportTimeTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT, (float) 0.5);
		transportTimeTextParams.setMargins(padding, padding, padding, padding);
		transportTimeTextParams.gravity = Gravity.CENTER;
		transportTimeText.setLayoutParams(transportTimeTextParams);
		transportTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		transportTimeText.setText(text);
		transportTimeText.setShadowLayer(0.1f, 0, 1, 0x4DFFFFFF);
		transportTimeText.setTextColor(Color.BLACK);
		transportTimeText.setTypeface(ValorTypeface.getTrebuchet());
		transportTimeRow.addView(transportTimeText);
		
		// Create the minus button.
		ImageView minusButton = new ImageView(this.mContext);
		minusButton.setImageDrawable(ImageManager
				.getButtonDrawable(this.getContext(), "store_minus_btn"));
		LinearLayout.LayoutParams minusButtonParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		minusButtonParams.setMargins(padding, padding, padding, padding);
		minusButton.setScaleType(ScaleType.CENTER);
		minusButtonParams.gravity = Gravity.CENTER;
		minusButton.setLayoutParams(minusButtonParams);
		minusButton.setTag("Market_Search_Offer_" + identifier + "Less");
		minusButton.setOnClickListener(this);
		transportTimeRow.addView(minusButton);
		
		// Create the input box.
		ValorEditText transportTimeInput = new ValorEditText(this.mContext);
		transportTimeInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		transportTimeInput.setTag("Market_Search_Offer_" + identifier + "Quantity");
		LinearLayout.LayoutParams transportTimeInputParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		transportTimeInputParams.gravity = Gravity.CENTER;
		transportTimeInputParams.setMargins(0, padding, 0, padding);
		transportTimeInput.setGravity(android.view.Gravity.CENTER);
		transportTimeInput.setLayoutParams(transportTimeInputParams);
		transportTimeInput.setMaxEms(4);
		transportTimeInput.setMinEms(4);
		// Two filters: one caps the text at two characters, the other comes from
		// ValorEditText.getNumberFilter().
		InputFilter[] n = new InputFilter[2];
		n[0] = new LengthFilter(2);
		n[1] = ValorEditText.getNumberFilter();
		transportTimeInput.setFilters(n);
		// The GO action makes the keyboard's action key fire the editor listener attached in
		// openCellShowContents.
		transportTimeInput.setImeOptions(EditorInfo.IME_ACTION_GO);
		transportTimeInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		transportTimeRow.addView(transportTimeInput);
		
		// Create the plus button.
		ImageView plusButton = new ImageView(this.mContext);
		plusButton.setImageDrawable(ImageManager
				.getButtonDrawable(this.getContext(), "store_plus_btn"));
		plusButton.setScaleType(ScaleType.CENTER);
		LinearLayout.LayoutParams plusButtonParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		plusButtonParams.gravity = Gravity.CENTER;
		plusButtonParams.setMargins(padding, padding, padding, padding);
		plusButton.setLayoutParams(plusButtonParams);
		plusButton.setTag("Market_Search_Offer_" + identifier + "More");
		plusButton.setOnClickListener(this);
		transportTimeRow.addView(plusButton);
		
		return transportTimeRow;
	}
	
	/**
	 * Replays the stored indices as simulated clicks so the button images match the adapter after
	 * each expansion. The for row is replayed before the offer row, because an offer click can
	 * shift the for index when the two are equal. An index outside -1 to 2 matches no branch and
	 * leaves that row untouched.
	 */
	private void updateSelectedResources() {
		if (mAdapter.mSearchForResourceIndex == -1) {
			handleClickForResources(mTradeForRow.findViewWithTag("Market_Search_Offer_ForAny"));
		} else if (mAdapter.mSearchForResourceIndex == 0){
			handleClickForResources(mTradeForRow.findViewWithTag("Market_Search_Offer_ForWood"));
		} else if (mAdapter.mSearchForResourceIndex == 1){
			handleClickForResources(mTradeForRow.findViewWithTag("Market_Search_Offer_ForClay"));
		} else if (mAdapter.mSearchForResourceIndex == 2){
			handleClickForResources(mTradeForRow.findViewWithTag("Market_Search_Offer_ForIron"));
		}
		
		if (mAdapter.mSearchOfferResourceIndex == -1) {
			handleClickForResources(mOfferRow.findViewWithTag("Market_Search_Offer_OfferAny"));
		} else if (mAdapter.mSearchOfferResourceIndex == 0){
			handleClickForResources(mOfferRow.findViewWithTag("Market_Search_Offer_OfferWood"));
		} else if (mAdapter.mSearchOfferResourceIndex == 1){
			handleClickForResources(mOfferRow.findViewWithTag("Market_Search_Offer_OfferClay"));
		} else if (mAdapter.mSearchOfferResourceIndex == 2){
			handleClickForResources(mOfferRow.findViewWithTag("Market_Search_Offer_OfferIron"));
		}
	}
	
	/**
	 * Runs once per view and must finish before any selection method, because those methods search
	 * mOfferRow and mTradeForRow by tag. The body background repeats vertically and clamps
	 * horizontally, so it stretches to the height of however many rows are added.
	 */
	private void openCellShowContents() {
		int padding = (int)(4.0f*CompatibilityTester.compatibilityRatio);
		mOfferCellDetails = new LinearLayout(mContext);
		mOfferCellDetails.setOrientation(LinearLayout.VERTICAL);
		mOfferCellDetails.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mOfferCellDetails.setPadding(padding, 0, padding, 0);
		
		// The textured body holding the option rows.
		LinearLayout offerCellBodyBackground = new LinearLayout(this.getContext());
		offerCellBodyBackground.setOrientation(LinearLayout.VERTICAL);
		BitmapDrawable bodyDrawable = (BitmapDrawable)ImageManager.getScaledImageDrawable
			(this.getContext(), "q_body_textured_bg", ImageManager.defaultConfig);
		bodyDrawable.setTileModeX(Shader.TileMode.CLAMP);
		bodyDrawable.setTileModeY(Shader.TileMode.REPEAT);
		offerCellBodyBackground.setBackgroundDrawable(bodyDrawable);
		// Only the last value stored here, the search label, is read later, at setText.
		String offer;
		
		// Row one. Allow user to choose resource we offer.
		mOfferRow = this.addTradeRow(offer = Translator.translate
				("market_create_new_offer_offer"), "Offer");
		offerCellBodyBackground.addView(mOfferRow);

		// Row two. Allow user to choose resource we want for trade.
		mTradeForRow = this.addTradeRow(offer = Translator.translate
				("market_create_new_offer_for"), "For");
		offerCellBodyBackground.addView(mTradeForRow);
		
		// Row three. The transport time row.
		mTransportTimeRow = this.addScalarParameterRow(offer = Translator.translate
				("market_create_new_offer_transport_time"), "Transport");
		
		// Find the edit text view.
		mTransportTime = (ValorEditText) mTransportTimeRow.findViewWithTag
				("Market_Search_Offer_TransportQuantity");
		// The lookup only succeeds because addScalarParameterRow was called with "Transport"; the
		// field then starts at DEFAULT_TRADE_RADIUS.
		mTransportTime.setText(Integer.toString(DEFAULT_TRADE_RADIUS));
		mTransportTime.setOnEditorActionListener
			(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Zero means clamp without stepping, so an empty field or "0" becomes "1".
					// Returning false lets the default editor action handling continue.
					handleChangeTransportTime(0);
					return false;
				}
		});
		
		offerCellBodyBackground.addView(mTransportTimeRow);
		
		mOfferCellDetails.addView(offerCellBodyBackground);
		// The same variable is reused for the footer strip, because the body has already been
		// attached.
		offerCellBodyBackground = new LinearLayout(this.getContext());
		offerCellBodyBackground
				.setBackgroundDrawable(ImageManager.getImageDrawable
						(this.getContext(), "q_bot_textured_bg"));
		offerCellBodyBackground.setPadding(padding, padding, padding, padding);
		offerCellBodyBackground.setLayoutParams(new LinearLayout.LayoutParams
				(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// Weight-1 spacers on both sides of the button split the free width evenly, which centres
		// the search button.
		offerCellBodyBackground.addView(new View(this.mContext), 
				new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 1));
		
		Button expand = new Button(mContext);
		expand.setOnClickListener(this);
		offer = Translator.translate
				("market_other_offers_search");
		// onClick checks this tag first; it contains none of Wood, Clay, Iron or Any, so it never
		// reaches the resource branch.
		expand.setTag("Market_Search_Offer_Search");
		expand.setBackgroundDrawable(ImageManager.getButtonDrawable(
				this.getContext(), "medium_brown_btn"));
		
		expand.setText(offer);
		expand.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		expand.setShadowLayer(0.1f, 0, 1, 0x4DFFFFFF);
		expand.setTypeface(ValorTypeface.getTrajan());
		
		LinearLayout.LayoutParams acceptParams = new LinearLayout.LayoutParams
			(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		acceptParams.gravity = Gravity.CENTER;
		expand.setLayoutParams(acceptParams);
		offerCellBodyBackground.addView(expand);
		
		offerCellBodyBackground.addView(new View(this.mContext), 
				new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 1));
		mOfferCellDetails.addView(offerCellBodyBackground);
		this.addView(mOfferCellDetails);
	}
	
	/**
	 * Maps index 0, 1 or 2 to "r_w", "r_c" or "r_i". An index of -1 leaves the key out altogether,
	 * so "any" is expressed by its absence. For example, offer clay with for set to any and a
	 * field of 5 sends {offer_type: "r_c", trade_radius: 5}.
	 */
	private void executeSearchOffer(){
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		
		String offerType = null, searchType = null;
		if (mAdapter.mSearchOfferResourceIndex == 0){
			offerType = "r_w";
		} else if (mAdapter.mSearchOfferResourceIndex == 1){
			offerType = "r_c";
		} else if (mAdapter.mSearchOfferResourceIndex == 2){
			offerType = "r_i";
		}
		
		if (offerType != null){
			parameters.put("offer_type", offerType);
		}
		
		if (mAdapter.mSearchForResourceIndex == 0){
			searchType = "r_w";
		} else if (mAdapter.mSearchForResourceIndex == 1){
			searchType = "r_c";
		} else if (mAdapter.mSearchForResourceIndex == 2){
			searchType = "r_i";
		}
		
		if (searchType != null){
			parameters.put("search_type", searchType);
		}
		
		// An empty field falls back to the minimum radius.
		int tradeRadius = 1;
		if (mTransportTime.getText().length() > 0) {
			tradeRadius = Integer.parseInt(mTransportTime.getText().toString());
		}
		parameters.put("trade_radius", tradeRadius);
		// The request is queued at immediate priority and launched straight away.
		Connection connection = new Connection(mAdapter, "base_server", "village/market_other", parameters);
		ConnectionManager.getConnectionManager()
			.addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
	}

	/**
	 * Handles a tap from either row, and needs both rows to exist. An offer tap sets the offer
	 * index; if that now equals the for index, the for index moves wood to clay, clay to iron and
	 * iron to wood, so the two never match. A for tap is ignored when it equals the offer index.
	 * Finally, every button image in both rows is redrawn from the two indices.
	 */
	protected void handleClickForResources(View view) {
		Object tag = view.getTag();
		ImageView offerAny = (ImageView)mTradeForRow.findViewWithTag("Market_Search_Offer_ForAny");
		ImageView offerWood = (ImageView)mTradeForRow.findViewWithTag("Market_Search_Offer_ForWood");
		ImageView offerClay = (ImageView)mTradeForRow.findViewWithTag("Market_Search_Offer_ForClay");
		ImageView offerIron = (ImageView)mTradeForRow.findViewWithTag("Market_Search_Offer_ForIron");
		
		ImageView tradeForAny = (ImageView)mOfferRow.findViewWithTag("Market_Search_Offer_OfferAny");
		ImageView tradeForWood = (ImageView)mOfferRow.findViewWithTag("Market_Search_Offer_OfferWood");
		ImageView tradeForClay = (ImageView)mOfferRow.findViewWithTag("Market_Search_Offer_OfferClay");
		ImageView tradeForIron = (ImageView)mOfferRow.findViewWithTag("Market_Search_Offer_OfferIron");
				
		boolean clicked = false;
				
				if ("Market_Search_Offer_OfferAny".equals(tag)) {
					mAdapter.mSearchOfferResourceIndex = -1;
					clicked = true;
				}
				if ("Market_Search_Offer_OfferWood".equals(tag)) {
					mAdapter.mSearchOfferResourceIndex = 0;
					clicked = true;
				} else if ("Market_Search_Offer_OfferClay".equals(tag)) {
					mAdapter.mSearchOfferResourceIndex = 1;
					clicked = true;
				} else if ("Market_Search_Offer_OfferIron".equals(tag)) {
					mAdapter.mSearchOfferResourceIndex = 2;
					clicked = true;
				}
				
				// Alpha is only reset on an offer tap, so the dimmed button in the row searched by
				// mTradeForRow stays dimmed across for-row taps.
				if (clicked) {
					offerWood.setAlpha(255);
					offerClay.setAlpha(255);
					offerIron.setAlpha(255);

					// Any cannot collide with a for choice, so all three buttons stay at full
					// opacity and the for index is left alone.
					if (mAdapter.mSearchOfferResourceIndex == -1) {
						
					} else if (mAdapter.mSearchOfferResourceIndex == 0) {
						offerWood.setAlpha(128);
						
						// Example: with for set to wood, choosing offer wood moves for to clay
						// (1).
						if (mAdapter.mSearchForResourceIndex == 0) {
							mAdapter.mSearchForResourceIndex = 1;
						}
					} else if (mAdapter.mSearchOfferResourceIndex == 1) {
						offerClay.setAlpha(128);
						
						if (mAdapter.mSearchForResourceIndex == 1)
							mAdapter.mSearchForResourceIndex = 2;
					} else if (mAdapter.mSearchOfferResourceIndex == 2) {
						offerIron.setAlpha(128);
						
						if (mAdapter.mSearchForResourceIndex == 2)
							mAdapter.mSearchForResourceIndex = 0;
					}
				}
				
				// Example: with offer set to iron (2), tapping For Iron leaves the for index
				// unchanged.
				if ("Market_Search_Offer_ForAny".equals(tag)) {
					mAdapter.mSearchForResourceIndex = -1;
				}
				else if ("Market_Search_Offer_ForWood".equals(tag) && (mAdapter.mSearchOfferResourceIndex != 0)) {
					mAdapter.mSearchForResourceIndex = 0;
				} else if ("Market_Search_Offer_ForClay".equals(tag) && (mAdapter.mSearchOfferResourceIndex != 1)) {
					mAdapter.mSearchForResourceIndex = 1;
				} else if ("Market_Search_Offer_ForIron".equals(tag) && (mAdapter.mSearchOfferResourceIndex != 2)) {
					mAdapter.mSearchForResourceIndex = 2;
				}
				
				// Redrawing comes after every index change, so a shift forced above is shown
				// immediately. The selected button in each row gets its "_d" image.
				tradeForAny.setImageDrawable(ImageManager.getImageDrawable
						(this.getContext(), (mAdapter.mSearchOfferResourceIndex == -1) ? "market_resources_btn_d" : "market_resources_btn"));
				tradeForWood.setImageDrawable(ImageManager.getImageDrawable(
						this.getContext(), (mAdapter.mSearchOfferResourceIndex == 0) ? "market_wood_btn_d" : "market_wood_btn"));
				tradeForClay.setImageDrawable(ImageManager.getImageDrawable(
						this.getContext(), (mAdapter.mSearchOfferResourceIndex == 1) ? "market_clay_btn_d" : "market_clay_btn"));
				tradeForIron.setImageDrawable(ImageManager.getImageDrawable(
						this.getContext(), (mAdapter.mSearchOfferResourceIndex == 2) ? "market_iron_btn_d" : "market_iron_btn"));
				
				offerAny.setImageDrawable(ImageManager.getImageDrawable
						(this.getContext(), (mAdapter.mSearchForResourceIndex == -1) ? "market_resources_btn_d" : "market_resources_btn"));
				offerWood.setImageDrawable(ImageManager.getImageDrawable(
						this.getContext(), (mAdapter.mSearchForResourceIndex == 0) ? "market_wood_btn_d" : "market_wood_btn"));
				offerClay.setImageDrawable(ImageManager.getImageDrawable(
						this.getContext(), (mAdapter.mSearchForResourceIndex == 1) ? "market_clay_btn_d" : "market_clay_btn"));
				offerIron.setImageDrawable(ImageManager.getImageDrawable(
						this.getContext(), (mAdapter.mSearchForResourceIndex == 2) ? "market_iron_btn_d" : "market_iron_btn"));
	}

	/**
	 * The sign of onWhat chooses +1, -1 or no step, and every path is clamped to at least 1. An
	 * empty field reads as 1, so minus gives 1 and plus gives 2; "5" with minus gives 4, and "1"
	 * with minus gives max(0, 1) = 1.
	 */
	private void handleChangeTransportTime(int onWhat) {
		int transportTime = 1;
		if (mTransportTime.getText().length() > 0) {
			transportTime = Integer.parseInt(mTransportTime.getText().toString());
		}
		
		if(onWhat > 0) { // plus
			transportTime = Math.max(transportTime+1, 1);
		} else if (onWhat < 0) { // minus
			transportTime = Math.max(transportTime-1, 1);
		} else {
			transportTime = Math.max(transportTime, 1);
		}
		transportTime = Math.max(transportTime, 1);
		mTransportTime.setText(Integer.toString(transportTime));
	}
	
	@Override
	public void onClick(View view) {
		// The activity's onClick is called for every tap before the tag check, even for views
		// without a tag.
		mContext.onClick(view);
		if (view == null || view.getTag() == null)
			return;
		// Every tag set in this view is a String, so the cast holds for the buttons built here.
		String source = (String)view.getTag();
		
		if ("Market_Search_Offer_Search".equals(source)) {
			executeSearchOffer();
		} else if (source.indexOf("Wood") >= 0 || source.indexOf("Clay") >= 0 ||
				source.indexOf("Iron") >= 0 || source.indexOf("Any") >= 0) {
			handleClickForResources(view);
		} else if (source.indexOf("TransportMore") >= 0 ) {
			handleChangeTransportTime(1);
		} else if (source.indexOf("TransportLess") >= 0) {
			handleChangeTransportTime(-1);
		}
	}
}
