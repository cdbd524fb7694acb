/*
 * Stand-in for the test-conductor plug-in API's handler of the modelling tool's instance. The
 * stand-in instance runs in this process, one at a time: it reads the model file that
 * openProject names (see IRPProject for its format) and writes one line a step to the files set
 * through getItsProcessHandlerSetup().
 */
package com.btces.rhapsody.pluginapi;

import com.telelogic.rhapsody.core.IRPApplication;
import com.telelogic.rhapsody.core.IRPProject;
import com.telelogic.rhapsody.core.RhapsodyAppServer;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Starts, opens, saves and closes the stand-in instance.
 */
public class RhapsodyInstanceHandler {

	private static final RhapsodyInstanceHandler theInstance = new RhapsodyInstanceHandler();

	private static Path theRhapsodyPath = Paths.get("");

	private final ProcessHandlerSetup itsProcessHandlerSetup = new ProcessHandlerSetup();

	private boolean itsRunning = false;

	/** Sets the path of the modelling tool that new instances start from. */
	public static void setRhapsodyPath(Path path) {
		theRhapsodyPath = path;
	}

	/** Returns the handler of this process. */
	public static RhapsodyInstanceHandler instance() {
		return theInstance;
	}

	/** Returns true while an instance runs. */
	public synchronized boolean isRhapsodyInstanceRunning() {
		return itsRunning;
	}

	/** Returns true while an instance runs. */
	public synchronized Boolean isRhapsodyProcessActive() {
		return itsRunning;
	}

	/**
	 * Starts a new instance with the given command line options.
	 * 
	 * @throws ERhapsodyHandlerException when an instance runs already
	 */
	public synchronized void startNewRhapsodyInstance(String options, boolean visible) throws ERhapsodyHandlerException {
		if (itsRunning) {
			throw new ERhapsodyHandlerException("An instance is already running.");
		}
		itsProcessHandlerSetup.reset();
		itsRunning = true;
		RhapsodyAppServer.setActiveRhapsodyApplication(new IRPApplication(null));
		log("started '" + theRhapsodyPath + "' with options" + options);
	}

	/**
	 * Waits until the started instance answers; the stand-in answers at once.
	 * 
	 * @throws ERhapsodyHandlerException when no instance runs
	 */
	public void waitForRhapsodyToSettle(Integer seconds) throws ERhapsodyHandlerException {
		requireRunning();
	}

	/** Returns the settings of the instance's output files. */
	public ProcessHandlerSetup getItsProcessHandlerSetup() {
		return itsProcessHandlerSetup;
	}

	/**
	 * Opens the model file in the running instance.
	 * 
	 * @throws ERhapsodyHandlerException when no instance runs or the model cannot be read
	 */
	public synchronized void openProject(String path, Boolean capture, Integer timeoutSeconds) throws ERhapsodyHandlerException {
		requireRunning();
		try {
			IRPProject project = IRPProject.read(Paths.get(path));
			RhapsodyAppServer.setActiveRhapsodyApplication(new IRPApplication(project));
			log("opened '" + path + "'");
		} catch (IOException | RuntimeException e) {
			String message = "Failed to open model '" + path + "': " + e.getMessage();
			error(message);
			throw new ERhapsodyHandlerException(message);
		}
	}

	/** Returns the path of the open model as it was given, or null. */
	public String getActiveProjectFullName() {
		IRPProject project = activeProject();
		return (project != null) ? project.getFile().toString() : null;
	}

	/** Returns the build number of the modelling tool. */
	public String getRhapsodyBuildNo() {
		return VersionInfo.BUILD_NO;
	}

	/**
	 * Saves the open model.
	 * 
	 * @throws ERhapsodyHandlerException when no model is open
	 */
	public void saveRhapsodyModel() throws ERhapsodyHandlerException {
		if (activeProject() == null) {
			throw new ERhapsodyHandlerException("No model is open.");
		}
		activeProject().save();
		log("saved '" + getActiveProjectFullName() + "'");
	}

	/** Closes the running instance and its model. */
	public synchronized void closeRhapsodyInstance(boolean force) {
		if (itsRunning) {
			log("closed");
		}
		itsRunning = false;
		RhapsodyAppServer.setActiveRhapsodyApplication(null);
	}

	/** Writes a line to the instance's standard output. */
	public void log(String line) {
		itsProcessHandlerSetup.write(false, line);
	}

	/** Writes a line to the instance's error output. */
	public void error(String line) {
		itsProcessHandlerSetup.write(true, line);
	}

	private IRPProject activeProject() {
		IRPApplication app = RhapsodyAppServer.getActiveRhapsodyApplication();
		return (app != null) ? app.activeProject() : null;
	}

	private synchronized void requireRunning() throws ERhapsodyHandlerException {
		if (!itsRunning) {
			throw new ERhapsodyHandlerException("No instance is running.");
		}
	}
}
