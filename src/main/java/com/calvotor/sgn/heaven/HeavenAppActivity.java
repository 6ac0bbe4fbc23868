/*
 * Hosts the Unity player and drives the plugin framework through the activity lifecycle. The
 * constructor registers the framework with its definitions, onCreate builds each plugin against
 * the framework instance, and onDestroy tears the plugins down before the framework itself.
 * Resume, pause, new-intent and activity-result events are forwarded to the framework. Two public
 * methods run billing setup and device registration on the UI thread.
 */
package com.calvotor.sgn.heaven;

import android.content.Intent;
import android.os.Bundle;

import com.calvotor.sgn.dev.plugin.FrameworkHook;
import com.calvotor.sgn.dev.plugin.application.ActivityStarter;
import com.calvotor.sgn.dev.plugin.application.BundleVersion;
import com.calvotor.sgn.dev.plugin.atom.AtomHandler;
import com.calvotor.sgn.dev.plugin.debug.DebugLog;
import com.calvotor.sgn.dev.plugin.iap.InAppPurchase;
import com.calvotor.sgn.dev.plugin.pnote.PnoteHandler;
import com.calvotor.sgn.dev.plugin.pnote.PnoteUnavailableException;
import com.calvotor.sgn.dev.plugin.pref.DebugLogDefinition;
import com.calvotor.sgn.dev.plugin.pref.DefinitionFactory;
import com.unity3d.player.UnityPlayerNativeActivity;

public class HeavenAppActivity extends UnityPlayerNativeActivity{
	private static String TAG = "UnityActivity";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
    /**
     * Runs before onCreate, so FrameworkHook.Instance() and the debug definition are ready when
     * onCreate and the plugins use them.
     */
    public HeavenAppActivity() {
    	FrameworkHook.Create(this, new DefinitionFactory());
    	DebugLog.SetDefinition(new DebugLogDefinition());
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {

		DebugLog.d(TAG,"onCreate");
		
		// Unity super
		super.onCreate(savedInstanceState);

		// Plugin no create
		InAppPurchase.Create(FrameworkHook.Instance());
		AtomHandler.Create(FrameworkHook.Instance());
		PnoteHandler.Create(FrameworkHook.Instance());
		BundleVersion.Create(this);
		ActivityStarter.Create(this);
		// Called only after the five plugins above are created.
		FrameworkHook.Instance().onCreate();

	}

	@Override
	protected void onDestroy() {
		DebugLog.d(TAG,"onDestroy");
		//Plugin no destroy
		InAppPurchase.Destroy();
		AtomHandler.Destroy();
		PnoteHandler.Destroy();
		BundleVersion.Destroy();
		ActivityStarter.Destroy();
		// The framework is destroyed after the plugins created from it, and Unity's own teardown
		// comes last.
		FrameworkHook.Destroy();
		
		//Unity super
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		DebugLog.d(TAG,"onResume");
		
		//Unity super
		super.onResume();

		//Plugin on onResume 
		FrameworkHook.Instance().onResume();
		
		// getIntent returns the launching intent unless setIntent is called, and onNewIntent below
		// handles its intent without calling it; extras found here are passed to the framework on
		// each resume.
		Intent intent = getIntent();
		if (null != intent) {
			if (null != intent.getExtras()) {
				DebugLog.d(TAG,"onResume() : " + intent.getExtras());
				FrameworkHook.Instance().handleIntent(intent);
			} else {
				DebugLog.d(TAG,"onResume() : getExtras == NULL");
			}
		} else {
			DebugLog.d(TAG,"onResume() : intent == NULL");
		}
	}

	@Override
	protected void onPause() {
		DebugLog.d(TAG,"onPause");
		//Unity Pause
		super.onPause();
		
		//Plugin on Pause
		FrameworkHook.Instance().onPause();
				
	}
	
	@Override
	protected void onNewIntent (Intent intent) {
		DebugLog.d(TAG,"onNewIntent");
		super.onNewIntent(intent);

		if (null != intent.getExtras()) {
			DebugLog.d(TAG,"onNewIntent() : " + intent.getExtras());
			FrameworkHook.Instance().handleIntent(intent);
		}
	}

	/*
	 * IAP用
	 */
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		DebugLog.d(TAG,"onActivityResult(" + requestCode + "," + resultCode + "," + intent);
		// The framework returns true when it has consumed the result; only otherwise does Unity's
		// activity see it.
		if (!FrameworkHook.Instance().handleActivityResult(requestCode, resultCode, intent)) {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}
	
	/**
	 * Posts the billing setup to the UI thread, so it runs there whichever thread calls this
	 * method.
	 */
	public void IabSetup() {
		DebugLog.d(TAG,"IabSetup");
		runOnUiThread( new Runnable(){
			@Override
			public void run(){
				InAppPurchase.Instance().IabSetup();
			}
		});
	}
	
	public void deviceRegist() {
		runOnUiThread( new Runnable(){
			@Override
			public void run(){
				PnoteHandler handler = PnoteHandler.Instance();
				try {
					// PLAY_SERVICES_RESOLUTION_REQUEST (9000) is passed as the request code; if
					// the handler throws PnoteUnavailableException, the call only logs it.
					handler.register(handler.new RegisterContext(PLAY_SERVICES_RESOLUTION_REQUEST));
				} catch (PnoteUnavailableException e) {
					DebugLog.d(TAG,"deviceRegist : Google Play services unavailable");
				}
			}
		});
	}

}
