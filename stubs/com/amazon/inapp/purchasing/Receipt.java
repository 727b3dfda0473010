// Stand-in for the Amazon in-app purchasing SDK (com.amazon.inapp.purchasing), not rebuilt: the
// receipt of a paid purchase.
package com.amazon.inapp.purchasing;

public class Receipt {
	private final String mSku;
	private final String mPurchaseToken;

	Receipt(String sku, String purchaseToken) {
		mSku = sku;
		mPurchaseToken = purchaseToken;
	}

	public String getSku() {
		return mSku;
	}

	public String getPurchaseToken() {
		return mPurchaseToken;
	}
}
