/*
 * Replacement for the QM adapter library's exception for a request the server refused or that
 * did not reach it.
 */
package com.ibm.rqm.adapter.library.data;

/**
 * A request to the QM server failed.
 */
public class AdapterException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Creates the exception with its reason. */
	public AdapterException(String message) {
		super(message);
	}

	/** Creates the exception with its reason and cause. */
	public AdapterException(String message, Throwable cause) {
		super(message, cause);
	}
}
