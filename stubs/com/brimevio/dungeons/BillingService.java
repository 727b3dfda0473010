// Stand-in for the Google Play store's billing service (not a rebuild of it): billing counts as
// supported, and every purchase request is answered as dismissed by the user, so nothing is bought.
package com.brimevio.dungeons;

import android.content.Context;

/**
 * The gold store's link to the store; its answers go through ResponseHandler. Every purchase
 * request is answered RESULT_USER_CANCELED.
 */
public class BillingService {
    private Context mContext;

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
        ResponseHandler.responseCodeReceived(new RequestPurchase(productId),
                Consts.ResponseCode.RESULT_USER_CANCELED);
        return true;
    }

    public void unbind() {
        mContext = null;
    }
}
