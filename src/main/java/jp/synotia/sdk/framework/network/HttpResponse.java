/*
 * Holds one received response: status, phrase, headers, the body stream and the originating
 * request. A subclass fills these in through protected setters, and loaders and listeners read
 * them. The body is consumed through getContent or getContentStream, and both fail once close()
 * has nulled the stream. close() releases the request and the stream and logs failures rather than
 * throwing, so it can run from listeners and cleanup paths.
 */
package jp.synotia.sdk.framework.network;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import jp.synotia.sdk.framework.util.Logger;

/**
 * 受け取ったレスポンスの情報を保持するクラス。
 * 
 * @see HttpRequest
 */
public abstract class HttpResponse implements Closeable {
    
    /** レスポンスを取得したリクエスト */
    private HttpRequest mRequest;
    
    /** コンテント・ストリーム */
    private InputStream mStream;
    
    /** レスポンス文字列 */
    private String mResponsePhrase = null;
    
    /** ヘッダー */
    private Map<String,List<String>> mHeaders = null;
    
    /** ステータス　コード */
    private int mStatusCode = 0;
    
    
    // ストリームが未オープンなら、例外を投げる
    private void throwExceptionIfStreamWasClosed() {
        // A null stream means either the response was closed or no stream was ever set, such as an
        // error status with no error data. Both cases report a closed stream.
        if (mStream == null) {
            throw new IllegalStateException("The stream was closed.");
        }
    }

    /**
     * コネクションを切断し、受け取ったストリームを破棄する。
     * このレスポンスで取得したコンテントは
     * これ以降利用できなくなる。
     * 
     */
    @Override
    public void close() {
        // Fields are cleared before anything is closed. A second call therefore finds nulls and
        // does nothing, and getRequest returns null afterwards.
        final HttpRequest request = mRequest;
        final InputStream input = mStream;
        mRequest = null;
        mStream = null;
        
        if (request != null) {
            try {
                // Closing the request closes its upload streams. A failure is only logged, so the
                // stream below is still closed.
                request.close();
            } catch (IOException e) {
                Logger.e(e.getMessage(), e);
            }
        }
        
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                Logger.e(e.getMessage(), e);
            }
        }
    }
    

    /**
     * 受け取ったレスポンスからコンテントを取り出す。
     * 
     * @param contentLoader
     *      オリジナルのコンテント読み込み処理
     * @return
     *      取り出したデータ。
     * @exception IllegalStateException
     *      ストリームが既に閉じられている場合。
     * @exception NullPointerException
     *      contentLoader が null の場合。
     * @exception IOException
     *      ストリームから読み込んでいるときに、IO例外が発生した場合。
     *
     */
    public <T> T getContent(AbstractContentLoader<T> contentLoader) throws IOException {
        // Checked before the loader argument, so a closed response fails with
        // IllegalStateException even when contentLoader is also null.
        throwExceptionIfStreamWasClosed();
        
        if (contentLoader == null) {
            throw new NullPointerException("contentLoader is null");
        }
        
        // The loader pulls the stream through getContentStream. The stream is left open here;
        // close() releases it.
        contentLoader.load(this);
        
        // Null if the loader did not reach loadFinished.
        return contentLoader.getData();
    }
    
    
    /**
     * リクエスト処理で受け取った ContentStream を取得する。
     * 
     * @throws IllegalStateException
     *          ストリームが既に閉じられている場合。
     * 
     * @return
     *      コンテントが入ったストリーム。
     */
    public InputStream getContentStream() {
        throwExceptionIfStreamWasClosed();
        return mStream;
    }
    
    
    /** 受け取ったHTTPヘッダーを返す */
    public Map<String,List<String>>getHeaders() {
        // For HttpResponseImpl this is HttpURLConnection's header map, which stores the status
        // line under a null key.
        return mHeaders;
    }
    

    /**
     * このレスポンスを受け取ったリクエストを取得する。
     * 
     * リクエストは既にレスポンスと引き換えにクローズされているので、
     * リクエストを再度利用することはできない。
     * 
     * @return
     *      HTTPリクエスト。
     *      
     * @see HttpRequest#close()
     */
    public HttpRequest getRequest() {
        // Null after close().
        return mRequest;
    }
    
    
    /** HTTPレスポンスフレーズを取得する */
    public String getResponsePhrase() {
        return mResponsePhrase;
    }
    
    
    /**
     * HTTPステータスコードを取得する。
     * 
     * @return
     *      HTTPステータスコード
     */
    public int getStatusCode() {
        return mStatusCode;
    }
    
    
    /** レスポンスの InputStream を設定する */
    protected void setContentStream(InputStream stream) {
        mStream = stream;
    }
    
    
    /** HTTPレスポンスヘッダーを設定する */
    protected void setHeaders(Map<String,List<String>> headers) {
        mHeaders = headers;
    }
    
    
    /** リクエストを登録する */
    protected void setRequest(HttpRequest request) {
        mRequest = request;
    }
    
    
    /** レスポンスフレーズを設定する */
    protected void setResponsePhrase(String responsePhrase) {
        mResponsePhrase = responsePhrase;
    }
    
    
    /** ステータスコードを設定する */
    protected void setStatusCode(int statusCode) {
        mStatusCode = statusCode;
    }
    
    
}
