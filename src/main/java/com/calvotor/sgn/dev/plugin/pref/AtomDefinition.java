/*
 * Holds custom-scheme settings in static fields, so a setter call changes what every instance's
 * getters return, including instances made before the call. The defaults are an empty scheme, the
 * key AtomScheme and the delimiter ";".
 */
package com.calvotor.sgn.dev.plugin.pref;

import com.calvotor.sgn.dev.plugin.atom.AtomDefinitionInterface;

public class AtomDefinition implements AtomDefinitionInterface {
    private static String s_custom_scheme = "";
    private static String s_prefs_key_custom_scheme = "AtomScheme";
    private static String s_custom_scheme_delimiter = ";";

    /**
     * ハンドルするカスタムスキームを設定
     * @param scheme カスタムスキーム
     */
    public static void setCustomScheme(String scheme) {
    	s_custom_scheme = scheme;
    }

    /**
     * カスタムスキームのキーワードを設定する
     * @param key_word キーワード
     */
    public static void setPrefsKeyCustomScheme(String key_word) {
    	s_prefs_key_custom_scheme = key_word;
    }
    
    /**
     * Sets the value returned by getCustomSchemeDelimiter; the argument is stored as given, with
     * no check.
     */
    public static void setCustomSchemeDelimiter(String delimiter) {
    	s_custom_scheme_delimiter = delimiter;
    }
    
    @Override
    public String getCustomScheme() {
        return s_custom_scheme;
    }

    @Override
    public String getPrefsKeyCustomScheme() {
        return s_prefs_key_custom_scheme;
    }
    
    @Override
    public String getCustomSchemeDelimiter() {
    	return s_custom_scheme_delimiter;
    }
}
