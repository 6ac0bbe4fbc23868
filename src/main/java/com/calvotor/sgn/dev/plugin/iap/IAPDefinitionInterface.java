package com.calvotor.sgn.dev.plugin.iap;

/**
 * Supplies the app's in-app billing public key; an empty key leaves billing off.
 */
public interface IAPDefinitionInterface {
	String getBase64EncodedPublicKey();
}
