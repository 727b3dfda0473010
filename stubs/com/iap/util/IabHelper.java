// Stand-in for Google Play in-app billing's helper (com.iap.util.IabHelper), not rebuilt: there is
// no store here. Setup succeeds, the inventory holds no purchase, consuming succeeds, and a purchase
// flow ends unpaid (user cancelled) unless a test has called setNextPurchasePaid.
package com.iap.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Every answer is posted to the main looper, as the store's answers would arrive. */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** Thrown when an asynchronous call is made while another one has not finished. */
	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	private static String sPaidOrderId;
	private static String sPaidPayload;

	/**
	 * For tests only: the next purchase flow ends paid, as order orderId carrying developerPayload
	 * (the callers read it as "signed data:::signature").
	 */
	public static synchronized void setNextPurchasePaid(String orderId, String developerPayload) {
		sPaidOrderId = orderId;
		sPaidPayload = developerPayload;
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private String mAsyncOperation;
	private boolean mDisposed;

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mHandler.post(new Runnable() {
			public void run() {
				if (!mDisposed) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
				}
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		startAsync("refresh inventory");
		mHandler.post(new Runnable() {
			public void run() {
				mAsyncOperation = null;
				if (!mDisposed) {
					listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
				}
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
		startAsync("consume");
		mHandler.post(new Runnable() {
			public void run() {
				mAsyncOperation = null;
				if (!mDisposed) {
					listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
				}
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
		startAsync("launchPurchaseFlow");
		final Purchase paid;
		synchronized (IabHelper.class) {
			paid = (sPaidOrderId != null) ? new Purchase(sku, sPaidOrderId, sPaidPayload) : null;
			sPaidOrderId = null;
			sPaidPayload = null;
		}
		mHandler.post(new Runnable() {
			public void run() {
				mAsyncOperation = null;
				if (mDisposed) {
					return;
				}
				if (paid != null) {
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), paid);
				} else {
					listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
				}
			}
		});
	}

	public void disposeWhenFinished() {
		mDisposed = true;
	}

	private void startAsync(String operation) throws IabAsyncInProgressException {
		if (mAsyncOperation != null) {
			throw new IabAsyncInProgressException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
	}
}
