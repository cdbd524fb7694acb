/*
 * Replacement for the QM adapter library's log event type.
 */
package com.ibm.rqm.adapter.library.data;

/**
 * An event in the log of a result.
 */
public interface ILogEvent {
}
