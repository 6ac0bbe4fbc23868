/*
 * Three callbacks that deliver purchase outcomes, each as one String.
 */
package com.calvotor.sgn.dev.plugin.iap;

/**
 * Receives InAppPurchase's results.
 */
public interface IAPCallbackInterface {
	void onUpdatedProductList(String data);
	void onPurchaseSuccess(String data);
	void onPurchaseFailure(String data);
}
