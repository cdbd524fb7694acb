/*
 * Replacement for the QM adapter library's Base64 codec; it hands on to java.util.Base64.
 */
package com.ibm.rqm.adapter.library.connection;

/**
 * Decodes Base64.
 */
public class Base64 {

	/** Decodes Base64 bytes. */
	public byte[] decode(byte[] encoded) {
		return java.util.Base64.getDecoder().decode(encoded);
	}
}
