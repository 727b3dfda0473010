package com.brimevio.valor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This adapter handles the market data of a village.
 *
 */
public class MarketAdapter extends Adapter{
	
	// The number of available merchants that this player has
	protected int mAvailableMerchants;
	// The total number of merchants that this player owns
	protected int mTotalMerchants;
	// The number of resources that a single merchant can hold
	protected int mMerchantCapacity;
	// The minimum number of resources that must be in a village in order for the village to buy/sell
	protected int mMinResources;
	// The maximum number of resources that the village currently has
	protected MarketResources mResources;
	// Interval between increases in the warehouse size
	protected int mInterval;
	// Max distance of a destination city for the trade to be executed
	protected int mMaxTradeRadius = 5;
	// Resources that the player is willing to offer
	protected int mOfferResourceIndex = -1;
	// Resources that the player is requesting to trade for
	protected int mForResourceIndex = -1;
	// List of the user's offers
	protected ArrayList<HashMap<String,Object>> mPlayerOffers;
	// List of other offers currently available
	protected ArrayList<HashMap<String,Object>> mOtherOffers;
	// List of sent transports
	protected ArrayList<HashMap<String,Object>> mTransfers;

	// Place in the Market queue
	protected Queue mMarketQueue;
	// For incoming target coordinates after a POST
	protected String mTargetCoords;
	
	// Market offer handling
	protected int mSearchOfferResourceIndex = -1;
	protected int mSearchForResourceIndex = -1;
	protected int mCurSearchPage;
	protected int mMaxSearchPage;
	protected boolean mIsCreatingOffer;
	protected boolean mIsCreatingSearch;
	
	
	/**
	 * The queue and resources are created here, so getMarketResources never returns null. The
	 * offer and transfer lists stay null until an update supplies them; the transfer list is set
	 * on every update.
	 */
	public MarketAdapter(Context context) {
		super(context);
		mMarketQueue = new Queue();
		mResources = new MarketResources();
	}
	
	@Override
	public void updateData(HashMap<String, Object> data, boolean isFullUpdate) {
		// Pull all of the relevant data out of the marketplace
		HashMap<String, Object> md = (HashMap<String, Object>)data.get("market_info");
		// Without "market_info", every market field keeps its previous value.
		if (md != null){
			// Each key is applied only when present, so a partial update leaves the other fields
			// as they were. The values are cast to Integer, so another number type in the map
			// throws ClassCastException.
			if (md.containsKey("max_transport_amount")) {    mMerchantCapacity = (Integer)md.get("max_transport_amount");}
			if (md.containsKey("resources_min")) {           mMinResources     = (Integer)md.get("resources_min");    }
			if (md.containsKey("your_offers")) {             mPlayerOffers     = (ArrayList<HashMap<String,Object>>)md.get("your_offers");    }
			if (md.containsKey("offers")) {                  mOtherOffers      = (ArrayList<HashMap<String,Object>>)md.get("offers");         }
			if (md.containsKey("total_merchants")) {         mTotalMerchants   = (Integer)md.get("total_merchants");  }
			// Resource slots are indexed 0 for max_w, 1 for max_c and 2 for max_i.
			if (md.containsKey("max_i")) {                   mResources.setCurrentResources(2, (Integer)md.get("max_i"));               }
			if (md.containsKey("max_c")) {                   mResources.setCurrentResources(1, (Integer)md.get("max_c"));               }
			if (md.containsKey("max_w")) {                   mResources.setCurrentResources(0, (Integer)md.get("max_w"));               }
			// mMaxTradeRadius keeps its default of 5 until the server sends a value.
			if (md.containsKey("max_trade_radius")) {        mMaxTradeRadius   = (Integer)md.get("max_trade_radius"); }
			if (md.containsKey("available_merchants")) {     mAvailableMerchants = (Integer)md.get("available_merchants"); }
			if (md.containsKey("resources_interval")) {     mInterval = (Integer)md.get("resources_interval"); }
		}
		
		// Get the information about the queue
		if (data.containsKey("queue_market")){
			// Unlike the market fields, a missing "queue_market" clears the transfer list instead
			// of keeping the old one.
			mTransfers = (ArrayList<HashMap<String,Object>>)data.get("queue_market");
		} else {
			mTransfers = new ArrayList<HashMap<String,Object>>();
		}
		
		// Pass the data on to the base adapter
		super.updateData(data, isFullUpdate);
	}

	public MarketResources getMarketResources() { return mResources; }
	public String getTargetCoords() { return mTargetCoords; }
}
