/*
 * Shows a web widget as a centred, animated pop-up over a translucent backdrop and reports how it
 * closed through a Noah callback message. onCreate reads the widget URL, image URLs, colour,
 * orientation and window options from the launching Intent and locks the screen orientation. The
 * first window-focus change downloads the background and close images on a pool thread, and a
 * main-thread handler then calls open to size, rotate and animate the window and load the WebView.
 * Each result is a Message with what 15 and a bundle holding an int result and a link. mIsClose,
 * mIsErr and mCallbackHandler are shared flags that keep the closing animation, the pause path and
 * the error path from finishing or reporting out of turn.
 */
package jp.synotia.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import jp.synotia.sdk.framework.network.HttpResponse;
import jp.synotia.sdk.framework.util.ImageUtil;
import jp.synotia.sdk.framework.util.Logger;
import jp.synotia.sdk.framework.util.ThreadManager;

@SuppressLint("SetJavaScriptEnabled")
public class NoahWidgetActivity extends Activity{
	/**
	 * onCreate reads the uid, orientation, background colour, widget URL, close and back image
	 * URLs, no-title flag, window flags and title text from the launching Intent under these
	 * names.
	 */
	static final String KEY_UID = "uid";
	static final String KEY_ORIENTATION = "orientation";
	static final String KEY_BACKGROUND_COLOR = "background_color";
	static final String KEY_WIDGET_URL = "widget_url";
	static final String KEY_CLOSE_IMAGE_URL = "close_image_url";
	static final String KEY_BACK_IMAGE_URL = "back_image_url";
	static final String KEY_RESULT_STATUS = "result_status";
	static final String KEY_IS_NO_TITLE = "is_no_title";
	static final String KEY_WINDOW_FLAGS = "window_flags";

	static final String KEY_BACKGROUND_IMAGE_URL = "background_image_url";

	static final String KEY_BACKGROUND_BITMAP_PATH = "background_bitmap";

	static final String KEY_CLOSE_BITMAP_PATH = "close_bitmap";

	static final String KEY_TITLE_TEXT = "title_text";


	/**
	 * Ratio of long side to short side of the pop-up window; setDisplaySize multiplies the short
	 * side by it, so 864 gives int(864 * 1.333) = 1151.
	 */
	private static final float WINDOW_ASPECT = 1.333f;
	/**
	 * Close button edge in density-independent units; open multiplies it by the display density,
	 * so 22 becomes 44 pixels at density 2.0.
	 */
	private static final int CLOSE_BUTTON_SIZE = 22; 

	private WebView mWebView = null;
	/**
	 * Alias of this activity, used as the Context from anonymous and inner classes.
	 */
	private NoahWidgetActivity mActivity = this;

	private String mUID = null;
	private String mWidgetUrl = null;
	private Bitmap mBackgroundBitMap = null;
	private Bitmap mCloseBitMap = null;
	private String mBackgroundBitMapUrl = null;
	private String mCloseBitMapUrl = null;

	/**
	 * Set by the error handler; once true, onPause neither sends a result nor finishes, which
	 * leaves both to the error dialog.
	 */
	private boolean mIsErr = false;
	/**
	 * 0 to 3 are quarter turns and 6 follows the current window; -1, the default when the extra is
	 * missing, falls to the configuration-based branch of setOrientationWidget.
	 */
	private int mOrientation = -1;
	private static String ERR_MESSAGE =  "err_message";
	/**
	 * Becomes true when the opening animation ends; viewShow reveals the WebView only after that.
	 */
	private boolean mAnimeComp = false;
	private boolean mIsNoTitle = false;

	private boolean mIsImageDownloadStarted = false;
	
	/**
	 * Set by the first close(); later close calls do nothing, and the WebView client then blocks
	 * every navigation.
	 */
	private boolean mIsClose = false;

	private int mWindowFlags = 0;

	/**
	 * Result sent when the activity closes; it must be built, by widgetCloseMessage or the WebView
	 * client, before close()'s animation ends, because that callback sends whatever it holds.
	 */
	private Message mWidgetMsg = null;
	/**
	 * Created the first time a result is sent; while it is non-null, onPause sends nothing more.
	 */
	private Noah.NoahCallbackHandler mCallbackHandler = null;

	private RelativeLayout mBgImageRelativeLayout = null;

	/**
	 * Quarter-turn rotation numbers produced by getNoahRotation from the display rotation and the
	 * configuration orientation.
	 */
	private static final int ROTATION_0 = 0;
	private static final int ROTATION_90 = 1;
	private static final int ROTATION_180 = 2;
	private static final int ROTATION_270 = 3;

	private static final int ANIMATION_DURATION = 200;

	/**
	 * Pop-up window size in pixels. setDisplaySize computes it inside setOrientationWidget, and
	 * open then uses it for the background image and the WebView margins; both stay 0 until open
	 * runs.
	 */
	private float mWindowWidth = 0f;
	private float mWindowHeight = 0f;

	/**
	 * onCreate overwrites this with the Intent extra; open forces the alpha to 0xCC whatever this
	 * string holds.
	 */
	private String mBackColor = "#CC000000";

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, which
	 * lets the download task post UI work here.
	 */
	private Handler mErrHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mIsErr = true;
			Logger.e(msg.getData().getString(ERR_MESSAGE));
			// The dialog's OK button, not this handler, sends the 901 result and finishes the
			// activity.
			new WidgetErrDialogFragment().show(getFragmentManager(), "");
		}
	};

	private Handler mCompHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Posted only after both bitmaps have decoded, so open can use mBackgroundBitMap and
			// mCloseBitMap.
			open();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = getIntent();
		mUID = i.getStringExtra(KEY_UID);
		mOrientation = i.getIntExtra(KEY_ORIENTATION, -1);
		mBackColor = i.getStringExtra(KEY_BACKGROUND_COLOR);
		mWidgetUrl = i.getStringExtra(KEY_WIDGET_URL);
		mIsNoTitle = i.getBooleanExtra(KEY_IS_NO_TITLE, false);
		mWindowFlags = i.getIntExtra(KEY_WINDOW_FLAGS, 0);

		setTitle(i.getStringExtra(KEY_TITLE_TEXT));

		// Window features must be requested before setContentView, or Android throws.
		if(mIsNoTitle){
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		// Only the FLAG_FULLSCREEN bit of the window-flags extra is applied.
		if((mWindowFlags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// The layout, and later every view, is found by resource name in the host application's
		// package rather than through generated ids.
		setContentView(getResources().getIdentifier("jp_synotia_sdk_widget", "layout", getPackageName()));

		mBackgroundBitMapUrl = i.getStringExtra(KEY_BACK_IMAGE_URL);
		mCloseBitMapUrl = i.getStringExtra(KEY_CLOSE_IMAGE_URL);

		// Locks the activity to the orientation it is currently shown in, so turning the device
		// does not rotate it.
		setOrientation();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Any pause other than one under the error dialog counts as a close with result 900 and
		// finishes the activity.
		if(!mIsErr){
			widgetCloseMessage(900);

			// If close() has already created the handler and sent its message, nothing is sent
			// again; widgetCloseMessage above still replaces mWidgetMsg and calls
			// Noah.widgetClose.
			if(mCallbackHandler == null) {
				mCallbackHandler = new Noah.NoahCallbackHandler();
				mCallbackHandler.sendMessage(mWidgetMsg);
			}

			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// mWebView is still null on the first resume, because open runs only after the images have
		// downloaded.
		if(mWebView != null){
			mWebView.onResume();
			mWebView.resumeTimers();
		}
	}	

	/**
	 * Combines display rotation and configuration orientation into 0 to 3. For example,
	 * Surface.ROTATION_90 in a portrait configuration gives ROTATION_180 and in landscape gives
	 * ROTATION_90, while ROTATION_0 gives 1 in landscape and 0 in portrait.
	 */
	private int getNoahRotation(){
		int result = 0;

		WindowManager wm = (WindowManager)mActivity.getSystemService(Context.WINDOW_SERVICE); 
		int rotation = wm.getDefaultDisplay().getRotation();

		int deviceOrientation = getResources().getConfiguration().orientation;

		switch(rotation) {
		case Surface.ROTATION_90:
			if(deviceOrientation == Configuration.ORIENTATION_LANDSCAPE){
				result = ROTATION_90;
			} else {
				result =  ROTATION_180;
			}
			break;
		case Surface.ROTATION_180:
			if(deviceOrientation == Configuration.ORIENTATION_LANDSCAPE){
				result =  ROTATION_270;
			} else {
				result =  ROTATION_180;
			}
			break;
		case Surface.ROTATION_270:
			if(deviceOrientation == Configuration.ORIENTATION_LANDSCAPE){
				result =  ROTATION_270;
			} else {
				result = ROTATION_0;
			}
			break;
		default:
			if(deviceOrientation == Configuration.ORIENTATION_LANDSCAPE){
				result = ROTATION_90;
			} else {
				result = ROTATION_0;
			}
			break;
		}

		return result;
	}

	/**
	 * Maps an ActivityInfo orientation to 0 to 3; anything other than landscape, reverse portrait
	 * or reverse landscape becomes 0.
	 */
	private int convertNoahOrientationFromWindowOrientation(int orientation) {
		int noahOrientation = 0;
		switch(orientation){
		case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			noahOrientation = 1;
			break;
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
			noahOrientation = 2;
			break;
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
			noahOrientation = 3;
			break;
		default:
			noahOrientation = 0;
			break;
		}
		return noahOrientation;
	}

	/**
	 * Maps getNoahRotation to the matching ActivityInfo constant, so passing the result through
	 * the converter above returns the current rotation number.
	 */
	private int getWidgetOrientationFromWindow() {
		int widgetOrientation = 0;
		switch (getNoahRotation()) {
		case ROTATION_90:
			widgetOrientation =  ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			break;
		case ROTATION_180:
			widgetOrientation =  ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			break;
		case ROTATION_270:
			widgetOrientation =  ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			break;
		default:
			widgetOrientation =  ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			break;
		}
		return widgetOrientation;
	}

	/**
	 * Same mapping as getWidgetOrientationFromWindow, applied as the activity's requested
	 * orientation.
	 */
	private void setOrientation(){
		int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

		switch(getNoahRotation()){
		case ROTATION_90:
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			break;
		case ROTATION_180:
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			break;
		case ROTATION_270:
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			break;
		}

		mActivity.setRequestedOrientation(requestedOrientation);
	}

	/**
	 * Rotates and resizes the full-screen layout so the widget appears in the requested
	 * orientation, then centres the background image. rotation starts at minus 90 degrees per
	 * current quarter turn, and each case adds its target angle. Width and height are swapped when
	 * the target and the device orientation differ. The layout must already be measured, since
	 * getWidth and getHeight are read.
	 */
	private void setOrientationWidget(int orientation, RelativeLayout layout){	
		int width = 0;
		int height = 0;
		int rotation = 0;

		switch(getNoahRotation()){
		case ROTATION_90:
			rotation = -90;
			break;
		case ROTATION_180:
			rotation = -180;
			break;
		case ROTATION_270:
			rotation = -270;			
			break;
		}

		int deviceOrientation = getResources().getConfiguration().orientation;

		// 0: portrait, 1: landscape left, 2: portrait reverse, 3: landscape right, 6: follow the window
		switch (orientation) {		
		case 0:
			rotation = rotation + 0;
			layout.setRotation(rotation);

			if(deviceOrientation == Configuration.ORIENTATION_PORTRAIT){
				width = layout.getWidth();
				height = layout.getHeight();
			} else {
				width = layout.getHeight();
				height = layout.getWidth();
			}
			break;
		case 1:
			rotation = rotation + 90;

			if(deviceOrientation == Configuration.ORIENTATION_PORTRAIT){
				width = layout.getHeight();
				height = layout.getWidth();				
			} else {
				width = layout.getWidth();
				height = layout.getHeight();
			}
			break;
		case 2:		
			rotation = rotation + 180;

			if(deviceOrientation == Configuration.ORIENTATION_PORTRAIT){
				width = layout.getWidth();
				height = layout.getHeight();
			} else {
				width = layout.getHeight();
				height = layout.getWidth();
			}	
			break;
		case 3:
			rotation = rotation + 270;

			if(deviceOrientation == Configuration.ORIENTATION_PORTRAIT){
				width = layout.getHeight();
				height = layout.getWidth();
			} else {
				width = layout.getWidth();
				height = layout.getHeight();
			}	
			break;
		// 6 resolves to the current rotation number, 0 to 3, and recurses once, so it cannot loop.
		case 6:
			setOrientationWidget(convertNoahOrientationFromWindowOrientation(getWidgetOrientationFromWindow()), layout);
			return;
		// Any other value, such as -1, follows the configuration: landscape adds 90 degrees and
		// swaps the sides, while portrait keeps them.
		default:			
			switch(getResources().getConfiguration().orientation){
			case Configuration.ORIENTATION_PORTRAIT:
				layout.setRotation(rotation);

				width = layout.getWidth();
				height = layout.getHeight();
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				rotation = rotation + 90;

				width = layout.getHeight();
				height = layout.getWidth();
				break;
			}
			break;
		}

		// A 1080x1920 portrait frame with orientation 1 gives width 1920 and height 1080, and
		// therefore an 1151x864 window.
		setDisplaySize(width, height);

		boolean isSizeChange = false;

		// Both sides differ only when they were swapped.
		if(height != layout.getHeight() && width != layout.getWidth()){
			isSizeChange = true;
		}

		ViewGroup.LayoutParams params = layout.getLayoutParams();
		params.width = width;
		params.height = height;
		layout.setLayoutParams(params);	

		if(isSizeChange){
			final ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
			// Keeps the swapped layout's centre in place, since it rotates about its centre. For
			// 1920x1080 the margins are 540 - 960 = -420 left and 960 - 540 = 420 top, which
			// leaves the centre at (540, 960).
			marginParams.setMargins(height / 2 - width / 2, width / 2 - height / 2, 0, 0);
		}

		layout.setRotation(rotation);

		android.widget.ImageView imageBack = (android.widget.ImageView)findViewById(getResources().getIdentifier("jp_synotia_sdk_widget_back_image","id", getPackageName()));
		// Centres the resized background in the frame: (1920 - 1151) / 2 = 384 left and (1080 -
		// 864) / 2 = 108 top.
		imageBack.setImageBitmap(ImageUtil.createResizedBitmap(mBackgroundBitMap, mWindowWidth, mWindowHeight));

		ViewGroup.MarginLayoutParams lpBack = (ViewGroup.MarginLayoutParams) imageBack.getLayoutParams();

		lpBack.setMargins((int)((width - mWindowWidth) / 2), (int)((height - mWindowHeight) / 2), 0, 0);
		imageBack.setLayoutParams(lpBack);
	}

	/**
	 * The short side takes 80% of the frame, or 60% when NoahUtil reports a tablet, and the long
	 * side is 1.333 times that, so a 1080x1920 frame gives 864x1151. A square frame takes the else
	 * branch, and results are truncated to whole pixels.
	 */
	private void setDisplaySize(int width, int height){
		float rate = 0.8f;
		int w = 0;
		int h = 0;

		if(NoahUtil.isTabletDevice(mActivity)){
			rate = 0.6f;
		}

		if(width < height){
			w = (int) (width * rate);
			h = (int) (w * WINDOW_ASPECT);
		} else {
			h = (int) (height * rate);
			w = (int) (h * WINDOW_ASPECT);
		}

		mWindowWidth = w;
		mWindowHeight = h;
	}

	private void viewShow(){
		// Called from the opening animation's end, after open has created mWebView.
		if(mAnimeComp){
			mWebView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs on the main thread once both images are decoded. setOrientationWidget must come first,
	 * because the window size it computes drives the background image and the WebView margins.
	 */
	private void open(){
		RelativeLayout layout = (RelativeLayout) findViewById(getResources().getIdentifier("jp_synotia_sdk_widget_layout","id", getPackageName()));

		try {
			// Only the RGB of the given colour is kept and the alpha is forced to 204, so #FF0000
			// becomes (204, 255, 0, 0); a string Color.parseColor rejects falls back to
			// translucent black.
			int colorInt = Color.parseColor(mBackColor);
			layout.setBackgroundColor(Color.argb(204, Color.red(colorInt), Color.green(colorInt), Color.blue(colorInt)));
		} catch (IllegalArgumentException e) {
			layout.setBackgroundColor(Color.argb(0xCC,0x00,0x00,0x00));
		}

		setOrientationWidget(mOrientation, layout);

		DisplayMetrics metrics = getResources().getDisplayMetrics();

		mBgImageRelativeLayout = (RelativeLayout)findViewById(getResources().getIdentifier("jp_synotia_sdk_widget_view_layout", "id", getPackageName()));

		// Grows the window from half size to full about its centre; the start callback makes it
		// visible and the end callback reveals the WebView.
		ScaleAnimation anime = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

		anime.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				mBgImageRelativeLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mAnimeComp = true;
				viewShow();
			}
		});

		anime.setStartOffset(0);
		anime.setDuration(ANIMATION_DURATION);
		anime.setInterpolator(new DecelerateInterpolator());
		mBgImageRelativeLayout.startAnimation(anime);

		ImageButton closeButton = (ImageButton) findViewById(getResources().getIdentifier("jp_synotia_sdk_close_button","id", getPackageName()));

		closeButton.setImageBitmap(ImageUtil.createResizedBitmap(mCloseBitMap, (int)(CLOSE_BUTTON_SIZE * metrics.density), (int)(CLOSE_BUTTON_SIZE * metrics.density)));
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores the 900 result before close(), whose animation end sends mWidgetMsg.
				widgetCloseMessage(900);
				close();				
			}
		});

		mWebView = new WebView(this);
		mWebView.setWebViewClient(new NoahWidgetWebViewClient());
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		// The transparent background lets the background image behind the page show through.
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(mWidgetUrl);

		RelativeLayout webViewLayout = (RelativeLayout)findViewById(getResources().getIdentifier("jp_synotia_sdk_widget_webview_layout","id",getPackageName()));

		ViewGroup.MarginLayoutParams lpWeb = (ViewGroup.MarginLayoutParams) webViewLayout.getLayoutParams();
		// The WebView is inset 5% of the window at left and right, 10% at top and 7% at bottom, so
		// an 864x1151 window gives 43, 115, 43 and 80 pixels.
		lpWeb.setMargins((int)(mWindowWidth * 0.05), (int)(mWindowHeight * 0.10), (int)(mWindowWidth * 0.05), (int)(mWindowHeight * 0.07));
		webViewLayout.setLayoutParams(lpWeb);

		LinearLayout.LayoutParams params =
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

		webViewLayout.addView(mWebView, params);

	}

	/**
	 * Once closing has begun, every navigation is blocked. Otherwise a URL accepted by
	 * NoahUtil.checkUrlScheme ends the widget with result 900 and that URL as link, and other URLs
	 * load in the WebView.
	 */
	private class NoahWidgetWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			Logger.v(Config.DEBUG, "WebView.shouldOverrideUrlLoading:" + url);

			boolean result = true;
			if(!mIsClose){
				if(NoahUtil.checkUrlScheme(url)){
					mWidgetMsg = new Message();
					mWidgetMsg.what = 15;

					Bundle bundle = new Bundle();
					bundle.putInt("result", 900);
					bundle.putString("link", url);
					mWidgetMsg.setData(bundle);
					close();
				} else {
					// false lets the WebView load the URL itself.
					result = false;
				}		
			}

			return result;
		}		
	}

	/**
	 * Runs at most once. It shrinks the window to nothing about its centre, and when the 200 ms
	 * animation ends it sends mWidgetMsg and finishes, so callers must set mWidgetMsg first.
	 */
	private void close(){
		if(!mIsClose){
			mIsClose = true;

			// Looks the layout up if open has not stored it yet.
			if(mBgImageRelativeLayout == null){
				mBgImageRelativeLayout = (RelativeLayout)findViewById(getResources().getIdentifier("jp_synotia_sdk_widget_view_layout", "id", getPackageName()));
			}

			ScaleAnimation anime = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

			anime.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if(mCallbackHandler == null){
						mCallbackHandler = new Noah.NoahCallbackHandler();
					}

					mCallbackHandler.sendMessage(mWidgetMsg);
					finish();
				}
			});

			anime.setStartOffset(0);
			anime.setDuration(ANIMATION_DURATION);
			// fillAfter keeps the window at scale zero, so it does not snap back before finish
			// takes effect.
			anime.setFillAfter(true);
			mBgImageRelativeLayout.startAnimation(anime);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Focus can change many times; the flag starts the download only on the first change.
		if(!mIsImageDownloadStarted){
			mIsImageDownloadStarted = true;
			// Download the background and close images off the UI thread, then open the widget
			ThreadManager.getThreadPool().submit(new Runnable() {						
				@Override
				public void run() {
					Bundle bundle = new Bundle();
					Message mes = new Message();
					HttpResponse response = null;

					NoahNetwork instance = NoahNetwork.getInstance(mActivity);		
					try {
						// The two images are fetched in turn with the SDK user agent. The first
						// non-200 status, undecodable image or IOException posts one error message
						// and stops, so open is never reached.
						response = NoahNetwork.requestGet(instance.getUserAgent(), mBackgroundBitMapUrl);
						if(response.getStatusCode() != HttpURLConnection.HTTP_OK){
							bundle.putString(ERR_MESSAGE, "HTTP REQUEST FAILED: " + response.getStatusCode());
							mes.setData(bundle);
							mErrHandler.sendMessage(mes);

							return;
						}

						mBackgroundBitMap = BitmapFactory.decodeStream(new BufferedInputStream(response.getContentStream()));

						if(mBackgroundBitMap == null){
							bundle.putString(ERR_MESSAGE, "could not get background image from Noah server.");
							mes.setData(bundle);
							mErrHandler.sendMessage(mes);

							return;
						}


						// The background stream has already been decoded, so its response can be
						// closed before the variable is reused for the second request.
						response.close();
						response = NoahNetwork.requestGet(instance.getUserAgent(), mCloseBitMapUrl);
						if(response.getStatusCode() != HttpURLConnection.HTTP_OK){
							bundle.putString(ERR_MESSAGE, "HTTP REQUEST FAILED: " + response.getStatusCode());
							mes.setData(bundle);
							mErrHandler.sendMessage(mes);

							return;
						}

						mCloseBitMap = BitmapFactory.decodeStream(new BufferedInputStream(response.getContentStream()));

						if(mCloseBitMap == null){
							bundle.putString(ERR_MESSAGE, "could not get close image from Noah server.");
							mes.setData(bundle);
							mErrHandler.sendMessage(mes);

							return;
						}

						// Success posts an empty message; open reads the bitmaps from the fields.
						mCompHandler.sendMessage(mes);
					} catch (IOException e) {
						bundle.putString(ERR_MESSAGE, e.getMessage());
						mes.setData(bundle);
						mErrHandler.sendMessage(mes);
					} finally {
						// The last response is always closed, including on the early returns, and
						// the error message has already been posted by then.
						if(response != null){
							response.close();
						}
					}
				}
			});
		}
	}
	
	/**
	 * Error dialog. Its OK button reports result 901 with an empty link and closes the host
	 * activity; Back does not dismiss it, so that result is always sent.
	 */
	public static class WidgetErrDialogFragment extends DialogFragment {

		/**
		 * Title, message and button text are looked up by name in the host application's string
		 * resources.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {		
			setCancelable(false);

			int titleId = getResources().getIdentifier("jp_synotia_sdk_widget_err_title", "string", getActivity().getPackageName());
			int messageId = getResources().getIdentifier("jp_synotia_sdk_widget_err_message", "string", getActivity().getPackageName());
			int okButtonId = getResources().getIdentifier("jp_synotia_sdk_widget_err_ok_button","string", getActivity().getPackageName());

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(titleId)
			.setMessage(messageId)
			.setPositiveButton(okButtonId, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Message mes = new Message();
					mes.what = 15;
					Bundle bundle = new Bundle();
					bundle.putInt("result", 901);
					bundle.putString("link", "");
					mes.setData(bundle);
					// As a static class the dialog sends through a new handler rather than
					// mCallbackHandler, and the finish below sends nothing from onPause, because
					// mIsErr is already set.
					Noah.NoahCallbackHandler handler = new Noah.NoahCallbackHandler();
					handler.sendMessage(mes);
					getActivity().finish();
				}
			});

			return builder.create();
		}

	}

	/**
	 * Builds, but does not send, a what-15 message with the given status and an empty link,
	 * replacing any earlier mWidgetMsg, and then calls Noah.widgetClose. Both callers pass 900.
	 */
	private void widgetCloseMessage(int status){
		mWidgetMsg = new Message();
		mWidgetMsg.what = 15;

		Bundle bundle = new Bundle();
		bundle.putInt("result", status);
		bundle.putString("link", "");
		mWidgetMsg.setData(bundle);
		Noah.widgetClose();
	}
}
