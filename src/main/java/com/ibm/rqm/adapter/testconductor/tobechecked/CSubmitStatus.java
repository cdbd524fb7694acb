/*
 * Reports progress to the requester for one fixed URL. Each call sends the given percentage
 * together with three named properties. The properties are the message as "Status" and the current
 * local time as "Time", plus a "Resource URN" entry.
 */
package com.ibm.rqm.adapter.testconductor.tobechecked;

import com.ibm.rqm.adapter.library.data.AdapterException;
import com.ibm.rqm.adapter.library.data.CustomProperty;
import com.ibm.rqm.adapter.library.data.NewRequester;

import java.util.Date;

public class CSubmitStatus {
	private final NewRequester m_requester;
	private final String m_sUrl;
	
	public CSubmitStatus(NewRequester requester, String url) { 
		this.m_requester = requester;
		this.m_sUrl = url;
	}

	/**
	 * The percentage and message are passed through unchecked. Each call builds a fresh property
	 * array, so calls share no state.
	 */
	public void submitStatus(int nPercentage, String sMessage) throws AdapterException {
		CustomProperty[] properties = new CustomProperty[3];
		properties[0] = new CustomProperty();
		properties[1] = new CustomProperty();
		properties[2] = new CustomProperty();
		properties[0].setPropertyName("Status");
		properties[1].setPropertyName("Time");
		properties[2].setPropertyName("Resource URN");
		properties[0].setPropertyValue(sMessage);
		// Date.toString gives the current time in the JVM's default time zone.
		properties[1].setPropertyValue(new Date().toString());
		m_requester.logProgress(m_sUrl, nPercentage, 200, null, null, properties);
	}
}
