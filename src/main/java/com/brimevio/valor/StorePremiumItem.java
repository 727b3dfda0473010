/*
 * Carries one premium store item, built either from fixed sample values or from a string-keyed
 * details map, and reports an icon id for its image name.
 */
package com.brimevio.valor;

import java.util.HashMap;

public class StorePremiumItem
{
	String mItemCode;

	int mNumOwned;

	String mImage;

	String mDescription;

	int mPurchasedToday;

	int mCost;

	String mName;

	int mDailyLimit;

	public StorePremiumItem()
	{
		mItemCode = "reveal_city";
		mNumOwned = 0;
		mImage = "premium_reveal_city.jpg";
		mDescription = "A full spy report will instantly appear in your report inbox after using this item.";
		mPurchasedToday = 0;
		mCost = 25;
		mName = "Instant Spy";
		mDailyLimit = 5;
	}

	public StorePremiumItem(String offerCode, HashMap<String, Object> details)
	{
		mItemCode = offerCode;
		// Integer entries are unboxed, so a missing num_owned, purchased_today, cost or
		// daily_limit key throws NullPointerException, while a missing String key just leaves the
		// field null.
		mNumOwned = (Integer)details.get("num_owned");
		mImage = (String)details.get("image");
		mDescription = (String)details.get("descr");
		mPurchasedToday = (Integer)details.get("purchased_today");
		mCost = (Integer)details.get("cost");
		mName = (String)details.get("name");
		mDailyLimit = (Integer)details.get("daily_limit");
	}

	int GetIcon()
	{
		// Every branch returns 0, so the result is 0 for any image name, including null.
		if ("premium_reveal_city.jpg".equals(mImage))
		{
			return 0;
		}
		else if ("premium_reveal_incoming_troops.jpg".equals(mImage))
		{
			return 0;
		}
		else
		{
			return 0;
		}
	}
}
