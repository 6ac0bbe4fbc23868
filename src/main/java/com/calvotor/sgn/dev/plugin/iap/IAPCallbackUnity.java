/*
 * Forwards store results to a Unity scene object by sending each payload string to a named
 * GameObject method through UnitySendMessage. setRecieverClass must be called first, since until
 * then the object and method names are null.
 */
package com.calvotor.sgn.dev.plugin.iap;

import com.calvotor.sgn.dev.plugin.debug.DebugLog;
import com.unity3d.player.UnityPlayer;

public class IAPCallbackUnity implements IAPCallbackInterface {

	private static String TAG = "Unity:IAP";

	private String mUnityObserver;
	private String mCbUpdateProductList;
	private String mCbPurchaseSuccess;
	private String mCbPurchaseFailure;
	private String mCbPurchaseRestore;
	private String mCbPurchaseDeferred;

	public IAPCallbackUnity() {
	}

	public void setRecieverClass(String _ObserverName, String _CbItems, String _CbSuccess, String _CbFailure,
			String _CbRestore, String _CbDeferred) {
		mUnityObserver = _ObserverName;
		mCbUpdateProductList = _CbItems;
		mCbPurchaseSuccess = _CbSuccess;
		mCbPurchaseFailure = _CbFailure;
		mCbPurchaseRestore = _CbRestore;
		mCbPurchaseDeferred = _CbDeferred;
		DebugLog.d(TAG, "Observer name = " + mUnityObserver);
	}

	@Override
	public void onUpdatedProductList(String data) {
		UnityPlayer.UnitySendMessage(mUnityObserver, mCbUpdateProductList, data);
	}

	@Override
	public void onPurchaseSuccess(String data) {
		UnityPlayer.UnitySendMessage(mUnityObserver, mCbPurchaseSuccess, data);
	}

	@Override
	public void onPurchaseFailure(String data) {
		UnityPlayer.UnitySendMessage(mUnityObserver, mCbPurchaseFailure, data);
	}
}
