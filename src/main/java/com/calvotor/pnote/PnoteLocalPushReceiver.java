/*
 * Shows locally scheduled pushes as notifications through PnoteUtil, playing the sound separately
 * on releases before Android 8.0.
 */
package com.calvotor.pnote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class PnoteLocalPushReceiver extends BroadcastReceiver {
    /**
     * Extra keys that senders of this broadcast must use; push_id and badge are read as ints.
     */
    static final String KEY_MESSAGE = "message";
    static final String KEY_SOUND = "sound";
    static final String KEY_PUSH_ID = "push_id";
    static final String KEY_BADGE = "badge";

    @Override
    public void onReceive(Context context, Intent intent) {
        analyzeIntent(context, intent);
    }

    protected void analyzeIntent(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null) return;
        String message = bundle.getString(KEY_MESSAGE);
        String sound = bundle.getString(KEY_SOUND);
        // Missing int extras fall back to 0, so a push without push_id gets identifier 0.
        int identifier = bundle.getInt(KEY_PUSH_ID, 0);
        int badge = bundle.getInt(KEY_BADGE, 0);
        // A broadcast without a message extra produces nothing.
        if(message != null) {
            PnoteUtil.generateNotification(context, identifier, message, badge, sound);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                PnoteUtil.playSound(context, sound);
            }
        }
    }
}
