package com.ibm.rqm.adapter.testconductor.testexecution;

/**
 * Constant value definitions.
 *
 */
public class Constants {

	/**
	 * Execution variable constant. Denotes the testspecification of the test
	 * execution.
	 */
	public static final String TESTSPECIFICATION = "testspecification";
	/**
	 * Execution variable constant. Denotes the option argument injection string var.
	 */
	public static final String OPTARGS = "optargs";
	/**
	 * Execution variable constant. Denotes the silent mode for WEB GUI.
	 */
	public static final String SILENTMODE = "silentmode";
	/**
	 * Execution variable constant. Denotes the projectpath for Rhp X models.
	 */
	public static final String PROJECTPATH = "projectpath";
	/**
	 * Execution variable constant. If true the execution results are only grabbed.
	 */
	public static final String ONLYGRABRESULTS = "onlygrabresults";
	/**
	 * Execution variable constant. If true the test calls build before execution.
	 */
	public static final String BUILDBEFOREEXECUTE = "buildbeforeexecute";
	/**
	 * Execution variable constant. Denotes the RHAPSODY language in case of RH7/8 projects.
	 */
	public static final String RHPLANG = "rhplang";
	/**
	 * Execution variable constant. Adds/updates a project property.
	 */
	public static final String PERFORMANCESETTING = "performancesetting";

}
