/*
 * Stand-in for the test-conductor plug-in API's exception for a failed step of the modelling
 * tool's instance (start, open, save).
 */
package com.btces.rhapsody.pluginapi;

/**
 * A step of the modelling tool's instance failed.
 */
public class ERhapsodyHandlerException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Creates the exception with its reason. */
	public ERhapsodyHandlerException(String message) {
		super(message);
	}
}
