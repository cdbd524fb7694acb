/*
 * Replacement for the QM adapter library's result of an executed task: what createResult sends
 * to the QM server.
 */
package com.ibm.rqm.adapter.library.data;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The result of an executed task, filled in by the adapter.
 */
public abstract class AbstractLogResult implements ILogResult {

	protected String buildId;
	protected CustomProperty[] customProperties;
	protected String[] defectLinks;
	protected String eWILink;
	protected long endTime;
	protected long startTime;
	protected ILogEvent[] logEvents;
	protected String machine;
	protected int pointsAttempted;
	protected int pointsBlocked;
	protected int pointsFailed;
	protected int pointsInconclusive;
	protected int pointsPassed;
	protected ResultStateEnum status;
	protected String testCaseLink;
	protected String testScriptLink;

	private String itsNotes;
	private Properties itsExecutionVariables;
	/** The attached files with their content types. */
	final List<String[]> itsAttachments = new ArrayList<>();

	/** Sets the notes of the result. */
	public void setNotes(String notes) {
		itsNotes = notes;
	}

	/** Sets the execution variables the task ran with. */
	public void setExecutionVariables(Properties executionVariables) {
		itsExecutionVariables = executionVariables;
	}

	/** Attaches a file with its content type. */
	public void addAttachment(File file, String contentType) {
		itsAttachments.add(new String[] { file.getPath(), contentType });
	}

	/** Returns the result's fields as they are sent, leaving out those that are unset. */
	Properties toProperties() {
		Properties props = new Properties();
		put(props, "status", status);
		put(props, "startTime", startTime);
		put(props, "endTime", endTime);
		put(props, "notes", itsNotes);
		put(props, "buildId", buildId);
		put(props, "machine", machine);
		put(props, "testCaseLink", testCaseLink);
		put(props, "testScriptLink", testScriptLink);
		put(props, "workItemLink", eWILink);
		put(props, "points", pointsAttempted + " attempted, " + pointsPassed + " passed, " + pointsFailed + " failed, "
				+ pointsBlocked + " blocked, " + pointsInconclusive + " inconclusive");
		for (int i = 0; defectLinks != null && i < defectLinks.length; i++) {
			put(props, "defect." + i, defectLinks[i]);
		}
		for (int i = 0; customProperties != null && i < customProperties.length; i++) {
			put(props, "property." + customProperties[i].itsName, customProperties[i].itsValue);
		}
		for (int i = 0; logEvents != null && i < logEvents.length; i++) {
			put(props, "event." + i, logEvents[i]);
		}
		putVariables(props, itsExecutionVariables);
		return props;
	}

	/** Sets the key to the value's text, unless the value is null. */
	static void put(Properties props, String key, Object value) {
		if (value != null) {
			props.setProperty(key, value.toString());
		}
	}

	/** Sets each execution variable under the key variable.NAME; null sets none. */
	static void putVariables(Properties props, Properties executionVariables) {
		if (executionVariables != null) {
			for (String name : executionVariables.stringPropertyNames()) {
				props.setProperty("variable." + name, executionVariables.getProperty(name));
			}
		}
	}
}
