/*
 * Stand-in for the modelling tool's entry point to the running instance in this process.
 */
package com.telelogic.rhapsody.core;

/**
 * Gives the running stand-in instance.
 */
public class RhapsodyAppServer {

	private static volatile IRPApplication theApplication = null;

	/** Returns the running instance's application, or null when none runs. */
	public static IRPApplication getActiveRhapsodyApplication() {
		return theApplication;
	}

	/** Sets the running instance's application, null when it stops. */
	public static void setActiveRhapsodyApplication(IRPApplication application) {
		theApplication = application;
	}

	/** Interfaces are never released by the stand-in, so this has no effect. */
	public static void setReleaseInterfacesOnGBMode(boolean release) {
	}
}
