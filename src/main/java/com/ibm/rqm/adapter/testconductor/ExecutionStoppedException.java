package com.ibm.rqm.adapter.testconductor;

/***
 * Indicates that the execution of a job was stopped.
 *
 */
public class ExecutionStoppedException extends RuntimeException
{
    /**
     * The message is fixed and no cause is attached. Being unchecked, it needs no throws clauses.
     */
    public ExecutionStoppedException()
    {
        super("Execution Stopped");
    }
}
