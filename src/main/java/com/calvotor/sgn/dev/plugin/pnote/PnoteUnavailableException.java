package com.calvotor.sgn.dev.plugin.pnote;

/**
 * Thrown by PnoteHandler.register when Google Play services are missing and the user cannot
 * mend that.
 */
public class PnoteUnavailableException extends Exception {
	/**
	 * Exceptions are Serializable; a fixed id keeps the serialized form stable.
	 */
	private static final long serialVersionUID = 1L;
}
