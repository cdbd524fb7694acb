/*
 * Stand-in for the test-conductor plug-in API's test verdicts.
 */
package com.btces.rhapsody.pluginapi;

/**
 * The verdict of an executed test element.
 */
public enum TTestResultVerdict {
	passed, failed, error, aborted, timeout, undefined
}
