/*
 * Downloads images by URL into Bitmaps, keeps decoded results in an LRU cache sized in bytes, and
 * merges concurrent requests for the same URL. downloadImage answers from the cache at once when
 * it can. Otherwise it adds the listener to a waiting list and starts one HttpRequest with an
 * ImageContentLoader, but only for the first waiter on that URL. When the request finishes, a
 * success is cached and sendFinished notifies and removes every waiter for that URL. getInstance
 * creates one shared instance on demand, and destroy drops it.
 */
package jp.synotia.sdk.framework.network;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import jp.synotia.sdk.framework.util.Task;
import jp.synotia.sdk.framework.util.ThreadManager;

/**
 * 画像をダウンロードするクラス。
 * キャッシュの機能も実装しているので同じ画像を複数回ダウンロードしないようになっている。
 * 
 */
public class ImageDownloader {
    
    public interface OnDownloadFinishedListener {
        /**
         * errorStatus is null on success. On failure image is null, and the status carries an HTTP
         * code, DECODE_FAILED or the request's own error.
         */
        public void onDownloadFinished(String url, Bitmap image, Task.ErrorStatus errorStatus);
    }
    
    /** デコードの失敗 */
    public static final int DECODE_FAILED = -2;
    
    /** デフォルトのキャッシュサイズ */
    private static final int DEFAULT_CACHE_SIZE = 16 * 1024 * 1024;
    
    
    /** インスタンス */
    private static ImageDownloader INSTANCE = null;

    
    /** キャッシュサイズ */
    private static int sCacheSize = DEFAULT_CACHE_SIZE;
    
    /** インスタンスを破棄する */
    static synchronized void destroy() {
        // Only clears the reference. The next getInstance builds a new instance whose cache is
        // sized by the current sCacheSize.
        INSTANCE = null;
    }
    /**
     * Return an instance of a ImageDownloader.
     * 
     * @return An instance of ImageDownloader
     */
    public static synchronized ImageDownloader getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ImageDownloader();
        }
        return INSTANCE;
    }
    /**
     * キャッシュのサイズを指定する。
     * 
     * 表示する画像サイズに比べて小さなキャッシュを設定した場合
     * キャッシュを行う意味がなくなるので、
     * 十分な領域を確保した上でキャッシュサイズを設定すること。
     * 
     * デフォルトは 16MB。
     * 
     * @param size
     *      キャッシュサイズ。(byte)
     */
    public static void setCacheSize(int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("invalid cache size");
        }
        // The size is read only when an instance is created, so once getInstance has run, a new
        // size takes effect only after destroy().
        sCacheSize = size;
    }

    /** イメージダウンロードのキャッシュ */
    private LruCache<String, Bitmap> mImageCache = new LruCache<String, Bitmap>(sCacheSize) {
        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            // Runs on eviction, remove(), evictAll() and replacement by put. A Bitmap handed to a
            // listener can therefore be recycled later when it leaves the cache.
            if (!oldValue.isRecycled()) {
                oldValue.recycle();
            }
        }
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Sizes are counted in bytes, matching sCacheSize. A 1000x1000 ARGB_8888 bitmap takes
            // 4,000,000 bytes, so four fit in the default 16,777,216.
            return value.getByteCount();
        }
    };
    
    /** ダウンロード中リスト */
    private ArrayList<UrlListenerHolder> mDownloadingList = new ArrayList<UrlListenerHolder>();
    
    /**
     * 完了を通知するためのURLとリスナーを示すクラス。
     * 
     */
    private class UrlListenerHolder {
        String mUrl;
        OnDownloadFinishedListener mListener;
        
        public UrlListenerHolder(String url, OnDownloadFinishedListener listener) {
            mUrl = url;
            mListener = listener;
        }
    }
    
    
    /** コンストラクタ */
    private ImageDownloader() {
        // DO NOTHING
    }
    
    
    /**
     * 指定URLのリソースがダウンロード待ちになっているかチェックする。
     *
     * @param url URL
     * @return true：ダウンロード待ち、false：ダウンロード待ちではない
     */
    private boolean isDownloading(String url) {
        // A linear scan of the waiting list. Several entries per URL are expected, since each
        // waiter has its own.
        List<UrlListenerHolder> holders = mDownloadingList;
        final int count = holders.size();
        
        for (int i = 0; i < count; ++i) {
            if (url.equals(holders.get(i).mUrl)) {
                return true;
            }
        }
        
        return false;
    }
    
    
    /**
     * ダウンロードの完了（失敗）をリスナに通知する。指定URLと完了したURLが一致したリスナーのみ通知をする。
     * 
     * @param url URL
     * @param image ダウンロードした画像。ダウンロード失敗ならnull
     * @param errorStatus ダウンロードの失敗状態（失敗しなかった場合は、null）
     */
    private void sendFinished(String url, Bitmap image, Task.ErrorStatus errorStatus) {
        List<UrlListenerHolder> holders = mDownloadingList;
        
        // （排除方式で）結果を通知する
        for (int i = holders.size() - 1; i >= 0; --i) {
            UrlListenerHolder holder = holders.get(i);
            if (url.equals(holder.mUrl)) {
                if (holder.mListener != null) {
                    holder.mListener.onDownloadFinished(url, image, errorStatus);
                }
                // Every matching entry is removed, so a later downloadImage for this URL starts a
                // new request if the image is not cached.
                holders.remove(i);
            }
        }
    }
    
    /** URLの検査を行う。 */
    private void throwExceptionIfUrlIsInvalid(String url) {
        if (url == null) {
            throw new NullPointerException("url is null");
        }
        if (url.isEmpty()) {
            throw new IllegalArgumentException("url is empty");
        }
    }
    

    /**
     * キャッシュを全て消す。
     */
    public void clearCache() {
        mImageCache.evictAll();
    }

    
    /**
     * 指定したURLの画像を非同期にダウンロードし、リスナーに通知する。
     * キャッシュのkeyにはURLを使用する。
     * 
     * @param url 対象URL
     * @param listener ダウンロード完了を通知するリスナー
     */
    public void downloadImage(final String url, final OnDownloadFinishedListener listener) {
        throwExceptionIfUrlIsInvalid(url);
        // キャッシュにある場合は、すぐにその画像を通知する
        Bitmap image = mImageCache.get(url);
        if (image != null) {
            // A cache hit calls the listener synchronously on the caller's thread and never
            // touches the waiting list.
            listener.onDownloadFinished(url, image, null);
            return;
        }
        
        // ダウンロード待ちかチェックする
        final boolean isDownloading = isDownloading(url);
        
        // 待機リスト登録
        mDownloadingList.add(new UrlListenerHolder(url, listener));
        
        // ダウンロード中ならリクエストを抑制する
        if (isDownloading) {
            // The check ran before the add, so only the first caller for a URL saw false and
            // issues the request. Later callers just wait for sendFinished.
            return;
        }
        
        // リクエスト発行
        HttpRequest request = HttpRequestFactory.create(url);
        
        // The shared pool runs the request, and the ImageContentLoader's result arrives here as
        // content.
        request.requestAsync(ThreadManager.getThreadPool(), new ImageContentLoader(), new HttpRequest.OnFinishedRequestListener<Bitmap>() {

            @Override
            public void onFinishedRequest(HttpResponse response, Bitmap content, Task.ErrorStatus errorStatus) {
                
                Task.ErrorStatus resultStatus = errorStatus;
                Bitmap bitmap = null;
                
                // Failure covers an error status from the task or a loader that produced no
                // Bitmap.
                if (resultStatus != null || content == null) {
                    if (resultStatus == null) {
                        int errorCode = DECODE_FAILED;
                        String errorMessage = "Failed to decode image";
                        // Without a task error, a status above 400 (e.g. 404) reports that code
                        // and phrase. Anything else is reported as DECODE_FAILED.
                        if (response.getStatusCode() > HttpURLConnection.HTTP_BAD_REQUEST) {
                            errorCode = response.getStatusCode();
                            errorMessage = response.getResponsePhrase();
                        }
                        resultStatus = new Task.ErrorStatus(errorCode, errorMessage, null);
                    }
                    bitmap = null;
                } else {
                    bitmap = content;
                    // Cached before notifying, so a listener that calls downloadImage again for
                    // this URL gets a cache hit.
                    mImageCache.put(url, bitmap);
                }
                
                sendFinished(url, bitmap, resultStatus);
            }
        });
    }
    
    
    /**
     * キャッシュを削除する。
     * 
     * @param url
     *      削除する画像のキャッシュにアクセスするためのURL。
     * @return true : 削除に成功, false : 削除に失敗
     */
    public boolean removeCache(String url) {
        throwExceptionIfUrlIsInvalid(url);
        // Removal also recycles the Bitmap through entryRemoved. false means the URL was not
        // cached.
        return mImageCache.remove(url) != null;
    }
    

}
