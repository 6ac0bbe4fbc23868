/*
 * Builds an HttpResponse from a connected HttpURLConnection and keeps the connection, so closing
 * the response also disconnects it.
 */
package jp.synotia.sdk.framework.network;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * {@link HttpResponse}の実装。
 * 
 * @see HttpRequest
 *
 */
class HttpResponseImpl extends HttpResponse implements Closeable {
    
    /** レスポンスを受け取った接続。 */
    private HttpURLConnection mConnection;
    
    
    private HttpResponseImpl() {
    }
    
    
    /**
     * 新しいレスポンスストリームを生成し、
     * レスポンス情報を受け取る。
     * 
     * @param request
     *      リクエスト
     * @param conn
     *      HTTP接続
     * @throws IOException
     *      通信時の例外
     */
    static HttpResponseImpl create(HttpRequestImpl request, HttpURLConnection conn) throws IOException {
        // getResponseCode waits for the status line and throws IOException on failure, which
        // request() answers by disconnecting.
        final int statusCode = conn.getResponseCode();
        final String responsePhrase = conn.getResponseMessage();
        final Map<String,List<String>> headers = conn.getHeaderFields();
        InputStream in = null;
        
        // Below 400 the normal body stream is used. From 400 up getInputStream would throw, so the
        // error stream is taken instead; it may be null when the server sent no body.
        if (statusCode < HttpURLConnection.HTTP_BAD_REQUEST) {
            in = conn.getInputStream();
        } else {
            in = conn.getErrorStream();
        }
        
        HttpResponseImpl response = new HttpResponseImpl();
        response.setStatusCode(statusCode);
        response.setContentStream(in);
        response.setRequest(request);
        response.setResponsePhrase(responsePhrase);
        response.setHeaders(headers);
        // Assigned directly because there is no setter; close() clears it.
        response.mConnection = conn;
        
        return response;
    }


    /**
     * コネクションを切断し、受け取ったストリームを破棄する。
     * この{@link HttpResponse}から取得したコンテントは
     * これ以降利用できなくなる。
     * 
     * 呼び出し元のリクエストも{@link HttpRequest#close()}で閉じる。
     * 
     * @see HttpRequest#close()
     */
    @Override
    public void close() {
        // super.close closes the request and body stream before the disconnect. The null check
        // makes repeated closes harmless.
        super.close();
        
        if (mConnection != null) {
            mConnection.disconnect();
            mConnection = null;
        }
    }
}
