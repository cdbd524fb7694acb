/*
 * Replacement for the QM adapter library's result type.
 */
package com.ibm.rqm.adapter.library.data;

/**
 * The result of an executed task.
 */
public interface ILogResult {
}
