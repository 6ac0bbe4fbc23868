// Stand-in for Google's in-app billing helper: a product as the store lists it.
package com.calvotor.sgn.dev.plugin.iap.billing.util;

public class SkuDetails {
	String mSku;
	String mTitle;
	String mPrice;
	String mCurrencyCode;
	long mPriceAmountMicros;

	public SkuDetails(String sku, String title, String price, String currencyCode, long priceAmountMicros) {
		mSku = sku;
		mTitle = title;
		mPrice = price;
		mCurrencyCode = currencyCode;
		mPriceAmountMicros = priceAmountMicros;
	}

	public String getSku() { return mSku; }
	public String getTitle() { return mTitle; }
	public String getPrice() { return mPrice; }
	public String getCurrencyCode() { return mCurrencyCode; }
	public long getPriceAmountMicros() { return mPriceAmountMicros; }
}
