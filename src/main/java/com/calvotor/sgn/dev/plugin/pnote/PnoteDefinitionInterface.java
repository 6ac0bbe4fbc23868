/*
 * Push-service settings; PnoteHandler reads the sender ID and hands the rest to PnoteUtil.
 */
package com.calvotor.sgn.dev.plugin.pnote;

public interface PnoteDefinitionInterface {
	String getSecretKey();
	String getAppID();
	String getSenderID();
	String getBaseURL();
	String getAPIVersion();
	String getNoahID();
}
