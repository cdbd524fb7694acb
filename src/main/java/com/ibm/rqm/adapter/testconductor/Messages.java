package com.ibm.rqm.adapter.testconductor;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The adapter's texts, read from the bundle com/ibm/rqm/adapter/testconductor/messages.properties.
 */
public class Messages {

	private static final String BUNDLE_NAME = "com.ibm.rqm.adapter.testconductor.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * Returns the text of the key, or the key between exclamation marks when the bundle lacks it.
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
