// Stand-in for Google's in-app billing helper: the products and owned purchases a query found.
package com.calvotor.sgn.dev.plugin.iap.billing.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	/**
	 * A list, so two purchases of one sku both show; the real class keys purchases by sku.
	 */
	List<Purchase> mPurchases = new ArrayList<Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchases);
	}
}
