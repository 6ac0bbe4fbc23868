// Stand-in for the Unity engine's UnityPlayer (the engine itself is not part of this project).
// It holds the current activity and logs each message sent to Unity under the tag "Unity",
// so a run or a test can read them.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static final String TAG = "Unity";

	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		// Only logs; Unity would call the method on that object.
		Log.i(TAG, gameObject + "." + method + "(" + message + ")");
	}
}
