/*
 * Replacement for the QM adapter library's custom property of a result or a progress report.
 */
package com.ibm.rqm.adapter.library.data;

/**
 * A named value sent with a result or a progress report, as the caller set it.
 */
public class CustomProperty {

	String itsName;
	String itsValue;

	/** Sets the name. */
	public void setPropertyName(String name) {
		itsName = name;
	}

	/** Sets the value, escaped for XML by the caller. */
	public void setPropertyValue(String value) {
		itsValue = value;
	}

	/**
	 * Sets the XML namespace and its prefix of the property. The QM server stand-in keeps all
	 * properties in one namespace, so the replacement does not send it.
	 */
	public void setNameSpaceWithPrefix(String prefix, String nameSpace) {
	}
}
