package com.zallevio.pillbox.billing;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zallevio.pillbox.base.Global;
import com.zallevio.pillbox.base.MainApplication;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Donation purchase through IabHelper for one activity. Call dispose when done and pass activity
 * results to onActivityResult.
 */
public class Billing {
	static final String SKU_DONATION = "donation";
	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;
	private String mPayload;
	/**
	 * Becomes true only when setup fails. While setup is still pending, CheckServiceOk reports
	 * true.
	 */
	private Boolean sin_servicio = false;

	public Billing(Activity activity) {
		this.activity = activity;
		// Create the helper, passing it our context and the public key to verify signatures with
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		mHelper = new IabHelper(activity, base64EncodedPublicKey);

		if (mHelper != null) {
			// enable debug logging only in debuggable builds
			if ((activity.getApplicationInfo().flags & 2) == 0) {
				mHelper.enableDebugLogging(false);
			} else {
				mHelper.enableDebugLogging(true);
			}

			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						// Setup failed, billing is not available
						sin_servicio = true;
						Log.w("Pebble Pillbox Billing", "Problem setting up in-app billing: " + result);
						return;
					}
				}
			});
		}
	}

	IabHelper mHelper;
	Activity activity;

	public boolean CheckServiceOk() {
		return !sin_servicio;
	}

	public void onDonateButtonClicked() {
		if (mHelper != null) {
    		// 130 random bits in base 32, about 26 characters. A new payload is made on every
    		// click, and only the latest one is accepted on return.
    		mPayload = new BigInteger(130, new SecureRandom()).toString(32);
			mHelper.launchPurchaseFlow(activity, SKU_DONATION, RC_REQUEST, mPurchaseFinishedListener, mPayload);
		}
	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			if (result.isFailure()) {
				Log.w("Pebble Pillbox Billing", "Error purchasing: " + result);
				return;
			} else if (!verifyDeveloperPayload(purchase)) {
				Log.w("Pebble Pillbox Billing", "Error purchasing. Authenticity verification failed.");
				return;
			}

			if (purchase.getSku().equals(SKU_DONATION)) {
				// store the donation, report it and consume the purchase
				final SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance().getApplicationContext()).edit();
				spe.putBoolean("donation", true);
				spe.commit();				
				Global.donation = true;
				Global.sendAnalyticsEvent("vending", "purchase", "donation");
				// Fixed revenue of 0.99, reported in EUR by sendAnalyticsVending.
				Global.sendAnalyticsVending(purchase.getOrderId(), "donation", "donation", 0.99);
				// Consuming lets the same product be bought again.
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
		}
	};

	/**
	 * Depends on mPayload set by onDonateButtonClicked in this instance.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();
		// the payload must match the one sent when the purchase flow was launched
        return mPayload.equals(payload);
	}

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;
		}
	};

	public void dispose() {
		if (mHelper != null) {
			if (sin_servicio) {
				mHelper.mContext = null;
			}

			mHelper.dispose();
			// Null marks this object disposed. The listeners and onActivityResult check for it.
			mHelper = null;
		}
	}

	/**
	 * Returns true only when the helper is alive and recognizes the request.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return (mHelper != null) && (mHelper.handleActivityResult(requestCode, resultCode, data));
	}
}
