// Stand-in for Google's in-app billing helper: a purchase, with its order JSON and a signature
// made on this machine.
package com.calvotor.sgn.dev.plugin.iap.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Purchase {
	String mSku;
	String mDeveloperPayload;
	String mOriginalJson;
	String mSignature;

	public Purchase(String sku, String developerPayload) {
		mSku = sku;
		mDeveloperPayload = developerPayload;
		try {
			JSONObject json = new JSONObject();
			json.put("orderId", UUID.randomUUID().toString());
			json.put("productId", sku);
			json.put("purchaseTime", System.currentTimeMillis());
			json.put("developerPayload", developerPayload);
			json.put("purchaseToken", UUID.randomUUID().toString());
			mOriginalJson = json.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		// A random UUID, not a store signature over the order JSON.
		mSignature = UUID.randomUUID().toString();
	}

	public String getSku() { return mSku; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }

	@Override
	public String toString() {
		return "PurchaseInfo:" + mOriginalJson;
	}
}
