/*
 * Shows a non-cancellable review prompt and reports the user's choice to Unity. init stores the
 * target game object and method name in static fields, and createDialog moves to the UI thread to
 * build the dialog. When the dialog closes, a dismiss listener sends "1" if the review button was
 * pressed or "0" otherwise. The choice is kept in the static s_clickResult, which every dialog
 * shares.
 */
package com.calvotor.sgn.heaven;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

public class ShowReviewDialog {

	static private Boolean s_clickResult = false;
	static private String  s_gameObjectName;
	static private String s_callBackFunctionName;
	
	/**
	 * Must be called before a dialog is dismissed, since the callback reads these names only at
	 * that point; a later call also redirects dialogs already showing.
	 */
	static public void init(String gameObjectName, String callBackFunctionName){
		s_gameObjectName     = gameObjectName;
		s_callBackFunctionName = callBackFunctionName;
	}		
	
	static public void createDialog(final String title, final String infoText, final String reviewText, final String cancellText, final String linkUrl) {	
		final Activity act = UnityPlayer.currentActivity;
		
		act.runOnUiThread(
				new Runnable() {
					public void run() {
						createDialogRun(act,
								title, infoText, reviewText, cancellText, linkUrl);
					}
				}
				);
	}
		
	private static void createDialogRun(
			final Activity act, 
			String    title,
			String    infoText,
			String    reviewText,
			String    cancellText,
			final String    linkUrl) {
		PackageManager packageManager = act.getPackageManager();
	    AlertDialog.Builder builder = null;
	    
		try {
			builder = new AlertDialog.Builder(act);
			
			Drawable icon = null;

			String package_name = null;
			
			try {
				package_name = act.getPackageName();
				icon = packageManager.getApplicationIcon(package_name);
			} catch(PackageManager.NameNotFoundException e) {
				Log.v("ShowReviewDialog", "NameNotFoundException :" + package_name);
			} finally {
			}
			
			if (title == null && package_name != null) {
				title = package_name;
			}
			builder.setTitle(title);
			if (icon != null) {
				builder.setIcon(-1);
				builder.setIcon(icon);
			}
			
			// Reset for each new dialog; because the flag is static, opening a second dialog
			// before the first closes also clears the first one's choice.
			s_clickResult = false;
			builder.setMessage(infoText);
			builder.setCancelable(false);
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// The search key is consumed here, and all other keys go on to the dialog's
					// default handling; back cannot close the dialog because it is not cancelable.
					if (keyCode == KeyEvent.KEYCODE_SEARCH){
						return true;
					}
					return false;
				}
			});
			
			builder.setPositiveButton(reviewText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Set before the dialog closes, so the dismiss listener later sends "1".
					s_clickResult = true;
					
					//	レビューに同意した場合のみマーケットに飛ばす
					act.runOnUiThread(
							new Runnable() {
								@Override
								public void run() {
									try{
										// If no app can open linkUrl, the error is only logged and
										// the callback still reports "1".
										Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
										act.startActivity(i);
									}
									catch(ActivityNotFoundException e)
									{
										Log.v("ShowReviewDialog", "failed to start activity of link url");
									}
								}
							}
							);
				}
			});
			builder.setNegativeButton(cancellText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					s_clickResult = false;
				}
			});
			
			Dialog dialog = builder.create();
			
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface dialog) {
					act.runOnUiThread(
							new Runnable() {
								@Override
								public void run() {
									Log.d("ShowReviewDialog", "Review dialog is dissmissed.");
									
									// ダイアログ選択結果をコールバック
									String param = "0";
									// Example: pressing the review button gives "1"; pressing the
									// cancel button gives "0".
									if (s_clickResult){
										param = "1";
									}

									UnityPlayer.UnitySendMessage( s_gameObjectName, s_callBackFunctionName, param);
								}
							}
							);					
				}
			});
			dialog.show();
			
		} finally {
		} 
		
		return ;
		
	}
	
}
