package com.brimevio.dungeons;

import android.content.Context;

/**
 * Routes the billing answers of BillingService to the registered PurchaseObserver. A purchase
 * state change is stored in the PurchaseDatabase before the observer hears of it, so an order
 * whose verification never reaches the game server is sent again later (see
 * GoldStoreAdapter.ensureAllRequestsVerified). Answers that arrive while no observer is registered
 * reach only the database.
 */
public class ResponseHandler {
    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    /** Only the registered observer unregisters itself. */
    public static synchronized void unregister(PurchaseObserver observer) {
        if (sPurchaseObserver == observer) {
            sPurchaseObserver = null;
        }
    }

    private static synchronized PurchaseObserver getObserver() {
        return sPurchaseObserver;
    }

    public static void checkBillingSupportedResponse(boolean supported) {
        PurchaseObserver observer = getObserver();
        if (observer != null) {
            observer.postBillingSupported(supported);
        }
    }

    public static void responseCodeReceived(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode) {
        PurchaseObserver observer = getObserver();
        if (observer != null) {
            observer.postRequestPurchaseResponse(request, responseCode);
        }
    }

    /**
     * developerPayload is the order's "signed data:::signature", which the verification call to
     * the game server splits.
     */
    public static void purchaseResponse(Context context, Consts.PurchaseState purchaseState,
            String productId, String orderId, long purchaseTime, String developerPayload) {
        PurchaseDatabase db = new PurchaseDatabase(context);
        try {
            db.updatePurchase(orderId, productId, purchaseState, purchaseTime, developerPayload);
        } finally {
            db.close();
        }

        PurchaseObserver observer = getObserver();
        if (observer != null) {
            observer.postPurchaseStateChange(purchaseState, productId, orderId, purchaseTime,
                    developerPayload);
        }
    }
}
