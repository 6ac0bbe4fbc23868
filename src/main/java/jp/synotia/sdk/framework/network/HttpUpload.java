/*
 * Collects named upload streams and writes them, with the text parameters, as a
 * multipart/form-data body. addUploadData queues UploadData entries. writeUploadData emits one
 * text part per parameter, then one file part per entry in the order added, then the closing
 * boundary. close() closes every queued stream. The caller supplies the boundary and must declare
 * the same value in the Content-Type header.
 */
package jp.synotia.sdk.framework.network;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

import jp.synotia.sdk.framework.util.IoUtil;
import jp.synotia.sdk.framework.util.Logger;

/**
 * アップロードデータをHTTPのContentとして
 * 構築するためのクラス。
 */
class HttpUpload implements Closeable {

    /**
     * Created lazily by the first addUploadData. Null means no data, and count() then reports
     * zero.
     */
    private ArrayList<UploadData> mDataList = null;
    
    
    /**
     * アップロードデータを保持するデータクラス。
     */
    public static class UploadData implements Closeable {
        /** data stream */
        InputStream mStream;
        /** filename */
        String mFilename;
        /** post key name */
        String mKey;
        /** mime type of the file */
        String mContentType;
        
        
        /**
         * コンストラクター。
         * 
         * @param key
         *      アップロードデータの識別キー
         * @param filename
         *      ファイル名を指定。環境依存の値
         * @param input
         *      アップロードに使用するデータの読み込み元
         * @param contentType
         *      mimeタイプ
         */
        public UploadData(String key, String filename, InputStream input, String contentType) {
            // The stream is only kept here. appendUploadData reads it once, and close() closes it.
            mStream      = input;
            mFilename    = filename;
            mKey         = key;
            mContentType = contentType;
        }
        

        /**
         * ストリームからデータを読み込んでOutStreamへ書き込む。
         * Contentのmime-typeを設定し、ヘッダーを書き込む
         * 
         * @param out
         *     書き込み先ストリーム。
         * @param boundary
         *      key,valueを分ける境界文字列
         *      
         * @exception IOException
         *      通信時の例外。
         */
         public void appendUploadData(OutputStream out, String boundary) throws IOException {
            // File only extracts the last path segment (e.g. /data/pics/a.png gives a.png);
            // nothing is read from disk. A null filename throws NullPointerException here.
            final File   file = new File(mFilename);
            
            // For key img, file a.png, type image/png and boundary B, the part starts: --B CRLF,
            // then Content-Disposition: form-data; name="img"; filename="a.png" CRLF, then
            // Content-Type: image/png CRLF CRLF. Header text uses the platform default charset.
            out.write(("--" + boundary + "\r\n").getBytes());
            out.write(("Content-Disposition: form-data; name=\"" + mKey +"\"").getBytes());
            out.write(("; filename=\"" + file.getName() + "\"").getBytes());
            out.write("\r\n".getBytes());
            out.write(("Content-Type: " + mContentType + "\r\n\r\n").getBytes());
            // The data bytes go out unchanged between the part headers and the trailing CRLF.
            IoUtil.streamPipe(mStream, out);
            out.write("\r\n".getBytes());
        }
        
         
        /**
         * データが開いていた場合、必ず閉じるようにする
         */
        @Override
        public void close() throws IOException {
            try {
                // mStream is nulled even if close throws, so the entry no longer holds the stream.
                mStream.close();
            } finally {
                mStream = null;
            }
        }
        
        
    }

    
    /** コンストラクター */
    public HttpUpload() {
    }
    
    
    /**
     * マルチパートにパラメータを文字列として書き込む
     * @param out 書き込み先のストリーム
     * @param params 送るパラメーターの一覧
     * @param boundary マルチパートの境界文字列
     * @exception IOException
     *      通信時の例外。
     */
    private void appendParams(OutputStream out, Map<String, String> params, String boundary) throws IOException {
        // テキストデータのキーと値をマルチパートの形式で送信する
        for (String key : params.keySet()) {
            // Example: key n with value 42 and boundary B gives --B CRLF, Content-Disposition:
            // form-data; name="n" CRLF CRLF, 42 CRLF. A null value throws NullPointerException at
            // getBytes.
            String value = params.get(key);
            out.write(("--" + boundary + "\r\n").getBytes());
            out.write(("Content-Disposition: form-data; name=\"" + key + "\"").getBytes());
            out.write("\r\n\r\n".getBytes());
            out.write(value.getBytes());
            out.write("\r\n".getBytes());
        }
    }
    
    
    /**
     * アップロードデータを追加する。
     * 
     * @param key
     *      パラメータのキー
     * @param filename
     *      ファイル名
     * @param input
     *      データの読み込み元
     * @param contentType
     *      mimeタイプ
     */
    public void addUploadData(String key, String filename, InputStream input, String contentType) {
        if (mDataList == null) {
            mDataList = new ArrayList<HttpUpload.UploadData>();
        }
        // Entries keep insertion order, which is the order the file parts are written. Duplicate
        // keys are allowed, and each becomes its own part.
        mDataList.add(new UploadData(key, filename, input, contentType));
    }
    
    
    /**
     * 開いたリソースを全て閉じる。
     * 
     * @exception IOException
     *      通信時の例外。
     */
    @Override
    public void close() throws IOException {
        if (mDataList != null) {
            for (UploadData uploadData : mDataList)  {
                if (uploadData != null) {
                    try {
                        uploadData.close();
                    } catch (IOException e) {
                        // A failure on one stream is logged and the loop continues, so the rest
                        // are still closed. The list itself is kept.
                        Logger.d(e.getMessage());
                    }
                }                
            }
        }
    }
    
    
    /**
     * アップロードデータ数を返す
     */
    public int count() {
        // HttpRequest.isUpload relies on this to choose a multipart body over a form body.
        return (mDataList == null) ? 0 : mDataList.size();
    }
    
    
    /**
     * マルチパートの形でデータを構築し、ストリームに書き込む。
     * 
     * @param out 書き込み先のストリーム
     * @param params 送るパラメーターの一覧
     * @param boundary マルチパートの境界文字列
     * @exception IOException
     *      通信時の例外。
     */
    public void writeUploadData(OutputStream out, Map<String, String> params, String boundary) throws IOException {
        // Logging reads only names, values and types; it consumes no stream.
        if (Logger.debugCondition()) {
            if (params != null) {
                // テキストデータのデバッグログ出力
                for (String key : params.keySet()) {
                   Logger.v(true, key + " : " + params.get(key));
                }
            }

            // ファイルデータのログ出力
            if (mDataList != null) {
                for (UploadData uploadData : mDataList) {
                    Logger.v(true, "UPLOAD FILE:" + uploadData.mFilename);
                    Logger.v(true, "CONTENT TYPEFILE:" + uploadData.mContentType);
                }
            }
        }
        // テキストデータの送信
        appendParams(out, params, boundary);
        
        // ファイルデータの送信
        if (mDataList != null) {
            for (int i = 0; i < mDataList.size(); i ++) {
                // The index loop writes parts in the order they were added.
                mDataList.get(i).appendUploadData(out, boundary);
            }
        }
        // The closing delimiter adds two trailing dashes, --B--, which ends the multipart body.
        out.write(("--" + boundary + "--\r\n").getBytes());
    }
}
