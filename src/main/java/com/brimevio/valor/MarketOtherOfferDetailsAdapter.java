package com.brimevio.valor;

import android.content.Context;

import java.util.HashMap;

/**
 * Holds the offer, city and player fields parsed from server replies. The activity reads them
 * directly when building its layout.
 */
public class MarketOtherOfferDetailsAdapter extends com.brimevio.valor.Adapter {

	/** Coordinates label of city making the offer. */
	String mCityCoords;
	/** Name of city making the offer.  */
	String mCityName;
	/* Numeric ID for city making the offer. */
	Integer mVillageID;
	/** Needed to display the world number in the city label, "City (coords) R#" */
	int mWorldNumber;
	
	/** Amount asked for in return. */
	Integer mForAmount;
	/** Amount offered. */
	Integer mOfferAmount;
	
	/** Resource type asked for. */
	String mForResource;
	/** Resource type offered. */
	String mOfferResource;
	
	/** Text for the time to transit. */
	String mTimeToTransport;
	/** How many offers you can accept. */
	Integer mNumOffers;
	
	/** Offer ID, used in building the request to accept the offer. */
	Integer mOfferID;
	
	/** Name of player making the offer.  */
	String mPlayerName;
	/** UID of player making the offer.  */
	Integer mPlayerUID;
	
	public MarketOtherOfferDetailsAdapter(Context context)
	{
		super(context);
	}
	
	@Override
	public void updateData(HashMap<String, Object> data, boolean reset)
	{
		// Query data for update to subviews
		if (data == null) data = ValorApplication.initData;
		HashMap<String, Object> body = (HashMap<String, Object>) data.get("body");
		// Offer fields change only when a body with "id" arrives. Other replies leave them as they
		// were.
		if (body != null && body.containsKey("id")) {
			mCityCoords      = (String)body.get("coords");
			mForAmount       = (Integer)body.get("for_amount");
			mOfferAmount     = (Integer)body.get("offer_amount");
			mForResource     = (String)body.get("for_type");
			mOfferResource   = (String)body.get("offer_type");
			mTimeToTransport = (String)body.get("duration_string");
			mNumOffers       = (Integer)body.get("num_offers");
			mOfferID         = (Integer)body.get("id");
		}
		
		HashMap<String,Object> cityDetails = (HashMap<String,Object>)data.get("city_details");
		if (cityDetails != null) {
			// City details are looked up by mCityCoords, so the offer body must have been applied
			// first, in this call or an earlier one.
			HashMap<String, Object> villageDetails = (HashMap<String, Object>)cityDetails.get(mCityCoords);
			
			if (villageDetails != null) {
				// Once villageDetails exists, target_village must be present too, as it is read
				// without a null check.
				HashMap<String, Object> village = (HashMap<String, Object>)villageDetails.get("target_village");
				mCityName    = (String)village.get("city_name");
				mWorldNumber = (Integer)village.get("continent");
				mVillageID   = (Integer)village.get("id");
				
				HashMap<String, Object> playerDetails = (HashMap<String, Object>)villageDetails.get("target_char");
				// Player data is optional. When it is absent, any earlier name and UID are kept,
				// and a null name hides the player row.
				if (playerDetails != null) {
					mPlayerName = (String)playerDetails.get("login");
					mPlayerUID  = (Integer)playerDetails.get("user_id");
				}
			}
		}
		
		// The fields are filled in before the data goes on to the base adapter.
		super.updateData(data, reset);
	}
}
