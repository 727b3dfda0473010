package com.brimevio.dungeons;

import android.content.Context;
import android.database.Cursor;

import com.brimevio.valor.Adapter;
import com.brimevio.valor.PMTime;
import com.brimevio.valor.ValorApplication;
import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Holds the gold-store data: offers in server order and the sale window. It also resubmits
 * unverified purchases from the local purchase database.
 */
public class GoldStoreAdapter extends Adapter {
	private Date mSaleStart;
	private Date mSaleEnd;
	private ArrayList<GoldOffer> mGoldOffers;
	
	private Context mCtx;

	
    public GoldStoreAdapter(Context ctx) {
    	super(ctx);
    	
        mCtx = ctx;
    }
	
	/**
	 * For each row with serverVerified 0: CANCELED is resent as a cancellation, PURCHASED is
	 * resent for verification, and REFUNDED is marked verified locally with no server call. States
	 * are matched by enum ordinal, so reordering Consts.PurchaseState changes the mapping.
	 */
	protected void ensureAllRequestsVerified() {
		PurchaseDatabase db = new PurchaseDatabase(mCtx);
		try {
		  Cursor cursor = db.queryAllItemsFromHistoryForVerify();
	        if (cursor != null)
	        {            
	            while (cursor.moveToNext())
	            {
	                int serverVerified = cursor.getInt(cursor.getColumnIndex("serverVerified"));
	                if (serverVerified == 0)
	                {
	                	int idColumnIndex = cursor.getColumnIndex("_id");
	                	int stateColumnIndex = cursor.getColumnIndex("state");
	                	int dataColumnIndex = cursor.getColumnIndex("developerPayload");
	                	
	                	String payload = cursor.getString(dataColumnIndex);
	                	String id = cursor.getString(idColumnIndex);
	                	int state = cursor.getInt(stateColumnIndex);
	                	
	                	if (state == Consts.PurchaseState.CANCELED.ordinal())
	                		((Dungeons)mCtx).cancelPurchase(id, payload, false);
	                	else if (state == Consts.PurchaseState.PURCHASED.ordinal())
	                		((Dungeons)mCtx).verifyPurchase(id, payload, false);
	                	else if (state == Consts.PurchaseState.REFUNDED.ordinal())
	                		setPurchaseVerified(id);
	                }
	            }
	        }
		} finally{
			// Closed even if a row throws.
			db.close();
		}
	}
	
	protected void setPurchaseVerified(String orderId) {
		PurchaseDatabase db = new PurchaseDatabase(mCtx);
		try {
			db.setPurchaseVerified(orderId);
		} finally {
			db.close();
		}
	}
	
	@Override
	public void updateData(HashMap<String, Object> datalist, boolean bLocal) {
		// bLocal true is the reply to a verification POST. On "Success" the body's id is marked
		// verified. On "Error" the row stays at serverVerified 0, so ensureAllRequestsVerified
		// sends it again.
		if (bLocal) {
			// Verification POST callback. Returns id.
			if (datalist.get("Success") != null) {
				String id = ((HashMap<String,Object>)datalist.get("body")).get("id").toString();
				setPurchaseVerified(id);
			} else if (datalist.get("Error") != null) {
				// Verification failed; nothing is done here
			}
		} else {
			HashMap<String, Object> all = (HashMap<String, Object>) datalist.get("android_google_gold");
			HashMap<String, Object> app = ValorApplication.getApplication().datalist;
			
			// Update sale dates
			mSaleStart = null;
			Object saleStart = all.get("sale_start");
	        if (saleStart != null && saleStart instanceof String) {
	        	mSaleStart = PMTime.dateFromServer((String) saleStart);
	        	app.put("sale_start", saleStart);
	        }
	        
	        mSaleEnd = null;
	        Object saleEnd = all.get("sale_end");
	        if (saleEnd != null && saleEnd instanceof String) {
	        	mSaleEnd = PMTime.dateFromServer((String) saleEnd);
	        	app.put("sale_end", saleEnd);
	        }
			
	        // Fetch order so that we know what order to put our Gold Offers in (Server Order)
	        ArrayList<String> order = null;
	        try {
	        	order = (ArrayList<String>) all.get("order");
	        } catch(NullPointerException e) {
	        	e.printStackTrace();
	        	// If we error here, fallback onto plain parse
	        	super.updateData(datalist, bLocal);
	        	return;
	        }
			HashMap<String, Object> keyed = (HashMap<String, Object>) all.get("data");
			
			// Gold Offers
			mGoldOffers = new ArrayList<GoldOffer>();
			for(String sdxk : order) {
				// Extract product name, base, bonus, region price, region "currency details"
				HashMap<String, Object> offer = (HashMap<String, Object>)keyed.get(sdxk);
				// The region is always "USD" here, so only the "USD" price and "USD_details"
				// overrides apply.
				GoldOffer g3d = this.getGoldOfferFromOfferData(offer, "USD", sdxk);
				
				if(g3d != null) {
					mGoldOffers.add(g3d);
				}
			}
		}
		
		super.updateData(datalist, bLocal);
	}
	
	/**
	 * True only for text that Integer.parseInt accepts, e.g. "250" or "-3". "", "2.5" and null all
	 * give false, since parseInt(null) throws NumberFormatException.
	 */
	public static boolean isInteger(String input){
	   try{
	      Integer.parseInt( input );
	      return true;
	   }
	   catch(NumberFormatException ex){}
	   return false;
	} 
	
	/** 
	 * getGoldOfferFromOfferData()
	 *   @{data} Data from the server for the gold item.
	 *   @{region} Region key to check for overrides in {data}.
	 *   @{sdxk} Unique SDXK for this buy request. Stored here just for reference
	 * 
	 * Returns a generated GoldOffer from the server data, or null if the title,
	 * price or gold amount is missing.
	 */
	public static GoldOffer getGoldOfferFromOfferData(HashMap<String, Object> data, String region, String sdxk) {
		if(data == null) {
			return null;
		}
		
		String product = data.get("title") == null ? null : data.get("title").toString();
    	String price = data.get("price") == null ? null : data.get("price").toString();
    	
    	// Optional. If exists, display.
    	String base = data.get("base") == null ? "" : data.get("base").toString();
    	String saleAmount = data.get("sale") == null ? "" : data.get("sale").toString();
    	String bonus = data.get("bonus") == null ? "" : data.get("bonus").toString();
    	
    	// "Actual" amount of gold given with the item. :P or an invalid item.
    	String gold = data.get("gold") == null ? null : data.get("gold").toString();
    	
    	String rSub_title = data.get("sub_title") == null ? null : data.get("sub_title").toString();
    	
    	String rBase_text = data.get("base_text") == null ? null : data.get("base_text").toString();
    	String rBonus_text = data.get("bonus_text") == null ? null : data.get("bonus_text").toString();
    	String rSale_text = data.get("sale_text") == null ? null : data.get("sale_text").toString();
    	
    	String image_name = data.get("image").toString();

    	// Figure out what image to use.
		boolean rCoinsImage = !image_name.equals("gold_iap_chest.png");
		
		// Are there alternate values for the Region's currency?
		HashMap<String, Object> rRegion = (HashMap<String, Object>) data.get("region");
		// Region overrides: the price comes from the region key, and texts and amounts from
		// "<region>_details". Only non-null entries replace the defaults.
		if(rRegion != null) {
			// Price comes from this
			Object regionPrice = rRegion.get(region);
			if(regionPrice != null) {
				price = regionPrice.toString();
			}

			// Overrides for currency
			HashMap<String, Object> rRegionCurrencyDetails = (HashMap<String, Object>) rRegion.get(region + "_details");
			if(rRegionCurrencyDetails != null) {
				Object tbase = rRegionCurrencyDetails.get("base_text");
				Object tbonus = rRegionCurrencyDetails.get("bonus_text");
				Object tsale = rRegionCurrencyDetails.get("sale_text");
				
				if(tbase != null) rBase_text = tbase.toString();
				if(tbonus != null) rBonus_text = tbonus.toString();
				if(tsale != null) rSale_text = tsale.toString();
				
				Object tibase = rRegionCurrencyDetails.get("base");
				Object tibonus = rRegionCurrencyDetails.get("bonus");
				Object tisale = rRegionCurrencyDetails.get("sale");
				
				if(tibase != null) base = tibase.toString();
				if(tibonus != null) bonus = tibonus.toString();
				if(tisale != null) saleAmount = tisale.toString();
			}
		}

		// Format the numeric amounts into translated texts
		String baseText = base != null && isInteger(base) ? String.format(Translator.translate("gold_text_base"), base) : null;
		String bonusText = bonus != null && isInteger(bonus) ? String.format(Translator.translate("gold_text_bonus"), bonus) : null;
		String saleText = saleAmount != null && isInteger(saleAmount) ? String.format(Translator.translate("gold_text_sale"), saleAmount) : null;
		
		// Just do some checks, if we're not getting anything important, error out and return null.
    	if(product == null || price == null || gold == null) {
    		return null;
    	} else {
    		// Create new offer
    		GoldOffer g3d = new GoldOffer(product, baseText, bonusText, saleText, price, Integer.parseInt(gold), rCoinsImage, sdxk);
    		return g3d;
    	}
	}
	
	protected ArrayList<GoldOffer> getGoldOffers() {
		return mGoldOffers;
	}
	
	protected Date getSaleStartDate() {
		return mSaleStart;
	}
	
	protected Date getSaleEndDate() {
		return mSaleEnd;
	}
}
