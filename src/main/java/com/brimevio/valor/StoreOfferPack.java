/*
 * Holds one purchasable store pack. The no-argument constructor fills in fixed sample values. The
 * map constructor copies each field from a string-keyed details map. GetIcon turns the stored
 * image key into a drawable resource id.
 */
package com.brimevio.valor;

import java.util.HashMap;

public class StoreOfferPack
{
	String mOfferCode;

	int mDailyLimit;

	String mImageKey;

	int mPurchasedToday;

	int mNumOwned;

	String mResourceKey;

	String mDescription;

	int mAmount;

	int mCost;

	String mName;

	public StoreOfferPack()
	{
		mOfferCode = "all_1000";
		mDailyLimit = 5;
		mImageKey = "standard_all";
		mPurchasedToday = 0;
		mNumOwned = 0;
		mResourceKey = "r_all";
		mDescription = "Buy 1000 of each resource for your current city";
		mAmount = 1000;
		mCost = 25;
		mName = "Bulk Resources";
	}

	public StoreOfferPack(String offerCode, HashMap<String, Object> details)
	{
		mOfferCode = offerCode;
		// Each Integer value is unboxed as it is assigned, so a missing key here or at
		// purchased_today, num_owned or cost throws NullPointerException, and a value of another
		// type throws ClassCastException.
		mDailyLimit = (Integer)details.get("daily_limit");
		mImageKey = (String)details.get("image");
		mPurchasedToday = (Integer)details.get("purchased_today");
		mNumOwned = (Integer)details.get("num_owned");
		mResourceKey = (String)details.get("resource_key");
		mDescription = (String)details.get("descr");
		// resource_amt is optional; without it mAmount keeps the int default of 0.
		if (details.containsKey("resource_amt"))
		{
			mAmount = (Integer)details.get("resource_amt");
		}
		mCost = (Integer)details.get("cost");
		mName = (String)details.get("name");
	}

	public int GetIcon()
	{
		if ("standard_all".equals(mImageKey))
		{
			return R.drawable.any_icon;
		}
		else if ("standard_wood".equals(mImageKey))
		{
			return R.drawable.wood_prod_icon;
		}
		else if ("premium_instance_npc_trade.jpg".equals(mImageKey))
		{
			return 0;
		}
		else if ("standard_iron".equals(mImageKey))
		{
			return R.drawable.ore_prod_icon;
		}
		else if ("standard_clay".equals(mImageKey))
		{
			return R.drawable.clay_prod_icon;
		}

		// Any key not matched above, and also the trade jpg key, yields 0 instead of a drawable
		// id.
		return 0;
	}
}
