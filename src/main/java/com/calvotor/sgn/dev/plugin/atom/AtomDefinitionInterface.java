package com.calvotor.sgn.dev.plugin.atom;

/**
 * Supplies the custom scheme that AtomHandler stores, and where and how it stores the URLs.
 */
public interface AtomDefinitionInterface {
	/**
	 * AtomHandler stores URLs of this scheme.
	 */
	String getCustomScheme();
	String getPrefsKeyCustomScheme();
	String getCustomSchemeDelimiter();
}
