/*
 * Replacement for the QM adapter library's result states.
 */
package com.ibm.rqm.adapter.library.data;

/**
 * The state of a result.
 */
public enum ResultStateEnum {
	PASSED, FAILED, ERROR, INCOMPLETE, INCONCLUSIVE, BLOCKED, PARTIALLY_BLOCKED, PERMANENTLY_FAILED, DEFERRED, INPROGRESS, UNKNOWN
}
