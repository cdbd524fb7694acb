/*
 * Checks how CommandLinePreferences reads a properties file. It maps process exit codes to result
 * states through the exitcode keys, and it keeps user properties apart from the keys under
 * com.ibm.rqm.commandline. Each check writes its file into a fresh temporary folder through
 * preferences(). Constructing an instance also changes what the static prefs() returns, as the
 * systemproperties check shows.
 */
package com.ibm.rqm.adapter.testconductor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rqm.adapter.library.data.ResultStateEnum;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 11 and the preferences the execution rests on.
 */
class CommandLinePreferencesTest {

	@TempDir
	Path dir;

	private CommandLinePreferences preferences(String text) throws Exception {
		// Files.writeString returns the path it wrote, so the file exists before the constructor
		// reads it.
		return new CommandLinePreferences(Files.writeString(dir.resolve("commandline.properties"), text).toFile());
	}

	@Test
	void exitCodesMapThroughTheExitCodePreferences() throws Exception {
		// Values are trimmed, so ' 2 ' still matches exit code 2. A key suffix that names no known
		// state, such as whatever, gives UNKNOWN. A code that no key lists, here 0, gives
		// INCONCLUSIVE.
		CommandLinePreferences prefs = preferences("com.ibm.rqm.commandline.exitcode.failed=1\n"
				+ "com.ibm.rqm.commandline.exitcode.blocked= 2 \ncom.ibm.rqm.commandline.exitcode.whatever=3\n");
		assertEquals(ResultStateEnum.FAILED, prefs.getExitCode(1));
		assertEquals(ResultStateEnum.BLOCKED, prefs.getExitCode(2));
		assertEquals(ResultStateEnum.UNKNOWN, prefs.getExitCode(3));
		assertEquals(ResultStateEnum.INCONCLUSIVE, prefs.getExitCode(0));

		// A '*' value catches every code that is not listed: 0 maps to PASSED because it is
		// listed, and 7 falls to ERROR.
		prefs = preferences("com.ibm.rqm.commandline.exitcode.passed=0\ncom.ibm.rqm.commandline.exitcode.error=*\n");
		assertEquals(ResultStateEnum.PASSED, prefs.getExitCode(0));
		assertEquals(ResultStateEnum.ERROR, prefs.getExitCode(7));

		// With no exitcode keys at all, 0 means PASSED and any other code, for example 4, means
		// FAILED.
		prefs = preferences("other=1\n");
		assertEquals(ResultStateEnum.PASSED, prefs.getExitCode(0));
		assertEquals(ResultStateEnum.FAILED, prefs.getExitCode(4));
	}

	@Test
	void nonQMPropertiesLeaveOutTheAdapterSettings() throws Exception {
		// Only the com.ibm.rqm.commandline keys are dropped from getNonRqmProperties;
		// com.ibm.other stays next to Team.
		CommandLinePreferences prefs = preferences("Team=A\ncom.ibm.rqm.commandline.systemproperties=true\n"
				+ "com.ibm.rqm.commandline.exitcode.failed=1\ncom.ibm.other=x\n");
		assertEquals(Map.of("Team", "A", "com.ibm.other", "x"), prefs.getNonRqmProperties());
		assertEquals(true, CommandLinePreferences.prefs().getBooleanProperty("com.ibm.rqm.commandline.systemproperties", false));
		assertTrue(prefs.getPropertiesLoaded());
		// A file that does not exist raises no error: getProperty falls back to the given default,
		// and getPropertiesLoaded reports false.
		CommandLinePreferences missing = new CommandLinePreferences(dir.resolve("missing").toFile());
		assertEquals("default", missing.getProperty("Team", "default"));
		assertFalse(missing.getPropertiesLoaded());
	}
}
