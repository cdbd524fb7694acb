/*
 * Replacement for the QM adapter library's check for a text that AdapterEncryption encrypted.
 */
package com.ibm.rqm.adapter.library.connection;

/**
 * Recognises encrypted texts by their marker.
 */
public class AesEncryptUtil {

	/** The marker that every encrypted text starts with. */
	static final String MARKER = "{AES}";

	/** Returns true when the text was encrypted by AdapterEncryption; false for null. */
	public static boolean isRQMErypted(String text) {
		return text != null && text.startsWith(MARKER);
	}
}
