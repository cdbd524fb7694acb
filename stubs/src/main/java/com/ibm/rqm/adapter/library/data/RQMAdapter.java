/*
 * Replacement for the QM adapter library's adapter: it polls the QM server for the adapter's
 * tasks and hands each on to its processor.
 */
package com.ibm.rqm.adapter.library.data;

import org.apache.abdera.model.Entry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An adapter that polls for tasks.
 */
public abstract class RQMAdapter {

	private static Logger theLogger = LoggerFactory.getLogger(RQMAdapter.class);

	private final AdapterInformation itsAdapter;
	private final NewRequester itsRequester;
	private final AbstractProcessor itsProcessor;

	/** Creates the adapter with its requester and processor. */
	public RQMAdapter(ServerInformation server, AdapterInformation adapter) {
		itsAdapter = adapter;
		itsRequester = new NewRequester(server, adapter);
		itsProcessor = createProcessor(itsRequester);
	}

	/** Creates the processor that carries out the tasks. */
	protected abstract AbstractProcessor createProcessor(NewRequester requester);

	/** Returns the requester. */
	public NewRequester getRequester() {
		return itsRequester;
	}

	/**
	 * Starts polling in a new thread, every polling interval: a CANCEL instruction goes to
	 * processInstruction, an import task to processImport and an execution task, handed out only
	 * while the processor is not busy, to processExecution.
	 */
	public Thread start() {
		Thread thread = new Thread(this::poll, "RQMAdapter.Polling");
		thread.start();
		return thread;
	}

	private void poll() {
		while (true) {
			try {
				for (Entry task : itsRequester.getTasks(itsProcessor.isBusy())) {
					hand(task);
				}
			} catch (Exception e) {
				theLogger.error("Polling for tasks failed: {}", e.getMessage());
			}
			try {
				Thread.sleep(itsAdapter.getPollingInterval() * 1000L);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void hand(Entry task) {
		String type = task.getAttributeValue("type");
		String url = task.getId().toString();
		theLogger.info("Received {} task {}", type, url);
		try {
			if ("CANCEL".equalsIgnoreCase(type)) {
				itsProcessor.processInstruction(task);
			} else if ("import".equalsIgnoreCase(type)) {
				itsProcessor.processImport(url, task);
			} else if ("execution".equalsIgnoreCase(type)) {
				itsProcessor.processExecution(url, task);
			} else {
				theLogger.warn("Task {} of unknown type {} is skipped", url, type);
			}
		} catch (Exception e) {
			theLogger.error("Task {} failed", url, e);
		}
	}
}
