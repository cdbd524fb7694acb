/*
 * Replacement for the QM adapter library's task processor: RQMAdapter's polling thread hands it
 * each task.
 */
package com.ibm.rqm.adapter.library.data;

import org.apache.abdera.model.Element;

/**
 * Carries out the tasks of one adapter.
 */
public abstract class AbstractProcessor {

	/** The requester that talks to the QM server. */
	protected NewRequester requester;

	private boolean itsBusy = false;

	/** Creates the processor on the given requester. */
	protected AbstractProcessor(NewRequester requester) {
		this.requester = requester;
	}

	/** Marks the processor busy with an execution, or free again. */
	public synchronized void setBusy(boolean busy) {
		itsBusy = busy;
	}

	/** Returns true while an execution runs; no new execution is handed on then. */
	public synchronized boolean isBusy() {
		return itsBusy;
	}

	/** Carries out an instruction such as CANCEL. */
	protected abstract void processInstruction(Element instruction);

	/** Carries out an execution task. */
	protected abstract void processExecution(String url, Element element);

	/** Carries out an import task. */
	protected abstract void processImport(String url, Element element);
}
