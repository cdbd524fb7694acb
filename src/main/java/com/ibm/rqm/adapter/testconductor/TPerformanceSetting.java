package com.ibm.rqm.adapter.testconductor;

/**
 * Enums defining the modes available for running the TestConductor automation engine
 * <br>
 * - <b>NoCapture:</b> No information of the different types of trace is saved but the overall execution is traced to the result file.<br>
 * <br>
 * - <b>CaptureAndLeaveOpen:</b> Only information of the different trace types being on during the execution is saved. The profile file stays open at exit.
 *                               To continue tracing without generating a new file, launch the TestConductor automation engine
 *                               with the 'CaptureAndLeaveOpen trace state' and then use the &lt;TraceStart /&gt; and &lt;TraceEnd /&gt; tags.<br>
 * <br>
 * - <b>CaptureAndClose:</b>     Only information of the different trace types is traced to file. After the TestConductor automation engine exits,
 *                               the file is closed and copied over to the default Rhapsody directory.
 *                               If the test case is launched with this trace setting and the resulting profile file is pulled out the Rhapsody
 *                               directory, the test case will not run.
 */
public enum TPerformanceSetting {
	


	NoCapture 
        {
            @Override
			public String toString() {
				return ("nocapture");
			}
        },

	CaptureAndLeaveOpen
        {
            @Override
			public String toString() {
				return ("captureandleaveopen");
			}
        },
        
	CaptureAndClose
        {
            @Override
			public String toString() {
				return ("captureandclose");
			}
        }
	;
}
