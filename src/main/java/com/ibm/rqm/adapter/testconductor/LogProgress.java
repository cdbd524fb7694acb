/*
 * Reports test execution progress to the server through a requester, always for the URL given at
 * construction. The overloads that take a status funnel into one method. That method fills a
 * reusable set of four custom properties (status, details, time, resource URN) and sends them with
 * response code 200. A failed send is logged, not thrown.
 */
package com.ibm.rqm.adapter.testconductor;

import com.ibm.rqm.adapter.library.data.AdapterException;
import com.ibm.rqm.adapter.library.data.CustomProperty;
import com.ibm.rqm.adapter.library.data.NewRequester;
import com.ibm.rqm.integration.client.clientlib.Util;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogProgress {
    private static Logger theLogger = LoggerFactory.getLogger(LogProgress.class);

    private NewRequester requester = null;
    private String url = null;
    /**
     * Reused on every call and never reset, so a call with a null urn resends the URN from the
     * previous call.
     */
    CustomProperty[] properties = null;

    protected LogProgress(String url, NewRequester requester)
    {
        this.url = url;
        this.requester = requester;
        properties = new CustomProperty[4];
        properties[0] = new CustomProperty();
        properties[1] = new CustomProperty();
        properties[2] = new CustomProperty();
        properties[3] = new CustomProperty();
        properties[0].setPropertyName("Status");
        properties[1].setPropertyName("Details");
        properties[2].setPropertyName("Time");
        properties[3].setPropertyName("Resource URN");
    }

    /**
     * Sends only the progress and the given response code, without the status properties.
     */
    protected void logProgress(int progress, int responseCode)
    {
        try
        {
            requester.logProgress(url, progress, responseCode, null);
        }
        catch (AdapterException ae)
        {
            theLogger.error("Unable to log execution progress", ae);
        }
    }

    public void logProgress(int progress, String status, String urn)
    {
        logProgress(progress, status, urn, null, null);
    }

    public void logProgress(int progress, String status, String urn, String text)
    {
        logProgress(progress, status, urn, null, text);
    }

    public void logProgress(int progress, String status, String urn, Properties execVars)
    {
        logProgress(progress, status, urn, execVars, null);
    }

    /**
     * Updates the progress of the test case execution.
     * @param progress percentage completed
     * @param status status text to be logged as 'Status' and 'Details', if text is not specified
     * @param urn resource urn
     * @param execVars execution variables used for the test case
     * @param text text to be logged as 'Details'
     */
    public void logProgress(int progress, String status, String urn, Properties execVars, String text)
    {
        try
        {
            // Status and details are XML-escaped before sending; the URN is not.
            properties[0].setPropertyValue(Util.escapeXML(status));
            // Details fall back to the status when no text is given, so logProgress(50, "Running",
            // urn) sends "Running" in both fields.
            if ((text == null) || text.equals("")){
                text = status;
            }
            properties[1].setPropertyValue(Util.escapeXML(text));
            // Time is the current epoch time in milliseconds, as a decimal string.
            properties[2].setPropertyValue(Long.toString(System.currentTimeMillis()));
            if (urn != null){
                properties[3].setPropertyValue(urn);
            }

            requester.logProgress(url, progress, 200, null, null, properties, execVars);
        }
        catch (AdapterException ae)
        {
            theLogger.error("Unable to log execution progress", ae);
        }
    }
}
