/*
 * Turns server data into the list of item cells that SpeedUpActivity draws. The source of the
 * cells depends on which mode field the activity set: a player or city rename offer, a single
 * offer pack, or the server's speed-up list. Each cell is a plain map whose name, cost, image, key
 * and num_owned entries doLayout reads.
 */
package com.brimevio.valor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class SpeedUpAdapter extends Adapter {
	public String nameChange;
	public String cityChange;
	
	public boolean hasUsedSpeedUp = false;
	
	InstantItemOfferPack mOfferPack = null;
	
	ArrayList<HashMap<String, Object>> mSpeedUpCells = new ArrayList<HashMap<String, Object>>();

	public SpeedUpAdapter(Context context) {
		super(context);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void updateData( HashMap<String, Object> params, boolean had_error) {
		// A rename offer is the server's own map with num_owned, image and an empty key added. If
		// the offer is missing, the existing cells stay as they were.
		if( nameChange != null) {
			HashMap<String, Object> renaming_offer = (HashMap<String, Object>) params.get("player_name");
			if( renaming_offer != null) {
				mSpeedUpCells.clear();
				renaming_offer.put("num_owned", 0);
				renaming_offer.put("image", "guild_profile_img");
				renaming_offer.put("key", "");
				mSpeedUpCells.add( renaming_offer);				
			}
		}
		else if( cityChange != null) {
			HashMap<String, Object> renaming_offer = (HashMap<String, Object>) params.get("city_name");
			if( renaming_offer != null) {
				mSpeedUpCells.clear();
				renaming_offer.put("num_owned", 0);
				renaming_offer.put("image", "guild_profile_img");
				renaming_offer.put("key", "");
				mSpeedUpCells.add( renaming_offer);				
			}		
		}
		else if (mOfferPack != null) {
			mSpeedUpCells.clear();
			HashMap<String, Object> offerPackCell = new HashMap<String, Object>();
			
			offerPackCell.put("num_owned", mOfferPack.mNumOwned);
			
			// The image name is lowercased and cut at its first dot, e.g. Reveal.PNG becomes
			// reveal.
			String image = mOfferPack.mImage.toLowerCase();
			if(image.contains(".")) {
				image = image.split("\\.")[0];
			}
			offerPackCell.put("image", image);
			
			offerPackCell.put("key", "premo-item");
			offerPackCell.put("cost", mOfferPack.mCost);
			offerPackCell.put("name", mOfferPack.mName);
			mSpeedUpCells.add(offerPackCell);
		} else {
			// Check if user has used a speed up. 1 = speed up
			ArrayList<HashMap<String, Object>> king_queue = (ArrayList<HashMap<String, Object>>) params.get("queue_hq");
			// This is true only when queue_hq has a first entry whose has_used_speedup is 1.
			hasUsedSpeedUp = ((king_queue != null) && ((king_queue.size() > 0) && 
													 (((Integer)king_queue.get(0).get("has_used_speedup")).intValue() == 1)));
						
			ArrayList<HashMap<String, Object>> speedups = (ArrayList<HashMap<String, Object>>) params.get("speed_up");
			if (speedups != null) {
				mSpeedUpCells.clear();
				
				// Each list element maps item keys to item maps, and every item becomes a cell
				// carrying its key, e.g. {s1:{...}, s2:{...}} gives two cells.
				for( HashMap<String, Object> speedUp : speedups ) {
					Set<String> keys = speedUp.keySet();
					for( String key : keys) {
						HashMap<String, Object> data = (HashMap<String, Object>) speedUp.get(key);
						data.put("key", key);
						mSpeedUpCells.add( data);
					}
				}
			}
		}
		
		super.updateData(params, had_error);
	}
	
	/**
	 * Returns the list itself, so later updateData calls change what callers hold.
	 */
	public ArrayList<HashMap<String, Object>> getSpeedUpCells() {
		return mSpeedUpCells;
	}
}
