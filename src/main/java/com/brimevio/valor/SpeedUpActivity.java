/*
 * Shows a store-like screen in one of four modes chosen from the launching intent: a paid player
 * rename, a paid city rename, buying or using one offered item, or the default speed-up list.
 * onCreate sets the mode fields on a SpeedUpAdapter before feeding it data. doLayout builds rows
 * from the adapter's cells, and onClick sends the matching server request with the adapter as the
 * connection target. Buying one unowned item takes two requests: onClick buys it, then
 * requestAction calls apply to use it.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

public class SpeedUpActivity extends PMActivity {
	public static final int SPEEDUP_ACTIVITY = 35;
	
	SpeedUpAdapter mAdapter;
	/**
	 * assignmentID is sent with the apply and buy_and_apply requests made from the list mode.
	 */
	int assignmentID = -1;
	
	/**
	 * mID holds the intent's "id". A value above -1 selects the single-item title, and apply sends
	 * it as assignment_id or target_vid.
	 */
	Integer mID = -1;
	private String itemKey;
	private String coords;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // During the intro, setup stops here and no adapter is created.
        if(mStartingIntro) {
        	return;
        }

        mAdapter = new SpeedUpAdapter(this);
    	pmAdapter = mAdapter;
    	
    	@SuppressWarnings("unchecked")
		HashMap<String, Object> data = (HashMap<String, Object>) this.getIntent().getSerializableExtra("extra");
    	// The "extra" map selects a rename mode. A name change wins when both names are present,
    	// and it also clears addTopBar and showTutorialOkay.
    	if(data != null) {
    		Object nameChangePurchased = data.get("name_change_purchase");
    		Object cityChangePurchased = data.get("city_change_purchase");
    		if(nameChangePurchased != null) {
    			addTopBar = false;
    			showTutorialOkay = false;
    			
    			mAdapter.nameChange = nameChangePurchased.toString();
    		} else if (cityChangePurchased != null) {    			
    			mAdapter.cityChange = cityChangePurchased.toString();
    		}
    	} else if(this.getIntent().getExtras() != null && this.getIntent().getExtras().containsKey("id")) {
    		// Without an "extra" map, an "id" extra selects single-item mode; the offer pack, item
    		// key and coordinates stored here are used later by onClick and apply.
    		mID = this.getIntent().getIntExtra("id", -1);
    		
    		mAdapter.mOfferPack = (InstantItemOfferPack) this.getIntent().getSerializableExtra("offer");    		
    		itemKey = this.getIntent().getStringExtra( "item_key");
    		coords = this.getIntent().getStringExtra( "coords");
    	}
    	
    	if(getIntent() != null && getIntent().getExtras() != null) {
    		// Bundle.getInt returns 0 for a missing key, so whenever any extras exist,
    		// assignmentID is overwritten, with 0 if none was given.
    		assignmentID = getIntent().getExtras().getInt("assignment_id");
    	}
    	
    	// The mode fields above must be set before this call, because SpeedUpAdapter.updateData
    	// branches on nameChange, cityChange and mOfferPack to build its cells.
    	mAdapter.updateData( delegate.getDatalist(), false);
    }
	
	@Override
	public void refreshAction(HashMap<String, Object> params) {
		// A null params map is replaced so that "spin" can always be added.
		if(params == null) {
			params = new HashMap<String, Object>();
		}
		params.put("spin", "1");
		
		super.refreshAction(params);
		// The refresh goes to village/speed_up at background priority, and mAdapter receives the
		// response.
		Connection connection = new Connection(mAdapter, "base_server", "village/speed_up", params);
        ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, connection);
	}
    
    @Override
    protected void doLayout() {
    	super.doLayout();
    	
    	// pad scales 4 by the device ratio, e.g. a ratio of 1.5 gives 6.
    	int pad = (int) (4 * CompatibilityTester.compatibilityRatio);
    	
    	boolean changingName = mAdapter.nameChange != null ? true : false;
    	boolean changingCity = mAdapter.cityChange != null ? true : false;
    	

    	mContentView.setBackgroundDrawable( ImageManager.getImageDrawable(this, "full_paper_bg"));
    	
    	String title = null;
    	
    	// The title follows the same mode priority as onCreate: player name, then city name, then
    	// the single item's name when mID is above -1, otherwise the generic title.
    	if( changingName) {
    		title = Translator.translate("Player Name");
    	} else if(changingCity) {
    		title = Translator.translate("City Name");
    	} else if( mID > -1){
    		//Displaying single item for individual purchase
    		title = mAdapter.mOfferPack.mName;
    	} else {
    		// Default case
    		title = Translator.translate("Speed Ups");
    	}
    	
    	mTitleBar = new TitleBar(this, title, PMTime.timeDelta);
    	mContentView.addView(mTitleBar);
    	
    	//Divider
		ImageView divider = new ImageView(this);
		divider.setBackgroundDrawable( ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(divider);
		
		//Gold Header
    	GoldHeaderCell goldHeader = new GoldHeaderCell(this, delegate.getUser_2().getGoldOwned(), Color.BLACK);
    	mContentView.addView( goldHeader );
    	
    	//Divider
		divider = new ImageView(this);
		divider.setBackgroundDrawable( ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(divider);
    	
    	// Once a speed-up has been used, a warning row is added, and the item rows below get the
    	// cannot_apply tag.
    	if( mAdapter.hasUsedSpeedUp ) {
        	TextImageCell warningCell = new TextImageCell( this, "exclamation_mark", false, true);
        	warningCell.setBackgroundColor( Color.argb( 255, 243, 174, 145));
        	warningCell.setTextColor( Color.BLACK);
        	warningCell.setTextSize( ValorFontSize.kBodyText.mSize);
        	warningCell.setImagePadding( pad*4, pad, pad*4, pad);
        	warningCell.setTextFont( ValorTypeface.getTrebuchetBold());
        	warningCell.setText( Translator.translate("speedup_warning"));
        	
        	mContentView.addView(warningCell);
    	}
    	
    	boolean inTutorial = false;
		// Items are marked as being in the tutorial only while the tutorial is incomplete and on
		// step 3.
		if( !Tutorial.isComplete()) {
			if( Tutorial.getCurrentStep() == 3) {
				inTutorial = true;
			}
		}
    	
    	// After the loop, goldCost holds the last cell's cost. The rename modes leave at most one
    	// cell, so the rename button uses that offer's cost, or 0 when no cell was built.
    	int goldCost = 0;
    	for( HashMap<String, Object> speedUpData : mAdapter.getSpeedUpCells()) {
	    	int numOwned = Integer.parseInt(speedUpData.get("num_owned").toString());
			goldCost = Integer.parseInt(speedUpData.get("cost").toString());
			
			String lastTag = null;
			// Rename modes pass no tag. Otherwise an item with num_owned 0 gets buy_and_apply and
			// an owned one gets apply; onClick matches these same strings against the clicked
			// view's tag.
			if(!changingName && !changingCity) {
				if( mAdapter.hasUsedSpeedUp ) {
					lastTag = "cannot_apply";					
				}
				else {
					lastTag = (numOwned > 0 ? "apply" : "buy_and_apply");
				}
			}
						
			StoreItemCell item = null;
			mCellLayout.addView( item = new StoreItemCell( this, speedUpData.get("name").toString(), goldCost, 
					  ImageManager.getImageDrawable(this, speedUpData.get("image").toString()), false, 
					  speedUpData.get("key").toString(), lastTag, false, null, 0, numOwned, false, inTutorial));
    	}
    	
    	// Single-item mode adds the offer's description and a divider 2 pixels high under the item
    	// row.
    	if(mAdapter.mOfferPack != null) {
    		//Description
    		TextCell description = new TextCell(this);
    		description.setTextColor(Color.BLACK);
    		description.setFontSize(ValorFontSize.kBodyText.mSize);
    		description.setTypeface( ValorTypeface.getTrebuchet());
    		description.setLeftText( mAdapter.mOfferPack.mDescription);
    		mCellLayout.addView(description);
    		
    		LinearCellView divider2 = new LinearCellView(this);
    		divider2.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, 2));
    		divider2.shouldDrawBot = false;
    		mCellLayout.addView(divider2);
    	} else if(mAdapter.nameChange != null || mAdapter.cityChange != null) {
    		//Title
    		LinearCellView title2 = new LinearCellView(this);
    		title2.setOrientation( LinearLayout.VERTICAL);
    		Typeface font = ValorTypeface.getTrebuchet();
    		
    		TextView textView = new TextView( this);
			textView.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textView.getLayoutParams();
			params.gravity = Gravity.CENTER;
			params.setMargins(pad, pad, pad, pad);
			textView.setLayoutParams(params);			
			
			if( mAdapter.nameChange != null) {
				textView.setText( Translator.translate("change_name"));
			} else if(mAdapter.cityChange != null) {
				textView.setText( Translator.translate("change_city"));
			}
			
			textView.setTypeface(font);
			textView.setTextColor(Color.BLACK);
			
			title2.addView( textView);
			
    		//Text View
    		textView = new TextView( this);
			textView.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			params = (LinearLayout.LayoutParams) textView.getLayoutParams();
			params.gravity = Gravity.CENTER;
			params.bottomMargin = pad;
			textView.setLayoutParams(params);			
			
			if( mAdapter.nameChange != null) {
				textView.setText( mAdapter.nameChange);
			} else if(mAdapter.cityChange != null) {
				textView.setText( mAdapter.cityChange);
			}
			
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18.0f);
			textView.setTypeface(font);
			textView.setTextColor(Color.BLACK);
			
			title2.addView( textView);
			mCellLayout.addView(title2);
			
			//Change Button
			LinearCellView button = new LinearCellView(this);
			button.shouldDrawBot = false;			
			Button changeNameButton = new Button( this);
			
    		// With 50 gold and a cost of 100, the button is tagged gold_page and shows the
    		// more-gold text. With 100 gold, it is tagged for the change and shows the price.
    		boolean canAfford = delegate.getUser_2().getGoldOwned() >= goldCost;
    		if( canAfford) {
    			if( mAdapter.nameChange != null) {
    				changeNameButton.setTag("change_name");
    			} else if(mAdapter.cityChange != null) {
    				changeNameButton.setTag("change_city");
    			}
    			// The translated change_for_gold string is a format pattern that receives
    			// goldCost.
    			changeNameButton.setText( String.format(Translator.translate("change_for_gold"), goldCost));
    		}
    		else {
    			changeNameButton.setTag("gold_page");
    			changeNameButton.setText( Translator.translate("instant_resources_get_more_gold"));
    		}
			
			changeNameButton.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_brown_btn"));
			changeNameButton.setTextSize( TypedValue.COMPLEX_UNIT_PX, (18.0f * CompatibilityTester.compatibilityRatio));
			changeNameButton.setTypeface( ValorTypeface.getTrajan());
			
			params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, pad, 0, pad);
			changeNameButton.setLayoutParams( params);
			changeNameButton.setShadowLayer(.1f, 0, 1, Color.argb( 77, 255, 255, 255));
			// The activity handles the click itself, routing it in onClick by the tag set above.
			changeNameButton.setOnClickListener(this);
			
			button.addView(changeNameButton);			
			mCellLayout.addView(button);
    	}
    	
    	this.setLayout();
    }
    
    @Override
    public void onClick(View view) {
    	super.onClick(view);
    	
    	if( view == null) return;
    	
    	Object clickedTag = view.getTag();
    	// In single-item mode every click is handled here, whatever its tag. An owned item is
    	// applied at once. Otherwise it is bought with buy_and_apply set, and requestAction picks
    	// up that flag to call apply.
    	if (mAdapter.mOfferPack != null) {
    		if (mAdapter.mOfferPack.mNumOwned > 0) {
    			// Player owns the item, apply it
    			apply(itemKey, false);
    		} else {
    			// Player doesn't own the item, buy and apply it
    			String key = (itemKey == null ? "reveal_incoming_troops" : itemKey);
    			
    			// Without an item_key extra, the purchase falls back to reveal_incoming_troops;
    			// exactly one unit is bought.
    			HashMap<String, Object> params = new HashMap<String, Object>();
    			params.put("item_key", key);
    			params.put("amount", 1);
    			params.put("buy_and_apply", 1);
    			
    			Connection nextConnection = new Connection( mAdapter, "base_server", "api/buy_consumable", params);
        		ConnectionManager.getConnectionManager().addConnectionAndLaunch( ConnectionManager.IMMEDIATE_PRIORITY, nextConnection);
    		}
    	} else if ("buy_and_apply".equals(clickedTag)) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			
			// Here the item key comes from the view's storeItemID tag, not from the intent.
			Object itemKey = view.getTag( R.id.storeItemID);
			
			params.put("item_key", itemKey);
			params.put("assignment_id", assignmentID);
			params.put("close_on_success", 1);
			
			Connection nextConnection = new Connection( mAdapter, "base_server", "api/buy_and_apply", params);
    		ConnectionManager.getConnectionManager().addConnectionAndLaunch( ConnectionManager.IMMEDIATE_PRIORITY, nextConnection);
    	} else if ("apply".equals(clickedTag)) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			
			Object itemKey = view.getTag( R.id.storeItemID); 
			
			params.put("item_key", itemKey);
			params.put("assignment_id", assignmentID);
			params.put("close_on_success", 1);
			
			// Owned items skip the purchase and go straight to api/speed_up with the same
			// parameters.
			Connection nextConnection = new Connection( mAdapter, "base_server", "api/speed_up", params);
    		ConnectionManager.getConnectionManager().addConnectionAndLaunch( ConnectionManager.IMMEDIATE_PRIORITY, nextConnection);
    	} else if ("change_name".equals(clickedTag)) {
			// Both rename requests send the name stored on the adapter in onCreate.
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("new_login", mAdapter.nameChange);
			params.put("close_on_success", 1);
			
			Connection nextConnection = new Connection( mAdapter, "base_server", "api/update_login", params);
    		ConnectionManager.getConnectionManager().addConnectionAndLaunch( ConnectionManager.IMMEDIATE_PRIORITY, nextConnection);
    	} else if ("change_city".equals(clickedTag)) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("name", mAdapter.cityChange);
			params.put("close_on_success", 1);
			
			Connection nextConnection = new Connection( mAdapter, "base_server", "api/change_village_name", params);
    		ConnectionManager.getConnectionManager().addConnectionAndLaunch( ConnectionManager.IMMEDIATE_PRIORITY, nextConnection);
    	}
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void requestAction(HashMap<String, Object> connectionData) {
    	// The buy_and_apply value must be an Integer for the cast below, as the 1 put by onClick
    	// is.
    	HashMap<String, Object> request = (HashMap<String, Object>) connectionData.get("body");
    	
    	if(request != null) {
    		// A non-zero buy_and_apply keeps the spinner up and starts the apply step for the
    		// bought item_key. Any other body lets the spinner go, and a null body leaves
    		// keepSpinner unchanged.
    		if(request.containsKey("buy_and_apply") && (Integer)request.get("buy_and_apply") != 0) {
    			keepSpinner = true;
    			apply(request.get("item_key"), true);
    		} else {
    			keepSpinner = false;
    		}
    	}
    	
    	super.requestAction(connectionData);
    }
    
    /**
     * Uses a single item. A key of reveal_city goes to api/instant_spy with mID as target_vid plus
     * the coordinates. Every other key, null included, goes to api/reveal_incoming with mID as
     * assignment_id.
     */
    private void apply(Object key, boolean buyAndApply) {
    	HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("item_key", key);
		params.put("close_on_success", 1);
		String endpoint = "api/reveal_incoming";
		
		if(key != null && key.equals("reveal_city")) {
			params.put("target_vid", mID);
			params.put("coords", coords);
			
			endpoint = "api/instant_spy";
		} else {			
			params.put("assignment_id", mID);
		}
		
		Connection nextConnection = new Connection( mAdapter, "base_server", endpoint, params);
		int priority;
		
		// Use a different priority if this Connection is launched during an existing request()
		if(buyAndApply) {
			priority = ConnectionManager.BACKGROUND_PRIORITY;
		} else {
			priority = ConnectionManager.IMMEDIATE_PRIORITY;
		}
		
		ConnectionManager.getConnectionManager().addConnectionAndLaunch( priority, nextConnection);
    }
}
