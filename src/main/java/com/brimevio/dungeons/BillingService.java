package com.brimevio.dungeons;

import android.content.Context;

/**
 * The gold store's link to the Google Play store; its answers go through ResponseHandler.
 *
 * There is no store here, so the talk to it is a stand-in: billing counts as supported, and every
 * purchase request is answered as dismissed by the user (RESULT_USER_CANCELED), so nothing is
 * bought. Only a test's own call to setNextPurchasePaid makes the next request end paid.
 */
public class BillingService {
    private static String sPaidOrderId;
    private static String sPaidSignedData;
    private static String sPaidSignature;

    private Context mContext;

    /** For tests only: the next purchase request ends paid as this order. */
    public static synchronized void setNextPurchasePaid(String orderId, String signedData,
            String signature) {
        sPaidOrderId = orderId;
        sPaidSignedData = signedData;
        sPaidSignature = signature;
    }

    /** A purchase request for one product. */
    public class RequestPurchase {
        public final String mProductId;

        public RequestPurchase(String productId) {
            mProductId = productId;
        }
    }

    /** A request to restore the transactions the store knows of. */
    public class RestoreTransactions {
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public boolean checkBillingSupported() {
        ResponseHandler.checkBillingSupportedResponse(true);
        return true;
    }

    /** False when the request cannot be sent, i.e. the service has no context (or is unbound). */
    public boolean requestPurchase(String productId, String developerPayload) {
        if (mContext == null) {
            return false;
        }
        RequestPurchase request = new RequestPurchase(productId);

        String orderId;
        String signedData;
        String signature;
        synchronized (BillingService.class) {
            orderId = sPaidOrderId;
            signedData = sPaidSignedData;
            signature = sPaidSignature;
            sPaidOrderId = null;
        }
        if (orderId == null) {
            ResponseHandler.responseCodeReceived(request, Consts.ResponseCode.RESULT_USER_CANCELED);
            return true;
        }

        ResponseHandler.responseCodeReceived(request, Consts.ResponseCode.RESULT_OK);
        ResponseHandler.purchaseResponse(mContext, Consts.PurchaseState.PURCHASED, productId, orderId,
                System.currentTimeMillis(), signedData + ":::" + signature);
        return true;
    }

    public void unbind() {
        mContext = null;
    }
}
