// Stand-in for the Google Play in-app billing helper (com.android.vending.billing.IabHelper), which
// is not served. Own code written from PaymentManagerGooglePlay's calls. It plays the billing
// service too: setup succeeds, an inventory query answers a price for each SKU asked and the
// purchases owned and not yet consumed, consuming an owned purchase succeeds. The purchase flow
// starts the purchase screen with startActivityForResult(requestCode); that screen answers unpaid
// (RESPONSE_CODE 1) unless a test called testMakeNextPurchaseSucceed, and the answer comes back
// through the activity's onActivityResult into handleActivityResult. Its answer is kept in
// purchaseScreenResult (to be returned with Activity.RESULT_OK). Callbacks run on the main looper.
// The store side holds one RSA key pair made at run time, standing for the app's store key: it
// signs each purchase's JSON (SHA1withRSA, Base64), and storePublicKey() is its public half (X.509,
// Base64), which the game server stand-in hands out on pay/google/getkey. The helper verifies each
// purchase with the key its constructor got: one that fails is answered -1003 and not handed on
// in the purchase flow, and left out of the inventory.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	/** Action of the intent that opens the purchase screen. */
	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
	/** The price the billing stand-in gives every SKU. */
	public static final String SKU_PRICE = "US$0.99";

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

	// The billing service's side, shared by every helper.
	private static final List<Purchase> sOwned = new ArrayList<Purchase>();
	private static boolean sNextPurchasePaid;
	private static int sOrderCount;
	private static KeyPair sStoreKey;
	/** What the purchase screen opened last answers; the screen closes with Activity.RESULT_OK. */
	public static Intent purchaseScreenResult;

	/** Test call: the next purchase flow is paid, and its purchase is owned until consumed. */
	public static synchronized void testMakeNextPurchaseSucceed() {
		sNextPurchasePaid = true;
	}

	/** Test call: leaves an owned, not consumed purchase of sku, as a paid but undelivered order would. */
	public static synchronized Purchase testAddOwnedPurchase(String sku) {
		Purchase p = newPurchase(sku, "");
		sOwned.add(p);
		return p;
	}

	/** Test call: forgets every owned purchase and a pending paid purchase. */
	public static synchronized void testReset() {
		sOwned.clear();
		sNextPurchasePaid = false;
		purchaseScreenResult = null;
	}

	/** The public half of the store's key for this app (X.509, Base64), as the store gives it to the game's server. */
	public static String storePublicKey() {
		return Base64.getEncoder().encodeToString(storeKey().getPublic().getEncoded());
	}

	private static synchronized KeyPair storeKey() {
		if (sStoreKey == null) {
			try {
				KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
				gen.initialize(2048);
				sStoreKey = gen.generateKeyPair();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return sStoreKey;
	}

	private static Purchase newPurchase(String sku, String payload) {
		try {
			JSONObject o = new JSONObject();
			o.put("orderId", "GPA.0000-" + (++sOrderCount));
			o.put("productId", sku);
			o.put("purchaseTime", System.currentTimeMillis());
			o.put("purchaseState", 0);
			o.put("developerPayload", payload);
			o.put("purchaseToken", UUID.randomUUID().toString());
			String json = o.toString();
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(storeKey().getPrivate());
			signer.update(json.getBytes(StandardCharsets.UTF_8));
			return new Purchase("inapp", json, Base64.getEncoder().encodeToString(signer.sign()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static synchronized boolean owns(String sku) {
		for (Purchase p : sOwned) {
			if (p.getSku().equals(sku)) return true;
		}
		return false;
	}

	private static synchronized boolean removeOwned(Purchase purchase) {
		for (Purchase p : sOwned) {
			if (p.getToken().equals(purchase.getToken())) {
				sOwned.remove(p);
				return true;
			}
		}
		return false;
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final String mPublicKey;
	private boolean mSetupDone;
	private boolean mDisposed;
	private String mAsyncOperation;
	private int mRequestCode;
	private String mPurchasingItemType;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mPublicKey = base64PublicKey;
	}

	/** Whether the purchase's JSON was signed with the private half of the key this helper was given. */
	private boolean verifyPurchase(Purchase purchase) {
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.getDecoder().decode(mPublicKey))));
			verifier.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.getDecoder().decode(purchase.getSignature()));
		} catch (Exception e) {
			// a key or signature that can't be read verifies nothing
			return false;
		}
	}

	/**
	 * Setup here always answers OK on a later main-loop turn and binds no service, while the real
	 * helper binds the billing service and can report billing as unavailable.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
		mHandler.post(new Runnable() {
			public void run() {
				if (mDisposed) return;
				mSetupDone = true;
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		final Inventory inv = new Inventory();
		synchronized (IabHelper.class) {
			for (Purchase p : sOwned) {
				if (verifyPurchase(p)) inv.addPurchase(p);
			}
		}
		// Here only the SKUs in moreSkus get details, while the real helper also asks for details
		// of the SKUs of owned purchases.
		if (querySkuDetails && moreSkus != null) {
			for (String sku : moreSkus) inv.addSkuDetails(new SkuDetails(sku, SKU_PRICE));
		}
		mHandler.post(new Runnable() {
			public void run() {
				flagEndAsync();
				if (!mDisposed)
					listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");
		mRequestCode = requestCode;
		mPurchasingItemType = itemType;
		mPurchaseListener = listener;
		Intent answer = new Intent();
		synchronized (IabHelper.class) {
			// Here an owned SKU still opens the purchase screen and answers 7 through
			// handleActivityResult, while the real helper answers 7 to the listener at once and
			// starts no screen.
			if (owns(sku)) {
				answer.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
			} else if (sNextPurchasePaid) {
				sNextPurchasePaid = false;
				Purchase p = newPurchase(sku, extraData);
				sOwned.add(p);
				answer.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
				answer.putExtra(RESPONSE_INAPP_PURCHASE_DATA, p.getOriginalJson());
				answer.putExtra(RESPONSE_INAPP_SIGNATURE, p.getSignature());
			} else {
				answer.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
			}
			purchaseScreenResult = answer;
		}
		act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", sku), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		flagEndAsync();
		// Null data or any result code but RESULT_OK gives -1005 here, while the real helper
		// answers null data with -1002 and result codes other than RESULT_OK and RESULT_CANCELED
		// with -1006.
		if (resultCode != Activity.RESULT_OK || data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
			return true;
		}
		int code = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		if (code != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(code, "Problem purchasing item."), null);
			return true;
		}
		Purchase purchase;
		try {
			purchase = new Purchase(mPurchasingItemType, data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA),
					data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
		} catch (JSONException | NullPointerException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			return true;
		}
		if (!verifyPurchase(purchase)) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
					"Signature verification failed for sku " + purchase.getSku()), null);
			return true;
		}
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkSetupDone("consume");
		flagStartAsync("consume");
		final boolean owned = removeOwned(purchase);
		mHandler.post(new Runnable() {
			public void run() {
				flagEndAsync();
				if (mDisposed) return;
				listener.onConsumeFinished(purchase, owned
						? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
						: new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Error consuming sku " + purchase.getSku()));
			}
		});
	}

	public void dispose() {
		mSetupDone = false;
		mDisposed = true;
		mPurchaseListener = null;
	}

	/**
	 * Here codes 2 to 6 and the helper's other negative codes read as ":Unknown", while the real
	 * helper's tables name each of them.
	 */
	public static String getResponseDesc(int code) {
		switch (code) {
		case BILLING_RESPONSE_RESULT_OK: return "0:OK";
		case BILLING_RESPONSE_RESULT_USER_CANCELED: return "1:User Canceled";
		case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "7:Item Already Owned";
		case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "8:Item not owned";
		case IABHELPER_BAD_RESPONSE: return "-1002:Bad response received";
		case IABHELPER_VERIFICATION_FAILED: return "-1003:Purchase signature verification failed";
		case IABHELPER_USER_CANCELLED: return "-1005:User cancelled";
		default: return code + ":Unknown";
		}
	}

	private void checkSetupDone(String operation) {
		if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
	}

	private void flagStartAsync(String operation) {
		if (mAsyncOperation != null)
			throw new IllegalStateException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		mAsyncOperation = operation;
	}

	private void flagEndAsync() {
		mAsyncOperation = null;
	}
}
