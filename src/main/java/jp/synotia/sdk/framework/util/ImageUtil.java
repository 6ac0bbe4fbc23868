package jp.synotia.sdk.framework.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtil {
    /**
     * Create PNG format image
     *
     * @param bitmap
     * @return PNG bytes, or null if compression failed
     */
    public static byte[] createPNGImage(Bitmap bitmap) {
        if (bitmap == null) {
            throw new NullPointerException("bitmap is null");
        }

        ByteArrayOutputStream baos = null;
        byte[] image = null;
        try {
            baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument is ignored. image stays null when compress
            // returns false.
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos)) {
                image = baos.toByteArray();
            }
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    Logger.e(e.getMessage(), e);
                }
            }
        }
        return image;
    }

    /**
     * @param bitmap
     * @param width
     * @param height
     * @return Resized Bitmap
     */
    public static Bitmap createResizedBitmap(Bitmap bitmap, float width, float height) {
        // Each axis is scaled on its own, so the aspect ratio changes unless the targets share it.
        // For example, 200x100 resized to 100x100 gives scales 0.5 and 1.0.
        float scaleWidth = width / bitmap.getWidth();
        float scaleHeight = height / bitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
                true);
    }

    /**
     * Load a Bitmap, subsampled when it is much larger than requested
     *
     * @param context
     * @param uri
     * @param reqW        Request width
     * @param reqH        Request height
     * @return Loaded image
     * @throws IOException
     */
    public static Bitmap loadScaledBitmap(Context context, Uri uri, int reqW,
                                          int reqH) throws IOException {
        if (context == null || uri == null) {
            throw new NullPointerException("context or uri is null");
        }

        Bitmap image = null;
        InputStream is = null;
        InputStream decodeIs = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            decodeIs = context.getContentResolver().openInputStream(uri);
            // Check scale size by get images size
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels
            // are allocated. If the data cannot be decoded they are -1, so the ratios are negative
            // and the unscaled branch runs.
            BitmapFactory.decodeStream(decodeIs, null, options);

            // Ratio of image size to requested size. For example, 4000x3000 requested at 1000x1000
            // gives 4.0 and 3.0.
            float fx = options.outWidth / (float) reqW;
            float fy = options.outHeight / (float) reqH;

            Logger.d("loadScaledBitmap imageW:" + options.outWidth + " imageH:" + options.outHeight);
            Logger.d("loadScaledBitmap scaleW:" + fx + " scaleH:" + fy);
            // Subsampling happens only when both sides exceed twice the request. Otherwise the
            // full-size image is decoded.
            if (fx > 2 && fy > 2) {
                // For example, a scale of 4 gives sample size 2, 5 gives 4, and 9 gives 8.
                int scaleSize = (int) Math.floor(Math.max(fx, fy));
                int sampleSize = 2;

                // Largest power of two below the scale size, at least 2
                for (int size = 2; scaleSize > size; size *= 2) {
                    sampleSize = size;
                }

                options.inJustDecodeBounds = false;
                options.inSampleSize = sampleSize;
                Logger.d("loadScaledBitmap sample size: " + sampleSize);

                is = context.getContentResolver().openInputStream(uri);
                image = BitmapFactory.decodeStream(is, null, options);
            } else {
                // Load without scaling
                Logger.d("loadScaledBitmap not scaled");
                is = context.getContentResolver().openInputStream(uri);
                image = BitmapFactory.decodeStream(is);
            }
        } finally {
            if (decodeIs != null) {
                decodeIs.close();
            }
            if (is != null) {
                is.close();
            }
        }
        return image;
    }

    /**
     * Load a scaled image as PNG bytes
     *
     * @param context
     * @param uri
     * @param reqW
     * @param reqH
     * @return PNG bytes, or null if the image could not be loaded
     * @throws IOException
     * @see loadScaledBitmap(Context, Uri, int, int)
     */
    public static byte[] loadScaledPNGImage(Context context, Uri uri, int reqW,
                                            int reqH) throws IOException {
        Bitmap image = loadScaledBitmap(context, uri, reqW, reqH);

        byte[] postImage = null;
        if (image != null) {
            try {
                postImage = createPNGImage(image);
            } finally {
                // Recycled even if PNG conversion throws, since the caller never receives this
                // bitmap.
                image.recycle();
            }
        }
        return postImage;
    }

    /**
     * Multiplies the value by the display density
     *
     * @param metrics Display metrics
     * @param px     Value to convert
     * @return value multiplied by the density
     */
    public static int pixelToDip(DisplayMetrics metrics, int px) {
        // For example, density 2.0 and 10 gives 20. The cast truncates toward zero.
        return (int) (metrics.density * px);
    }
}
