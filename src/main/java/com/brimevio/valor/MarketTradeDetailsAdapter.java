/*
 * Holds the details of one market trade, read from the "client_market_details" map that is passed
 * to updateData. Each update copies the non-zero incoming and outgoing resource amounts, the
 * arrival time, the origin and target names and coordinates, and the primary type. It also reads
 * the player's own city coordinates, name and continent from the delegate's city model. The detail
 * screen reads these fields directly once the update has run, and the base updateData is called
 * last in every case.
 */
package com.brimevio.valor;

import android.content.Context;

import java.util.HashMap;
import java.util.Set;

public class MarketTradeDetailsAdapter extends Adapter {
	
	String mPrimaryType;
	
	HashMap<String, Object> mIncomingResourceAmounts;
	HashMap<String, Object> mOutgoingResourceAmounts;
	Integer mTradeID;
	
	
	String mArrivalTime;
	int mWorldNumber;
	
	String mOriginCityName;
	String mTargetCityName;
	String mOriginCoords;
	String mTargetCoords;
	
	String mMyCityCoords;
	String mMyCityName;
	
	ValorApplication mDelegate;
	
	public MarketTradeDetailsAdapter(Context context, ValorApplication delegate) {
		super(context);
		mDelegate = delegate;
	}

	@Override
	public void updateData(HashMap<String, Object> data, boolean silentUpdate) {
		HashMap<String, Object> clientData;
		
		// If this key is absent, every field keeps its value from the previous update.
		clientData = (HashMap<String, Object>)data.get("client_market_details");
		if(null != clientData)
		{
			mMyCityCoords = (String)mDelegate.getCityModel().getProperty("mCoords");
			mMyCityName = (String)mDelegate.getCityModel().getProperty("mCityName");
			HashMap<String,Object> inResources = (HashMap<String,Object>)clientData.get("in_resources");
			HashMap<String,Object> outResources = (HashMap<String,Object>)clientData.get("out_resources");
			int value;
			// A new map is built on each update, and only positive amounts are kept, so {r_w:100,
			// r_c:0} becomes {r_w:100}; a value that is not an Integer throws ClassCastException.
			mIncomingResourceAmounts = new HashMap<String,Object>();
			if(null != inResources && inResources.size() > 0)
			{
				for(String resource: inResources.keySet())
				{
					value = (int)((Integer)inResources.get(resource));
					if(value > 0)
						mIncomingResourceAmounts.put(resource, value);
				}
			}
			mOutgoingResourceAmounts = new HashMap<String,Object>();
			if(null != outResources && outResources.size() > 0)
			{
				for(String resource: outResources.keySet())
				{
					value = (int)((Integer)outResources.get(resource));
					if(value > 0)
						mOutgoingResourceAmounts.put(resource, value);
				}
			}
			mArrivalTime = (String)clientData.get("end_time");
			// The world number comes from the player's own city model, not from the trade data;
			// parseInt throws if the property is not numeric.
			mWorldNumber = Integer.parseInt((String)mDelegate.getCityModel().getProperty("mContinent"));
			mTargetCityName = (String)clientData.get("target_name");
			mOriginCityName = (String)clientData.get("origin_name");
			
			mTargetCoords = (String)clientData.get("target_coords");
			mOriginCoords = (String)clientData.get("origin_coords");
			mPrimaryType = (String)clientData.get("primary_type");
		}
		// This runs whether or not the details key was present.
		super.updateData(data, silentUpdate);
	}
}
