/*
 * Replacement for the QM adapter library's description of an adapter, sent when it registers.
 */
package com.ibm.rqm.adapter.library.data;

/**
 * The adapter's id, name, type, description, polling interval and capabilities.
 */
public class AdapterInformation {

	private final String itsId;
	private final String itsName;
	private final String itsType;
	private String itsDescription = "";
	private int itsPollingInterval = 60;
	private String[] itsCapabilities = new String[0];

	/** Creates the description of the adapter with the given id, name and type. */
	public AdapterInformation(String id, String name, String type) {
		itsId = id;
		itsName = name;
		itsType = type;
	}

	public String getId() {
		return itsId;
	}

	public String getName() {
		return itsName;
	}

	public String getType() {
		return itsType;
	}

	public String getDescription() {
		return itsDescription;
	}

	public void setDescription(String description) {
		itsDescription = description;
	}

	/** Returns the polling interval in seconds. */
	public int getPollingInterval() {
		return itsPollingInterval;
	}

	/** Sets the polling interval in seconds. */
	public void setPollingInterval(int seconds) {
		itsPollingInterval = seconds;
	}

	public String[] getCapabilities() {
		return itsCapabilities;
	}

	public void setCapabilities(String[] capabilities) {
		itsCapabilities = capabilities;
	}
}
