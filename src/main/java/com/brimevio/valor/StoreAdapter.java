/*
 * Turns store sections of a data list into typed offer objects before passing the list to the base
 * Adapter. The amulet and the two reveal entries become InstantItemOfferPack fields. buy_resources
 * entries are split by is_premium between mPremiumItems and mResourceOffers, and every
 * premium_items entry is also put into mPremiumItems. The maps are never cleared, so entries
 * persist across calls and a repeated key is overwritten.
 */
package com.brimevio.valor;

import android.content.Context;

import java.util.HashMap;
import java.util.Set;

public class StoreAdapter extends Adapter {
  
  // Resource 
  HashMap<String, StoreOfferPack>     mResourceOffers = new HashMap<String, StoreOfferPack>();
  HashMap<String, StorePremiumItem>   mPremiumItems = new HashMap<String, StorePremiumItem>();
  
  // Special offers
  InstantItemOfferPack                mAmuletOfferPack;
  InstantItemOfferPack                mInstantSpyOfferPack;
  InstantItemOfferPack                mRevealIncomingOfferPack;
  
  
  StoreAdapter(Context context) {
    super(context);
  }

  public void  updateData(HashMap<String, Object> dataList, boolean connection) {
    // The delegate's connectionAction is called only for non-null data that arrived with the
    // connection flag set.
    if (dataList != null && connection) {
      mCallingActivity.delegate.connectionAction(dataList);
    }
    
    // Null data skips all parsing and goes straight to the base class.
    if (dataList == null) {
      super.updateData(dataList, connection);
      return;
    }
    
    // Amulet
    HashMap amulet = (HashMap) dataList.get("amulet");
    if (amulet != null) {
      mAmuletOfferPack = new InstantItemOfferPack(amulet);
    }
    
    HashMap specialItems = (HashMap) dataList.get("premium_items"); 
    if (specialItems != null) {
      
      // Revealers
      HashMap revealerInc = (HashMap) specialItems.get("reveal_incoming_troops");
      if (revealerInc != null) { 
        mRevealIncomingOfferPack = new InstantItemOfferPack(revealerInc);
      }
      HashMap revealerSpy = (HashMap) specialItems.get("reveal_city");
      if (revealerSpy != null) { 
        mInstantSpyOfferPack = new InstantItemOfferPack(revealerSpy);
      }
    }
    
    // Resource Offers
    HashMap resourceOffer = (HashMap) dataList.get("buy_resources");
    if (resourceOffer != null) { 
      for (String packKey : (Set<String>) resourceOffer.keySet()) { 
        HashMap<String, Object> packData = (HashMap<String, Object>) resourceOffer.get(packKey);
        // Premium or not?
        if (packData.containsKey("is_premium") && (((Integer) packData.get("is_premium")).intValue() != 0)) {
          mPremiumItems.put(packKey, new StorePremiumItem(packKey, packData));
        } else {
          mResourceOffers.put(packKey, new StoreOfferPack(packKey, packData));
        }
      }
    }
    
    // Premium Items
    specialItems = (HashMap) dataList.get("premium_items");
    if (specialItems != null) {
      for (String packKey : (Set<String>) specialItems.keySet()) { 
        HashMap<String, Object> packData = (HashMap<String, Object>) specialItems.get(packKey);
        mPremiumItems.put(packKey, new StorePremiumItem(packKey, packData));
      }
    }
    
    // The base update runs last, after all of this class's fields have been filled.
    super.updateData(dataList, connection);
  }
}
