/*
 * Runs one Rhapsody test execution from the command line against a fixed model file and test
 * specification, then reports the outcome on standard output. The executer is started by
 * construction with execution variables that turn on Rhapsody capture and cleanup. The main thread
 * then waits for it up to the configured timeout, and either interrupts it or prints the verdict
 * and the paths of the execution, model coverage and code coverage result files.
 */
package com.ibm.rqm.adapter.testconductor.testexecution;

import com.btces.rhapsody.pluginapi.TTestResultVerdict;

import java.io.File;
import java.util.Properties;

/**
 * Dry run main runner to debug/test the test exeuction from within development
 * environment.
 * 
 *
 */
public class DryRunTester {
	public static void main(String args[]) {
		try {
			String modelPath = "E:\\models\\06_2020\\Cpp_MultipleSUTs_CodeCoverage/IntegrationTest.rpyx";
			String testSpecification = "TPkg_A_1.TCon_A_Architecture.TCon_A";

			// for test handling
			String[] asArgs = new String[] { modelPath, testSpecification };

			Properties executionVariables = new Properties();
			executionVariables.setProperty("CaptureRhapsody", Boolean.TRUE.toString());
			executionVariables.setProperty("CleanAfterExecution", Boolean.TRUE.toString());

			RhapsodyTestExecuter testexecuter = new RhapsodyTestExecuter(executionVariables, asArgs);

			// check for timeout
			Integer nTimeout = testexecuter.getOptionParser().getOption_TIMEOUT(0);
			// An unset Timeout yields 0, and join(0) waits without limit; otherwise seconds become
			// milliseconds in long arithmetic, e.g. 30 gives 30000.
			testexecuter.join(nTimeout.intValue() * 1000L);

			if (testexecuter.isAlive()) {
				// test was not finished, timeout occured - set inconclusive verdict
				String sMessage = "Test was not finished when a user specified timeout (" + nTimeout
						+ " seconds) was triggered.";
				System.out.println(sMessage);
				testexecuter.interrupt();
			} else {
				// entire test execution finished, regular execution
				TTestResultVerdict verdict = testexecuter.getVerdict();
				System.out.println("Verdict: " + verdict);

				String sResFilePath = null;
				File resfile = testexecuter.getTestExecutionResult();
				// A null file prints "null", and a path that does not exist gets the --MISSING
				// suffix; the same pattern repeats for both coverage files.
				if (resfile != null) {
					sResFilePath = resfile.getAbsolutePath();
					if (!resfile.exists()) {
						sResFilePath = sResFilePath + " --MISSING";
					}
				}
				System.out.println("Execution Result file: " + sResFilePath);

				String sMCovFilePath = null;
				File mcovfile = testexecuter.getModelCoverageResult();
				if (mcovfile != null) {
					sMCovFilePath = mcovfile.getAbsolutePath();
					if (!mcovfile.exists()) {
						sMCovFilePath = sMCovFilePath + " --MISSING";
					}
				}
				System.out.println("ModelCoverage Result file: " + sMCovFilePath);

				String sCCovFilePath = null;
				File ccovfile = testexecuter.getCodeCoverageResultPath();
				if (ccovfile != null) {
					sCCovFilePath = ccovfile.getAbsolutePath();
					if (!ccovfile.exists()) {
						sCCovFilePath = sCCovFilePath + " --MISSING";
					}
				}
				System.out.println("CodeCoverage Result file: " + sCCovFilePath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prints the text, then prints it again with every "a" replaced by "b", e.g. "banana" becomes
	 * "bbnbnb"; the caller's string is unchanged.
	 */
	public static void f(String text) {
		System.out.println(text);
		text = text.replace("a", "b");
		System.out.println(text);
	}
}
