/*
 * Unity player activity that passes its launch intent and any later intents to
 * PnoteUtil.handleIntent.
 */
package com.calvotor.pnote;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class PnoteUnityActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        PnoteUtil.handleIntent(this, getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // Runs for intents delivered to an instance that already exists, which onCreate does not
        // see.
        PnoteUtil.handleIntent(this, intent);
    }

}
