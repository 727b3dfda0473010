// Stand-in for Google Play in-app billing's helper classes (com.iap.util), not rebuilt: one
// purchase as the stand-in IabHelper reports it.
package com.iap.util;

public class Purchase {
	private final String mSku;
	private final String mOrderId;
	private final String mDeveloperPayload;

	Purchase(String sku, String orderId, String developerPayload) {
		mSku = sku;
		mOrderId = orderId;
		mDeveloperPayload = developerPayload;
	}

	public String getSku() {
		return mSku;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	@Override
	public String toString() {
		return "Purchase " + mOrderId + " of " + mSku;
	}
}
