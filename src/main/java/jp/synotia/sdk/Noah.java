package jp.synotia.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import jp.synotia.sdk.framework.util.Logger;

/**
 * The SDK's settings and the handler that the screens send their results to.
 * The app sets its values once with {@link #setup}.
 */
public class Noah {
	/**
	 * All values stay null until setup runs. The callback handler then ignores links, but
	 * startOfferActivity needs setup first.
	 */
	private static Context sContext = null;
	private static String sServerUrl = null;
	private static String sAppKey = null;
	private static String sSecretKey = null;
	private static String sGameUserId = null;
	/**
	 * 0 until setup sets it.
	 */
	private static int sOfferWebViewOrientation = 0;

	/**
	 * Sets the values the SDK works with.
	 *
	 * @param context the app's activity (or its context); links and the offer page start from it
	 * @param serverUrl base URL of the ad server, ending with '/'
	 * @param appKey the app's key, sent with each signed request
	 * @param secretKey the app's secret, which signs the requests
	 * @param gameUserId the user's id in the game
	 * @param offerWebViewOrientation orientation of the offer page
	 */
	public static void setup(Context context, String serverUrl, String appKey, String secretKey,
			String gameUserId, int offerWebViewOrientation) {
		sContext = context;
		sServerUrl = serverUrl;
		sAppKey = appKey;
		sSecretKey = secretKey;
		sGameUserId = gameUserId;
		sOfferWebViewOrientation = offerWebViewOrientation;
	}

	static String getServerUrl() {
		return sServerUrl;
	}

	static String getAppKey() {
		return sAppKey;
	}

	static String getSecretKey() {
		return sSecretKey;
	}

	public static String getGameUserId() {
		return sGameUserId;
	}

	public static int getOfferWebViewOrientation() {
		return sOfferWebViewOrientation;
	}

	static void widgetClose() {
		Logger.v(Config.DEBUG, "widget close");
	}

	static void startOfferActivity(String gameUserId, int orientation) {
		startOfferActivity(gameUserId, orientation, "", "");
	}

	/**
	 * Opens the ad server's offer page for the user in the browser. A non-empty title or detail
	 * is passed on to the page.
	 */
	static void startOfferActivity(String gameUserId, int orientation, String title, String detail) {
		// The server URL is resolved to its path plus "offer", with encoded parameters, e.g.
		// ".../offer?guid=g1&orientation=1".
		Uri.Builder builder = Uri.parse(sServerUrl).buildUpon().appendPath("offer")
				.appendQueryParameter("guid", gameUserId)
				.appendQueryParameter("orientation", String.valueOf(orientation));
		// title and detail must not be null; the shorter overload passes "" for both.
		if (!title.isEmpty()) {
			builder.appendQueryParameter("title", title);
		}
		if (!detail.isEmpty()) {
			builder.appendQueryParameter("detail", detail);
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, builder.build());
		// Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK throws.
		if (!(sContext instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			sContext.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Logger.e(Config.DEBUG, e.getMessage(), e);
		}
	}

	/**
	 * Receives the screens' results on the main thread. A widget result with a link starts what
	 * the link asks.
	 */
	public static class NoahCallbackHandler extends Handler {
		/**
		 * The main looper runs every message on the UI thread, whichever thread sent it.
		 */
		public NoahCallbackHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			if (NoahUtil.isWidgetResult(msg)) {
				String link = msg.getData().getString("link");
				Logger.i("widget result:" + msg.getData().getInt("result") + " link:" + link);
				// An Activity context goes to the Activity overload.
				if (link != null && !link.isEmpty() && sContext != null) {
					if (sContext instanceof Activity) {
						NoahUtil.clickUrlScheme(link, (Activity) sContext);
					} else {
						NoahUtil.clickUrlScheme(link, sContext);
					}
				}
			}
		}
	}
}
