/*
 * Forwards billing events to Unity by calling UnitySendMessage with a stored game object name, a
 * stored method name and the event's data string. setRecieverClass must run first, and the targets
 * belong to each instance.
 */
package com.calvotor.sgn.dev.plugin.pref;

import com.calvotor.sgn.dev.plugin.debug.DebugLog;
import com.calvotor.sgn.dev.plugin.iap.IAPCallbackInterface;
import com.unity3d.player.UnityPlayer;

public class IAPCallbackUnity implements IAPCallbackInterface {
    private static String TAG = "Unity:IAP";
    
    private String mUnityObserver;
    
    private String mCbUpdateProductList;
    private String mCbPurchaseSuccess;
    private String mCbPurchaseFailure;
    private String mCbPurchaseRestore;
    private String mCbPurchaseDeferred;

    /**
     * Stores the target object and one method name per event, replacing any set before, then logs
     * the object name.
     */
    public void setRecieverClass(String unityObserver, String callbackUpdateProductList, String callbackPurchaseSuccess, String callbackPurchaseFailure, String callbackPurchaseRestore, String callbackPurchaseDeferred) {
        mUnityObserver = unityObserver;

        mCbUpdateProductList = callbackUpdateProductList;
        mCbPurchaseSuccess = callbackPurchaseSuccess;
        mCbPurchaseFailure = callbackPurchaseFailure;
        mCbPurchaseRestore = callbackPurchaseRestore;
        mCbPurchaseDeferred = callbackPurchaseDeferred;
        DebugLog.d(TAG,"Observer name = "+mUnityObserver);
    }

    @Override
    public void onUpdatedProductList(String data) {
        // Sends data unchanged to the method named for product-list updates; the two purchase
        // methods below follow the same pattern with their own names.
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
