/*
 * Builds and runs one HTTP request. Callers collect headers, parameters, an HTTP method and
 * optional upload streams in the shared protected fields; a subclass's request() turns them into
 * an HttpResponse, and close() releases the uploads. The requestAsync overloads wrap request() and
 * an AbstractContentLoader in a Task and run it on a Handler, an Executor or the common pool. The
 * listener then gets the response, the loaded content and any error status, and the response is
 * closed afterwards. makeFormQuery and appendUrlQueryFromParams are the two ways parameters reach
 * the server: as a form body or as the URL query.
 */
package jp.synotia.sdk.framework.network;

import android.net.Uri;
import android.os.Handler;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import jp.synotia.sdk.framework.util.Task;
import jp.synotia.sdk.framework.util.ThreadManager;

/**
 * HTTPリクエスト機能を提供する。
 */
public abstract class HttpRequest implements Closeable {
    
    /** 完了通知のリスナー */
    public interface OnFinishedRequestListener<T> {
        /**
         * 非同期リクエストが終了した時に呼ばれる。
         * 
         * @param response
         *      リクエストのレスポンス
         * @param content
         *      リクエストから取得したコンテント
         * @param errorStatus
         *      非同期リクエストで発生したエラーについての情報。
         *      発生しなかった場合はnull
         */
        public void onFinishedRequest(HttpResponse response, T content, Task.ErrorStatus errorStatus);
    }
    
    // アップロードデータが有る場合のPOSTメソッド
    protected HttpUpload mUpload = null;
    
    // リクエスト先
    protected Uri    mUrl;       // GETの場合、paramを反映する
    /**
     * Never changes. HttpRequestImpl.request() rebuilds mUrl from it on each run, so parameters
     * are not appended twice when the request runs again.
     */
    protected final String mOriginalUrl;
    
    // リクエストのメソッド（GET or POST or ...）
    protected String mMethod = "GET";
    
    // REQUEST用パラメータ
    protected HashMap<String, String> mParams = new HashMap<String, String>();
    
    // リクエスト時に指定するHTTP HEADER情報
    protected HashMap<String, String> mHeaders = new HashMap<String, String>();
    
    // リダイレクトを許可するか
    protected boolean mIsFollowRedirects = true;
    
    
    /** コンストラクタ */
    protected HttpRequest(String url) {
        // mUrl stays null until a request runs, so url() returns this string until then.
        mOriginalUrl = url;
    }
    
    
    /** requestAsync()の非同期リクエストのためのタスク */
    private <T> Task<?> createAsyncTask(
            final AbstractContentLoader<T> content,
            final OnFinishedRequestListener<T> listener) {
        // The background step runs the request and the loader; the finishing step gets the
        // returned response and the task's error status.
        return new Task<HttpResponse>() {
            
            @Override
            public HttpResponse doInBackGround() {
                HttpResponse response = null;
                try {
                    response = request();
                    try {
                        // Loading happens inside doInBackGround, before onFinished, so the
                        // listener receives already parsed content rather than a live stream.
                        content.load(response);
                    } catch (IOException e) {
                        // ステータスコードが400以上の場合、
                        // コンテント読み込み時の例外をエラーとみなす
                        if (response.getStatusCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
                            // Below 400, a read failure is a plain I/O error: rethrowing sends it
                            // to the outer catch, which records ERROR_EXCEPTION. For a 404, the
                            // status code and phrase are recorded instead, with the exception
                            // attached.
                            throw e;
                        }
                        saveErrorState(response.getStatusCode(), response.getResponsePhrase(), e);
                    } catch (RuntimeException e) {
                        // The task ends here without onFinished, so the response is closed now.
                        response.close();
                        // This branch also catches the IllegalStateException from getContentStream
                        // when an error status came with a null error stream.
                        throw e;
                    }
                } catch (IOException e) {
                    // Reached when request() fails, leaving response null, or when a load failure
                    // below 400 is rethrown. The response is still returned so onFinished can
                    // close it.
                    saveErrorState(Task.ERROR_EXCEPTION, e.getMessage(), e);
                }
                
                return response;
            }
            
            @Override
            public void onFinished(int taskId, HttpResponse response, Task.ErrorStatus status) {
                if (listener != null) {
                    // content.getData() is null unless the loader reached loadFinished, so after
                    // an error the listener normally gets null content.
                    listener.onFinishedRequest(response, content.getData(), status);
                }
                
                if (response != null) {
                    // Closing right after the callback means the listener must read what it needs
                    // from the response during the call. Closing also closes the request and its
                    // uploads.
                    response.close();
                }
            }
        };
    }
    
    
    /**
     * HTTPリクエストのヘッダにフィールドを追加する。
     */
    public void addHeader(String name, String value) {
        // The same name replaces the earlier value. Headers are applied when the connection is
        // created, so they must be added before request().
        mHeaders.put(name, value);
    }
    
    
    /**
     * HTTPリクエストのヘッダにフィールドを追加する。
     */
    public void addHeaders(Map<String, String> headers) {
        // Entries override existing headers of the same name; a null map makes putAll throw
        // NullPointerException.
        mHeaders.putAll(headers);
    }
    
    
    /**
     * サーバに送信するパラメータ値を追加する。
     * 
     * @param key
     *      パラメータのキー
     * @param value
     *      パラメータの値
     */
    public void addParam(String key, String value) {
        // Keys are unique, so adding a key again replaces its value. Whether parameters go in the
        // body or the query depends on the method at request time.
        mParams.put(key, value);
    }
    
    
    /**
     * サーバに送信するパラメータ値を追加する。
     * 
     * @param params
     *      パラメータのキーと値が含まれた連想配列
     */
    public void addParams(Map<String, String> params) {
        mParams.putAll(params);
    }
    
    
    /**
     * アップロードデータを追加する。
     * このメソッドにより追加されたデータはPOST時にアップロードされる。
     * 
     * ※　アップロードデータが追加された場合、HTTPメソッドが
     * POSTまたはPUTでなければPOSTに変更される。
     * 
     * @param key
     *      パラメータのキー
     * @param filename
     *      ファイル名
     * @param in
     *      データストリーム
     * @param contentType
     *      データのContent-Type
     *      
     * @see #setMethod(String)
     */
    public void addUploadData(String key, String filename, InputStream in, String contentType) {
        // All checks come before any state change, so a rejected call leaves the method and the
        // upload list untouched.
        if (in == null) {
            throw new NullPointerException("Stream is null");
        }
        if (key == null) {
            throw new NullPointerException("Key is null");
        }
        if (key.isEmpty()) {
            throw new IllegalArgumentException("Key is empty");
        }
        
        if (mUpload == null) {
            mUpload = new HttpUpload();
        }
        
        // Example: a request set to GET or DELETE becomes POST here, while PUT is kept. Calling
        // setMethod afterwards can still change it.
        if (!"POST".equals(mMethod) && !"PUT".equals(mMethod)) {
            mMethod = "POST";
        }
        
        // The stream is kept open and read only when the body is written; close() closes it.
        mUpload.addUploadData(key, filename, in, contentType);
    }
    
    
    /** mParamの内容でmUrlのURLクエリ部分を更新する */
    protected void appendUrlQueryFromParams() {
        Uri.Builder builder = mUrl.buildUpon();
        for( Map.Entry<String, String> entry : mParams.entrySet() ) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        mUrl = builder.build();
    }
    
    
    /**
     * 開いたリソースを全て閉じる。
     * 
     * @exception IOException
     *              アップロードデータのクローズに失敗した時
     */
    @Override
    public void close() throws IOException {
        // Nulling mUpload after closing makes a second close do nothing and makes isUpload false
        // for any later request.
        if (mUpload != null) {
            mUpload.close();
            mUpload = null;
        }
    }
    
    
    /** 現在登録されているヘッダ情報を全て取得する */
    public Map<String,String> getHeaders() {
        // Returns the live map, so changes made through it affect the next request.
        return mHeaders;
    }
    
    
    /** mUploadが準備できているかチェックする */
    protected boolean isUpload() {
        // A non-null upload object with no entries counts as no upload, so the form-encoded body
        // is used instead.
        return (mUpload != null && mUpload.count() > 0);
    }
    
    
    /**
     * mParamの内容をURLエンコードした文字列を作って返す
     * 例「foo=bar&x=y&hoge=moge」
     */
    protected String makeFormQuery() {
        // Pairs follow HashMap iteration order, not insertion order. With no params the result is
        // the empty string.
        StringBuilder post = new StringBuilder();
        // The separator is empty before the first pair and & before each later one.
        String concatenation = "";
        for (Map.Entry<String, String> entry : mParams.entrySet()) {
            final String encodedKey = Uri.encode(entry.getKey());
            // Uri.encode escapes reserved characters in both parts; e.g. key "a b" with value
            // "x&y" gives a%20b=x%26y.
            final String encodedValue = Uri.encode(entry.getValue());
            post.append(concatenation).append(encodedKey).append('=').append(encodedValue);
            concatenation = "&";
        }
        
        return post.toString();
    }
    
    
    /** リクエストされたオリジナルのURLを取得する */
    public String originalUrl() {
        return mOriginalUrl;
    } 
    
    
    /** 登録された情報によるリクエストを実行する */
    public abstract HttpResponse request() throws IOException;

    
    /**
     * リクエストを非同期的に実行する。
     * 
     * @param handler
     *      非同期リクエストが実行されるスレッドのハンドラ。
     *      完了通知はこのスレッドに発行される。
     * @param content
     *      コンテントを読み込むためのパーサ
     * @param listener
     *      リクエスト完了を伝えるリスナー
     */
    public <T> void requestAsync(Handler handler, AbstractContentLoader<T> content, OnFinishedRequestListener<T> listener) {
        Task<?> task = createAsyncTask(content, listener);
        // The request does not start until the handler's looper runs the posted task.
        handler.post(task);
    }
    
    
    /**
     * リクエストを非同期的に実行する。
     * 
     * @param executor
     *      非同期リクエストが実行されるスレッドプール。
     *      完了通知別のスレッドから発行される。
     * @param content
     *      コンテントを読み込むためのパーサ
     * @param listener
     *      リクエスト完了を伝えるリスナー
     */
    public <T> void requestAsync(Executor executor, AbstractContentLoader<T> content, OnFinishedRequestListener<T> listener) {
        Task<?> task = createAsyncTask(content, listener);
        // execute may reject the task, e.g. with RejectedExecutionException from a shut-down pool,
        // and then no listener call follows.
        executor.execute(task);
    }
    
    
    /**
     * リクエストを非同期的に実行する。
     * 共通のスレッドプールを使って非同期呼び出しを行う。
     * 
     * @param content
     *      コンテントを読み込むためのパーサ
     * @param listener
     *      リクエスト完了を伝えるリスナー
     */
    public <T> void requestAsync(AbstractContentLoader<T> content, OnFinishedRequestListener<T> listener) {
        // Uses the same shared pool that ImageDownloader passes explicitly.
        requestAsync(ThreadManager.getThreadPool(), content, listener);
    }
    
    
    /**
     * 自動リダイレクトの有効・無効を切り替える
     * デフォルトは true
     */
    public void setFollowRedirects(boolean enabled) {
        mIsFollowRedirects = enabled;
    }
    

    /** アクセスメソッドを変更する */
    public void setMethod(String method) {
        if (method == null) {
            throw new NullPointerException("method is null");
        }
        if (method.isEmpty()) {
            throw new IllegalArgumentException("method is empty");
        }
        // Stored upper-case (e.g. post becomes POST), so the comparisons in addUploadData and in
        // the request switch match whatever case the caller used.
        mMethod = method.toUpperCase();
    }
    
    
    /**
     * リクエスト先のURLを取得する。
     * 
     * @return
     *      リクエストしようとしているURL (例："https://host.example/users/bar")。
     */
    public String url() {
        // Before a request runs this is the original string. After request(), it includes any
        // query parameters appended for non-POST methods.
        return (mUrl == null) ? mOriginalUrl : mUrl.toString();
    }
}
