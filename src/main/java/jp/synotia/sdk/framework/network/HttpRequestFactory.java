/*
 * Holds a replaceable static default factory and creates HttpRequest objects through it or through
 * a given factory. Subclasses change the request type by overriding createHttpRequest; the base
 * factory returns HttpRequestImpl.
 */
package jp.synotia.sdk.framework.network;

/**
 * HTTPリクエストオブジェクトを作るためのクラス
 * 
 * HttpRequest バリエーションを変えたい場合は、
 * このクラスを継承してcreateHttpRequest()をオーバーライドする。
 */
public class HttpRequestFactory {

    /**
     * Shared by every create(String) call. setDefaultFactory replaces it, so a swap affects later
     * calls only.
     */
    private static HttpRequestFactory sDefaultFactory = new HttpRequestFactory();
    
    
    /**
     * リクエストするためのオブジェクトを作成する
     * 
     * @param url 対象URL
     * @return リクエストオブジェクト
     */
    public static HttpRequest create(String url) {
        // The null check is done here, so createHttpRequest overrides may assume a non-null URL.
        if (url == null) {
            throw new NullPointerException("url is null");
        }
        return sDefaultFactory.createHttpRequest(url);
    }
    
    
    /**
     * リクエストするためのオブジェクトを作成する
     * 
     * @param factory インスタンスを作成するためのファクトリ。
     * @param url 対象URL
     * @return リクエストオブジェクト
     */
    public static HttpRequest create(HttpRequestFactory factory, String url) {
        if (factory == null) {
            throw new NullPointerException("factory is null");
        }
        if (url == null) {
            throw new NullPointerException("url is null");
        }
        return factory.createHttpRequest(url);
    }
    
    
    /**
     * ライブラリのデフォルトを変更する
     * 
     * createの時に使用されるファクトリーを設定する。
     * 
     * @param factory 設定したい新しいデフォルトのファクトリー
     */
    public static void setDefaultFactory(HttpRequestFactory factory) {
        if (factory != null) {
            sDefaultFactory = factory;
        } else {
            // Passing null installs a fresh base factory instead of leaving the default null, so
            // create(String) always has a factory to call.
            sDefaultFactory = new HttpRequestFactory();
        }
    }

    
    /**
     * HTTPリクエストオブジェクトを作成する。
     * 
     * @param url 対象URL
     * @return 作成したインスタンスのリクエストオブジェクト
     */
    protected HttpRequest createHttpRequest(String url) {
        // Both static create methods route through this hook.
        return new HttpRequestImpl(url);
    }
    
    
}
