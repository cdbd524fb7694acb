/*
 * Lets a command-line run fill in its result through setters for the inherited AbstractLogResult
 * fields: status, timing, point counts, links, machine, build, custom properties and log events.
 * Each setter only assigns its field, and nothing is validated or derived.
 */
package com.ibm.rqm.adapter.testconductor;

import com.ibm.rqm.adapter.library.data.AbstractLogResult;
import com.ibm.rqm.adapter.library.data.CustomProperty;
import com.ibm.rqm.adapter.library.data.ILogEvent;
import com.ibm.rqm.adapter.library.data.ResultStateEnum;

public class CommandLineLogResult extends AbstractLogResult {

    public void setBuildId(String buildId) {
        this.buildId = buildId;
    }

    /**
     * The array reference is stored as is, so later changes to the caller's array show up in the
     * result. The same holds for the defect link and log event arrays.
     */
    public void setCustomProperties(CustomProperty[] customProperties) {
        this.customProperties = customProperties;
    }

    public void setDefectLinks(String[] defectLinks) {
        this.defectLinks = defectLinks;
    }

    public void setEWILink(String link) {
        eWILink = link;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setLogEvents(ILogEvent[] logEvents) {
        this.logEvents = logEvents;
    }

    public void setMachine(String machine) {
        this.machine = machine;
    }

    /**
     * The point counts are set independently, and nothing checks that they are non-negative or
     * that they add up to the attempted count.
     */
    public void setPointsAttempted(int pointsAttempted) {
        this.pointsAttempted = pointsAttempted;
    }

    public void setPointsBlocked(int pointsBlocked) {
        this.pointsBlocked = pointsBlocked;
    }

    public void setPointsFailed(int pointsFailed) {
        this.pointsFailed = pointsFailed;
    }

    public void setPointsInconclusive(int pointsInconclusive) {
        this.pointsInconclusive = pointsInconclusive;
    }

    public void setPointsPassed(int pointsPassed) {
        this.pointsPassed = pointsPassed;
    }

    public void setStatus(ResultStateEnum status) {
        this.status = status;
    }

    public void setTestCaseLink(String testCaseLink) {
        this.testCaseLink = testCaseLink;
    }

    public void setTestScriptLink(String testScriptLink) {
        this.testScriptLink = testScriptLink;
    }
}
