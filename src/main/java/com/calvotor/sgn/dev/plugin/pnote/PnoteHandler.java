/*
 * A process-wide singleton ties push registration to the host activity's lifecycle through
 * FrameworkHook callbacks. On activity create it checks Google Play services and starts a
 * background thread. That thread gets a GCM registration ID and registers the device through
 * PnoteUtil. RegisterGUID and RegisterNoahID store identifiers and start registration again until
 * it succeeds. Intents passed to handleIntent are queued until registration is done, then each
 * one's mid is reported through PnoteUtil on another thread. The volatile mRegistDone is shared by
 * these threads and gates both the retries and the reporting.
 */
package com.calvotor.sgn.dev.plugin.pnote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.calvotor.pnote.PnoteUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.calvotor.sgn.dev.plugin.CallbackHandleActivityResult;
import com.calvotor.sgn.dev.plugin.CallbackHandleIntent;
import com.calvotor.sgn.dev.plugin.CallbackOnCreate;
import com.calvotor.sgn.dev.plugin.CallbackOnResume;
import com.calvotor.sgn.dev.plugin.DefinitionFactoryInterface;
import com.calvotor.sgn.dev.plugin.FrameworkHook;
import com.calvotor.sgn.dev.plugin.debug.DebugLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PnoteHandler implements CallbackOnCreate, CallbackOnResume, CallbackHandleIntent, CallbackHandleActivityResult
 {
	/**
	 * Passed to the error dialog and matched in handleActivityResult; it must not clash with the
	 * host activity's other request codes.
	 */
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private static PnoteHandler m_instance = null;
	
	private Context mContext;
	private Activity mActivity;
	private GoogleCloudMessaging mGcm;
	private PnoteDefinitionInterface mDefinition;
	private RegisterContext mRegisterContext;
	
	/**
	 * register stores this context before checkPlayServices or handleActivityResult read its
	 * request code, so register has to run first.
	 */
	public class RegisterContext {
	    public int _PLAY_SERVICES_RESOLUTION_REQUEST;
	    public RegisterContext(int playServicesResolutionRequest) {
	        _PLAY_SERVICES_RESOLUTION_REQUEST = playServicesResolutionRequest;
	    }
	}
	
    private String mRegistrationId;
    /**
     * Volatile because registration threads write it while caller threads read it.
     */
    private volatile boolean mRegistDone;
    
    
    /**
     * The first call builds the handler and hooks its callbacks; later calls return the same
     * instance and ignore the argument.
     */
    public static PnoteHandler Create(FrameworkHook frmHook) {
    	if (m_instance == null) m_instance = new PnoteHandler(frmHook);
    	return m_instance;
    }
    
    /**
     * Clears the singleton so that a later Create builds and hooks a new handler.
     */
    public static void Destroy() {
    	if (m_instance != null) m_instance.dispose();
    	m_instance = null;
    }
    
    public static PnoteHandler Instance() {
    	return m_instance;
    }
    
    private PnoteHandler(FrameworkHook frmHook) {
    	mActivity = frmHook.getActivity();
    	// The application context is kept for use from background threads, where the activity may
    	// already be gone.
    	mContext = mActivity.getApplicationContext();
    	mDefinition = frmHook.getDefinitionFactory().getPnoteDefinition();
    	
    	mIntentList = new ArrayList<Intent>();
    	
    	// PnoteUtil gets the definition before any registration can run.
    	PnoteUtil.SetDefinition(mDefinition);
    	
		// Hooks into the static FrameworkHook instance, so onCreate, handleIntent and
		// handleActivityResult reach this handler.
		FrameworkHook.Instance().addCallbackOnCreate(this)
			.addCallbackOnResume(this)
			.addCallbackHandleIntent(this)
			.addCallbackHandleActivityResult(this);
    }
    
    private void dispose() {
    	
    }
    
	private static String TAG = "PnoteHandler";
    
    /**
     * Stores the GUID and starts device registration if not yet done.
     */
    public void RegisterGUID(String guid) {
    	PnoteUtil.setGUID(guid);
    	
		DebugLog.d(TAG, "GUID=" + guid);
		
		// Starts another registration thread whenever registration has not finished yet; a thread
		// that starts while another registers waits for it and registers only if it failed.
		registerInBackground();
    }
    
    /**
     * Stores the NoahID and starts device registration if not yet done.
     */
    public void RegisterNoahID(String noahid) {
    	PnoteUtil.setNoahID(noahid);
    	
		DebugLog.d(TAG, "NoahID=" + noahid);

		registerInBackground();
    }
    
    /**
     * Register PUSH Noti Service - GCM
     * @param registerContext
     * @return true if registration was started, false otherwise.
     * @throws PnoteUnavailableException 
     */
    public boolean register(RegisterContext registerContext) throws PnoteUnavailableException {
    	// Must be set before checkPlayServices, which reads its request code.
    	mRegisterContext = registerContext;

        if (checkPlayServices()) {
            mGcm = GoogleCloudMessaging.getInstance(mActivity);
            // An empty sender ID returns false without registering.
            if (mDefinition.getSenderID().length() != 0) {
                // A token refresh registers again through RegistrationIntentService with this id.
                RegistrationIntentService.setSenderID(mDefinition.getSenderID());
                // Calls the private overload directly, so a GCM ID is fetched even when
                // registration is done; the done check inside the thread keeps PnoteUtil from
                // registering the device twice.
                registerInBackground(mContext, mDefinition.getSenderID());
                return true;
            }
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    	return false;
    }
    
    @Override
    public void onCreate(Activity activity, DefinitionFactoryInterface defFactory) {
        try {
        	// Only an unsupported device, one that cannot recover, ends up in the catch, and it
        	// closes the activity.
        	register(new RegisterContext(PLAY_SERVICES_RESOLUTION_REQUEST));
        } catch (PnoteUnavailableException e) {
            mActivity.finish();
        }
    }

    @Override
    public void onResume() {
    }

    private List<Intent> mIntentList;
    
    @Override
    public synchronized void handleIntent(Intent intent) {
    	// Intents queue up even before registration; they are sent once mRegistDone turns true.
    	mIntentList.add(intent);
        sendMessageCounterWhenReady();
    }
    
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    	boolean ret;
        // Claims the result only for its own request code; it only logs, and registration is not
        // started again here.
        if (requestCode == mRegisterContext._PLAY_SERVICES_RESOLUTION_REQUEST) {
            resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
            if (resultCode != ConnectionResult.SUCCESS) {
                Log.i(TAG, "This device is not supported.");
            }
            ret = true;
        } else {
        	ret = false;
        }
        return ret;
    }
    
    /**
     * SUCCESS gives true; a recoverable error shows the fix-up dialog and gives false; any other
     * error throws.
     */
    private boolean checkPlayServices() throws PnoteUnavailableException {
        boolean possible = true;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, mActivity,
                        mRegisterContext._PLAY_SERVICES_RESOLUTION_REQUEST).show();
                possible =false;
            } else {
                Log.i(TAG, "This device is not supported.");
                throw new PnoteUnavailableException();
            }
        }
        return possible;
    }

    public void registerInBackground() {
        // Two callers can both see false and start threads; the synchronized block inside the
        // thread sorts that out.
        if(!mRegistDone) {
            registerInBackground(mContext, mDefinition.getSenderID());
        }
    }
    
    @SuppressWarnings("unused")
	private void registerInBackground(final Context context, final String senderID) {
		new Thread(new Runnable() {
			public void run() {
				String msg = "";
				try {
					if (mGcm == null) {
						mGcm = GoogleCloudMessaging.getInstance(context);
					}
					// register blocks on the network, hence the thread; an IOException leaves
					// mRegistDone false, so the next RegisterGUID or RegisterNoahID call tries
					// again.
					mRegistrationId = mGcm.register(senderID);
					msg = "Device registered, registration ID=" + mRegistrationId;

					// The class lock lets only one thread call registDevice at a time; a thread
					// arriving after a success skips it.
					synchronized (PnoteHandler.class) {
						if(!mRegistDone) {
					        // registDevice's result becomes the done flag; false keeps retries
					        // possible.
					        mRegistDone = PnoteUtil.registDevice(context, mRegistrationId);
						}
					}
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
					Log.e(TAG, msg);
				}
				// Flushes the intents that were queued before registration finished.
				if(mRegistDone) { 
					sendMessageCounterWhenReady();
				}
			}
		}).start();
    }
    
    @SuppressWarnings("unused")
	private void unregisterInBackground(final Context context, String senderID) {
        
		new Thread(new Runnable() {
			public void run() {
				String msg = "";
				try {
					if (mGcm == null) {
						mGcm = GoogleCloudMessaging.getInstance(context);
					}
					mGcm.unregister();
					msg = "Device unregistered, registration ID="
							+ mRegistrationId;

			        PnoteUtil.unregistDevice(context, mRegistrationId);
			        
					mRegistDone = false;
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
					Log.e(TAG, msg);
				}
			}
		}).start();
    }
    
    /**
     * Copies the queue into an array before starting the thread so the list can be cleared here
     * while the thread reads the copy. Synchronized with handleIntent, so no intent is added
     * between the copy and the clear.
     */
    public synchronized void sendMessageCounterWhenReady() {
        if (mRegistDone && mIntentList.size() > 0) {
            Intent intents[] = new Intent[mIntentList.size()];

            for (int i=0; i < mIntentList.size(); i++) {
                intents[i] = mIntentList.get(i);
            }

            new Thread(new Runnable() {
                public void run() {
                    for (Intent intent: intents) {
                    	Bundle bundle = intent.getExtras();
                    	if (bundle != null) {
                            String launch = bundle.getString("launch");
                            String mid = bundle.getString("mid");

                            // Intents without extras or without mid are skipped; for example,
                            // three queued intents where one has no mid give two counter calls.
                            if (mid != null) {
                                PnoteUtil.sendMessageCounter(mContext, mid);
                            }
                    	}
                    }
                }
            }).start();
            
            // Cleared right after the thread starts; the thread works from its own array, so
            // reported intents are not queued again.
            mIntentList.clear();
        }
    }

}
