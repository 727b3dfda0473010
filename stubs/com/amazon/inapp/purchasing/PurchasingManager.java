// Stand-in for the Amazon in-app purchasing SDK (com.amazon.inapp.purchasing.PurchasingManager),
// not rebuilt: there is no store here. A purchase request is answered FAILED unless a test has
// called setNextPurchasePaid.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public final class PurchasingManager {
	private static BasePurchasingObserver sObserver;
	private static String sPaidUserId;
	private static String sPaidToken;

	private PurchasingManager() {
	}

	public static void registerObserver(BasePurchasingObserver observer) {
		sObserver = observer;
	}

	/** For tests only: the next purchase request succeeds for userId with this purchase token. */
	public static synchronized void setNextPurchasePaid(String userId, String purchaseToken) {
		sPaidUserId = userId;
		sPaidToken = purchaseToken;
	}

	/** The answer is posted to the registered observer on the main looper; returns the request id. */
	public static String initiatePurchaseRequest(String sku) {
		final PurchaseResponse response;
		synchronized (PurchasingManager.class) {
			if (sPaidToken != null) {
				response = new PurchaseResponse(sPaidUserId, new Receipt(sku, sPaidToken),
						PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL);
			} else {
				response = new PurchaseResponse(null, null, PurchaseResponse.PurchaseRequestStatus.FAILED);
			}
			sPaidUserId = null;
			sPaidToken = null;
		}
		final BasePurchasingObserver observer = sObserver;
		if (observer != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					observer.onPurchaseResponse(response);
				}
			});
		}
		return UUID.randomUUID().toString();
	}
}
