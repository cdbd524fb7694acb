/*
 * Stand-in for the modelling tool's controlled file type: a file that belongs to the model.
 */
package com.telelogic.rhapsody.core;

/**
 * A file kept beside the stand-in model.
 */
public class IRPControlledFile {

	private final String itsPath;

	/** Creates a controlled file for the given path. */
	public IRPControlledFile(String path) {
		itsPath = path;
	}

	/** Returns the file's full path. */
	public String getFullPathFileName() {
		return itsPath;
	}
}
