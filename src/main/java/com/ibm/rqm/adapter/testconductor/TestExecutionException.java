/*
 * Checked exception that carries only a message string, without a cause.
 */
package com.ibm.rqm.adapter.testconductor;

public class TestExecutionException extends Exception {

	private static final long serialVersionUID = 1L;

	public TestExecutionException(String msg) {
		super(msg);
	}
}
