/*
 * Supplies the settings read through PnoteDefinitionInterface from static fields, so every
 * instance returns the same values. The static setters fill these fields and must run before the
 * getters are read; a later setter call changes what all existing instances return.
 */
package com.calvotor.sgn.dev.plugin.pref;

import com.calvotor.sgn.dev.plugin.pnote.PnoteDefinitionInterface;

public class PnoteDefinition implements PnoteDefinitionInterface
{	
	private static String s_def_guid = "";
	private static String s_app_id = "";
	/**
	 * This field and the base URL start with a preset value, so their getters return something
	 * even if the matching setter is never called.
	 */
	private static String s_api_version = "1.8.0";
	private static String s_sender_id = "";
	private static String s_base_url = "https://api-pnote.synotia.jp/";
	private static String s_noah_id = "";
	private static String s_secret_key = "";
	
	/**
	 * The result reflects the latest setApiversion call made anywhere in the program.
	 */
	public String getAPIVersion() {
		return s_api_version;
	}

	public String getBaseURL() {
		return s_base_url;
	}

	public String getAppID() {
		return s_app_id;
	}

	public String getSenderID() {
		return s_sender_id;
	}
	
	public String getSecretKey() {
		return s_secret_key;
	}

	public String getNoahID() {
		return s_noah_id;
	}
	
	// ここからはプロパティのaccessor
	public static void setDefguid(String guid) {
		// Each setter overwrites its field without checks, so a null argument is stored and later
		// returned by the matching getter.
		s_def_guid = guid;
	}
	public static void setAappid(String app_id) {
		s_app_id = app_id;
	}
	public static void setApiversion(String api_version) {
		s_api_version = api_version;
	}
	public static void setSenderid(String sender_id) {
		s_sender_id = sender_id;
	}
	public static void setBaseurl(String base_url) {
		s_base_url = base_url;
	}
	public static void setSecretkey(String secret_key) {
		s_secret_key = secret_key;
	}
	public static void setNoahid(String noah_id) {
		s_noah_id = noah_id;
	}
}
