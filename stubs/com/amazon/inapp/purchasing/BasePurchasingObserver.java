// Stand-in for the Amazon in-app purchasing SDK (com.amazon.inapp.purchasing), not rebuilt: the
// observer base class whose callbacks PurchasingManager calls.
package com.amazon.inapp.purchasing;

import android.content.Context;

public class BasePurchasingObserver {
	public BasePurchasingObserver(Context context) {
	}

	public void onSdkAvailable(boolean isSandboxMode) {
	}

	public void onPurchaseResponse(PurchaseResponse response) {
	}

	public void onItemDataResponse(ItemDataResponse response) {
	}
}
