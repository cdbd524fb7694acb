/*
 * Stand-in for the test-conductor plug-in API's exception for a failed API call.
 */
package com.btces.rhapsody.pluginapi;

/**
 * A plug-in API call failed.
 */
public class APIException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Creates the exception with its reason. */
	public APIException(String message) {
		super(message);
	}
}
