/*
 * Holds the two mutable strings that the web view client reads on each callback: the Unity game
 * object that receives its messages, and the scheme that marks script calls.
 */
package net.talveren.unitywebview;

class WebViewClientConfig {
    private String mGameObject;
    private String mCustomSchema;

    public WebViewClientConfig(String gameObject, String customSchema) {
        mGameObject = gameObject;
        mCustomSchema = customSchema;
    }

    public String getGameObject() {
        return mGameObject;
    }

    public void setGameObject(String gameObject) {
        mGameObject = gameObject;
    }

    public String getCustomSchema() {
        return mCustomSchema;
    }

    public void setCustomSchema(String customSchema) {
        mCustomSchema = customSchema;
    }
}
