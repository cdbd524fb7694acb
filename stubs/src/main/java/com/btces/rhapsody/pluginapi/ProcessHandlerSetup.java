/*
 * Stand-in for the test-conductor plug-in API's settings of the modelling tool's process: the
 * files that take the instance's output. The stand-in writes one line a step to them.
 */
package com.btces.rhapsody.pluginapi;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Where the instance's standard and error output go.
 */
public class ProcessHandlerSetup {

	private final StringBuilder[] itsText = { new StringBuilder(), new StringBuilder() };
	private final Path[] itsFiles = new Path[2];

	/** Saves the standard output of the instance, from its start on, in the given file. */
	public synchronized void setSaveStdOutputInFile(boolean save, Path file) {
		itsFiles[0] = save ? file : null;
		flush(0);
	}

	/** Saves the error output of the instance, from its start on, in the given file. */
	public synchronized void setSaveErrOutputInFile(boolean save, Path file) {
		itsFiles[1] = save ? file : null;
		flush(1);
	}

	synchronized void reset() {
		itsText[0].setLength(0);
		itsText[1].setLength(0);
		itsFiles[0] = null;
		itsFiles[1] = null;
	}

	synchronized void write(boolean error, String line) {
		int stream = error ? 1 : 0;
		itsText[stream].append(line).append(System.lineSeparator());
		flush(stream);
	}

	private void flush(int stream) {
		if (itsFiles[stream] != null) {
			try {
				Files.writeString(itsFiles[stream], itsText[stream]);
			} catch (IOException e) {
				// the output is lost, as a process's output to a full disk
			}
		}
	}
}
