/*
 * Wraps the in-app billing helper as a single shared plugin object that the host framework drives
 * through its create, resume and activity-result callbacks. On create, the public key from the
 * definition sets up the helper, builds the owned-purchase map and the consume queue, and starts a
 * background consumer thread. getItemDetails queries the inventory; the inventory listener loads
 * owned purchases into the map and sends a URL-encoded JSON product list to the callback, which
 * enables payments. StartPurchase launches the store flow, whose result comes back through
 * handleActivityResult to the purchase listener and is stored under its payload string.
 * consumePurchase queues a stored purchase; the worker consumes one per polling period, and the
 * consume listener then removes it from the map.
 */
package com.calvotor.sgn.dev.plugin.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.calvotor.sgn.dev.plugin.CallbackHandleActivityResult;
import com.calvotor.sgn.dev.plugin.CallbackOnCreate;
import com.calvotor.sgn.dev.plugin.CallbackOnResume;
import com.calvotor.sgn.dev.plugin.DefinitionFactoryInterface;
import com.calvotor.sgn.dev.plugin.FrameworkHook;
import com.calvotor.sgn.dev.plugin.debug.DebugLog;
import com.calvotor.sgn.dev.plugin.iap.billing.util.Base64;
import com.calvotor.sgn.dev.plugin.iap.billing.util.IabHelper;
import com.calvotor.sgn.dev.plugin.iap.billing.util.IabResult;
import com.calvotor.sgn.dev.plugin.iap.billing.util.Inventory;
import com.calvotor.sgn.dev.plugin.iap.billing.util.Purchase;
import com.calvotor.sgn.dev.plugin.iap.billing.util.SkuDetails;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class InAppPurchase implements CallbackOnCreate, CallbackOnResume, CallbackHandleActivityResult
{

    /**
     * Log tag passed to every DebugLog call in this class.
     */
    private static String TAG = "IAPPlugin";
    /**
     * Product ids from the latest getItemDetails call, replaced on each call; the inventory
     * listener reads them to pick which SKU details go into the product JSON.
     */
    private List<String> mPid_list = new ArrayList<String>();

    /**
     * Milliseconds the consumer thread sleeps between queue checks, so at 1000 it consumes at most
     * one queued purchase per second.
     */
    private int purchase_polling_period;

    /**
     * Loop condition for the consumer thread; the worker keeps polling while this is false.
     */
    private boolean m_consume_sync_terminate;
    private Boolean m_consume_sync_started;

    private Context mContext;
    private Activity mActivity;
    private IAPCallbackInterface mCallback;
    private IAPDefinitionInterface mDefinition;
    private String mUnityObserver;
    /**
     * True only after an inventory query has built and delivered the product list; onCreate resets
     * it to false.
     */
    private boolean canPayment;

    private IabHelper mHelper;
    /**
     * The finish listener reports mPayloadContents, so each result is tied to whatever the latest
     * StartPurchase call stored.
     */
    private String mSku;
    private String mPayloadContents;
    /**
     * FIFO queue of purchases waiting to be consumed, guarded by its own monitor and shared
     * between consumePurchase and the worker thread.
     */
    private List<Purchase> m_purchase_list;
    /**
     * Owned, not yet consumed purchases keyed by payload string; the linked map keeps insertion
     * order so getPurchaseID indexes stay stable until the map changes.
     */
    private Map<String, Purchase> mPurchase;

    /**
     * Request code given to launchPurchaseFlow; the helper's handleActivityResult matches returned
     * results on it.
     */
    static final int RC_REQUEST = 10001;

    private static InAppPurchase m_instance = null;

    /**
     * Later calls return the existing object and ignore their framework argument.
     */
    public static InAppPurchase Create(FrameworkHook framework)
    {
        if (m_instance == null)
            m_instance = new InAppPurchase(framework);
        return m_instance;
    }

    /**
     * Clearing the field lets a later Create build a fresh object, which registers its callbacks
     * again.
     */
    public static void Destroy()
    {
        if (m_instance != null)
            m_instance.dispose();
        m_instance = null;
    }

    public static InAppPurchase Instance()
    {
        return m_instance;
    }

    /**
     * Definition and callback come from the passed framework's factory, while the callbacks are
     * registered on the hook returned by FrameworkHook.Instance().
     */
    private InAppPurchase(FrameworkHook framework)
    {
        purchase_polling_period = 1000;
        m_consume_sync_terminate = false;
        m_consume_sync_started = false;
        mActivity = framework.getActivity();
        mContext = mActivity.getApplicationContext();
        mDefinition = framework.getDefinitionFactory().getIAPDefinition();
        mCallback = framework.getDefinitionFactory().getIAPCallback();
        FrameworkHook.Instance()
                .addCallbackOnCreate(this)
                .addCallbackOnResume(this)
                .addCallbackHandleActivityResult(this);
    }

    /**
     * Each worker cycle locks the queue, consumes at most its head item, then sleeps outside the
     * lock so consumePurchase can enqueue during the sleep; three queued purchases take about
     * three seconds.
     */
    private void StartConsumeASyncOperation()
    {
        // The lock is the Boolean object held in the field, and the assignment below and the
        // worker's final assignment swap that object, so callers that arrive after a swap can lock
        // a different monitor. The early return is what keeps a second call from starting a
        // second consumer thread.
        synchronized (m_consume_sync_started) {
            if (m_consume_sync_started) return;
            m_consume_sync_started = true;
            new Thread(new Runnable()
            {
                public void run()
                {
                    do {
                        synchronized (m_purchase_list) {
                            try {
                                if (m_purchase_list.size() > 0) {
                                    Purchase p = m_purchase_list.get(0);

                                    // If consumeAsync throws IllegalStateException, the remove
                                    // below is skipped, so the same head item is retried next
                                    // cycle; otherwise the purchase leaves the queue at once but
                                    // stays in mPurchase until onConsumeFinished.
                                    mHelper.consumeAsync(p, mOnConsumeFinishedListener);
                                    m_purchase_list.remove(0);
                                    DebugLog.d(TAG, "Consume: " + p.getDeveloperPayload());
                                }
                            } catch (IllegalStateException e) {

                            }

                        }
                        try {
                            Thread.sleep(purchase_polling_period);
                        } catch (InterruptedException e) {

                        }
                    } while (!m_consume_sync_terminate);
                    // Clearing the flag after the loop ends lets a later call start a new worker.
                    m_consume_sync_started = false;
                }
            }).start();

        }
    }

    private void IabHelperSetup(String base64EncodedPublicKey)
    {
        // mHelper は共通利用で
        mHelper = new IabHelper(mContext, base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);

        // Setup finishes asynchronously and its listener only logs a failure, so the map, queue
        // and worker below are created whatever the setup result.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            @Override
            public void onIabSetupFinished(IabResult result)
            {
                if (!result.isSuccess()) {
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }
            }
        });
        mPurchase = new LinkedHashMap<String, Purchase>();

        // 購入済みの未Consumeのリストを初期化
        m_purchase_list = new ArrayList<Purchase>();
        m_purchase_list.clear();
        StartConsumeASyncOperation();

    }

    private void dispose()
    {
        DebugLog.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            mHelper.dispose();
        }
        mHelper = null;
    }

    /**
     * Owned purchases are keyed by payload, so one with a repeated payload overwrites the earlier
     * entry; the product list follows mPid_list order and skips ids with no details, e.g. ids
     * "a,b" with only "a" known gives a "detail" array of one object.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        public void onQueryInventoryFinished(IabResult result,
                Inventory inventory)
        {
            DebugLog.d(TAG, "Query inventory finished.");

            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            DebugLog.d(TAG, "Query inventory was successful.");

            List <Purchase> w_purchase = inventory.getAllPurchases();
            if (w_purchase != null) {
                for (Purchase p : w_purchase) {
                    DebugLog.d(TAG, p.getSku() + " owned. tid:" + p.getDeveloperPayload());
                    mPurchase.put(p.getDeveloperPayload(), p);
                }
            }

            JSONObject product_json = new JSONObject();
            JSONArray value = new JSONArray();
            try {
                product_json.put("detail", value);

                for (String item : mPid_list) {
                    SkuDetails item_d = inventory.getSkuDetails(item);
                    if (item_d != null) {
                        DebugLog.d(TAG, item_d.getSku() + ":"
                                + item_d.getTitle() + ":"
                                + item_d.getPrice());

                        JSONObject _json = new JSONObject();
                        _json.put("product_id", item_d.getSku());
                        _json.put("name", item_d.getTitle());
                        _json.put("price", item_d.getPrice());
                        _json.put("currency", item_d.getCurrencyCode());
                        // Price in micros, so a price of 1.99 is sent as 1990000.
                        _json.put("price_amount", item_d.getPriceAmountMicros());

                        value.put(_json);
                    } else {
                        DebugLog.d(TAG, item + " not found.");
                    }
                }
                // The whole JSON is form-encoded, so the callback receives text such as spaces
                // turned into '+'.
                String itemlist = URLEncoder.encode(product_json.toString(), "UTF-8");
                DebugLog.d(TAG, "itemlist: " + itemlist);

                mCallback.onUpdatedProductList(itemlist);

                // Reached only if encoding and the callback succeed; any exception leaves
                // canPayment unchanged and sends no list.
                canPayment = true;
            } catch (Exception e) {
            }

        }
    };

    /**
     * On success the purchase is stored under mPayloadContents, the same string the callback
     * received, so getTransactionString and consumePurchase can find it by that id.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            DebugLog.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                mCallback.onPurchaseFailure(mPayloadContents);
                return;
            }

            DebugLog.d(TAG, "Purchase successful.");
            DebugLog.d(TAG, "Json: " + purchase.getOriginalJson());

            try {
                mCallback.onPurchaseSuccess(mPayloadContents);
                // Stored after the callback, so if onPurchaseSuccess throws the purchase is not
                // recorded here.
                mPurchase.put(mPayloadContents, purchase);
            } catch (Exception e) {

            }
        }
    };

    IabHelper.OnConsumeFinishedListener mOnConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
    {
        public void onConsumeFinished(Purchase purchase, IabResult result)
        {
            String tid = purchase.getDeveloperPayload();
            // Removal happens whatever the consume result, since the result is not checked.
            mPurchase.remove(tid);
        }
    };

    public IAPCallbackInterface getCallback()
    {
        return mCallback;
    }

    private void alert(String message)
    {
        DebugLog.w(TAG, message);
    }

    private void complain(String message)
    {
        alert("Error: " + message);
    }

    @Override
    public void onCreate(Activity activity, DefinitionFactoryInterface definitionFactoryInterface)
    {
        DebugLog.d(TAG, "@onCreate");
        // init
        canPayment = false;

        // IabHelper Setup
        String key = mDefinition.getBase64EncodedPublicKey();

        // An empty key leaves mHelper null; later calls that use it then fail inside their try
        // blocks and return false or nothing.
        if (key.length() > 0) {
            IabHelperSetup(key);
            DebugLog.d(TAG, "key:" + key);
        }
    }

    /**
     * Has no body, so onResume only logs.
     */
    public static void getUserData()
    {
    }

    @Override
    public void onResume()
    {
        DebugLog.d(TAG, "@onResume");

        // load userdata
        getUserData();
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        DebugLog.d(TAG, "@handleActivityResult");

        try {
            // Returns whether the helper took the result; a null helper throws, is caught, and
            // yields false so the host can handle the result itself.
            return mHelper.handleActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sets up only when no helper exists, and only for a non-empty key.
     */
    public void IabSetup()
    {
        if (mHelper == null) {
            String key = mDefinition.getBase64EncodedPublicKey();

            if (key.length() > 0) {
                IabHelperSetup(key);
            }
        }
    }

    public void setRecieverClass(String name)
    {
        mUnityObserver = name;
        DebugLog.d(TAG, "Observer name = " + mUnityObserver);
    }

    public boolean canMakePayments()
    {
        return canPayment;
    }

    public void getItemDetails(String pid_list)
    {
        DebugLog.d(TAG, "pid_lists: " + pid_list);
        mPid_list.clear();
        // Split on commas without trimming, so "a, b" queries "a" and " b".
        for (String id : pid_list.split(",")) {
            mPid_list.add(id);
        }
        try {
            mHelper.queryInventoryAsync(true, mPid_list, mGotInventoryListener);
        } catch (Exception e) {
        }
    }


    public boolean StartPurchase(String productID, String payloadContents)
    {
        mSku = productID;
        mPayloadContents = payloadContents;
        DebugLog.d(TAG, "StartPurchase: " + productID + " " + payloadContents);

        try {
            // True means only that the flow was launched; the outcome arrives later through
            // mPurchaseFinishedListener.
            mHelper.launchPurchaseFlow(mActivity, mSku, RC_REQUEST, mPurchaseFinishedListener, mPayloadContents);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public int getPurchaseNum()
    {
        return mPurchase.size();
    }

    public String getPurchaseID(int index)
    {
        // Keys copied in insertion order; an out-of-range index returns an empty string.
        List<String> keys = new ArrayList<String>(mPurchase.keySet());
        if (index >= 0 && index < keys.size()) {
            return keys.get(index);
        }
        return "";
    }

    public String getTransactionString(String transactionID)
    {
        Purchase purchase = mPurchase.get(transactionID);
        if (purchase != null) {
            JSONObject product_json = new JSONObject();

            try {
                String receipt = purchase.getOriginalJson();
                String sign = purchase.getSignature();
                // Receipt and signature bytes use the platform default charset before Base64; the
                // final JSON is URL-encoded, and null comes back for an unknown id or any
                // exception.
                receipt = Base64.encode(receipt.getBytes());
                sign = Base64.encode(sign.getBytes());
                product_json.put("data", receipt);
                product_json.put("signature", sign);
                product_json.put("product_id", purchase.getSku());

                receipt = product_json.toString();

                receipt = URLEncoder.encode(receipt, "UTF-8");

                return receipt;
            } catch (Exception e) {
            }
        }
        return null;
    }

    public boolean consumePurchase(String transactionID)
    {
        // True means only queued, not consumed; the purchase stays in mPurchase until consumed, so
        // queuing the same id twice adds it twice.
        if ((mHelper != null) && (mActivity != null)) {
            Purchase purchase = mPurchase.get(transactionID);
            if (purchase != null) {
                synchronized (m_purchase_list) {
                    // 最初に追加した側をTop に詰めたいので、
                    DebugLog.d(TAG, "Add: " + purchase.getDeveloperPayload());
                    // 順番に追加
                    m_purchase_list.add(purchase);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Calls consumeAsync directly for each purchase, bypassing the queue and its polling delay;
     * the first exception stops the loop and leaves the remaining purchases unconsumed.
     */
    public void consumePurchaseAll()
    {
        for (Map.Entry<String, Purchase> entry : mPurchase.entrySet()) {
            Purchase purchase = entry.getValue();
            try {
                mHelper.consumeAsync(purchase, mOnConsumeFinishedListener);
            } catch (Exception e) {
                return;
            }
        }
    }

}
