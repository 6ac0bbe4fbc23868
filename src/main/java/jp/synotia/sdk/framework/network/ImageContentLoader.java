/*
 * Decodes the whole stream into a Bitmap and passes it to loadFinished; a null stream throws
 * NullPointerException before it reaches the decoder.
 */
package jp.synotia.sdk.framework.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * コンテントを画像 ({@link Bitmap}) として取得するためのクラス。
 * デコードできなかった場合のデータは null になる。
 */
public class ImageContentLoader extends AbstractContentLoader<Bitmap> {

    @Override
    public void load(InputStream stream) throws IOException {
        if (stream == null) {
            throw new NullPointerException("stream is null");
        }
        
        loadFinished(BitmapFactory.decodeStream(stream));
    }
}
