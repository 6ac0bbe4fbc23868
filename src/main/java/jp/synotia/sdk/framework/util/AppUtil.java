/*
 * Helpers that check whether an Intent or a URI can be opened on the device, check whether the
 * app's manifest asks for a permission, and open a URI in an outside app with an ACTION_VIEW
 * Intent. canOpenIntentUri and openExternalBrowser build the same kind of Intent. Calling
 * canOpenIntentUri first lets a caller learn whether openExternalBrowser will find a matching
 * activity.
 */
package jp.synotia.sdk.framework.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public class AppUtil {
    public static boolean canOpenIntent(Context context, Intent intent) {
        if (context == null || intent == null) {
            throw new NullPointerException("context or intent is null");
        }
        PackageManager manager = context.getPackageManager();
        // Flags of 0 means no filtering. Any activity that can resolve the Intent counts.
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
        // An empty list means no installed activity can handle the Intent, so the result is false.
        return infos.size() > 0;
    }

    public static boolean canOpenIntentUri(Context context, String uri) {
        if (uri == null) {
            throw new NullPointerException("uri is null");
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        return canOpenIntent(context, intent);
    }

    public static boolean hasPermission(Context context, String permission) {
        if (context == null || permission == null) {
            throw new NullPointerException("context or permission is null");
        }

        PackageManager manager = context.getPackageManager();
        try {
            // GET_PERMISSIONS fills requestedPermissions with the permissions declared in this
            // app's manifest. The loop only checks whether the permission is declared, not whether
            // the user granted it at runtime.
            PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest declares no permissions, so the
            // method falls through to false.
            if (packageInfo.requestedPermissions != null) {
                for (String p : packageInfo.requestedPermissions) {
                    if (permission.equals(p)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A lookup failure for the app's own package is logged and treated as "not requested".
            Logger.e(e.getMessage(), e);
        }
        return false;
    }

    /**
     * The public overloads pass exactly one of activity or fragment as non-null. A non-null
     * fragment wins, so the activity is used only when fragment is null.
     */
    private static void openExternalBrowser(Activity activity, Fragment fragment, String uri) {
        if (uri == null) {
            throw new NullPointerException("uri string is null");
        }

        // Uri.parse does not check the string, so a URI that no app handles only fails at
        // startActivity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (fragment == null) {
            activity.startActivity(intent);
        } else {
            fragment.startActivity(intent);
        }
    }

    public static void openExternalBrowser(Activity activity, String uri) {
        if (activity == null) {
            throw new NullPointerException("activity is null");
        }
        openExternalBrowser(activity, null, uri);
    }

    public static void openExternalBrowser(Fragment fragment, String uri) {
        if (fragment == null) {
            throw new NullPointerException("fragment is null");
        }
        openExternalBrowser(null, fragment, uri);
    }
}
