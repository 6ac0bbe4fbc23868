/*
 * Receives GCM messages, logs every payload entry, and shows each message as a status-bar
 * notification, playing a bundled raw sound when the payload names one. A payload with a
 * "content-available" key is treated as silent: its text becomes the time of receipt and no sound
 * plays. Otherwise the "alert" value is shown. generateNotification finds the target activity in
 * the "GCMCallBackActivity" manifest meta-data, builds a tap intent carrying "launch" and "mid",
 * and posts it under the fixed id 0, so each message replaces the previous notification.
 */
package com.calvotor.sgn.dev.plugin.pnote;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.format.DateFormat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.Calendar;
import java.util.Iterator;

public class MyGcmListenerService extends GcmListenerService {

	private static final String TAG = "Pnote";

	// Called when an upstream message has been sent.
	public void onMessageSent(String msgId) {
		Log.d(TAG, "onMessageSent:" + msgId);
	}

	// Something went wrong sending a message.
	public void onSendError(String msgId, String error) {
		Log.d(TAG, "onSendError:" + msgId + "," + error);
	}

	// Called when a message is deleted on the GCM server before it was delivered.
	 public void onDeletedMessages () {
		Log.d(TAG, "onDeletedMessages:");
	 }

	/**
	 * Called when message is received.
	 *
	 * @param from SenderID of the sender.
	 * @param data Data bundle containing message data as key/value pairs.
	 *             For Set of keys use data.keySet().
	 */
	@Override
	public void onMessageReceived(String from, Bundle data) {
		// The try sits inside the loop so that an exception on one entry is logged and logging
		// goes on with the remaining keys.
		for (Iterator<String> iterator = data.keySet().iterator(); iterator.hasNext(); ) {
			try {
				String key = iterator.next();
				Log.d(TAG, key);
				Log.d(TAG, key + " = " + data.getString(key));
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}

		String launch = data.getString("launch");
		String mid = data.getString("mid");
		String contentAvailable = data.getString("content-available");
		// Only presence counts: any value, even an empty one, makes the message silent, so
		// "alert", "badge" and "sound" are not read.
		if (contentAvailable != null) {
			// サイレント通知の場合は受信日時を本文にして通知する。
			String strDateFormat = "yyyy/MM/dd,  E, kk:mm:ss";
			Calendar cal = Calendar.getInstance();

			// In this pattern "kk" is the hour of day counted from 1 to 24, and "E" is the weekday
			// name.
			String msg = "Receive Silent Noti at " + DateFormat.format(strDateFormat, cal);

			generateNotification(this, msg, 0, launch, mid, data);

		} else {
			String message = data.getString("alert");
			String badge = data.getString("badge");
			// The value stays -1 when the badge is missing, empty or not a number: "3" gives 3,
			// and "x" gives -1.
			int iconBadge = -1;
			if( (badge != null) && (badge.length() > 0) ){
				try {
					iconBadge = Integer.parseInt(badge);
				} catch (NumberFormatException e) {
					// A badge that is not a number is left out; the push is still shown.
				}
			}

			String soundName = data.getString("sound");

			generateNotification(this, message, iconBadge, launch, mid, data);

			if (soundName != null) {
				// Only the last extension is removed, so "chime.wav" becomes "chime" and "a.b.mp3"
				// becomes "a.b". getIdentifier returns 0 when no raw resource has that name, and
				// then nothing plays.
				int periodPos = soundName.lastIndexOf(".");
				String soundResourceName = (periodPos != -1) ? soundName.substring(0, periodPos) : soundName;
				int id = getResources().getIdentifier(soundResourceName, "raw", getPackageName());
				if (id != 0) {
					MediaPlayer player = MediaPlayer.create(this, id);
					// No reference to the player is kept after this method returns, so it releases
					// itself when playback ends.
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.release();
						}
					});
					player.start();
				}
			}
		}
	}

	/**
	 * メッセージ通知を生成して表示する。
	 */
	private static void generateNotification(Context context, String contentText, int badge, String launch, String mid, Bundle data) {
		PackageManager packageManager = context.getPackageManager();

		try {
			// GET_META_DATA is needed for metaData to be filled in. Without it the "metadata not
			// found" branch is taken.
			ApplicationInfo appInfo = packageManager.getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo != null) {
				Log.d(TAG, "appInfo:" + appInfo.toString());
				Bundle bundle = appInfo.metaData;

				if (bundle != null) {
					String callbackActivityName = bundle.getString("GCMCallBackActivity");
					if (callbackActivityName != null && callbackActivityName.length() > 0) {
						Log.d(TAG, "GCMCallbackActivity:" + callbackActivityName);

						// If the name is not a loadable class, the exception goes to the catch at
						// the end and no notification is shown.
						Class<?> callbackActivityClass = Class.forName(callbackActivityName);

						//notification icon
						int iconId = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
						Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), iconId);

						// Without an app_icon bitmap, no notification is shown, only an error log.
						if(largeIcon != null) {
							int smallIconId = context.getResources().getIdentifier("ic_stat_notify", "drawable", context.getPackageName());
							if (smallIconId == 0) {
								// 指定のアイコンが存在しない場合、アプリアイコンが使用される。
								smallIconId = iconId;
							}

							//notification標題(application名)
							int appnameId = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
							String appname = context.getString(appnameId);

							Intent intent = new Intent(context, callbackActivityClass);

							if (launch != null) {
								intent.putExtra("launch", launch);
							}
							if (mid != null) {
								intent.putExtra("mid", mid);
							}

							// With SINGLE_TOP, an instance of the activity already at the top
							// receives the intent instead of a new instance being started.
							intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so
							// its extras are replaced by the newest "launch" and "mid".
							PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
							NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
							notification.setContentTitle(appname)
									.setContentText(contentText)
									.setContentIntent(contentIntent)
									.setWhen(System.currentTimeMillis())
									.setLargeIcon(largeIcon)
									.setSmallIcon(smallIconId)
									.setAutoCancel(true);

							String subtext = data.getString("subtext");
							if (subtext != null && !subtext.isEmpty())
								notification.setSubText(subtext);

							String content_info = data.getString("info");
							if (content_info != null && !content_info.isEmpty())
								notification.setContentInfo(content_info);

							// The expanded style is applied only when a big title or summary is
							// given. A payload with only "big-text" shows a plain notification.
							boolean floatingFlag = false;
							NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
							String big_content_title = data.getString("big-content-title");
							if (big_content_title != null && !big_content_title.isEmpty()) {
								bigTextStyle.setBigContentTitle(big_content_title);
								floatingFlag = true; // 1つでも指定あればFloatingFlagを立てる。
							}
							String big_text = data.getString("big-text");
							if (big_text == null || big_text.isEmpty())
								big_text = contentText;
							bigTextStyle.bigText(big_text);
							String summary_text = data.getString("summary-text");
							if (summary_text != null && !summary_text.isEmpty()) {
								bigTextStyle.setSummaryText(summary_text);
								floatingFlag = true; // 1つでも指定あればFloatingFlagを立てる。
							}
							if (floatingFlag) {
								notification.setStyle(bigTextStyle);
							}

							// The fixed id 0 means a new message replaces the notification already
							// shown.
							NotificationManagerCompat.from(context).notify(0, notification.build());
						}
						else{
							Log.e(TAG, "Bitmap for @drawable/app_icon not found.");
						}
					}
					else{
						Log.e(TAG, "GCMCallBackActivity not found.");
					}
				}
				else{
					Log.e(TAG, "metadata not found.");
				}
			}
			else{
				Log.e(TAG, "appinfo not found.");
			}
		} catch (Exception e) {
			// Any failure along the way is only logged, and the message is dropped without a
			// notification.
			Log.e(TAG, "Exception:" + e.toString());
		}
	}
}
