package jp.synotia.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

/**
 * The SDK's images by number, found by name in the app's resources the way the SDK finds its
 * layouts and strings: drawable jp_synotia_sdk_image_&lt;number&gt;, loaded once and kept.
 */
class NoahResourceManager {
	private static NoahResourceManager sInstance = null;

	private final Context mContext;
	private final SparseArray<Bitmap> mImages = new SparseArray<Bitmap>();

	private NoahResourceManager(Context context) {
		mContext = context;
	}

	static synchronized NoahResourceManager getInstance(Context context) {
		if (sInstance == null) {
			// The application context is kept, so this long-lived instance holds no activity.
			sInstance = new NoahResourceManager(context.getApplicationContext());
		}
		return sInstance;
	}

	/**
	 * Synchronized because the cache is shared by every caller.
	 */
	synchronized Bitmap getImage(int number) {
		Bitmap image = mImages.get(number);
		// A null decode is stored but reads back as absent, so a missing image is decoded again on
		// each call.
		if (image == null) {
			Resources resources = mContext.getResources();
			image = BitmapFactory.decodeResource(resources,
					resources.getIdentifier("jp_synotia_sdk_image_" + number, "drawable", mContext.getPackageName()));
			mImages.put(number, image);
		}
		return image;
	}
}
