package com.calvotor.sgn.dev.plugin.pnote;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.calvotor.pnote.PnoteUtil;
import com.google.android.gms.iid.InstanceID;

/**
 * A subclass of IntentService used to perform deferred processing of intents
 * sent to your app.
 */
public class RegistrationIntentService  extends IntentService {
    private static final String TAG = "Pnote";

    public interface OnRegistDeviceFinished {
        void OnRegistDevice(boolean result);
    }

    /**
     * Both fields are static and must be set before the service starts: the constructor reads the
     * sender ID, and the listener is read on every registration.
     */
    private static String mSenderID;
    private static OnRegistDeviceFinished mRegistFinished;

    public RegistrationIntentService() {
        // The sender ID is also the worker thread name, so setSenderID must be called before the
        // service is first created.
        super(getSenderID());
    }

    public static String getSenderID(){
        return mSenderID;
    }
    public static void setRegistFinished (OnRegistDeviceFinished listener){
        mRegistFinished = listener;
    }
    public static void setSenderID(String senderID){
        mSenderID = senderID;
    }

    /**
     * Obtains the GCM registration token and registers the device,
     * then reports the result to the registered listener.
     *
     * @param intent the Intent passed to this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // A failure here or in registration is logged, and the listener is told false.
            String token = instanceID.getToken(getSenderID(),
                    "GCM", null);

            Log.d(TAG, "GCM Registration Token: " + token);

            boolean bRegist = PnoteUtil.registDevice(this, token);

            // The callback runs on the IntentService worker thread, not the main thread.
            if( mRegistFinished != null )
                mRegistFinished.OnRegistDevice(bRegist);

        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            if( mRegistFinished != null )
                mRegistFinished.OnRegistDevice(false);
        }
    }
}
