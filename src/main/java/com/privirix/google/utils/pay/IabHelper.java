/*
 * Wraps the in-app billing service (API version 3) for one-time items. startSetup binds the
 * store's service and reports whether billing is supported. Once connected, the query, purchase
 * and consume calls use the mService it stored. queryInventoryAsync and consumeAsync make their
 * service calls on a new thread and post results back through mHandler. launchPurchaseFlow opens
 * the store's buy screen, and the host must pass the matching activity result to
 * handleActivityResult, which checks the signature against the stored public key before forwarding
 * the purchase to the delegate. disposeWhenFinished unbinds and drops any pending purchase
 * listener.
 */
package com.privirix.google.utils.pay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.privirix.sdk.en.ENDelegate;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Play应用内结算(API 3)的帮助类; 回调都在主线程
 */
public class IabHelper {
	/**
	 * Store response codes this helper checks or produces. IabResult treats only 0 as success, and
	 * 6 is also used here for any local exception.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final String ITEM_TYPE_INAPP = "inapp";
	static final String TAG = "IabHelper";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	Context mContext;
	String mSignatureBase64;
	ENDelegate mDelegate;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	boolean mDebugLog = false;
	/**
	 * Request code of the purchase flow in progress. handleActivityResult claims a result only
	 * when its code matches this while mPurchaseListener is set.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;
	/**
	 * Main-looper handler, so results from the background threads reach listeners on the UI
	 * thread.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());

	public IabHelper(Context ctx, String base64PublicKey, ENDelegate delegate) {
		// The application context is kept so binding and unbinding are not tied to the lifetime of
		// a passed activity.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
		mDelegate = delegate;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	void logDebug(String msg) {
		if (mDebugLog) Log.d(TAG, msg);
	}

	/**
	 * The listener is called from onServiceConnected with the isBillingSupported code, or directly
	 * with code 3 when bindService returns false.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// The connection stays registered after a disconnect, so disposeWhenFinished still
				// unbinds it; calls made in between see a null service.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				logDebug("Billing service connected.");
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					// A thrown remote call is reported as code 6 rather than propagated, so the
					// listener is still called after connecting.
					response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (Exception e) {
					response = BILLING_RESPONSE_RESULT_ERROR;
				}
				listener.onIabSetupFinished(new IabResult(response, "Setup of in-app billing v3"));
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the store package makes the bind intent explicit.
		serviceIntent.setPackage("com.android.vending");
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			// Cleared so that disposeWhenFinished does not unbind a connection that was never
			// bound.
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/**
	 * Can be called after a failed setup, since the connection is null-checked. Dropping the
	 * purchase listener makes handleActivityResult ignore a late result.
	 */
	public void disposeWhenFinished() {
		logDebug("Disposing.");
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public IInAppBillingService getBillingService() {
		return mService;
	}

	/**
	 * Only the querySkuDetails path contacts the store, fetching details for moreItemSkus. With
	 * false, the listener gets an empty inventory and code 0.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
			final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				try {
					if (querySkuDetails) {
						Bundle querySkus = new Bundle();
						querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreItemSkus));
						Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
						// A non-zero RESPONSE_CODE leaves the inventory empty and passes the
						// store's code through.
						int response = skuDetails.getInt("RESPONSE_CODE");
						if (response != BILLING_RESPONSE_RESULT_OK) {
							result = new IabResult(response, "Error refreshing inventory (querying prices of items).");
						} else {
							// A duplicate productId overwrites the earlier entry. A parse failure
							// drops to the catch as code 6, and entries already added are kept.
							for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
								SkuDetails d = new SkuDetails(json);
								logDebug("Got sku details: " + d);
								inv.mSkuMap.put(d.getSku(), d);
							}
						}
					}
				} catch (Exception e) {
					result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error refreshing inventory: " + e);
				}
				// Copied into a final local because the anonymous runnable can only capture
				// effectively final variables.
				final IabResult finalResult = result;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}).start();
	}

	/**
	 * Failures before the buy screen opens call the listener directly on the caller's thread with
	 * a null purchase. Otherwise the outcome arrives later through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData) {
		try {
			logDebug("Constructing buy intent for " + sku);
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Set only after a buy intent is obtained, just before the screen starts, so
			// handleActivityResult matches against this flow's request code.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to send intent: " + e), null);
		}
	}

	/**
	 * Returns false for results that do not belong to the current flow. Otherwise the listener is
	 * taken and cleared first, so the same flow is not reported twice.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		// A missing data intent counts as error 6, and a missing RESPONSE_CODE extra defaults to
		// 0. For example, RESULT_CANCELED with no extra gives 0, which the next check turns into 1
		// (user canceled).
		int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra("RESPONSE_CODE", 0);
		if (resultCode != Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			response = BILLING_RESPONSE_RESULT_USER_CANCELED;
		}
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
			return true;
		}
		// Reached only with response 0, which requires a non-null data intent.
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		logDebug("Purchase data: " + purchaseData);
		try {
			// Parsing, key decoding and verification can all throw. Each ends in the catch as
			// error 6 with a null purchase.
			Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
			if (!verifyPurchase(purchaseData, dataSignature)) {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Signature verification failed"), null);
				return true;
			}
			// Forwarded to the delegate only after the signature checks out, and before the
			// listener hears of success.
			mDelegate.sendPurchaseResultAsync(purchaseData, dataSignature);
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} catch (Exception e) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Purchase verification failed: " + e), null);
		}
		return true;
	}

	/**
	 * Decodes the stored X.509 RSA public key and checks the SHA1withRSA signature over the UTF-8
	 * bytes of the purchase JSON exactly as received. Malformed key or signature data throws
	 * rather than returning false.
	 */
	boolean verifyPurchase(String signedData, String signature) throws Exception {
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initVerify(key);
		sig.update(signedData.getBytes("UTF-8"));
		return sig.verify(Base64.decode(signature, Base64.DEFAULT));
	}

	/**
	 * Consumes by the purchase's token on a new thread. An exception becomes code 6; otherwise the
	 * store's code is passed to the listener on the main looper.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int response;
				try {
					response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
				} catch (Exception e) {
					response = BILLING_RESPONSE_RESULT_ERROR;
				}
				final IabResult result = new IabResult(response, "Consuming " + purchase.getToken());
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}
}
