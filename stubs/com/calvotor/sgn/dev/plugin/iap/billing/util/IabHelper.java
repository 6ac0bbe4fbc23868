// Stand-in for Google's in-app billing helper (the billing service's client; the store itself is
// not part of this project). The store it talks to answers unpaid: it lists no products, holds no
// purchases, and a purchase flow ends unpaid. Only a test's own call to addProduct,
// addOwnedPurchase or setPaying changes that. Results reach the listeners on the main thread,
// as the real helper's do.
package com.calvotor.sgn.dev.plugin.iap.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

	private static final Map<String, SkuDetails> sProducts = new LinkedHashMap<String, SkuDetails>();
	private static final List<Purchase> sOwned = new ArrayList<Purchase>();
	private static boolean sPaying = false;

	/** Test use only: the store lists this product. */
	public static synchronized void addProduct(SkuDetails details) {
		sProducts.put(details.getSku(), details);
	}

	/** Test use only: the store holds this purchase, not yet consumed. */
	public static synchronized void addOwnedPurchase(Purchase purchase) {
		sOwned.add(purchase);
	}

	/** Test use only: purchase flows end paid while this is true. */
	public static synchronized void setPaying(boolean paying) {
		sPaying = paying;
	}

	/** Test use only: back to an empty, unpaid store. */
	public static synchronized void reset() {
		sProducts.clear();
		sOwned.clear();
		sPaying = false;
	}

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

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mSetupDone = false;
	private int mRequestCode;
	private String mPurchasingSku;
	private String mPurchasingPayload;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * The key is ignored, so no purchase signature is ever checked; the real helper verifies each
	 * purchase with it.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		mSetupDone = true;
		// Calls back at once on the caller's thread; the real helper calls back only after the
		// billing service is bound.
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void dispose() {
		mSetupDone = false;
	}

	private void checkSetupDone(String operation) {
		if (!mSetupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	public void queryInventoryAsync(boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		final Inventory inv = new Inventory();
		synchronized (IabHelper.class) {
			inv.mPurchases.addAll(sOwned);
			if (querySkuDetails && moreSkus != null) {
				for (String sku : moreSkus) {
					if (sProducts.containsKey(sku)) {
						inv.mSkuMap.put(sku, sProducts.get(sku));
					}
				}
			}
		}
		mHandler.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
			}
		});
	}

	/** Opens the store's buy screen; its answer comes back through handleActivityResult. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		checkSetupDone("launchPurchaseFlow");
		mRequestCode = requestCode;
		mPurchasingSku = sku;
		mPurchasingPayload = extraData;
		mPurchaseListener = listener;
		// Starts a plain activity for ACTION_PURCHASE; the real helper launches the buy intent
		// sender the billing service hands out.
		act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", sku), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		boolean paid;
		synchronized (IabHelper.class) {
			paid = sPaying && resultCode == Activity.RESULT_OK;
		}
		if (!paid) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not paid."), null);
			return true;
		}
		Purchase purchase = new Purchase(mPurchasingSku, mPurchasingPayload);
		synchronized (IabHelper.class) {
			sOwned.add(purchase);
		}
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkSetupDone("consume");
		final boolean owned;
		synchronized (IabHelper.class) {
			owned = sOwned.remove(purchase);
		}
		mHandler.post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, owned
						? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
						: new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
			}
		});
	}
}
