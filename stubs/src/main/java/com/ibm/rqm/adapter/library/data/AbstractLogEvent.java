/*
 * Replacement for the QM adapter library's log event: its times, state and kind.
 */
package com.ibm.rqm.adapter.library.data;

/**
 * An event in the log of a result.
 */
public abstract class AbstractLogEvent implements ILogEvent {

	/** Start in milliseconds since the epoch. */
	public long starttime;
	/** End in milliseconds since the epoch. */
	public long endtime;
	/** The state the event ended in. */
	public ResultStateEnum resultState;
	/** The kind of event. */
	public ElementTypeEnum type;

	@Override
	public String toString() {
		return type + " " + resultState + " " + starttime + "-" + endtime;
	}
}
