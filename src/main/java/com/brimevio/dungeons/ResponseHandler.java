package com.brimevio.dungeons;

/**
 * Routes the billing answers of BillingService to the registered PurchaseObserver. Answers that
 * arrive while no observer is registered are dropped.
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
}
