/*
 * Maps link URLs to actions and also answers two small device and message questions.
 * checkUrlScheme tells whether a URL has a prefix the helpers know. The private clickUrlScheme
 * turns it into an ACTION_VIEW Intent, or opens the offer screen directly through Noah and returns
 * null. The two public overloads take that Intent and start it from an Activity or from a plain
 * Context. isTabletDevice and isWidgetResult stand alone.
 */
package jp.synotia.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Message;
import android.util.DisplayMetrics;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import jp.synotia.sdk.framework.util.Logger;

class NoahUtil {
    /**
     * This is a plain prefix test, so a null url throws NullPointerException, and any other URL
     * gets no action from clickUrlScheme.
     */
    static boolean checkUrlScheme(String url) {
        return url.startsWith("open-browser:") || url.startsWith("open-offer:")
                || url.startsWith("open-offer-detail:") || url.startsWith("market:")
                || url.startsWith("http://market.android.com")
                || url.startsWith("https://play.google.com");
    }

    /**
     * Returns an Intent only for open-browser and the market or Play prefixes. Both offer cases
     * act at once and return null, as does a decode failure or any other prefix.
     */
    private static Intent clickUrlScheme(String url) {
        Intent intent = null;
        if (url.startsWith("open-browser:")) {
            int idx = url.indexOf('?');
            // skip the '?' and the following four characters
            String encodedUrl = url.substring(idx + 1 + 4);
            String decodedUrl;
            try {
                decodedUrl = URLDecoder.decode(encodedUrl, "utf-8");
            } catch (UnsupportedEncodingException e) {
                Logger.e(Config.DEBUG, e.getMessage(), e);
                return intent;
            }
            Logger.v(Config.DEBUG, "LOAD URL:" + decodedUrl);
            Uri uri = Uri.parse(decodedUrl);
            intent = new Intent(Intent.ACTION_VIEW, uri);
        } else if (url.startsWith("open-offer:")) {
            // The offer screen starts here, so no Intent is returned.
            Noah.startOfferActivity(Noah.getGameUserId(), Noah.getOfferWebViewOrientation());
        } else if (url.startsWith("open-offer-detail:")) {
            int idx = url.indexOf('?');
            // skip the '?' and the following four characters
            String encodedUrl = url.substring(idx + 1 + 4);
            String decodedUrl;
            try {
                decodedUrl = URLDecoder.decode(encodedUrl, "utf-8");
            } catch (UnsupportedEncodingException e) {
                Logger.e(Config.DEBUG, e.getMessage(), e);
                return intent;
            }
            // The decoded value goes in as the last argument.
            Noah.startOfferActivity(Noah.getGameUserId(), Noah.getOfferWebViewOrientation(), "",
                    decodedUrl);
        } else if (url.startsWith("market:") || url.startsWith("http://market.android.com")
                || url.startsWith("https://play.google.com")) {
            Uri uri = Uri.parse(url);
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        return intent;
    }

    static void clickUrlScheme(String url, Activity activity) {
        Intent intent = clickUrlScheme(url);
        if (intent != null) {
            try {
                // A missing handler is only logged, so the click does nothing.
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.e(Config.DEBUG, e.getMessage(), e);
            }
        }
    }

    static void clickUrlScheme(String url, Context context) {
        Intent intent = clickUrlScheme(url);
        if (intent != null) {
            // A non-Activity Context needs FLAG_ACTIVITY_NEW_TASK to start an activity, and
            // setFlags replaces any flags already on the Intent.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.e(Config.DEBUG, e.getMessage(), e);
            }
        }
    }

    /**
     * The screen layout must be xlarge and the density one of the five listed buckets; an xlarge
     * screen with any other density, such as low, returns false.
     */
    static boolean isTabletDevice(Context context) {
        boolean isXLarge = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        if (isXLarge) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            if (dm.densityDpi == DisplayMetrics.DENSITY_DEFAULT
                    || dm.densityDpi == DisplayMetrics.DENSITY_HIGH
                    || dm.densityDpi == DisplayMetrics.DENSITY_MEDIUM
                    || dm.densityDpi == DisplayMetrics.DENSITY_TV
                    || dm.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
                return true;
            }
        }
        return false;
    }

    static boolean isWidgetResult(Message msg) {
        // getInt gives 0 when the key is absent, so such a message with what 15 counts as a widget
        // result.
        int result = msg.getData().getInt("result");
        // Only the widget's messages (what 15) count, and of those every result but 800.
        return msg.what == 15 && result != 800;
    }
}
