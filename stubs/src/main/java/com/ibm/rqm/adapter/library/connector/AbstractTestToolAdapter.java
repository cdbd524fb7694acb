/*
 * Replacement for the QM adapter library's base of a test tool adapter: it holds the result
 * that the run fills in.
 */
package com.ibm.rqm.adapter.library.connector;

import com.ibm.rqm.adapter.library.data.ILogResult;

/**
 * Runs tests with a test tool and fills in their result.
 */
public abstract class AbstractTestToolAdapter {

	/** The result of the current run. */
	protected ILogResult logResult;
}
