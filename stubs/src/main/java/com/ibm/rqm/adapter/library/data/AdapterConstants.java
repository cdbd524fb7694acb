/*
 * Replacement for the QM adapter library's constants interface; the adapter uses none of them.
 */
package com.ibm.rqm.adapter.library.data;

/**
 * Constants of the adapter library.
 */
public interface AdapterConstants {
}
