// Stand-in for the Amazon in-app purchasing SDK (com.amazon.inapp.purchasing), not rebuilt: the
// answer to a purchase request.
package com.amazon.inapp.purchasing;

public class PurchaseResponse {
	public enum PurchaseRequestStatus {
		SUCCESSFUL, FAILED
	}

	private final String mUserId;
	private final Receipt mReceipt;
	private final PurchaseRequestStatus mStatus;

	PurchaseResponse(String userId, Receipt receipt, PurchaseRequestStatus status) {
		mUserId = userId;
		mReceipt = receipt;
		mStatus = status;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return mStatus;
	}

	/** Null unless the purchase succeeded. */
	public Receipt getReceipt() {
		return mReceipt;
	}

	public String getUserId() {
		return mUserId;
	}
}
