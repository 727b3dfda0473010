/*
 * Builds a collapsible market cell in which the player puts together a resource trade offer and
 * sends it to the server. The header, with its arrow, toggles a details panel that is built lazily
 * on the first expansion. The panel holds two resource rows ("Offer" and "For"), each with three
 * resource icons and a minus/field/plus quantity control, then transport-time and number-of-offers
 * rows and a create button. Icon and button clicks arrive in onClick, which dispatches on the
 * view's tag string to step handlers, resource selection or executeCreateOffer. Selected resource
 * indices and all limits are read from and written to the shared MarketAdapter.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

/**
 * Implements OnClickListener so that every icon, step button and the create button share one
 * tag-based dispatcher; the cell itself uses a separate listener set in the constructor.
 */
public class MarketCreateOfferView extends LinearCellView implements View.OnClickListener
{
	/**
	 * Holds the selected offer/for resource indices, which the handlers write, and the limits the
	 * clamping reads (minimum, interval, merchant capacity and count, current stock). It is also
	 * handed to each Connection that is created.
	 */
	protected MarketAdapter mAdapter;
	/**
	 * Its onClick is called before this view's own handling, with the clicked view, or with null
	 * when the cell is toggled.
	 */
	protected PMActivity mContext;
	
	/**
	 * Stays null until the first expansion. Whether it is null, GONE or VISIBLE picks the branch
	 * in handleCellExpansion.
	 */
	protected LinearLayout mOfferCellDetails = null;
	protected LinearLayout mHeader;
	protected ImageButton mArrow = null;
	/**
	 * Only decides which arrow image rotateArrow shows; it is updated on each expansion or
	 * collapse.
	 */
	protected boolean mExpanded = false;
	protected BitmapDrawable mExpandedArrow;
	protected BitmapDrawable mExpandArrow;
	enum ResourceOfferType { kOffer, kTradeFor };
	
	/**
	 * These four fields are assigned only in openCellShowContents, so they are null until the
	 * panel has been built once. The handlers that read them run only from views inside that
	 * panel.
	 */
	protected ValorEditText mOfferQuantity;
	protected ValorEditText mForQuantity;
	protected ValorEditText mTransportTime;
	protected ValorEditText mNumOffers;
	
	/**
	 * Initial text of the transport field, which executeCreateOffer sends as trade_radius.
	 */
	private static final int DEFAULT_TRADE_RADIUS = 5;
	private static final int DEFAULT_NUM_OFFERS = 1;
	
	/**
	 * The rows are kept so that handleClickForResources can find their icons by tag.
	 */
	protected View mOfferRow;
	protected LinearLayout mTradeForRow;
	protected LinearLayout mTransportTimeRow;
	protected LinearLayout mNumOffersTimeRow;

	
	//constructor
	public MarketCreateOfferView(PMActivity context, MarketAdapter adapter)
	{
		super(context);
		mAdapter = adapter;
		mContext = context;
		// Scales a 4-unit padding by the device ratio; for example, a ratio of 1.5 gives 6 px at
		// the sides and 12 px at top and bottom.
		final int padding = (int)(4*CompatibilityTester.compatibilityRatio);
		setOrientation(LinearLayout.VERTICAL);
		setPadding(padding, padding*2, padding, padding*2);
		setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		mHeader = new LinearLayout(context);
		// Starts with the collapsed header background; handleCellExpansion swaps it when the cell
		// opens or closes.
		mHeader.setBackgroundDrawable( ImageManager.getImageDrawable(this.getContext(),
				"q_head_textured_collapsed_bg"));
		mHeader.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		
		//create the arrow ImageButton.
		mArrow = new ImageButton(context);
		LinearLayout.LayoutParams arrowParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		arrowParams.gravity = Gravity.CENTER;
		arrowParams.topMargin = padding/2;
		mArrow.setLayoutParams( arrowParams);
		mArrow.setBackgroundDrawable(null);
		// Both arrow drawables are still unassigned here, so this call sets no image; the button
		// gets its real image from the second call, after they are loaded.
		rotateArrow(mExpanded);
		mHeader.addView(mArrow);
				
		//add the header title
		TextView classDivision = new TextView(context);
		LinearLayout.LayoutParams classParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		classParams.gravity = Gravity.CENTER;
		classDivision.setGravity(Gravity.CENTER);
		classDivision.setLayoutParams(classParams);
		classDivision.setText(Translator.translate("market_create_new_offer"));
		
		classDivision.setTextColor(0xFFFFFFFF);
		classDivision.setShadowLayer(0.2f, 0.0f, -1, Color.argb(77, 0, 0, 0));
		classDivision.setTypeface(ValorTypeface.getTrebuchet());
		classDivision.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		mHeader.addView(classDivision);
		addView(mHeader);
		
		mExpandedArrow = (BitmapDrawable)ImageManager.getImageDrawable(context, "expanded_arrow_btn");
		mExpandArrow = (BitmapDrawable)ImageManager.getImageDrawable(context, "expand_arrow_btn");
		
		// mExpanded is still false, so the collapsed-state arrow is shown.
		rotateArrow(mExpanded);
		
		// The "arrow" name lets this click both expand and collapse the cell.
		mArrow.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				handleCellExpansion( "arrow");
			}
		});
		// The "cell" name can expand the panel but never collapse it, because the collapse branch
		// accepts only "arrow" or "expandButton".
		setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				handleCellExpansion( "cell");
			}
		});
	}

	/**
	 * true shows the expanded-arrow image and false shows the expand-arrow image; invalidate
	 * forces a redraw.
	 */
	private void rotateArrow(boolean down)
	{
		mArrow.setImageDrawable( down ? mExpandedArrow : mExpandArrow);
		mArrow.invalidate();
	}
	
	/**
	 * Moves the cell through three states. If the panel was never built, it is built and shown. If
	 * it is GONE, it is shown again. If it is VISIBLE, it is hidden only for "arrow" or
	 * "expandButton". Example: a first tap on the cell builds the panel; a second tap on the cell
	 * leaves it open, and only a tap on the arrow hides it. The arrow image and layout are
	 * refreshed in every case.
	 */
	protected void handleCellExpansion( String handlerName, boolean notifyClickListener)
	{
		if( notifyClickListener)
		{
			// Notifies the activity with a null view before the cell changes state.
			mContext.onClick(null);
		}
		
		if( mOfferCellDetails == null)
		{
			// If this isn't there, make it be there.
			openCellShowContents();
			
			mHeader.setBackgroundDrawable(ImageManager.getImageDrawable(this.getContext(), 
        			"q_head_textured_bg"));
			mExpanded = true;
		} else if(mOfferCellDetails.getVisibility() == GONE)
		{
			// If this is invisible, make it visible.
            mOfferCellDetails.setVisibility(LinearLayout.VISIBLE);
			mHeader.setBackgroundDrawable(ImageManager.getImageDrawable(this.getContext(), 
				"q_head_textured_bg"));
			mExpanded = true;
		} else if( mOfferCellDetails.getVisibility() == View.VISIBLE 
				&& (handlerName.equals("arrow") || handlerName.equals("expandButton")) )
		{
			// else make it be invisible and set its background to be collapsed.
			mOfferCellDetails.setVisibility(LinearLayout.GONE);
			mHeader.setBackgroundDrawable(ImageManager.getImageDrawable(this.getContext(), 
				"q_head_textured_collapsed_bg"));
			mExpanded = false;
		}
		// Runs even when no branch matched, so the arrow always agrees with mExpanded.
		rotateArrow(mExpanded);
		// Needed because a child was added or its visibility changed, and the cell's height
		// depends on that.
		requestLayout();
	}
	
	/**
	 * Shorthand that always notifies the activity first.
	 */
	protected void handleCellExpansion( String handlerName)
	{
		handleCellExpansion(handlerName, true);
	}
	
	/**
	 * Builds a row with a label, three resource icons and a minus/field/plus control. Each
	 * interactive view is tagged "Market_Create_Offer_" + type + suffix, so a type of "Offer"
	 * gives tags such as Market_Create_Offer_OfferWood and Market_Create_Offer_OfferQuantity.
	 * openCellShowContents and handleClickForResources look these exact tags up, and onClick
	 * matches parts of them, so a changed suffix must change in all three places.
	 */
	private LinearLayout addTradeRow( String title, String type)
	{
		final int padding = (int)(4*CompatibilityTester.compatibilityRatio);

		LinearCellView resourceOfferInfo = new LinearCellView(mContext);
		LayoutParams resourceOfferParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		resourceOfferInfo.setPadding(0,padding,0,padding);
		resourceOfferInfo.setLayoutParams(resourceOfferParams);
		
		TextView resourceOfferDescription = new TextView( mContext);
		// Weight 1 lets the label take the leftover width, while the icon and quantity groups keep
		// weight 0 at their natural size.
		LayoutParams resourceOfferDescriptionParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
		resourceOfferDescriptionParams.setMargins( padding, padding, padding, padding);
		resourceOfferDescriptionParams.gravity = Gravity.CENTER;
		resourceOfferDescription.setLayoutParams( resourceOfferDescriptionParams);
		resourceOfferDescription.setText( title);
		resourceOfferDescription.setShadowLayer( 0.1f, 0.0f, 1, Color.argb(77, 255, 255, 255));
		resourceOfferDescription.setTextColor( 0xFF000000);
		resourceOfferDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		resourceOfferDescription.setTypeface( ValorTypeface.getTrebuchet());
		resourceOfferInfo.addView( resourceOfferDescription);
		
		LinearLayout layoutResourceOfferSelect = new LinearLayout(getContext());
		LayoutParams resourceOfferSelectParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,0);
		resourceOfferSelectParams.gravity = Gravity.CENTER;
		layoutResourceOfferSelect.setLayoutParams(resourceOfferSelectParams);
		layoutResourceOfferSelect.setOrientation(LinearLayout.HORIZONTAL);	
		
		ImageView ivWood = new ImageView(mContext);
		// This is the first image only; handleClickForResources replaces all three icons with
		// selected or unselected variants.
		ivWood.setImageDrawable(ImageManager.getImageDrawable(this.getContext(),"market_wood_btn"));
		LayoutParams woodParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,1);
		woodParams.rightMargin = padding;
		ivWood.setScaleType(ImageView.ScaleType.CENTER_INSIDE);  
		woodParams.gravity = Gravity.CENTER;
		ivWood.setLayoutParams(woodParams);
		ivWood.setTag("Market_Create_Offer_" + type + "Wood");
		ivWood.setOnClickListener(this);
		layoutResourceOfferSelect.addView(ivWood);
		
		ImageView ivClay = new ImageView(mContext);
		ivClay.setImageDrawable(ImageManager.getImageDrawable(this.getContext(),"market_clay_btn"));
		LayoutParams clayParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,1);
		clayParams.rightMargin = padding;
		ivClay.setScaleType(ImageView.ScaleType.CENTER_INSIDE);  
		clayParams.gravity = Gravity.CENTER;
		ivClay.setLayoutParams(clayParams);
		ivClay.setTag("Market_Create_Offer_" + type + "Clay");
		ivClay.setOnClickListener(this);
		layoutResourceOfferSelect.addView(ivClay);
		
		ImageView ivIron = new ImageView(mContext);
		// Only the first image uses "ore_icon"; after any resource click this icon shows a
		// "market_iron_btn" variant instead.
		ivIron.setImageDrawable(ImageManager.getImageDrawable(this.getContext(),"ore_icon"));
		LayoutParams ironParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,1);
		ironParams.rightMargin = padding;
		ivIron.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		ironParams.gravity = Gravity.CENTER;
		ivIron.setLayoutParams(ironParams);
		ivIron.setTag("Market_Create_Offer_" + type + "Iron");
		ivIron.setOnClickListener(this);
		layoutResourceOfferSelect.addView(ivIron);
		resourceOfferInfo.addView( layoutResourceOfferSelect);
		
		LinearLayout layoutResourceOfferQuantity = new LinearLayout(getContext());
		LayoutParams resourceOfferQuantityParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,0);
		layoutResourceOfferQuantity.setLayoutParams(resourceOfferQuantityParams);

		
		ImageView offerDown = new ImageView( mContext);
    	offerDown.setImageDrawable(ImageManager.getButtonDrawable( getContext(), "store_minus_btn"));
    	LayoutParams offerDownParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,0);
    	offerDownParams.setMargins( padding, padding, padding, padding);
    	offerDown.setScaleType(ImageView.ScaleType.CENTER);
		offerDownParams.gravity = Gravity.CENTER;
		offerDown.setLayoutParams( offerDownParams);
		// The suffix "LessResources" makes the full tag contain "OfferLessResources" or
		// "ForLessResources", which onClick tests for.
		offerDown.setTag("Market_Create_Offer_" + type + "LessResources");
		offerDown.setOnClickListener(this);
		layoutResourceOfferQuantity.addView( offerDown);
		
		// The override makes this field's own onEditorAction return false and do nothing else; the
		// clamping happens in the listener that openCellShowContents attaches.
		ValorEditText offerNumber = new ValorEditText(mContext)
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				return false;
			}
		};    	
		offerNumber.setTag("Market_Create_Offer_" + type + "Quantity");
		offerNumber.setGravity(Gravity.CENTER);
    	LayoutParams offerNumberParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
		offerNumberParams.gravity = Gravity.CENTER;
		offerNumberParams.setMargins(0, padding, 0, padding);
		offerNumber.setLayoutParams(offerNumberParams);
	    // Equal minimum and maximum ems give the field a fixed width of 5 ems whatever it holds.
	    offerNumber.setMaxEms(5);
	    offerNumber.setMinEms(5);	
	    offerNumber.setLines(1);
	    offerNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
	    // Limits the length to MAX_NUMBER_DIGITS and applies the number filter, so handlers can
	    // usually parse the text as an int.
	    offerNumber.setFilters(new InputFilter[]{new InputFilter.LengthFilter(ValorEditText.MAX_NUMBER_DIGITS), ValorEditText.getNumberFilter()});
	    offerNumber.setRawInputType(InputType.TYPE_CLASS_NUMBER);   
	    // IME_ACTION_NEXT makes the keyboard's next action fire the editor-action listener, which
	    // clamps the value.
	    offerNumber.setImeOptions( EditorInfo.IME_ACTION_NEXT);
	    layoutResourceOfferQuantity.addView( offerNumber);
	    
	    ImageView offerUp = new ImageView(mContext);
	    offerUp.setImageDrawable(ImageManager.getButtonDrawable(getContext(), "store_plus_btn"));
    	offerUp.setScaleType(ImageView.ScaleType.CENTER);
    	LayoutParams offerUpParams = new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
		offerUpParams.gravity = Gravity.CENTER;
		offerUpParams.setMargins( padding, padding, padding, padding);
    	offerUp.setLayoutParams(offerUpParams);
    	// The suffix "MoreResources" pairs with the "Less" tag above for onClick's substring
    	// tests.
    	offerUp.setTag("Market_Create_Offer_" + type + "MoreResources");
    	offerUp.setOnClickListener(this);
		layoutResourceOfferQuantity.addView( offerUp);
		
		resourceOfferInfo.addView( layoutResourceOfferQuantity);		
		return resourceOfferInfo;
	}
	
	/**
	 * Same layout as addTradeRow but without resource icons, for a single integer setting. Tags
	 * are prefix + type + "Less", "More" or "Quantity". So "Transport" gives TransportLess,
	 * TransportMore and TransportQuantity, and "NumOffers" gives the NumOffers equivalents that
	 * onClick and openCellShowContents rely on.
	 */
	private LinearLayout addScalarParameterRow(String title, String type)
	{
		final int padding = (int)(4*CompatibilityTester.compatibilityRatio);

		LinearCellView transportInfo = new LinearCellView(mContext);
		LayoutParams transportParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		transportInfo.setPadding(0,padding,0,padding);
		transportInfo.setLayoutParams(transportParams);
		
		TextView transportDescription = new TextView( mContext);
		LayoutParams transportDescriptionParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
		transportDescriptionParams.setMargins( padding, padding, padding, padding);
		transportDescriptionParams.gravity = Gravity.CENTER;
		transportDescription.setLayoutParams( transportDescriptionParams);
		transportDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		transportDescription.setText( title);
		transportDescription.setShadowLayer( 0.1f, 0.0f, 1, Color.argb(77, 255, 255, 255));
		transportDescription.setTextColor( 0xFF000000);
		transportDescription.setTypeface( ValorTypeface.getTrebuchet());
		transportInfo.addView( transportDescription);
		
		LinearLayout layoutTransportQuantity = new LinearLayout(getContext());
		LayoutParams transportQuantityParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, 0);
		layoutTransportQuantity.setLayoutParams(transportQuantityParams);
		
		// Down widget.
		ImageView downView = new ImageView( mContext);
		downView.setImageDrawable( ImageManager.getButtonDrawable(mContext, "store_minus_btn"));
		LayoutParams downViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,0);
		downViewParams.setMargins(padding, padding, padding, padding);
		downView.setScaleType(ImageView.ScaleType.CENTER);
		downViewParams.gravity = Gravity.CENTER;
		downView.setLayoutParams( downViewParams);
		// None of these step tags contain Wood, Clay or Iron, which matters because onClick tests
		// those words before the step suffixes.
		downView.setTag("Market_Create_Offer_" + type + "Less");
		downView.setOnClickListener( this);
		layoutTransportQuantity.addView( downView);
	    
	    // Middle widget.
	    ValorEditText transportNumber = new ValorEditText(mContext)
		{	
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				return false;
			}
		};					
		transportNumber.setTag("Market_Create_Offer_" + type + "Quantity");
		LayoutParams transportNumberParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
		transportNumberParams.gravity = Gravity.CENTER;
		transportNumber.setGravity(Gravity.CENTER);
		transportNumberParams.setMargins(0, padding, 0, padding);
		transportNumber.setLines(1);
		transportNumber.setLayoutParams(transportNumberParams);
		transportNumber.setMaxEms(5);
		transportNumber.setMinEms(5);
		transportNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
	    // Six digits cap the value at 999999, so Integer.parseInt on this field cannot overflow.
	    transportNumber.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6), ValorEditText.getNumberFilter()});
	    transportNumber.setRawInputType(InputType.TYPE_CLASS_NUMBER);   
	    transportNumber.setImeOptions( EditorInfo.IME_ACTION_NEXT);
		layoutTransportQuantity.addView( transportNumber);
	    
	    // Up widget.
		ImageView upView = new ImageView(mContext);
	    upView.setImageDrawable(ImageManager.getButtonDrawable( mContext, "store_plus_btn"));
		upView.setScaleType(ImageView.ScaleType.CENTER);
		LayoutParams upViewParams = new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
		upViewParams.gravity = Gravity.CENTER;
		upViewParams.setMargins( padding, padding, padding, padding);
		upView.setLayoutParams(upViewParams);
		upView.setTag("Market_Create_Offer_" + type + "More");
		upView.setOnClickListener(this);
		layoutTransportQuantity.addView( upView);
	    
		transportInfo.addView( layoutTransportQuantity);
		
		return transportInfo;
	}
	
	
	/**
	 * Builds the details panel once; handleCellExpansion calls it only while mOfferCellDetails is
	 * null. The rows must exist, and mOfferQuantity must be assigned, before the default resource
	 * clicks at the end, because handleClickForResources searches both rows by tag and parses the
	 * offer quantity.
	 */
	private void openCellShowContents()
	{
		final int padding = (int)(4*CompatibilityTester.compatibilityRatio);
		
		// Open the cell and size it.
		mOfferCellDetails = new LinearLayout(mContext);
		mOfferCellDetails.setOrientation(LinearLayout.VERTICAL);
		mOfferCellDetails.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mOfferCellDetails.setPadding( padding, 0, padding, 0);
		
		LinearLayout meatBody = new LinearLayout(getContext());
		
		meatBody.setOrientation(LinearLayout.VERTICAL);
        // CLAMP horizontally and REPEAT vertically let the body texture run the full height of
        // however many rows are added.
        BitmapDrawable tiler = (BitmapDrawable)ImageManager.getScaledImageDrawable(
        		this.getContext(), "q_body_textured_bg", ImageManager.defaultConfig);
        tiler.setTileModeX(Shader.TileMode.CLAMP);
        tiler.setTileModeY(Shader.TileMode.REPEAT);
        meatBody.setBackgroundDrawable(tiler);
		
		mOfferRow = addTradeRow(Translator.translate("market_create_new_offer_offer"), "Offer");
		meatBody.addView( mOfferRow);		
		// The tag is the prefix + "Offer" + "Quantity" produced by addTradeRow.
		mOfferQuantity = (ValorEditText)mOfferRow.findViewWithTag("Market_Create_Offer_OfferQuantity");
		// Both quantities start at the adapter's minimum, which is also the lower bound that the
		// step handlers clamp to.
		mOfferQuantity.setText(Integer.toString(mAdapter.mMinResources ));
		mOfferQuantity.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Direction 0 only clamps the typed value into range, without stepping it.
				handleChangeResourcesOffered(0);
				return false;
			}
		});
		
		
		mTradeForRow = addTradeRow(Translator.translate("market_create_new_offer_for"), "For");
		meatBody.addView( mTradeForRow);		
		// The tag is the prefix + "For" + "Quantity" produced by addTradeRow.
		mForQuantity = (ValorEditText)mTradeForRow.findViewWithTag("Market_Create_Offer_ForQuantity");
		mForQuantity.setText(Integer.toString(mAdapter.mMinResources ));
		mForQuantity.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				handleChangeResourcesTradedFor(0);
				return false;
			}
		});
		
		
		//Time Info
		mTransportTimeRow = addScalarParameterRow(Translator.translate("market_create_new_offer_transport_time"), "Transport");
		// The tag is the prefix + "Transport" + "Quantity" produced by addScalarParameterRow.
		mTransportTime = (ValorEditText)mTransportTimeRow.findViewWithTag("Market_Create_Offer_TransportQuantity");
		mTransportTime.setText(Integer.toString( DEFAULT_TRADE_RADIUS));
		mTransportTime.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				handleChangeTransportTime(0);
				return false;
			}
		});
	    
		meatBody.addView(mTransportTimeRow);
		
		
		// Number of Offer
		mNumOffersTimeRow = addScalarParameterRow(Translator.translate("market_create_new_offer_num_offers"), "NumOffers");
		mNumOffers = (ValorEditText)mNumOffersTimeRow.findViewWithTag("Market_Create_Offer_NumOffersQuantity");
		mNumOffers.setText(Integer.toString( DEFAULT_NUM_OFFERS));
		mNumOffers.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// This is the only field whose listener also runs ValorEditText.onEditorActionImpl
				// before clamping.
				ValorEditText.onEditorActionImpl( v.getContext(), v, actionId, event);
				
				// Clamping uses the current offer quantity, so a larger offer can lower the
				// allowed number of offers.
				handleChangeNumOffers(0);
				return false;
			}
		});
		meatBody.addView(mNumOffersTimeRow);
			
		
		mOfferCellDetails.addView( meatBody);
		
		// Make a linear layout that will become the bottom row of this cell containing the button
		LinearLayout layoutUpgradeButton = new LinearLayout( mContext);
		layoutUpgradeButton.setBackgroundDrawable(ImageManager.getImageDrawable(this.getContext(), 
				"q_bot_textured_bg"));
		layoutUpgradeButton.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		layoutUpgradeButton.setPadding( 0, padding, 0, padding);
		// Weight-1 spacers on both sides of the button center it in the bottom row.
		layoutUpgradeButton.addView( new View(mContext), new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1) );
		
		Button upgradeButton = new Button( mContext);
		String buttonString;
		{
			buttonString = Translator.translate( "market_create_new_offer_new_offer");
			// onClick compares this tag exactly, and a match sends the offer.
			upgradeButton.setTag("Market_Create_Offer_CreateOffer");
		}
		upgradeButton.setBackgroundDrawable( ImageManager.getButtonDrawable(this.getContext(), "medium_brown_btn"));
		upgradeButton.setText( buttonString);
		upgradeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		upgradeButton.setShadowLayer( 0.1f, 0.0f, 1, Color.argb(77, 255, 255, 255));
		upgradeButton.setTypeface( ValorTypeface.getTrajan());
		LayoutParams upgradeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
		upgradeParams.gravity = Gravity.CENTER;
		upgradeButton.setLayoutParams( upgradeParams);
		upgradeButton.setOnClickListener( this);
		layoutUpgradeButton.addView( upgradeButton);
		
		layoutUpgradeButton.addView( new View(mContext), new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1) );
		mOfferCellDetails.addView( layoutUpgradeButton);
		
		// Select the default resources (offer wood, trade for clay).
		handleClickForResources( mTradeForRow.findViewWithTag("Market_Create_Offer_ForClay"));
		handleClickForResources( mOfferRow.findViewWithTag("Market_Create_Offer_OfferWood"));
		
		// Add the completed cell into the view.
		addView( mOfferCellDetails);
	}
	
	private void executeCreateOffer()
	{
		// With any field empty nothing is sent. Otherwise the fields are parsed as they stand, and
		// a non-numeric field throws NumberFormatException before any request is sent.
		if( mOfferQuantity.getText().length() == 0 || mForQuantity.getText().length() == 0
				|| mTransportTime.getText().length() == 0 || mNumOffers.getText().length() == 0)
		{
			return;
		}
		// Maps resource indices 0, 1 and 2 to "r_w", "r_c" and "r_i"; any other index puts null
		// under that key.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put( "offer_amount", Integer.valueOf( mOfferQuantity.getText().toString()));
		params.put( "offer_type", (mAdapter.mOfferResourceIndex == 0) ? "r_w" : (mAdapter.mOfferResourceIndex == 1) ? "r_c" : (mAdapter.mOfferResourceIndex == 2) ? "r_i" : null);
		params.put( "for_type", (mAdapter.mForResourceIndex == 0) ? "r_w" : (mAdapter.mForResourceIndex == 1) ? "r_c" : (mAdapter.mForResourceIndex == 2) ? "r_i" : null);
		params.put( "for_amount", Integer.valueOf( mForQuantity.getText().toString()));
		params.put( "trade_radius", Integer.valueOf( mTransportTime.getText().toString()));		
		params.put( "num_offers", Integer.valueOf( mNumOffers.getText().toString()));
		
		// Sends the request to the "api/create_offer" path of "base_server" at immediate priority.
		// The adapter is passed in, and nothing in this view changes after sending.
		Connection conn = new Connection( mAdapter, "base_server", "api/create_offer", params);		
		ConnectionManager.getConnectionManager().addConnectionAndLaunch( ConnectionManager.IMMEDIATE_PRIORITY, conn);
	}
		

	
	/**
	 * Handles a tap on any resource icon. The "first" views are the For row and the "second" views
	 * are the Offer row. An Offer tap sets the offer index and restores full opacity to the For
	 * icons. It half-dims the For icon of the same resource, moves the For choice on if it clashed
	 * (0→1, 1→2, 2→0), and lowers the offer quantity to the stock held. A For tap is accepted only
	 * if it differs from the offer. Finally both rows are redrawn, with "_d" appended to the
	 * selected icon's image name.
	 */
	protected void handleClickForResources( View v)
	{
		Object o = v.getTag();
		boolean bResourceChanged = false;
			
		ImageView firstR_w = (ImageView)mTradeForRow.findViewWithTag("Market_Create_Offer_ForWood");
		ImageView firstR_c = (ImageView)mTradeForRow.findViewWithTag("Market_Create_Offer_ForClay");
		ImageView firstR_i = (ImageView)mTradeForRow.findViewWithTag("Market_Create_Offer_ForIron");

		ImageView secondR_w = (ImageView)mOfferRow.findViewWithTag("Market_Create_Offer_OfferWood");
		ImageView secondR_c = (ImageView)mOfferRow.findViewWithTag("Market_Create_Offer_OfferClay");
		ImageView secondR_i = (ImageView)mOfferRow.findViewWithTag("Market_Create_Offer_OfferIron");
		
		if( "Market_Create_Offer_OfferWood".equals(o) )
		{
			bResourceChanged = true;
			mAdapter.mOfferResourceIndex = 0;
		}
		else if( "Market_Create_Offer_OfferClay".equals(o) )
		{
			bResourceChanged = true;
			mAdapter.mOfferResourceIndex = 1;
		}
		else if( "Market_Create_Offer_OfferIron".equals(o) )
		{
			bResourceChanged = true;
			mAdapter.mOfferResourceIndex = 2;
		}
		
		if( bResourceChanged)
		{
			firstR_w.setAlpha( 255);
			firstR_c.setAlpha( 255);
			firstR_i.setAlpha( 255);
			
			if( mAdapter.mOfferResourceIndex == 0)
			{
				firstR_w.setAlpha(128);
				if( mAdapter.mForResourceIndex == 0)
				{
					mAdapter.mForResourceIndex= 1;
				}
			}
			else if( mAdapter.mOfferResourceIndex == 1)
			{
				firstR_c.setAlpha(128);
				// Example: with clay offered and clay traded for, the For choice moves to iron
				// (index 2).
				if( mAdapter.mForResourceIndex== 1)
				{
					mAdapter.mForResourceIndex = 2;
				}
			}
			else if( mAdapter.mOfferResourceIndex == 2)
			{
				firstR_i.setAlpha(128);
				if( mAdapter.mForResourceIndex == 2)
				{
					mAdapter.mForResourceIndex= 0;
				}
			}
			
			// An empty field counts as 0. Example: the field holds 500 while the stock of the
			// chosen resource is 300, so it is reset to 300.
			int offerNum= mOfferQuantity.getText().length() > 0 ? Integer.parseInt(mOfferQuantity.getEditableText().toString()) : 0;
			if( offerNum > mAdapter.mResources.getCurrentResources(mAdapter.mOfferResourceIndex))
			{
				mOfferQuantity.setText(Integer.toString(mAdapter.mResources.getCurrentResources(mAdapter.mOfferResourceIndex)));
			}
		}
		
		// A For tap on the resource currently offered is ignored; for example, with wood offered,
		// tapping For-wood keeps the previous For choice.
		if( "Market_Create_Offer_ForWood".equals(o) && mAdapter.mOfferResourceIndex != 0)
		{   
			mAdapter.mForResourceIndex= 0;
		}
		else if( "Market_Create_Offer_ForClay".equals(o) && mAdapter.mOfferResourceIndex != 1)
		{   
			mAdapter.mForResourceIndex= 1;
		}
		else if( "Market_Create_Offer_ForIron".equals(o) && mAdapter.mOfferResourceIndex != 2)
		{   
			mAdapter.mForResourceIndex= 2;
		}
		
		// A negative index skips the redraw of that row.
		if( mAdapter.mOfferResourceIndex >= 0)
		{
			secondR_w.setImageDrawable(ImageManager.getImageDrawable(this.getContext(),"market_wood_btn" + (mAdapter.mOfferResourceIndex == 0 ? "_d" : "")));
			secondR_c.setImageDrawable(ImageManager.getImageDrawable(this.getContext(),"market_clay_btn" + (mAdapter.mOfferResourceIndex == 1 ? "_d" : "")));
			secondR_i.setImageDrawable(ImageManager.getImageDrawable(this.getContext(),"market_iron_btn" + (mAdapter.mOfferResourceIndex == 2 ? "_d" : "")));
		}
		
		
		if( mAdapter.mForResourceIndex >= 0)
		{
			firstR_w.setImageDrawable(ImageManager.getImageDrawable(this.getContext(),"market_wood_btn" + (mAdapter.mForResourceIndex == 0 ? "_d" : "")));
			firstR_c.setImageDrawable(ImageManager.getImageDrawable(this.getContext(),"market_clay_btn" + (mAdapter.mForResourceIndex == 1 ? "_d" : "")));
			firstR_i.setImageDrawable(ImageManager.getImageDrawable(this.getContext(),"market_iron_btn" + (mAdapter.mForResourceIndex == 2 ? "_d" : "")));
		}		
	}   
	
	/**
	 * Steps the offer amount by the adapter interval (+1 up, -1 down, 0 only clamp) and snaps it
	 * to a multiple of the interval. Example with interval 100 and field 250: up gives
	 * floor(350/100)*100 = 300, and down gives floor(150/100)*100 = 100. The result is then
	 * bounded by the minimum and by the maximum computed below.
	 */
	private void handleChangeResourcesOffered( int direction)
	{
		int interval = mAdapter.mMinResources;
		int offResIndex = mAdapter.mOfferResourceIndex;
		int existingNum = interval;
		// An empty field starts from the minimum rather than from 0.
		if( mOfferQuantity.getText().length() > 0)
		{
			existingNum = Integer.parseInt( mOfferQuantity.getText().toString());
		}
		
		// The upper bound is the smaller of what all available merchants can carry and the stock
		// of the offered resource; for example, 4 merchants of 500 each with 1200 in stock gives
		// 1200.
		int maxNum = Math.min( mAdapter.mMerchantCapacity * mAdapter.mAvailableMerchants, mAdapter.mResources.mNumResources[ offResIndex]);
		int desiredNum;
		if( direction > 0)
		{
			int floorResult = (int)Math.floor(((float)existingNum + mAdapter.mInterval) /  mAdapter.mInterval);
			desiredNum = floorResult * mAdapter.mInterval;
		}
		else if( direction < 0)
		{
			int floorResult = (int)Math.floor(((float)existingNum - mAdapter.mInterval) /  mAdapter.mInterval);
			desiredNum = floorResult * mAdapter.mInterval;
		}
		else
		{
			desiredNum = existingNum;
		}
		
		// The minimum is applied last, so it wins whenever the maximum falls below it.
		int numResources = Math.max( mAdapter.mMinResources, Math.min( maxNum, desiredNum));
		
		mOfferQuantity.setText(Integer.toString(numResources));
	}
	
	/**
	 * Same stepping and snapping as for the offered amount, but bounded above only by total
	 * merchant capacity, since stock does not limit what is asked for. An empty field starts from
	 * 0, so with interval 100 an up-step gives 100, which is then raised to the minimum if that is
	 * higher.
	 */
	private void handleChangeResourcesTradedFor( int direction)
	{
		int maxNum = mAdapter.mMerchantCapacity * mAdapter.mAvailableMerchants;
		int existingNum = 0;
		if( mForQuantity.getText().length() > 0)
		{
			existingNum = Integer.parseInt(mForQuantity.getText().toString());
		}
		int desiredNum;
		if( direction > 0)
		{
			int floorResult = (int)Math.floor(((float)existingNum + mAdapter.mInterval) /  mAdapter.mInterval);
			desiredNum = floorResult * mAdapter.mInterval;
		}
		else if( direction < 0)
		{
			int floorResult = (int)Math.floor(((float)existingNum - mAdapter.mInterval) /  mAdapter.mInterval);
			desiredNum = floorResult * mAdapter.mInterval;
		}
		else
		{
			desiredNum = existingNum;
		}
		
		int numResources = Math.max( mAdapter.mMinResources, Math.min( maxNum, desiredNum));
		
		mForQuantity.setText(Integer.toString(numResources));
	}
	
	/**
	 * Changes the transport value by 1 and never lets it go below 1. An empty field is treated as
	 * 1, and a down-step from 1 stays at 1.
	 */
	private void handleChangeTransportTime( int direction)
	{
		int existingNum = 1;
		int desiredNum = 1;
		if( mTransportTime.getText().length() > 0)
		{
			existingNum = Integer.parseInt(mTransportTime.getText().toString());
		}

		if( direction > 0)
		{
			desiredNum = Math.max( existingNum+1, desiredNum);
		}
		else if( direction < 0)
		{
			desiredNum = Math.max( existingNum-1, desiredNum);
		}
		else
		{				
			desiredNum = Math.max( existingNum, desiredNum);
		}

		desiredNum = Math.max( 1, desiredNum);

		mTransportTime.setText(Integer.toString(desiredNum));
	}
	
	/**
	 * Bounds the number of offers by how many times the available merchants can carry one offer.
	 * Example: capacity 500, 4 available, offer 1200, so the load is min(2000, 1200) = 1200,
	 * merchants needed = ceil(2.4) = 3, and the maximum is 4/3 = 1. When the offer quantity is 0
	 * the field is forced to 0.
	 */
	private void handleChangeNumOffers( int direction)
	{
		int numResources = mAdapter.mMinResources;
		if( mOfferQuantity.getText().length() > 0)
		{
			numResources = Integer.parseInt(mOfferQuantity.getText().toString());
		}
		int existingNum = 0;
		if( mNumOffers.getText().length() > 0)
		{
			existingNum = Integer.parseInt(mNumOffers.getText().toString());
		}
		// Caps the load of one offer at total merchant capacity, so the merchant count computed
		// below cannot exceed those available.
		int addedMerchants = Math.min( mAdapter.mMerchantCapacity * mAdapter.mAvailableMerchants, numResources);
		int merchantsNeeded = (int)Math.ceil( (float)addedMerchants / (float)mAdapter.mMerchantCapacity);
		int maxNum = 0;
		int minNum = 0;
		if( merchantsNeeded > 0)
		{
			maxNum = mAdapter.mAvailableMerchants / merchantsNeeded;
			minNum = 1;
		}
		int desiredNum = existingNum;

		if( direction > 0)
		{
			desiredNum += 1;
		}
		else if( direction < 0)
		{
			desiredNum -= 1;
		}
		
		// The maximum is applied last, so when it is 0 the result is 0 even though the minimum
		// would be 1.
		desiredNum = Math.min( Math.max( desiredNum, minNum), maxNum);

		mNumOffers.setText(Integer.toString(desiredNum));
	}


	/**
	 * Forwards every click to the activity first, even a null view. Then it dispatches on the tag:
	 * an exact match for the create button, any tag containing Wood, Clay or Iron for resource
	 * selection, and otherwise substring tests for the step buttons. Non-String tags would fail
	 * the cast, so every tag set in this view is a String.
	 */
	@Override
	public void onClick(View v)
	{
		mContext.onClick(v);
		// Views without tags only notify the activity.
		if( v == null || v.getTag() == null)
		{
			return;
		}
		
		String tag = (String)v.getTag();
		if( "Market_Create_Offer_CreateOffer".equals(tag) )	
		{
			executeCreateOffer();
		}
		else if( tag.indexOf("Wood") >= 0
		      || tag.indexOf("Clay") >= 0
		      || tag.indexOf("Iron") >= 0 )
		{
			handleClickForResources( v);
		}	
		else if( tag.indexOf( "OfferMoreResources") >= 0)
		{
			handleChangeResourcesOffered( 1);
		}
		else if( tag.indexOf( "OfferLessResources") >= 0)
		{
			handleChangeResourcesOffered( -1);
		}
		else if( tag.indexOf( "ForMoreResources") >= 0)
		{
			handleChangeResourcesTradedFor( 1);
		}
		else if( tag.indexOf( "ForLessResources") >= 0)
		{
			handleChangeResourcesTradedFor( -1);
		}
		else if( tag.indexOf( "TransportMore") >= 0)
		{
			handleChangeTransportTime( 1);
		}
		else if( tag.indexOf( "TransportLess") >= 0)
		{
			handleChangeTransportTime( -1);
		}
		else if( tag.indexOf( "NumOffersMore") >= 0)
		{
			handleChangeNumOffers( 1);
		}
		else if( tag.indexOf( "NumOffersLess") >= 0)
		{
			handleChangeNumOffers( -1);
		}
	}
}
