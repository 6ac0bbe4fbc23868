package jp.synotia.sdk.framework.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream into data of type T.
 *
 * @param <T> Type of the loaded data
 */
public interface StreamLoader<T> {
    /**
     * @return Loaded data
     */
    public T getData();

    /**
     * Load data from the stream.
     *
     * @param stream Stream to read from
     * @throws IOException
     */
    public void load(InputStream stream) throws IOException;
}
