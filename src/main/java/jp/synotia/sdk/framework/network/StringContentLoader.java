/*
 * Reads a whole body stream into a String with a chosen charset, UTF-8 unless one is given, and
 * marks the loader finished with that text.
 */
package jp.synotia.sdk.framework.network;

import java.io.IOException;
import java.io.InputStream;

import jp.synotia.sdk.framework.util.IoUtil;

/**
 * コンテントを文字列として取得するためのクラス。
 * 
 */
public class StringContentLoader extends AbstractContentLoader<String> {


    /** 文字セット */
    private String mCharset = null;


    /** コンストラクタ */
    public StringContentLoader() {
        // UTF-8 is the charset when none is given.
        this("UTF-8");
    }
    

    /**
     * 
     * コンストラクタ。
     * 
     * @param charset
     *      コンテントを変換する際に使用する文字セット。
     *      文字セットが正しくない場合は、
     *      文字コードの誤認やBOMのゴミが残ったりするので、
     *      読み込むコンテントにあわせた文字セットを指定すること。
     */
    public StringContentLoader(String charset) {
        // Stored as given and used only when load runs.
        mCharset = charset;
    }

    
    /**
     * InputStreamから文字列を取得する。
     * 
     * @param stream
     *      コンテントの入ったストリーム
     * @exception NullPointerException
     *      ストリームが無い場合。
     */
    @Override
    public void load(InputStream stream) throws IOException {
        if (stream == null) {
            throw new NullPointerException("stream is null");
        }
        
        // The whole stream is read before loadFinished, so getData never sees partial text. A read
        // failure propagates and leaves the loaded state unchanged.
        loadFinished(IoUtil.readStreamToString(stream, mCharset));
    }
}
