/*
 * Stand-in for the test-conductor plug-in API's version information.
 */
package com.btces.rhapsody.pluginapi;

/**
 * Version of the stand-in plug-in API.
 */
public class VersionInfo {

	/** The build number the stand-in reports for the modelling tool. */
	public static final String BUILD_NO = "stand-in build 1";

	/** Returns the version of the stand-in. */
	public static String getVersionString() {
		return "stand-in 1.0";
	}
}
