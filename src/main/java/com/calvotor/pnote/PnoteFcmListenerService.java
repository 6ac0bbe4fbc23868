/*
 * Turns incoming Firebase data messages into local notifications. The launch, mid, alert, badge
 * and sound fields are read from the data map and passed, with the whole map, to PnoteUtil; the
 * other callbacks only log.
 */
package com.calvotor.pnote;

import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class PnoteFcmListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message){
        Log.d("Pnote", "onMessageReceived");
        Map<String, String> data = message.getData();
        String launch = data.get("launch");
        String mid = data.get("mid");
        String text = data.get("alert");
        int badge = 0;
        if (data.get("badge") != null) {
            // A badge value that is not a decimal integer makes parseInt throw, so no notification
            // is shown.
            badge = Integer.parseInt(data.get("badge"));
        }
        String sound = data.get("sound");
        // Messages without an alert field are dropped without notice.
        if (text != null) {
            PnoteUtil.generateNotification(this, text, badge, sound, launch, mid, data);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                PnoteUtil.playSound(this, sound);
            }
        }
    }

    @Override
    public void onDeletedMessages(){
        Log.d("Pnote", "onDeletedMessages:");
    }

    @Override
    public void onMessageSent(String msgId) {
        Log.d("Pnote", "onMessageSent:" + msgId);
    }
}
