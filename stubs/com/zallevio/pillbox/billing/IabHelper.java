/*
 * Stand-in for the in-app billing helper (the Play billing service is not rebuilt). It answers
 * unpaid: setup succeeds and a purchase flow ends as a failure, with nothing paid. Only a test's
 * own call to succeedNextPurchase (package-private) makes the next purchase succeed, carrying the
 * payload that was sent with it.
 */
package com.zallevio.pillbox.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IabHelper {
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static boolean nextPurchaseSucceeds = false;
    private static int orders = 0;

    Context mContext;
    private boolean debugLogging;
    private boolean disposed;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
    }

    static void succeedNextPurchase() {
        nextPurchaseSucceeds = true;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        if (debugLogging) {
            Log.d("IabHelper", "Purchase flow for " + sku + ", request " + requestCode);
        }
        if (nextPurchaseSucceeds && !disposed) {
            nextPurchaseSucceeds = false;
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                    new Purchase(sku, "order." + (++orders), extraData));
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Nothing paid"), null);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Every flow of this stand-in ends in launchPurchaseFlow, so no result is pending.
        return false;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Consumed " + purchase.getSku()));
    }

    public void dispose() {
        disposed = true;
        mContext = null;
    }
}
