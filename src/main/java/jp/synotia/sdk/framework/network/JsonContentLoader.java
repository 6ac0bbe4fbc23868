/*
 * Reads the body as text with a StringContentLoader and parses it into a JSONObject. A top-level
 * JSON array is accepted by wrapping it under the key "array"; any other text becomes an
 * IOException.
 */
package jp.synotia.sdk.framework.network;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link JSONObject} で構成されたコンテントを
 * 読み込むためのコンテント・ローダー。
 * このコンテント・ローダーで取得できるのは
 * {@link JSONObject} インスタンスのみ。
 * 
 */
public class JsonContentLoader extends AbstractContentLoader<JSONObject> {

    
    /**
     * Reused for every load, so its charset applies to each body this loader reads.
     */
    private StringContentLoader mStringContent;
    
    
    /**
     * デフォルトの文字セットでJSONコンテントを読み込む。
     */
    public JsonContentLoader() {
        mStringContent = new StringContentLoader();
    }
    
    
    /**
     * JSONコンテントを文字列にするための
     * 文字セットを指定する。
     * 
     * @param charset
     *      文字セット。
     */
    public JsonContentLoader(String charset) {
        mStringContent = new StringContentLoader(charset);
    }
    

    @Override
    public void load(InputStream stream) throws IOException {
        mStringContent.load(stream);
        
        String jsonString = mStringContent.getData();
        
        JSONObject jsonObject = null;
        
        try {
            // An object body such as {"a":1} is returned as parsed.
            jsonObject = new JSONObject(jsonString);
            
        } catch (JSONException e) {
            
            try {
                // Example: [1,2] becomes {"array":[1,2]}, so callers read arrays through
                // getJSONArray("array").
                jsonObject = new JSONObject()
                .put("array", new JSONArray(jsonString));
                
            } catch (JSONException e2) {
                // JSON以外の形式が返ってきた場合は IOException を投げる
                throw new IOException("Failed to parse JSON string");
            }
        }
        
        // Not reached when parsing fails, so getData keeps any earlier result.
        loadFinished(jsonObject);
    }

}
