/*
 * Reads pnote settings from the application meta-data once, at construction, and exposes them as
 * final fields.
 */
package com.calvotor.pnote;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

class PnoteMetaData {

    /*
     * for pnote configuration, read from the application's meta-data:
     * com.calvotor.pnote.launch_activity (activity class name)
     * com.calvotor.pnote.small_icon (drawable resource id)
     */

    final int smallIconId;
    /**
     * Stays null when the meta-data entry is absent, so callers must tolerate null.
     */
    final String launchActivityClassName;

    PnoteMetaData(Context context) {
        String launchActivityClassName = null;
        // Locals keep the defaults so both final fields are assigned exactly once, even when
        // lookup fails.
        int smallIconId = 0;

        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                launchActivityClassName = ai.metaData.getString("com.calvotor.pnote.launch_activity");
                // An absent or non-int small_icon entry yields 0, which is never a valid resource
                // id.
                smallIconId = ai.metaData.getInt("com.calvotor.pnote.small_icon", 0);
            } else {
                Log.e("Pnote", "cannot find pnote meta data");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Pnote", "cannot find pnote meta data");
        }

        this.launchActivityClassName = launchActivityClassName;
        this.smallIconId = smallIconId;
    }
}
