/*
 * Log event type for this adapter, adding nothing to AbstractLogEvent.
 */
package com.ibm.rqm.adapter.testconductor;

import com.ibm.rqm.adapter.library.data.AbstractLogEvent;

public class CLALogEvent extends AbstractLogEvent {

}
