/*
 * Stand-in for the modelling tool's application: the running instance with its active project.
 */
package com.telelogic.rhapsody.core;

/**
 * The running stand-in instance.
 */
public class IRPApplication {

	private final IRPProject itsProject;

	/** Creates the application with its active project, which may be null. */
	public IRPApplication(IRPProject project) {
		itsProject = project;
	}

	/** Returns the active project, or null. */
	public IRPProject activeProject() {
		return itsProject;
	}

	/** Closes the animated sequence diagrams; the stand-in animates none. */
	public void closeAllAnimatedSequenceDiagrams(int mode) {
	}
}
