/*
 * Runs a request over HttpURLConnection. request() rebuilds the URL from the original string and
 * chooses a body or query form by method. The connection is configured with timeouts, the redirect
 * policy and headers, and the connected result is wrapped in HttpResponseImpl. POST bodies are
 * written during connection setup: multipart when upload streams exist, and a URL-encoded form
 * otherwise. Upload streams are closed once request() returns or throws.
 */
package jp.synotia.sdk.framework.network;

import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * HTTPリクエスト実装。
 * 
 */
class HttpRequestImpl extends HttpRequest {

    /** 接続・レスポンス待ちタイムアウト時間 */
    private static final int DEFAULT_TIMEOUT = 30000;
    /** 無指定時のエンコード */
    private static final String UTF_8 = "UTF-8";
    
    
    /** コンストラクタ */
    HttpRequestImpl(String url) {
        super(url);
    }
    
    
    /**
     * HttpUrlConnection オブジェクトを取得する
     * 
     * @param hasUpload
     *      POST用のセットアップを行うか
     * @return HTTP コネクション
     * @throws IOException
     *             接続の作成に失敗
     */
    private HttpURLConnection createConnection(boolean hasUpload) throws IOException {
        // mUrl must have been set by request(). A string java.net.URL cannot accept surfaces as
        // MalformedURLException, which is an IOException.
        final URL url = new URL(mUrl.toString());
        
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setInstanceFollowRedirects(mIsFollowRedirects);
        // The 30000 ms limit applies separately to connecting and to each read wait.
        connection.setConnectTimeout(DEFAULT_TIMEOUT);
        connection.setReadTimeout(DEFAULT_TIMEOUT);
        
        // ヘッダの設定
        if (mHeaders != null) {
            for (Map.Entry<String, String> entry : mHeaders.entrySet()) {
                // Headers go on before the body is written, since HttpURLConnection rejects new
                // request properties once connected.
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        
        // POST系メソッドのセットアップ
        connection.setRequestMethod(mMethod);
        if (hasUpload) {
            // Writing the body here opens the connection, so everything must be configured above
            // this point.
            setupConnectionForPost(connection);
        }
        
        return connection;
    }

    
    /** PUT / POST系Methodのための接続準備を行う */
    private void setupConnectionForPost(HttpURLConnection connection) throws IOException {
        connection.setDoOutput(true);
        
        // アップロードデータが存在する場合は、
        // マルチパートでアップロードデーターをアップロードする
        OutputStream out = null;
        
        try {
            if (isUpload()) {
                connection.setDoOutput(true);
                final String boundary = "----------------" + System.currentTimeMillis();
                // Content-Type must be set before getOutputStream starts the connection. The same
                // boundary goes to writeUploadData so the parts match the header.
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                
                out = connection.getOutputStream();
                // mParams are written as text parts first, then each file part, then the closing
                // boundary.
                mUpload.writeUploadData(out, mParams, boundary);
                
            } else {
                // アップロードデータが無い場合はx-www-form-urlencoded を使用する
                connection.setRequestProperty("Accept-Charset", UTF_8);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + UTF_8);
                
                // The form body from makeFormQuery (e.g. foo=bar&x=y) is encoded as UTF-8 to match
                // the declared charset.
                final byte[] data = makeFormQuery().getBytes(UTF_8);
                out = connection.getOutputStream();
                out.write(data);
            }
        } catch (IOException e) {
            // The body could not be sent, so the connection's port is released here.
            connection.disconnect();
            throw e;
        } finally {
            if (out != null) {
                // Closing the output stream finishes the body. A failure here propagates as an
                // IOException from request().
                out.close();
            }
        }
    }

    
    @Override
    public HttpResponse request() throws IOException {
        // Re-parsing from the original string each time discards the query appended by a previous
        // run.
        mUrl = Uri.parse(mOriginalUrl);
        
        try {
            
            HttpURLConnection conn = null;
            
            // Only POST writes a body. Any other method falls to the GET branch, whose parameters
            // go into the URL query.
            switch (mMethod) {
            case "GET":
            default:
                appendUrlQueryFromParams();
                conn = createConnection(false);
                break;
            case "POST" :
                conn = createConnection(true);
                break;
            }
            
            HttpResponseImpl response;
            
            // 接続開始
            try {
                // For POST the connection is already open from writing the body, so connect() has
                // no further effect.
                conn.connect();
                // create reads the status, headers and body stream, which need the open
                // connection, so the connection is not disconnected on success.
                response = HttpResponseImpl.create(this, conn);
            } catch (IOException e) {
                // 接続失敗時はコネクションのポートを開放する
                conn.disconnect();
                throw e;
            }
            
            return response;
            
        } finally {
            // close() runs on success too. By then the uploads are already written into the body,
            // and later requests on this object send none.
            close();
        }
    }
    

}
