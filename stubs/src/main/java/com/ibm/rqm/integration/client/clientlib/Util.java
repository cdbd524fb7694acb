/*
 * Replacement for the QM client library's helpers that the adapter calls.
 */
package com.ibm.rqm.integration.client.clientlib;

import java.nio.charset.Charset;

/**
 * Text helpers.
 */
public class Util {

	/** Escapes the XML special characters of a text; null stays null. */
	public static String escapeXML(String text) {
		if (text == null) {
			return null;
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/** Returns the name of this machine's default character set. */
	public static String getDefaultCharSetName() {
		return Charset.defaultCharset().name();
	}
}
