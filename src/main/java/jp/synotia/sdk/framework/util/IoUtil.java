package jp.synotia.sdk.framework.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class IoUtil {
    private static final int BUFFER_SIZE = 8192;

    /**
     * Reading bytes from stream
     *
     * @param stream [in] Read stream
     * @return Read bytes
     */
    public static byte[] readStream(InputStream stream) throws IOException {
        if (stream == null) {
            throw new NullPointerException("stream is null");
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            streamPipe(stream, output);
            return output.toByteArray();

        } finally {
            output.close();
        }
    }

    /**
     * Read characters from a stream.
     *
     * @param stream  [in] Read stream
     * @param charset Character set(Null or empty is UTF-8)
     * @return The contents read as a string
     */
    public static String readStreamToString(InputStream stream, String charset)
            throws IOException {
        if (stream == null) {
            throw new NullPointerException("stream is null");
        }

        // Closing the reader in the finally block also closes the given stream.
        if (charset == null || charset.isEmpty()) {
            charset = "UTF-8";
        }
        BufferedReader reader = null;
        StringBuilder result = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(stream, charset));
            char[] buf = new char[BUFFER_SIZE];
            int readSize;
            // Only -1 ends the loop. A read of 0 characters just appends nothing.
            while ((readSize = reader.read(buf)) >= 0) {
                result.append(buf, 0, readSize);
            }
            return result.toString();
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * Copy bytes from the input stream to the output stream.
     * Neither stream is closed by this method.
     *
     * @param input  [in] Stream to read from
     * @param output [in] Stream the data is written to
     * @throws IOException
     */
    public static void streamPipe(InputStream input, OutputStream output)
            throws IOException {
        if (input == null || output == null) {
            throw new NullPointerException("input or output stream is null");
        }

        byte[] buf = new byte[BUFFER_SIZE];
        int readSize;
        while ((readSize = input.read(buf)) >= 0) {
            output.write(buf, 0, readSize);
        }
    }
}
