// Stand-in for Google Play in-app billing's helper classes (com.iap.util), not rebuilt: the owned
// items the stand-in IabHelper reports, which are none.
package com.iap.util;

import java.util.HashMap;

public class Inventory {
	private final HashMap<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	Inventory() {
	}

	/** The unconsumed purchase of sku, or null. */
	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}
}
