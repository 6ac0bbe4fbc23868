package jp.synotia.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.SparseArray;

/**
 * The SDK's images by number. The art is missing, so each number is a plain placeholder: one
 * solid circle in a colour of its own, made once and kept.
 */
class NoahResourceManager {
	private static final int IMAGE_SIZE = 88;

	private static NoahResourceManager sInstance = null;

	private final SparseArray<Bitmap> mImages = new SparseArray<Bitmap>();

	static synchronized NoahResourceManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new NoahResourceManager();
		}
		return sInstance;
	}

	synchronized Bitmap getImage(int number) {
		Bitmap image = mImages.get(number);
		if (image == null) {
			image = createImage(number);
			mImages.put(number, image);
		}
		return image;
	}

	private static Bitmap createImage(int number) {
		int color;
		switch (number) {
		case 1:		// close button
			color = Color.RED;
			break;
		case 20:	// play
			color = Color.WHITE;
			break;
		case 29:	// leave full screen
			color = Color.BLUE;
			break;
		case 30:	// full screen
			color = Color.GREEN;
			break;
		case 31:	// sound off
			color = Color.GRAY;
			break;
		case 32:	// sound on
			color = Color.YELLOW;
			break;
		default:
			color = Color.MAGENTA;
			break;
		}
		Bitmap bitmap = Bitmap.createBitmap(IMAGE_SIZE, IMAGE_SIZE, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		new Canvas(bitmap).drawCircle(IMAGE_SIZE / 2f, IMAGE_SIZE / 2f, IMAGE_SIZE / 2f, paint);
		return bitmap;
	}
}
