/*
 * Base for loaders that turn an HTTP response body into a typed value. A subclass implements
 * load(InputStream) and ends by calling loadFinished, and getData then returns that value.
 * load(HttpResponse) checks the response and hands its content stream to the subclass. This lets
 * HttpRequest's async task and HttpResponse.getContent drive any loader the same way.
 */
package jp.synotia.sdk.framework.network;

import java.io.IOException;
import java.io.InputStream;

import jp.synotia.sdk.framework.util.StreamLoader;

/**
 * コンテントからコンテント適切な形式でデータを復元するための基本クラス
 * 
 * @param <T>
 *      取得するコンテントの型
 *      
 * @see HttpRequest
 */
public abstract class AbstractContentLoader<T> implements StreamLoader<T> {
    
    // 取得したコンテント
    private T mData = null;
    // コンテントのロードが完了したかどうか
    private boolean mIsLoaded = false;
    
    
    @Override
    public T getData() {
        // A loader that has never finished yields null. After a later failed load the earlier
        // value is still returned, since nothing resets mIsLoaded.
        return (!mIsLoaded) ? null : mData;
    }
    
    
    @Override
    public abstract void load(InputStream stream) throws IOException;
    
    
    /**
     * HTTPレスポンスを元にコンテントを利用可能にするための処理を行う
     * 
     * @param response 対象のレスポンス
     * 
     * @exception NullPointerException
     *      1つ以上のパラメータが null の時 
     * @exception IllegalStateException
     *      レスポンスのコンテントが取得できない時
     * @exception IOException
     *      その他IOエラー
     */
    public void load(HttpResponse response) throws IOException {
        if (response == null) {
            throw new NullPointerException("response is null");
        }
        
        // HttpResponse.getContentStream throws IllegalStateException itself when its stream is
        // null. That covers both a closed response and one created without a body stream.
        InputStream contentStream = response.getContentStream();
        
        if (contentStream == null) {
            throw new IllegalStateException("content stream is null");
        }
        
        load(contentStream);
    }
    
    
    /**
     * サブスレッドでのロード処理が完了したら
     * 必ず呼び出すこと。
     * 
     * @param data
     *      ロードしたデータ
     */
    protected void loadFinished(T data) {
        // Both fields are set together. getData checks only the flag, so a null data value still
        // counts as loaded.
        mData = data;
        mIsLoaded = true;
    }
}
