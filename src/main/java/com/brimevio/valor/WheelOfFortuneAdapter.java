/*
 * Keeps the Wheel of Fortune state that server or database updates deliver: amulet counts, cost
 * and limits, a shuffled list of wheel cells, and the id of a won reward. updateData copies the
 * "amulet" map into the fields and builds the cell list from the "wheel" map on the first
 * non-database update. When a reward id arrives without an error, it stores the id and finishes
 * the activity started for request code 0, then hands the data to the base adapter.
 */
package com.brimevio.valor;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class WheelOfFortuneAdapter extends Adapter {
	/**
	 * These defaults hold until an update carries an "amulet" map.
	 */
	int mNumAmuletsOwned = 0;
	int mCost = 5;
	String mName = "Amulet";
	String mDescription = "Amulets can be used at the Wheel of Fortune to win great prizes!";
	int mPurchasedToday = 0;
	int mDailyLimit = 5;
	int mPurchasedYesterday = 68;
	int mRewardID = -1;
	
	/**
	 * One wheel cell built from a server map; "amount" must be present, because it is unboxed into
	 * an int.
	 */
	public class CellData {
		public CellData(int id, HashMap<String,Object> values) {
			this.id = id;
			this.image = (String)values.get("image");
			this.amount = (Integer)values.get("amount");
			this.description = (String)values.get("descr");
			this.popupDescription = (String)values.get("popup_descr");
			this.popupTitle = (String)values.get("popup_title");
			this.key = (String)values.get("type");
		}
		
		/**
		 * Maps the known image keys to lowercase drawable names; any other key, including null,
		 * yields a single space.
		 */
		String GetImage()
		{
			if ("wheelIron".equals(image)) {
				return "wheeliron";
			} else if ("wheelWood".equals(image)) {
				return "wheelwood";
			} else if ("wheelClay".equals(image)) {
				return "wheelclay";
			} else if ("speed_1".equals(image)) {
				return "speed_1";
			} else if ("wheelAmulet".equals(image)) {
				return "wheelamulet";
			} else {
				return " ";
			}
		}
		
		int id = 0;
		String key;
		String image;
		int amount;
		String description;
		String popupDescription;
		String popupTitle;
	};
	
	ArrayList<CellData> mCellData = null;

	public WheelOfFortuneAdapter(Context context) {
		super(context);
	}
	
	
	

	@SuppressWarnings("unchecked")
	@Override
	public void updateData(HashMap<String,Object> newData, boolean fromDB) {
	
		HashMap<String, Object> amuletData = (HashMap<String, Object>)newData.get("amulet");
		
		if (amuletData != null){
			// Every amulet key must be present, since a missing Integer fails when it is unboxed.
			mNumAmuletsOwned = (Integer)amuletData.get("num_owned");
			mCost = (Integer)amuletData.get("cost");
			mName =(String)amuletData.get("name");
			mDescription = (String)amuletData.get("descr");
			mPurchasedToday = (Integer)amuletData.get("purchased_today");
			mDailyLimit = (Integer)amuletData.get("daily_limit");
			mPurchasedYesterday = (Integer)amuletData.get("purchased_yday");
		}
		
		if(fromDB == false)
		{
			// The list is built only once, so later updates never refresh or reorder the cells.
			if (mCellData == null)
			{
				HashMap<String, Object> wheelData = (HashMap<String, Object>)newData.get("wheel");
				mCellData = new ArrayList<CellData>();
				
			    if (wheelData != null)
				{	
					Iterator i = wheelData.keySet().iterator();
					while (i.hasNext()) {
						String key = (String) i.next();
						HashMap<String,Object> cellData = (HashMap<String, Object>)wheelData.get(key);
						// Wheel keys are numeric strings that become cell ids; a non-numeric key
						// throws NumberFormatException.
						int id = Integer.parseInt(key);
						CellData cell = new CellData(id, cellData);
						mCellData.add(cell);
					}
				}
			    // Randomizes cell order when the list is first built; if there is no wheel map the
			    // list stays empty.
			    Collections.shuffle(mCellData);
			}
		}
		
		// Only an error-free response that carries "reward_id" records the prize and closes the
		// wheel activity.
		if( newData.get("Error") == null &&  newData.containsKey("reward_id") == true )
		{
			mRewardID = (Integer)newData.get("reward_id");
			mCallingActivity.finishActivity(0);
		}

		super.updateData(newData, fromDB);
	}
	
}
