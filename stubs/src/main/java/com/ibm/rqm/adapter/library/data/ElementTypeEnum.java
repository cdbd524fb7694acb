/*
 * Replacement for the QM adapter library's kinds of log event.
 */
package com.ibm.rqm.adapter.library.data;

/**
 * The kind of a log event.
 */
public enum ElementTypeEnum {
	REPORTING
}
