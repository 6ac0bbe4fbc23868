/*
 * Shows a video screen that slides up from the bottom, plays the URL from its arguments on a
 * TextureView through MediaPlayer, and reports the result to the server and to its listener.
 * Playback needs two flags to be set: mMediaLoadComp, set by the player's prepared callback, and
 * mAnimWindowComp, set when the slide-in ends. Each of those callbacks calls mediaPlayStart, so
 * whichever fires second starts the video. When the TextureView's surface becomes available,
 * loadMedia runs and the video is laid out from the root size captured at first layout; the
 * overlay controls are built once and repositioned on later calls. On completion a finish request
 * runs on a thread pool and returns through a Handler; a close before that sends a cancel request.
 * close slides the view out, then closeAnimComp releases resources and passes an Intent with the
 * video id and a completion flag to the listener.
 */
package jp.synotia.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.TextureView.SurfaceTextureListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import jp.synotia.sdk.framework.network.HttpResponse;
import jp.synotia.sdk.framework.network.StringContentLoader;
import jp.synotia.sdk.framework.util.ImageUtil;
import jp.synotia.sdk.framework.util.Logger;
import jp.synotia.sdk.framework.util.ThreadManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 動画を再生する画面です。
 * 
 * 最後まで再生した場合は完了を、途中で画面を閉じた場合はキャンセルをサーバに通知します。
 * 
 */
public class NoahVideoFragment extends NoahMovieFragmentBase
		implements OnBufferingUpdateListener, OnCompletionListener,
		MediaPlayer.OnPreparedListener, OnVideoSizeChangedListener,
		SurfaceTextureListener, OnErrorListener, OnInfoListener {

	/**
	 * Argument keys read in onCreateView; KEY_VIDEO_ID is also the extra name for the video id in
	 * the result Intent.
	 */
	public static final String KEY_VIDEO_ID = "video_id";
	public static final String KEY_VIDEO_URL = "video_url";
	public static final String KEY_PROMOTION_TEXT = "notice";
	public static final String KEY_TITLE_TEXT = "title";
	public static final String KEY_GAME_ORIENTATION = "game_orientation";
	public static final String KEY_ORIENTATION = "orientation";
	/**
	 * Boolean extra in the result Intent: true only after the finish request returned parseable
	 * JSON, false for every other close.
	 */
	public static final String KEY_VIDEO_COM_RESULT = "video_comp_result";
	/**
	 * Bundle key that carries the finish response body from the worker thread to
	 * mVideoFinishHandler.
	 */
	private static final String KEY_VIDEO_FINISH_RESULT_JSON = "video_finish";
	/**
	 * Bundle key for the error text sent to mVideoErrHandler; the text is only logged, and the
	 * dialog shows fixed resource strings.
	 */
	private static final String VIDEO_ERR_MESSAGE = "video_err_message";
	/** アニメーション表示時間 */
	private static final int ANIMATION_DURATION = 500;
	/**
	 * タイトルの高さ
	 */
	private static final int LABEL_HEADRR_SIZE = 44;
	/**
	 * タイトルの下の文字の高さ
	 */
	private static final int LABEL_UNDER_SIZE = 60;
	/**
	 * フルスクリーンではない場合のタイトルの高さ
	 */
	private final static int HEADRR_PADDING = 60;
	/**
	 * 動画の下のラベルの高さ
	 */
	private final static int UNDER_LABEL_HEIGHT = 40;
	/**
	 * 閉じる用ボタンサイズ(dp)
	 */
	private static final int CLOSE_BUTTON_SIZE = 44;
	/**
	 * portrait
	 */
	private static final int PORTRAIT = 1;
	/**
	 * LANDSCAPE
	 */
	private static final int LANDSCAPE = 0;
	/**
	 * videoWidthに対する比較値
	 */
	private static final float VIDEOASPECT_OFFSET = 0.563F;
	/**
	 * アニメーションが終わったボトム幅
	 */
	private int mAnimOutButtom = 0;
	/**
	 * MediaPlayer
	 */
	private MediaPlayer mMediaPlayer = null;
	/**
	 * シークバーの位置
	 */
	private int mSeekTime = 0;
	/**
	 * 動画を完了したかどうか
	 */
	private boolean mVideoPlayComp = false;
	/**
	 * メディアのロードが完了したかどうか
	 */
	private boolean mMediaLoadComp = false;
	/**
	 * ウィンドウのアニメーションが完了したかどうか
	 */
	private boolean mAnimWindowComp = false;
	/**
	 * ウィンドウがクローズされたかどうか
	 */
	private boolean mCloseAnimComp = false;
	/**
	 * アイコン
	 */
	private ImageView mIcon = null;
	/**
	 * 動画のID
	 */
	private String mVideoId = "";
	/**
	 * 動画のURl
	 */
	private String mVideoUrl = "";
	/**
	 * 動画タイトル下のテキスト
	 */
	private String mPromotionText = "";
	/**
	 * 動画のタイトル
	 */
	private String mTitleText = "";
	/**
	 * 動画終了時のJSON
	 */
	private JSONObject mFinishResultjsonObj = null;
	/**
	 * 音量調節用アイコン
	 */
	private ImageButton mSoundIcon = null;
	/**
	 * フルスクリーン用アイコン
	 */
	private ImageButton mScreenIcon = null;
	/**
	 * Viewの一番底のレイアウト
	 */
	private RelativeLayout mTopLayout;
	/**
	 * ビデオの高さ
	 */
	private int mFullVideoScreenHeight;
	/**
	 * ビデオの幅
	 */
	private int mFullVideoScreenWidth;
	/**
	 * フルスクリーンかどうかの判定
	 */
	private boolean isFullScreen = false;
	/**
	 * クローズ処理を開始したかどうかの判定
	 */
	private boolean isClose = false;
	/**
	 * 音量ボリューム
	 */
	private float mVolume = 0;
	/**
	 * ウィンドウのレイアウト
	 */
	private RelativeLayout mFrameLayout;
	/**
	 * 黒いレイアウト
	 */
	private RelativeLayout mSurfaceRelativeLayout;
	/**
	 * プログレス
	 */
	private ProgressBar mProgressBar;
	/**
	 * プログレス
	 */
	private ProgressBar mLoadProgressBar;
	/**
	 * ビデオ再生を実装するUI
	 */
	private TextureView mVideoTextureView;
	/**
	 * 真下のラベル(背景)
	 */
	private View mUnderLabelView;
	/**
	 * ビデオの横幅
	 */
	private int mNormalVideoScreenWidth = 0;
	/**
	 * ビデオの高さ
	 */
	private int mNormalVideoScreenHeight = 0;
	/**
	 * ビデオの左マージン
	 */
	private int mNormalVideoLeftMargin = 0;
	/**
	 * ビデオの上マージン
	 */
	private int mNormalVideoTopMargin = 0;
	/**
	 * フルスクリーン以外の閉じるボタン
	 */
	private ImageButton mCloseButton;
	/**
	 * 音量ボタンのサイズ
	 */
	private int mSoundIconSize = 0;
	/**
	 * スクリーンボタンのサイズ
	 */
	private int mScreenIconSize = 0;
	/**
	 * onStop が呼ばれたかどうか
	 */
	private boolean mIsStopped = false;
	/**
	 * ユーザーID
	 */
	private String mUid = null;
	/**
	 * ビデオ再生向き
	 */
	private int mVideoOrientation = LANDSCAPE;
	/**
	 * フルスクリーン時のベースの背景色
	 */
	private View mFullScreenBackColorView;
	/**
	 * コンフィグ
	 */
	private Configuration mConfig;
	/**
	 * surface
	 */
	private Surface mSurface;
	/**
	 * ポーズ中かどうか
	 */
	private boolean mIsPause = false;
	/**
	 * DisplayMetrics オブジェクト
	 */
	private DisplayMetrics mMetrics;
	/**
	 * 自身の Context
	 */
	private Context mContext;
	/**
	 * View オブジェクト
	 */
	private View mView;
	/**
	 * FullScrean のベースの幅
	 */
	private int mBaseMainScreenWidth;
	/**
	 * FullScrean のベースの高さ
	 */
	private int mBaseMainScreenHeight;

	/**
	 * ビデオの初期化
	 */
	private void clear() {
		// Called from both onDestroy and closeAnimComp, so each release is followed by nulling the
		// field and a second call skips all three blocks.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if (mSurfaceRelativeLayout != null) {
			// Detaches the TextureView and every overlay view added by the layout methods before
			// the container reference is dropped.
			mSurfaceRelativeLayout.removeAllViews();
			mSurfaceRelativeLayout = null;
		}
		if (mSurface != null) {
			mSurface.release();
			mSurface = null;
		}

	}

	private void closeAnimComp() {
		// While paused this does nothing and leaves mCloseAnimComp set, so onResume calls it again
		// once the fragment is visible.
		if (!mIsPause) {
			clear();
			// mVideoPlayComp is set only together with a non-null mFinishResultjsonObj in
			// mVideoFinishHandler, so in the shown code this branch always builds the completion
			// Intent.
			if (mVideoPlayComp) {

				Intent intent = null;
				if (mFinishResultjsonObj != null) {
					intent = new Intent();
					intent.putExtra(KEY_VIDEO_ID, mVideoId);
					intent.putExtra(KEY_VIDEO_COM_RESULT, true);
				}
				getListener().requestCloseFragment(fragment(), intent);
			} else {
				// Every other close, whether from the close button, the error dialog or a
				// malformed finish response, reports false for the video id.
				Intent intent = new Intent();
				intent.putExtra(KEY_VIDEO_ID, mVideoId);
				intent.putExtra(KEY_VIDEO_COM_RESULT, false);
				getListener().requestCloseFragment(fragment(), intent);
			}
		}
	}

	/**
	 * 全てのUiをつくる
	 * 
	 * @param dm
	 * @param videoScreenWidth
	 * @param videoScreenHeight
	 * @param isPortraitLayout
	 */
	private void createUi(DisplayMetrics dm, int videoScreenWidth,
			int videoScreenHeight, boolean isPortraitLayout) {
		// Portrait-video layouts pin the header and footer bands to the left edge across the full
		// screen width; landscape-video layouts align them with the video's left margin.
		int leftMargin = mNormalVideoLeftMargin;
		if (isPortraitLayout) {
			leftMargin = 0;
		}
		// サファイスレイアウト色の位置
		int frame_layoutId = this.getResources().getIdentifier(
				"jp_synotia_sdk_bg_frame_layout", "id", mContext.getPackageName());
		View frame_layout = mView.findViewById(frame_layoutId);
		LayoutParams frame_layoutParams = frame_layout.getLayoutParams();
		if (isPortraitLayout) {
			frame_layoutParams.width = mBaseMainScreenWidth;
		} else {
			frame_layoutParams.width = videoScreenWidth;
		}
		// The header band is 44dp tall, which is 132px at density 3.0. The footer band below
		// starts at that height plus the video height.
		frame_layoutParams.height = (int) (LABEL_HEADRR_SIZE * dm.density);
		frame_layout.setLayoutParams(frame_layoutParams);
		MarginLayoutParams videoLayoutMarginsParams = (MarginLayoutParams) frame_layout
				.getLayoutParams();
		videoLayoutMarginsParams.setMargins(leftMargin, 0, 0, 0);
		frame_layout.setLayoutParams(videoLayoutMarginsParams);

		// サファイスレイアウト色の位置
		int frame_layout_underId = this.getResources().getIdentifier(
				"jp_synotia_sdk_bg_frame_layout_under", "id", mContext.getPackageName());
		View frame_layout_under = mView.findViewById(frame_layout_underId);
		LayoutParams frame_layout_underLayoutParams = frame_layout_under
				.getLayoutParams();
		if (isPortraitLayout) {
			frame_layout_underLayoutParams.width = mBaseMainScreenWidth;
		} else {
			frame_layout_underLayoutParams.width = videoScreenWidth;
		}
		frame_layout_underLayoutParams.height = (int) (LABEL_UNDER_SIZE * dm.density);
		frame_layout_under.setLayoutParams(frame_layout_underLayoutParams);
		MarginLayoutParams videoLayoutMarginsParamsUnder = (MarginLayoutParams) frame_layout_under
				.getLayoutParams();
		// Places the footer band directly under the video: with a 132px header and a 608px video,
		// its top margin is 740px.
		videoLayoutMarginsParamsUnder.setMargins(leftMargin, frame_layoutParams.height
				+ videoScreenHeight, 0, 0);
		frame_layout_under.setLayoutParams(videoLayoutMarginsParamsUnder);

		// ヘッダーテキスト
		int headerId = this.getResources().getIdentifier(
				"jp_synotia_sdk_text_header", "id", mContext.getPackageName());
		TextView headText = (TextView) mView.findViewById(headerId);
		headText.setText(mTitleText);

		// アンダーテキスト
		int underId = this.getResources().getIdentifier(
				"jp_synotia_sdk_text_under", "id", mContext.getPackageName());
		TextView underText = (TextView) mView.findViewById(underId);
		underText.setText(mPromotionText);

		// アンダーテキスト位置
		MarginLayoutParams underMarginsParams = (MarginLayoutParams) underText
				.getLayoutParams();
		// The right margin centers the footer text against the band: with a 1920px screen and a
		// 1365px band it is 277px. In the portrait-video layout the band spans the screen, so the
		// margin is 0.
		underMarginsParams.setMargins(underMarginsParams.leftMargin,
				underMarginsParams.topMargin,
				(mBaseMainScreenWidth - frame_layoutParams.width) / 2,
				underMarginsParams.bottomMargin);
		underText.setLayoutParams(underMarginsParams);

		// 黒いレイアウト
		RelativeLayout.LayoutParams surfaceLayoutParams = new RelativeLayout.LayoutParams(
				videoScreenWidth, videoScreenHeight);
		// Gives the container fresh params sized to the normal video and offsets it by the stored
		// margins; every overlay control is a child of this container, so their margins are
		// relative to the video's top-left corner.
		mSurfaceRelativeLayout.setLayoutParams(surfaceLayoutParams);
		MarginLayoutParams videoCoreLayoutParams = (MarginLayoutParams) mSurfaceRelativeLayout
				.getLayoutParams();
		videoCoreLayoutParams.setMargins(mNormalVideoLeftMargin, mNormalVideoTopMargin, 0, 0);
		mSurfaceRelativeLayout.setLayoutParams(videoCoreLayoutParams);

		screenLayout(videoScreenWidth, videoScreenHeight);

		// The play icon stays hidden until videoStop shows it on a pause.
		mIcon.setVisibility(View.INVISIBLE);

		// createUi runs on each layout pass; setOnClickListener replaces the previous listener, so
		// repeated calls do not stack handlers.
		this.mSoundIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				swapSound();
			}
		});

		this.mScreenIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				swapScreen();
			}
		});
		;
	}

	/**
	 * ビューがもっている角度からどちらにするか判定します
	 */
	private int getVideoOrientationFromWindow() {
		// Rotation 90 maps to landscape, 180 to reverse portrait and 270 to reverse landscape;
		// rotation 0 and any other value fall through to portrait. setOrientation uses this to
		// lock the screen in its current rotation.
		int retOri;
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		switch (d.getRotation()) {
			case Surface.ROTATION_90:
				retOri = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_180:
				retOri = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case Surface.ROTATION_270:
				retOri = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			default:
				retOri = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
		}
		return retOri;
	}

	/**
	 * プログレスの位置をつくります。
	 * 
	 */
	private void initProgressBarValue() {
		// Both checks are needed: the duration comes from the player, and the bar exists only
		// after screenProgressLayout. The progress is restored from mSeekTime, the last positive
		// position in milliseconds.
		if (mMediaPlayer != null && mProgressBar != null) {
			mProgressBar.setMax(mMediaPlayer.getDuration());
			mProgressBar.setProgress(mSeekTime);
		}
	}

	/**
	 * ビデオのレイアウト作成(横動画)
	 * 
	 */
	private void landscaleMovieLayout(int w, int h) {
		// Computes two size sets for a landscape video: the normal size shown between the header
		// and footer bands, and the full-screen size used later by swapScreen. The w and h
		// parameters are not read.
		int videoScreenWidth = 0;
		int videoScreenHeight = 0;
		int topMargin = 0;
		int leftMargin = 0;
		int baseVideoScreenWidth = 0;
		int baseVideoScreenHeight = 0;
		switch (mConfig.orientation) {
			// On a portrait screen the video spans the width, and its height is the width times
			// 0.563, so a 1080px-wide screen gives 1080x608. The full-screen size uses the screen
			// height as its width, 1920 giving 1920x1080, because swapScreen rotates it by 90
			// degrees.
			case Configuration.ORIENTATION_PORTRAIT:
				videoScreenWidth = mBaseMainScreenWidth;
				videoScreenHeight = (int) (videoScreenWidth * VIDEOASPECT_OFFSET);
				topMargin = (int) (LABEL_HEADRR_SIZE * mMetrics.density);
				leftMargin = mBaseMainScreenWidth / 2 - videoScreenWidth / 2;
				baseVideoScreenWidth = mBaseMainScreenHeight;
				baseVideoScreenHeight = (int) (baseVideoScreenWidth * VIDEOASPECT_OFFSET);

				/**
				 * 上部のボタンのレイアウトをセットします
				 */
				MarginLayoutParams videoLayoutMarginsParams = (MarginLayoutParams) mFrameLayout
						.getLayoutParams();
				// Pushes the whole frame down by 60dp here; swapScreen clears this margin in full
				// screen and restores it when leaving.
				videoLayoutMarginsParams.setMargins(0, (int) (HEADRR_PADDING * mMetrics.density), 0,
						0);
				mFrameLayout.setLayoutParams(videoLayoutMarginsParams);

				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				// タブレットで横画面の場合は横幅の60%
				if (NoahUtil.isTabletDevice(mContext)) {
					// A tablet in landscape uses 60% of the width: 2560px gives 1536x864, centered
					// with a 512px left margin.
					videoScreenWidth = (int) (mBaseMainScreenWidth * 0.6);
					videoScreenHeight = (int) (videoScreenWidth * VIDEOASPECT_OFFSET);
					topMargin = (int) (LABEL_HEADRR_SIZE * mMetrics.density);
					leftMargin = mBaseMainScreenWidth / 2 - videoScreenWidth / 2;
					baseVideoScreenWidth = mBaseMainScreenWidth;
					baseVideoScreenHeight = (int) (baseVideoScreenWidth * VIDEOASPECT_OFFSET);

					MarginLayoutParams VideoLayoutMarginsParams = (MarginLayoutParams) mFrameLayout
							.getLayoutParams();
					VideoLayoutMarginsParams.setMargins(0, (int) (HEADRR_PADDING * mMetrics.density),
							0, 0);
					mFrameLayout.setLayoutParams(VideoLayoutMarginsParams);
				} else {
					// A phone in landscape gets the height left after the 44dp header and 60dp
					// footer, and a width of that height times 1.778. At 1920x1080 and density
					// 3.0: 1080-312=768, width 1365, left margin 960-682=278.
					videoScreenHeight = (int) (mBaseMainScreenHeight - ((LABEL_HEADRR_SIZE + LABEL_UNDER_SIZE) * mMetrics.density));
					videoScreenWidth = (int) ((videoScreenHeight) * 1.778);
					topMargin = (int) (LABEL_HEADRR_SIZE * mMetrics.density);
					leftMargin = mBaseMainScreenWidth / 2 - videoScreenWidth / 2;

					baseVideoScreenWidth = mBaseMainScreenWidth;
					baseVideoScreenHeight = (int) (baseVideoScreenWidth * VIDEOASPECT_OFFSET);
				}
				break;

		}

		// Both size sets are kept in fields because swapScreen switches between them later without
		// recomputing.
		mFullVideoScreenWidth = baseVideoScreenWidth;
		mFullVideoScreenHeight = baseVideoScreenHeight;
		mNormalVideoScreenWidth = videoScreenWidth;
		mNormalVideoScreenHeight = videoScreenHeight;
		mNormalVideoLeftMargin = leftMargin;
		mNormalVideoTopMargin = topMargin;
		createUi(mMetrics, mNormalVideoScreenWidth, mNormalVideoScreenHeight, false);
	}

	/**
	 * ビデオの読み込み
	 */
	private void loadMedia() {
		try {
			if (mLoadProgressBar != null) {
				mLoadProgressBar.setVisibility(View.VISIBLE);
			}
			// onCreateView already created a player, so this normally reuses it; reset returns it
			// to the idle state, which setDataSource requires.
			if (mMediaPlayer == null) {

				mMediaPlayer = new MediaPlayer();
			}
			mMediaPlayer.reset();

			// mSurface was just built from the SurfaceTexture in onSurfaceTextureAvailable, the
			// only caller of this method.
			mMediaPlayer.setSurface(mSurface);
			mMediaPlayer.setLooping(false);
			mMediaPlayer.setDataSource(mVideoUrl);
			// This listener, not the fragment's own empty onPrepared, receives the prepared event.
			// It sets the load flag and tries to start, which succeeds only if the slide-in has
			// also finished.
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {

					mMediaLoadComp = true;
					mediaPlayStart();
				}
			});
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnErrorListener(this);
			mMediaPlayer.setOnVideoSizeChangedListener(this);
			mMediaPlayer.setScreenOnWhilePlaying(true);
			mMediaPlayer.setOnInfoListener(this);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setVolume(mVolume, mVolume);
			// Preparation runs asynchronously, and failures during it arrive through onError; an
			// IOException from setDataSource is caught below instead.
			mMediaPlayer.prepareAsync();
		} catch (IOException e) {
			// 読み込みエラー
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putString(VIDEO_ERR_MESSAGE, e.getMessage());
			message.setData(bundle);
			mVideoErrHandler.sendMessage(message);
		}
	}

	/**
	 * ビデオを再生します。
	 */
	private void mediaPlayStart() {
		// Also called when the video is tapped, to resume after videoStop; the flag checks make a
		// tap before preparation or before the slide-in do nothing.
		if (mMediaLoadComp == true && mAnimWindowComp == true) {
			// Nothing starts while paused, and onResume does not call this, so after returning
			// from the background the user resumes by tapping the video.
			if (!mIsPause) {
				if (mMediaPlayer != null) {
					mMediaPlayer.start();
					initProgressBarValue();
					if (mLoadProgressBar != null) {
						mLoadProgressBar.setVisibility(View.INVISIBLE);
					}
					if (mIcon != null) {
						mIcon.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
	}

	/**
	 * ビデオのレイアウト作成(縦動画)
	 * 
	 */
	private void portraitMovieLayout(int w, int h) {
		// For a portrait video, both screen orientations use the same formula, and the surrounding
		// background is set to black.
		int videoScreenWidth = 0;
		int videoScreenHeight = 0;
		int topMargin = 0;
		int leftMargin = 0;
		int baseVideoScreenWidth = 0;
		int baseVideoScreenHeight = 0;
		mTopLayout.setBackgroundColor(Color.BLACK);
		switch (mConfig.orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				// The height fills the screen minus the 44dp header and 60dp footer, and the width
				// is the height times 0.563. At 1080x1920 and density 3.0: 1920-312=1608, width
				// 905, left margin 540-452=88. The full-screen size is 1080 wide by 1920 tall.
				videoScreenHeight = (int) (mBaseMainScreenHeight - ((LABEL_HEADRR_SIZE + LABEL_UNDER_SIZE) * mMetrics.density));
				videoScreenWidth = (int) (videoScreenHeight * VIDEOASPECT_OFFSET);
				topMargin = (int) (LABEL_HEADRR_SIZE * mMetrics.density);
				leftMargin = mBaseMainScreenWidth / 2 - videoScreenWidth / 2;
				baseVideoScreenHeight = mBaseMainScreenHeight;
				baseVideoScreenWidth = (int) (baseVideoScreenHeight * VIDEOASPECT_OFFSET);

				break;

			case Configuration.ORIENTATION_LANDSCAPE:
				videoScreenHeight = (int) (mBaseMainScreenHeight - ((LABEL_HEADRR_SIZE + LABEL_UNDER_SIZE) * mMetrics.density));
				videoScreenWidth = (int) (videoScreenHeight * VIDEOASPECT_OFFSET);
				topMargin = (int) (LABEL_HEADRR_SIZE * mMetrics.density);
				leftMargin = mBaseMainScreenWidth / 2 - videoScreenWidth / 2;
				baseVideoScreenHeight = mBaseMainScreenHeight;
				baseVideoScreenWidth = (int) (baseVideoScreenHeight * VIDEOASPECT_OFFSET);
				break;

		}

		mFullVideoScreenWidth = baseVideoScreenWidth;
		mFullVideoScreenHeight = baseVideoScreenHeight;
		mNormalVideoScreenWidth = videoScreenWidth;
		mNormalVideoScreenHeight = videoScreenHeight;
		mNormalVideoLeftMargin = leftMargin;
		mNormalVideoTopMargin = topMargin;
		// Passing true makes createUi stretch the header and footer bands to the full screen width
		// at left margin 0.
		createUi(mMetrics, mNormalVideoScreenWidth, mNormalVideoScreenHeight, true);
	}

	/**
	 * スクリーンを表示
	 */
	private void screenFullScreenIconLayout(int videoScreenWidth, int videoScreenHeight) {

		// Created once and added to the video container; later calls only reposition it.
		// mScreenIconSize is half the source bitmap width and is used to compute the progress bar
		// width.
		if (mScreenIcon == null) {
			mScreenIcon = new ImageButton(mContext);
			mScreenIcon.setBackgroundColor(Color.TRANSPARENT);
			Bitmap bitmap = NoahResourceManager.getInstance(mContext).getImage(30);
			mScreenIconSize = bitmap.getWidth() / 2;
			bitmap = ImageUtil.createResizedBitmap(bitmap,
					ImageUtil.pixelToDip(mMetrics, mScreenIconSize),
					ImageUtil.pixelToDip(mMetrics, bitmap.getHeight() / 2));
			mScreenIcon.setImageBitmap(bitmap);
			mSurfaceRelativeLayout.addView(mScreenIcon);
		}

		// フルスクリーンアイコンの位置
		MarginLayoutParams iconLayoutParams = (MarginLayoutParams) mScreenIcon
				.getLayoutParams();

		LayoutParams underLabelLayoutParams = mUnderLabelView.getLayoutParams();

		Bitmap iconBitmap = ((BitmapDrawable) mScreenIcon.getDrawable()).getBitmap();
		// Right-aligned inside the footer with half an icon width of spacing, and centered
		// vertically on it (top = video height - half footer height - half icon height). It reads
		// the footer's params, so the footer must be laid out first.
		iconLayoutParams.setMargins(
				(int) (underLabelLayoutParams.width - iconBitmap.getWidth() * 1.5), videoScreenHeight
						- underLabelLayoutParams.height / 2 - iconBitmap.getHeight() / 2, 0, 0);
		mScreenIcon.setLayoutParams(iconLayoutParams);

	}

	/**
	 * Positions the play icon shown while paused, creating it on the first call.
	 */
	private void screenIconLayout(int videoScreenWidth, int videoScreenHeight) {

		// The play icon is 64dp wide and 0.93 of that tall: 192x178px at density 3.0, centered in
		// the video.
		int iconPixTempWidth = (int) (64.0F * mMetrics.density);
		int iconPixTempHeight = (int) (iconPixTempWidth * 0.93);

		if (mIcon == null) {
			mIcon = new ImageView(mContext);
			Bitmap iconDrawBitmap = NoahResourceManager.getInstance(mContext).getImage(20);
			Bitmap icon = ImageUtil.createResizedBitmap(iconDrawBitmap,
					iconPixTempWidth, iconPixTempHeight);
			mIcon.setImageBitmap(icon);
			mSurfaceRelativeLayout.addView(mIcon);

		}

		// 再生アイコンの位置
		MarginLayoutParams iconLayoutParams = (MarginLayoutParams) mIcon.getLayoutParams();

		iconLayoutParams.setMargins(videoScreenWidth / 2 - iconPixTempWidth / 2,
				videoScreenHeight / 2 - iconPixTempHeight / 2, 0, 0);
		mIcon.setLayoutParams(iconLayoutParams);

	}

	/**
	 * サウンドとかプログレスバー、アンダーラベルのレイアウトを行います
	 */
	private void screenLayout(int videoScreenWidth, int videoScreenHeight) {
		// アンダーラベル
		underLabelProgressLayout(videoScreenWidth, videoScreenHeight);

		// ビデオを再生するボタン
		screenIconLayout(videoScreenWidth, videoScreenHeight);

		// 音量の位置
		screenSoundLayout(videoScreenWidth, videoScreenHeight);

		// フルスクリーンの位置
		screenFullScreenIconLayout(videoScreenWidth, videoScreenHeight);

		// プログレスバー
		screenProgressLayout(videoScreenWidth, videoScreenHeight);

		// Runs last. The earlier order matters: the footer goes first because the sound,
		// full-screen and progress layouts read its params, and the two icon layouts set the sizes
		// that screenProgressLayout subtracts.
		screenloadProgressLayout(videoScreenWidth, videoScreenHeight);
	}

	/**
	 * プログレスバーのレイアウトを行います
	 * 
	 * @param videoScreenWidth
	 * @param videoScreenHeight
	 */
	private void screenProgressLayout(int videoScreenWidth, int videoScreenHeight) {
		// The default width is 70% of the video; it is replaced below once both icon sizes are
		// known.
		int progressBarWidth = (int) (videoScreenWidth * 0.7f);
		int progressError = 1;

		if (mProgressBar == null) {
			mProgressBar = new ProgressBar(mContext, null,
					android.R.attr.progressBarStyleHorizontal);

			mSurfaceRelativeLayout.addView(mProgressBar);

		}
		// アイコン分を除いた幅
		if (mScreenIconSize != 0 && mSoundIconSize != 0) {
			// Subtracts both icon sizes plus half again, scaled by density. With icon sizes of 40
			// and 40 at density 3.0, that removes 360px, so a 1080px video gets a 720px bar with
			// 180px on each side.
			progressBarWidth = (int) (videoScreenWidth - (mScreenIconSize + mSoundIconSize
					+ (mScreenIconSize + mSoundIconSize) * 0.5) * mMetrics.density);
		}
		LayoutParams proLayoutParams = mProgressBar.getLayoutParams();
		proLayoutParams.width = progressBarWidth;
		proLayoutParams.height = 2;
		mProgressBar.setLayoutParams(proLayoutParams);
		MarginLayoutParams progressLayoutParams = (MarginLayoutParams) mProgressBar.getLayoutParams();
		LayoutParams underLabelLayoutParams = mUnderLabelView.getLayoutParams();
		// The 2px bar sits one pixel below the vertical middle of the footer.
		progressLayoutParams.setMargins((videoScreenWidth - progressBarWidth) / 2, videoScreenHeight
				- underLabelLayoutParams.height / 2 + progressError, 0, 0);
		mProgressBar.setLayoutParams(progressLayoutParams);

	}

	/**
	 * サウンド
	 * 
	 * @param videoScreenWidth
	 * @param videoScreenHeight
	 */
	private void screenSoundLayout(int videoScreenWidth, int videoScreenHeight) {
		// Created once with image 31, the one swapSound pairs with volume 0, which matches the
		// initial mVolume. mSoundIconSize is half the source width and is used by
		// screenProgressLayout.
		if (mSoundIcon == null) {
			mSoundIcon = new ImageButton(mContext);
			mSoundIcon.setBackgroundColor(Color.TRANSPARENT);
			Bitmap bitmap = NoahResourceManager.getInstance(mContext).getImage(31);
			mSoundIconSize = bitmap.getWidth() / 2;
			bitmap = ImageUtil.createResizedBitmap(bitmap,
					ImageUtil.pixelToDip(mMetrics, mSoundIconSize),
					ImageUtil.pixelToDip(mMetrics, bitmap.getHeight() / 2));
			mSoundIcon.setImageBitmap(bitmap);
			mSurfaceRelativeLayout.addView(mSoundIcon);
		}

		// 音量の位置
		MarginLayoutParams iconLayoutParams = (MarginLayoutParams) mSoundIcon.getLayoutParams();

		LayoutParams underLabelLayoutParams = mUnderLabelView.getLayoutParams();
		Bitmap bitmap = ((BitmapDrawable) mSoundIcon.getDrawable()).getBitmap();
		// Placed at the left edge of the video and centered vertically on the footer band.
		iconLayoutParams.setMargins(0, videoScreenHeight - underLabelLayoutParams.height / 2
				- bitmap.getHeight() / 2, 0, 0);
		mSoundIcon.setLayoutParams(iconLayoutParams);

	}

	/**
	 * loadingmプログレスのレイアウトを作成します。
	 */
	private void screenloadProgressLayout(int videoScreenWidth, int videoScreenHeight) {

		// The loading spinner is created once; loadMedia shows it, and mediaPlayStart or onResume
		// hide it.
		if (mLoadProgressBar == null) {
			mLoadProgressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleInverse);

			mSurfaceRelativeLayout.addView(mLoadProgressBar);

		}
		// ロード中プログレスの位置
		MarginLayoutParams loadProgressLayoutParams = (MarginLayoutParams) mLoadProgressBar
				.getLayoutParams();

		// Its top-left corner is 70px up and left of the video center; this offset does not scale
		// with density.
		loadProgressLayoutParams.setMargins(videoScreenWidth / 2 - 70, videoScreenHeight / 2 - 70, 0, 0);
		mLoadProgressBar.setLayoutParams(loadProgressLayoutParams);
	}

	/**
	 * 横か縦か判定します。
	 * 
	 * @param orientation
	 *            オリエンテーション
	 */
	@SuppressLint("InlinedApi")
	private void setOrientation(int orientation) {
		// 変数を宣言する
		int requestedOrientation = orientation;
		// Maps the game orientation argument: 0 to portrait, 1 to landscape, 2 to reverse
		// portrait, 3 to reverse landscape, 4 to 6 to a lock on the display's current rotation,
		// and anything else to the current configuration. This numbering is separate from the
		// PORTRAIT and LANDSCAPE video constants.
		switch (orientation) {
			case 0:
				// 縦
				requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case 1:
				// 横
				requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case 2:
				requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case 3:

				requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			case 4:
				requestedOrientation = getVideoOrientationFromWindow();
				break;
			case 5:
				requestedOrientation = getVideoOrientationFromWindow();

				break;
			case 6:
				requestedOrientation = getVideoOrientationFromWindow();
				break;
			default:
				// If the configuration is neither landscape nor portrait, requestedOrientation
				// keeps the raw argument value.
				switch (mConfig.orientation) {
					case Configuration.ORIENTATION_LANDSCAPE:
						requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
						break;
					case Configuration.ORIENTATION_PORTRAIT:
						requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
						break;
				}
				break;
		}
		getActivity().setRequestedOrientation(requestedOrientation);
	}

	/**
	 * スクリーンボタンを切り替えます。
	 */
	private void swapScreen() {
		// Toggles between the normal layout and the full-screen layout stored by the layout
		// methods. It does nothing once close has released the player.
		if (mMediaPlayer != null) {
			Bitmap bitmap = null;
			// Leaving full screen: hide the backdrop, show the close button, restore the normal
			// size and margins, and reposition the controls for that size.
			if (isFullScreen) {
				mFullScreenBackColorView.setVisibility(View.INVISIBLE);
				bitmap = NoahResourceManager.getInstance(mContext).getImage(30);
				mCloseButton.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams surfaceLayoutParams = new RelativeLayout.LayoutParams(
						mNormalVideoScreenWidth, mNormalVideoScreenHeight);
				mSurfaceRelativeLayout.setLayoutParams(surfaceLayoutParams);
				MarginLayoutParams videoCoreLayoutParams = (MarginLayoutParams) mSurfaceRelativeLayout
						.getLayoutParams();
				videoCoreLayoutParams.setMargins(mNormalVideoLeftMargin, mNormalVideoTopMargin, 0, 0);
				mSurfaceRelativeLayout.setLayoutParams(videoCoreLayoutParams);
				screenLayout(mNormalVideoScreenWidth, mNormalVideoScreenHeight);

				// Undoes the 90-degree rotation and the cleared frame margin from full screen. The
				// 60dp frame padding is restored only in the cases where the layout methods
				// originally set it.
				switch (mConfig.orientation) {
				// 縦
					case Configuration.ORIENTATION_PORTRAIT:
						// 画面回転
						mSurfaceRelativeLayout.setRotation(0);
						if (mVideoOrientation == LANDSCAPE) {
							// コアパート位置
							MarginLayoutParams videoLayoutMarginsParams = (MarginLayoutParams) mFrameLayout
									.getLayoutParams();
							videoLayoutMarginsParams
									.setMargins(0, (int) (HEADRR_PADDING * mMetrics.density), 0, 0);
							mFrameLayout.setLayoutParams(videoLayoutMarginsParams);
						}
						break;
					case Configuration.ORIENTATION_LANDSCAPE:
						if (NoahUtil.isTabletDevice(mContext)) {
							// コアパート位置
							MarginLayoutParams videoLayoutMarginsParams = (MarginLayoutParams) mFrameLayout
									.getLayoutParams();
							videoLayoutMarginsParams
									.setMargins(0, (int) (HEADRR_PADDING * mMetrics.density), 0, 0);
							mFrameLayout.setLayoutParams(videoLayoutMarginsParams);
						}
						break;
				}

			} else {
				// Entering full screen: show the backdrop, hide the close button, and use the
				// full-size dimensions stored by the layout methods.
				mFullScreenBackColorView.setVisibility(View.VISIBLE);
				bitmap = NoahResourceManager.getInstance(mContext).getImage(29);
				mCloseButton.setVisibility(View.INVISIBLE);

				switch (mConfig.orientation) {
				// 縦
					case Configuration.ORIENTATION_PORTRAIT: {
						// A landscape video on a portrait screen is laid out landscape at full
						// size, then rotated 90 degrees about its center.
						if (mVideoOrientation == LANDSCAPE) {
							// コアパート位置
							MarginLayoutParams videoLayoutMarginsParams = (MarginLayoutParams) mFrameLayout
									.getLayoutParams();
							videoLayoutMarginsParams.setMargins(0, 0, 0, 0);
							mFrameLayout.setLayoutParams(videoLayoutMarginsParams);

							// アップデート
							int videoScreenWidth = mFullVideoScreenWidth;
							int videoScreenHeight = mFullVideoScreenHeight;

							// コアパート
							RelativeLayout.LayoutParams videoLayoutParams = new RelativeLayout.LayoutParams(
									videoScreenWidth, videoScreenHeight);
							mSurfaceRelativeLayout.setLayoutParams(videoLayoutParams);
							// スクリーンレイアウト
							screenLayout(videoScreenWidth, videoScreenHeight);
							MarginLayoutParams videoCoreLayoutParams = (MarginLayoutParams) mSurfaceRelativeLayout
									.getLayoutParams();
							// These margins put the center of the unrotated box at the screen
							// center. With 1920x1080 on a 1080-wide screen: left = -960+540+0 =
							// -420 and top = 960-540 = 420, so the center lands at (540, 960), and
							// after rotation the box covers 1080x1920.
							videoCoreLayoutParams.setMargins(
									(int) (-videoScreenWidth / 2 + videoScreenHeight / 2 + (mBaseMainScreenWidth - videoScreenHeight) * 0.5),
									videoScreenWidth / 2 - videoScreenHeight / 2, videoScreenWidth * 2,
									0);
							mSurfaceRelativeLayout.setLayoutParams(videoCoreLayoutParams);

							// 画面回転
							mSurfaceRelativeLayout.setRotation(90);

						} else {

							// アップデート
							int videoScreenWidth = mFullVideoScreenWidth;
							int videoScreenHeight = mFullVideoScreenHeight;

							// コアパート
							RelativeLayout.LayoutParams videoLayoutParams = new RelativeLayout.LayoutParams(
									videoScreenWidth, videoScreenHeight);
							// A portrait video on a portrait screen uses the full height, is
							// centered horizontally at the top, and is not rotated.
							mSurfaceRelativeLayout.setLayoutParams(videoLayoutParams);

							// スクリーンレイアウト
							screenLayout(videoScreenWidth, videoScreenHeight);

							MarginLayoutParams videoCoreLayoutParams = (MarginLayoutParams) mSurfaceRelativeLayout
									.getLayoutParams();
							videoCoreLayoutParams.setMargins(mBaseMainScreenWidth / 2
									- videoScreenWidth / 2, 0, 0, 0);
							mSurfaceRelativeLayout.setLayoutParams(videoCoreLayoutParams);
						}
						break;
					}
					case Configuration.ORIENTATION_LANDSCAPE: {

						// コアパート位置
						MarginLayoutParams videoLayoutMarginsParams = (MarginLayoutParams) mFrameLayout
								.getLayoutParams();
						// On a landscape screen the frame margin is cleared and the full-size
						// video is centered on both axes.
						videoLayoutMarginsParams.setMargins(0, 0, 0, 0);
						mFrameLayout.setLayoutParams(videoLayoutMarginsParams);

						// アップデート
						int videoScreenWidth = mFullVideoScreenWidth;
						int videoScreenHeight = mFullVideoScreenHeight;

						// コアパート
						RelativeLayout.LayoutParams videoLayoutParams = new RelativeLayout.LayoutParams(
								videoScreenWidth, videoScreenHeight);
						mSurfaceRelativeLayout.setLayoutParams(videoLayoutParams);

						// コアパート位置
						MarginLayoutParams videoCoreLayoutParams = (MarginLayoutParams) mSurfaceRelativeLayout
								.getLayoutParams();
						videoCoreLayoutParams.setMargins(mBaseMainScreenWidth / 2 - videoScreenWidth
								/ 2, mBaseMainScreenHeight / 2 - videoScreenHeight / 2, 0, 0);
						mSurfaceRelativeLayout.setLayoutParams(videoCoreLayoutParams);

						// スクリーンレイアウト
						screenLayout(videoScreenWidth, videoScreenHeight);
						break;
					}

				}
			}
			// Swaps the button image to match the new state, using the same resizing as at
			// creation, and only then flips the flag.
			mScreenIcon.setImageBitmap(ImageUtil.createResizedBitmap(bitmap,
					ImageUtil.pixelToDip(mMetrics, bitmap.getWidth() / 2),
					ImageUtil.pixelToDip(mMetrics, bitmap.getHeight() / 2)));
			isFullScreen = !isFullScreen;
		}
	}

	/**
	 * 音量をコントロールします
	 */
	private void swapSound() {
		// Taps before onCreateView creates the player, or after close releases it, change nothing.
		if (mMediaPlayer != null && mSoundIcon != null) {
			Bitmap bitmap;
			// The volume is either 0 or 1, so this is a plain mute toggle; loadMedia also applies
			// mVolume, so a player created later starts muted until toggled.
			if (mVolume == 0) {
				bitmap = NoahResourceManager.getInstance(mContext).getImage(32);
				mVolume = 1;
			} else {
				mVolume = 0;
				bitmap = NoahResourceManager.getInstance(mContext).getImage(31);
			}
			mSoundIcon.setImageBitmap(ImageUtil.createResizedBitmap(bitmap,
					ImageUtil.pixelToDip(mMetrics, bitmap.getWidth() / 2),
					ImageUtil.pixelToDip(mMetrics, bitmap.getHeight() / 2)));
			mMediaPlayer.setVolume(mVolume, mVolume);
		}
	}

	/**
	 * 動画の下につくラベルの位置をセットします。
	 * 
	 * @param videoScreenWidth
	 * @param videoScreenHeight
	 */
	private void underLabelProgressLayout(int videoScreenWidth, int videoScreenHeight) {

		if (mUnderLabelView == null) {
			mUnderLabelView = new View(mContext);
			mUnderLabelView.setBackgroundColor(Color.argb(127, 171, 171, 171));
			mSurfaceRelativeLayout.addView(mUnderLabelView);
		}

		int videoUnderLabelSize = (int) (UNDER_LABEL_HEIGHT * mMetrics.density);
		// 背景の位置
		LayoutParams underLabelLayoutParams = mUnderLabelView.getLayoutParams();
		underLabelLayoutParams.width = (videoScreenWidth);
		underLabelLayoutParams.height = videoUnderLabelSize;
		mUnderLabelView.setLayoutParams(underLabelLayoutParams);
		MarginLayoutParams videoLayoutMarginsParamsUnder = (MarginLayoutParams) mUnderLabelView
				.getLayoutParams();
		videoLayoutMarginsParamsUnder.setMargins(0, videoScreenHeight - videoUnderLabelSize, 0, 0);
		mUnderLabelView.setLayoutParams(videoLayoutMarginsParamsUnder);

	}

	/**
	 * Resource ids are looked up by name in the host package. OK calls close, which sends the
	 * cancel request unless the video was already marked complete.
	 */
	private void videoErrDiaLog() {
		int videoErrTitle = this.getResources().getIdentifier(
				"jp_synotia_sdk_video_err_title", "string", mContext.getPackageName());
		int videoErrMessage = this.getResources().getIdentifier(
				"jp_synotia_sdk_video_err_message", "string", mContext.getPackageName());
		int videoErrOkButton = this.getResources().getIdentifier(
				"jp_synotia_sdk_video_err_ok_button", "string", mContext.getPackageName());
		new AlertDialog.Builder(mContext)
				.setTitle(videoErrTitle)
				.setMessage(videoErrMessage)
				.setPositiveButton(videoErrOkButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						close();
					}
				}).show();
	}

	/**
	 * ビデオの再生を停止します。
	 * 
	 */
	private void videoStop() {
		// Pauses only a prepared, playing player; the play icon is shown in either case.
		if (mMediaLoadComp && mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
		}

		if (mIcon != null) {
			mIcon.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * ビデオのクローズを行います。
	 */
	public void close() {
		// isClose makes close one-shot: the close button, the error dialog and the finish handler
		// can all call it, but only the first call animates and reports.
		if (!isClose) {
			isClose = true;
			// アニメーションさせるコントロール
			TranslateAnimation slideOutAnimation = new TranslateAnimation(0, 0, 0, mAnimOutButtom);
			// 再生途中で閉じた場合はキャンセルを送信
			if (!mVideoPlayComp) {
				// Values are copied into finals before the worker is submitted, because the player
				// is released at the end of this method and the fields may change before the
				// worker runs. The duration is 0 when no player exists.
				final String videoId = mVideoId;
				final String uId = mUid;
				final int seekTime = mSeekTime;
				final Context context = mContext;
				final int duration = (mMediaPlayer == null) ? 0 : mMediaPlayer.getDuration();
				ThreadManager.getThreadPool().submit(new Runnable() {
					@Override
					public void run() {
						HttpResponse response = null;
						try {
							NoahNetwork noahNetwork = NoahNetwork.getInstance(context);
							String seekTimeStr = String.valueOf(seekTime);
							String durationStr = String.valueOf(duration);
							// Failures are ignored, and the close proceeds whether or not the
							// cancel request reaches the server.
							response = noahNetwork.getVideoCancel(Noah.getGameUserId(), videoId,
									seekTimeStr, durationStr, uId);
						} catch (InvalidKeyException exception) {
							// Do nothing.
						} catch (NoSuchAlgorithmException exception) {
							// Do nothing.
						} catch (IOException exception) {
							// Do nothing.
						} finally {
							if (response != null) {
								response.close();
							}
						}
					}
				});
			}
			slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
				// mCloseAnimComp records that the animation ended, so onResume can finish the
				// close if closeAnimComp skipped it while paused.
				public void onAnimationEnd(Animation animation) {
					// 終了コールバック
					mCloseAnimComp = true;
					closeAnimComp();
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationStart(Animation animation) {
				}
			});
			slideOutAnimation.setStartOffset(0);
			slideOutAnimation.setDuration(ANIMATION_DURATION);
			slideOutAnimation.setInterpolator(new DecelerateInterpolator());
			mView.startAnimation(slideOutAnimation);
			// The player is released right away, while the slide-out runs, so playback stops at
			// once; clear later finds it null.
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
	}

	/**
	 * @see android.app.Fragment#onAttach(android.app.Activity)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// onAttach(Context) exists only from API 23, so older versions take mContext from this
		// overload, and newer ones from the Context overload.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
			mContext = activity;
		}
	}

	/**
	 * @see android.app.Fragment#onAttach(android.content.Context)
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mContext = context;
	}

	/*
	 * @see
	 * android.media.MediaPlayer.OnBufferingUpdateListener#onBufferingUpdate(
	 * android .media.MediaPlayer, int)
	 */
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	/**
	 * @see android.media.MediaPlayer.OnCompletionListener#onCompletion(android.media.MediaPlayer)
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Reports completion only if the player was prepared and onSurfaceTextureUpdated recorded
		// at least one positive position.
		if (mMediaLoadComp && mMediaPlayer != null && mSeekTime > 0) {
			// 再生完了をサーバに送信
			final String videoId = mVideoId;
			final String uid = mUid;
			final Context context = mContext;
			// The Handlers were built with the no-arg constructor, so their messages are handled
			// on the looper of the thread that constructed the fragment, not on this worker.
			final Handler finishHandler = mVideoFinishHandler;
			final Handler errHandler = mVideoErrHandler;
			ThreadManager.getThreadPool().submit(new Runnable() {
				@Override
				public void run() {
					Message message = new Message();
					Bundle bundle = new Bundle();
					HttpResponse response = null;
					try {
						final String ret;
						NoahNetwork noahNetwork = NoahNetwork.getInstance(context);
						response = noahNetwork.getVideoFinish(Noah.getGameUserId(), videoId, uid);
						// Only HTTP 200 counts as success, and its body goes to
						// mVideoFinishHandler. Any other status sends an empty error text, so the
						// error dialog appears instead.
						if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
							StringContentLoader loader = new StringContentLoader();
							ret = response.getContent(loader);
							Logger.v("HTTP BODY:" + ret);
							bundle.putString(KEY_VIDEO_FINISH_RESULT_JSON, ret);
							message.setData(bundle);
							finishHandler.sendMessage(message);
						} else {
							Logger.e("HTTP REQUEST FAILED: " + response.getStatusCode());
							bundle.putString(VIDEO_ERR_MESSAGE, "");
							message.setData(bundle);
							errHandler.sendMessage(message);
						}
					} catch (InvalidKeyException exception) {
						// Each exception takes the same path as a non-200 status, with the
						// exception message as the logged text.
						bundle.putString(VIDEO_ERR_MESSAGE, exception.getMessage());
						message.setData(bundle);
						errHandler.sendMessage(message);
					} catch (NoSuchAlgorithmException exception) {
						bundle.putString(VIDEO_ERR_MESSAGE, exception.getMessage());
						message.setData(bundle);
						errHandler.sendMessage(message);
					} catch (IOException exception) {
						bundle.putString(VIDEO_ERR_MESSAGE, exception.getMessage());
						message.setData(bundle);
						errHandler.sendMessage(message);
					} finally {
						if (response != null) {
							response.close();
						}
					}
				}
			});
		}
	}

	/**
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup,
	 *      android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Resources r = getResources();

		// 引数から動画のタイトルなどを取得します。
		mVideoId = getArguments().getString(KEY_VIDEO_ID);
		mVideoUrl = getArguments().getString(KEY_VIDEO_URL);
		mPromotionText = getArguments().getString(KEY_PROMOTION_TEXT);
		mTitleText = getArguments().getString(KEY_TITLE_TEXT);
		mUid = getArguments().getString("uid");
		mVideoOrientation = getArguments().getInt(KEY_ORIENTATION);

		mConfig = r.getConfiguration();
		// 動画の向きが縦で画面の向きが横の場合に強制的に縦向きにします
		if (mVideoOrientation == PORTRAIT && mConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			// ゲームの向きでアプリの向きを指定します。
			setOrientation(getArguments().getInt(KEY_GAME_ORIENTATION));
		}

		// レイアウトファイルを元にViewオブジェクトを生成
		View rootView = inflater.inflate(
				r.getIdentifier("jp_synotia_sdk_fragment_video", "layout",
						mContext.getPackageName()), container, false);

		// DisplayMetrics
		mMetrics = r.getDisplayMetrics();

		// Viewの1番下のレイアウト
		int topId = this.getResources().getIdentifier("jp_synotia_sdk_video_layout", "id",
				mContext.getPackageName());
		mTopLayout = (RelativeLayout) rootView.findViewById(topId);

		int videoViewLayoutId = this.getResources().getIdentifier(
				"jp_synotia_sdk_video_view_layout", "id", mContext.getPackageName());
		mFrameLayout = (RelativeLayout) rootView.findViewById(videoViewLayoutId);

		// フルスクリーン時の背景
		int videoFullLayoutBackgroundColorId = this.getResources().getIdentifier(
				"jp_synotia_sdk_video_fullscreen_backcolor_layout", "id",
				mContext.getPackageName());
		mFullScreenBackColorView = rootView
				.findViewById(videoFullLayoutBackgroundColorId);

		// レイアウト確定後に画面サイズを取得し、表示アニメーションを行います

		rootView.addOnLayoutChangeListener(new OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// 一度だけ実行します
				if (mAnimOutButtom == 0) {
					// Every video size is derived from these two values, so the layout methods
					// depend on this callback having run before the surface becomes available.
					mBaseMainScreenWidth = right;
					mBaseMainScreenHeight = bottom;

					// アニメーション対象
					TranslateAnimation slideInAnimation = new TranslateAnimation(0, 0, bottom, 0);
					// 終了ハンドラ
					slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationEnd(Animation animation) {
							// Sets the second playback flag and reveals the video container;
							// playback starts here if the media is already prepared.
							mAnimWindowComp = true;
							mSurfaceRelativeLayout.setVisibility(View.VISIBLE);
							mediaPlayStart();
						}

						public void onAnimationRepeat(Animation animation) {
						}

						public void onAnimationStart(Animation animation) {
						}
					});
					slideInAnimation.setStartOffset(0);
					slideInAnimation.setDuration(ANIMATION_DURATION);
					slideInAnimation.setInterpolator(new DecelerateInterpolator());
					slideInAnimation.setFillAfter(true);
					v.startAnimation(slideInAnimation);
					mAnimOutButtom = bottom;
				}
			}
		});

		// クローズボタン
		int closeButtonId = this.getResources().getIdentifier("jp_synotia_sdk_close_button", "id",
				mContext.getPackageName());
		mCloseButton = (ImageButton) rootView.findViewById(closeButtonId);

		Bitmap bitmap = NoahResourceManager.getInstance(mContext).getImage(1);
		// The close button is 44dp square, 132x132px at density 3.0.
		int pixTempWidth = (int) (CLOSE_BUTTON_SIZE * mMetrics.density);
		int pixTempHeight = (int) (CLOSE_BUTTON_SIZE * mMetrics.density);
		mCloseButton.setImageBitmap(ImageUtil.createResizedBitmap(bitmap, pixTempWidth,
				pixTempHeight));
		mCloseButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				close();
			}
		});

		// メインのサーフェスレイアウト
		int videoCoreLayoutId = this.getResources().getIdentifier(
				"jp_synotia_sdk_video_surface_layout", "id", mContext.getPackageName());
		mSurfaceRelativeLayout = (RelativeLayout) rootView.findViewById(videoCoreLayoutId);
		mSurfaceRelativeLayout.setBackgroundColor(Color.BLACK);
		mVideoTextureView = new TextureView(mContext);

		// The surface listener drives loadMedia and the layout pass; nothing is loaded before the
		// TextureView becomes available.
		mVideoTextureView.setSurfaceTextureListener(NoahVideoFragment.this);

		mVideoTextureView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// A tap pauses a playing player, or resumes it through mediaPlayStart, which still
				// checks both flags and the pause state.
				if (mMediaPlayer != null) {
					if (mMediaPlayer.isPlaying()) {

						videoStop();
					} else {
						mediaPlayStart();
					}
				}
			}
		});
		mSurfaceRelativeLayout.addView(mVideoTextureView);

		mView = rootView;
		mVideoPlayComp = false;
		// Created here so that loadMedia can reset and reuse it; mVideoPlayComp is reset so a
		// recreated view starts unreported.
		mMediaPlayer = new MediaPlayer();

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases whatever close and closeAnimComp have not already released.
		clear();
	}

	/**
	 * @see android.app.Fragment#onDetach()
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		// The workers capture the context in a final before they are submitted, so nulling it here
		// does not affect requests already running.
		mContext = null;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// 再生エラー
		Message message = new Message();
		Bundle bundle = new Bundle();
		// The text reads like "what:1 extra:-1004" and is only logged.
		bundle.putString(VIDEO_ERR_MESSAGE, "what:" + what + " extra:" + extra);
		message.setData(bundle);
		mVideoErrHandler.sendMessage(message);
		// The error is handled here (dialog, then close with the cancel report); returning true
		// keeps MediaPlayer from also calling onCompletion, which would report a finish.
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// Returning false leaves info events unhandled.
		return false;
	}

	/**
	 * @see android.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Pauses first, then sets mIsPause, so mediaPlayStart refuses to start and closeAnimComp
		// waits for onResume.
		videoStop();
		mIsPause = true;
	}

	/**
	 * @see android.media.MediaPlayer.OnPreparedListener#onPrepared(android.media.MediaPlayer)
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
	}

	/**
	 * @see android.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// If preparation finished while paused, mediaPlayStart returned early without hiding the
		// spinner, so it is hidden here.
		if (mLoadProgressBar != null && mMediaLoadComp) {
			mLoadProgressBar.setVisibility(View.INVISIBLE);
		}

		mIsPause = false;
		// Finishes a close whose slide-out ended while the fragment was paused.
		if (mCloseAnimComp) {
			closeAnimComp();
		}
	}

	/**
	 * @see android.app.Fragment#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Read in onSurfaceTextureAvailable to reattach the surface, rather than reload the media,
		// when the TextureView comes back after a stop.
		mIsStopped = true;
	}

	/**
	 * @see android.media.MediaPlayer.OnVideoSizeChangedListener#onVideoSizeChanged(android.media.MediaPlayer,
	 *      int, int)
	 */
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
	}

	/**
	 * サーファスビュー準備のコールバック
	 */
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
		// Each new SurfaceTexture gets a new Surface; the previous one was released in
		// onSurfaceTextureDestroyed.
		mSurface = new Surface(texture);
		// After a stop, with a player present and a layout already computed, only the new surface
		// is attached and the player keeps its state. Otherwise the media is loaded and laid out.
		// mNormalVideoScreenWidth stays 0 until a layout method runs.
		if (mIsStopped && mMediaPlayer != null && mNormalVideoScreenWidth != 0) {
			mMediaPlayer.setSurface(mSurface);
		} else {
			// メディアの読み込み
			loadMedia();

			// The layout uses the screen size captured at first layout; the texture's width and
			// height are passed but not read.
			if (mVideoOrientation == LANDSCAPE) {
				landscaleMovieLayout(width, height);
			} else {
				portraitMovieLayout(width, height);
			}
		}
	}

	/**
	 * サーファス終了
	 */
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
		if (mSurface != null) {
			mSurface.release();
			mSurface = null;
		}
		// Returning false tells TextureView not to release the SurfaceTexture itself; only the
		// Surface wrapping it is released here.
		return false;
	}

	/**
	 * サイズ変更コールバック
	 */
	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
	}

	/**
	 * 時間更新コールバック
	 */
	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture texture) {
		// Called for each rendered frame, and the only place mSeekTime advances. Position 0 is
		// skipped, so the last real position is kept for the cancel report and for the completion
		// check.
		if (mProgressBar != null && mMediaPlayer != null && mMediaLoadComp) {
			int seek = mMediaPlayer.getCurrentPosition();
			if (seek > 0) {
				mSeekTime = seek;
				mProgressBar.setProgress(mSeekTime);
			}
		}
	}

	/**
	 * Handleクラス
	 */
	private Handler mVideoErrHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			Logger.e(bundle.getString(VIDEO_ERR_MESSAGE));
			// A request that fails after the screen has closed and the fragment is detached has
			// no screen left to show its dialog on.
			if (isAdded()) {
				videoErrDiaLog();
			}
		}

	};

	/**
	 * Handlerクラス
	 */
	private Handler mVideoFinishHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			// A body that does not parse as JSON closes the screen without marking completion, so
			// a cancel is sent and the Intent reports false.
			String jsonString = bundle.getString(KEY_VIDEO_FINISH_RESULT_JSON);
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(jsonString);
			} catch (JSONException exception) {
				close();
				return;
			}

			// Completion is marked before close, so close skips the cancel request and
			// closeAnimComp sends the true result.
			mVideoPlayComp = true;
			mFinishResultjsonObj = jsonObj;
			close();
		}

	};
}
