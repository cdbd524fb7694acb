/*
 * Drives QMTestConductorProcessor through execution and cancel tasks against the QMServer of
 * QMTestSupport, with the modelling-tool classes on the test class path opening the model. Each
 * check reads the result, attachments and progress that the server records under
 * data/results/<task name>. start() builds a fresh requester and processor, drops the task file
 * and calls processExecution. result() then waits for progress=100 before it reads
 * result.properties. The preferences loaded once in loadPreferences allow only
 * IntegrationTest.rpyx and add a Team property. The monitor test swaps in its own preferences and
 * restores these in finally.
 */
package com.ibm.rqm.adapter.testconductor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rqm.adapter.library.data.NewRequester;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.apache.abdera.model.Entry;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 3 to 6: execution tasks taken from the QM server stand-in and carried out by the
 * processor, with the modelling-tool stand-in opening the test's model.
 */
class TestConductorExecutionTest extends QMTestSupport {

	/**
	 * Kept static so that progressMonitorFileIsReported can reload it after swapping in its own
	 * preferences.
	 */
	private static File preferences;

	@BeforeAll
	static void loadPreferences() throws Exception {
		preferences = File.createTempFile("commandline", ".properties");
		// A temporary file is used instead of the @TempDir folder because @BeforeAll runs before
		// any instance field is set. The file is removed when the JVM exits.
		preferences.deleteOnExit();
		// Team=<A&B> shows how the result escapes a property value: < and > become entities, while
		// & stays as it is.
		Files.writeString(preferences.toPath(), "com.ibm.rqm.commandline.allowed_executables=IntegrationTest.rpyx\nTeam=<A&B>\n");
		// The instance is not kept. Constructing it is what makes these preferences the ones the
		// processor reads.
		new CommandLinePreferences(preferences);
	}

	/**
	 * Kept as fields so that cancelStopsTheRunningExecution sends its cancel through the same
	 * requester and processor that run the execution.
	 */
	private NewRequester requester;
	private QMTestConductorProcessor processor;

	/** Hands an execution task on to the processor and returns the result the server received. */
	private Properties execute(String name, String model, String arguments, String variables) throws Exception {
		// With managedbyadapter true, the model is named by its full path.
		// downloadsTheModelBeforeExecuting uses false instead, with a command and a resource link.
		start(name, "<qmtask:managedbyadapter>true</qmtask:managedbyadapter><qmtask:fullpath>" + model + "</qmtask:fullpath>", arguments,
				variables);
		return result(name);
	}

	/** Waits for the task's last progress report, sent after its result and attachments, and returns the result. */
	private Properties result(String name) throws Exception {
		Path progress = data.resolve("results").resolve(name).resolve("progress.log");
		await(() -> Files.exists(progress) && Files.readString(progress).contains("progress=100"), 30);
		// One second is enough here, because the last progress report comes after the result has
		// been sent.
		return awaitProperties(data.resolve("results").resolve(name).resolve("result.properties"), 1);
	}

	private void start(String name, String source, String arguments, String variables) throws Exception {
		requester = requester();
		processor = new QMTestConductorProcessor(requester);
		Entry entry = task(requester, name, "type='execution'", "<dc:identifier>" + name + "</dc:identifier>" + source
				+ "<qmtask:arguments>" + arguments + "</qmtask:arguments>" + variables);
		// processExecution returns while the execution still runs, as the cancel test shows, so
		// callers wait through result().
		processor.processExecution(entry.getId().toString(), entry);
	}

	private static String variable(String name, String value) {
		// Execution variables travel as qmtask:executionVariable elements beside the arguments;
		// OptionParserNew lets them win over the option string.
		return "<qmtask:executionVariable name='" + name + "'>" + value + "</qmtask:executionVariable>";
	}

	private String attachments(String task) throws Exception {
		return Files.readString(data.resolve("results").resolve(task).resolve("attachments.properties"));
	}

	@Test
	void executionMapsVerdictsAndAttachesReports() throws Exception {
		String model = model().toString();
		Properties result = execute("ok", model, "TPkg.TCon_ok", "");
		assertEquals("PASSED", result.getProperty("status"));
		// The OS and the build number come from the modelling-tool classes and reach the result as
		// properties, as does each non-adapter preference such as Team.
		assertEquals("Linux", result.getProperty("property.OS"));
		assertEquals("stand-in build 1", result.getProperty("property.Rhapsody Build No"));
		assertEquals("&lt;A&B&gt;", result.getProperty("property.Team"));
		assertTrue(result.getProperty("event.0").startsWith("REPORTING PASSED"));
		String attached = attachments("ok");
		// Each report attachment name carries the test name and a number, with HTML reports as
		// text/html and the log and the standard output as text/plain.
		assertTrue(attached.matches("(?s).*TPkg.TCon_ok_TestExecution\\d+\\.html=text/html.*"), attached);
		assertTrue(attached.matches("(?s).*TPkg.TCon_ok_ModelCoverage\\d+\\.html=text/html.*"), attached);
		assertTrue(attached.matches("(?s).*TestExecution\\d+\\.log=text/plain.*"), attached);
		assertTrue(attached.matches("(?s).*stdout\\d+txt=text/plain.*"), attached);
		// The code-coverage report arrives as a zip, and its first entry is the index page under a
		// folder named after the test.
		File[] zips = data.resolve("results/ok/attachments").toFile().listFiles((d, n) -> n.endsWith(".zip"));
		try (ZipFile zip = new ZipFile(zips[0])) {
			assertEquals("TPkg.TCon_ok_CodeCoverage/index.html", zip.entries().nextElement().getName());
		}
		// 'Done !' is the details text of the final report at 100.
		assertTrue(Files.readString(data.resolve("results/ok/progress.log")).contains("progress=100, property.Details=Done !"));

		// A failing test case makes its context FAILED. The test set ends FAILED as well. An
		// aborted test case on its own gives INCOMPLETE.
		assertEquals("FAILED", execute("bad", model, "TPkg.TCon_bad", "").getProperty("status"));
		assertEquals("FAILED", execute("set", model, "TPkg.TS_all", "").getProperty("status"));
		assertEquals("INCOMPLETE", execute("aborted", model, "TPkg.TCon_bad.tc_4", "").getProperty("status"));
	}

	@Test
	void executionMistakesEndInError() throws Exception {
		// A copy under another name fails the allowed_executables check, which lists only
		// IntegrationTest.rpyx; the refusal becomes the notes.
		Path other = Files.copy(model(), dir.resolve("Other.rpyx"));
		Properties result = execute("notallowed", other.toString(), "TPkg.TCon_ok", "");
		assertEquals("ERROR", result.getProperty("status"));
		assertEquals("Other.rpyx is not an allowed program specified in commandline.properties", result.getProperty("notes"));

		String model = model().toString();
		// An unknown element and a plain Class both end in ERROR, not FAILED.
		assertEquals("ERROR", execute("unknown", model, "TPkg.Nothing", "").getProperty("status"));
		assertEquals("ERROR", execute("helper", model, "TPkg.Helper", "").getProperty("status"));

		// Clean given twice in different case is refused by the option parser, and its message
		// becomes the notes.
		result = execute("twice", model, "TPkg.TCon_ok Clean=true clean=false", "");
		assertEquals("ERROR", result.getProperty("status"));
		assertTrue(result.getProperty("notes").startsWith("Failed to parse option string"), result.getProperty("notes"));

		// Timeout counts in seconds, as the notes show. A PreExecutionWaitTime of 3000 holds the
		// run long enough for the one-second timeout to expire first.
		result = execute("timeout", model, "TPkg.TCon_ok", variable("Timeout", "1") + variable("PreExecutionWaitTime", "3000"));
		assertEquals("ERROR", result.getProperty("status"));
		assertTrue(result.getProperty("notes").contains("user specified timeout (1 seconds)"), result.getProperty("notes"));
	}

	@Test
	void downloadsTheModelBeforeExecuting() throws Exception {
		Files.createDirectories(data.resolve("resources"));
		// The server fetches resources from data/resources. An empty resourceURN still finds
		// IntegrationTest.rpyx, the name given in command.
		Files.copy(model(), data.resolve("resources/IntegrationTest.rpyx"));
		String source = "<qmtask:managedbyadapter>false</qmtask:managedbyadapter><qmtask:command>IntegrationTest.rpyx</qmtask:command>";
		start("download", source + "<qm:resource href='resources?resourceURN='/>", "TPkg.TCon_ok", "");
		assertEquals("PASSED", result("download").getProperty("status"));

		// A URN for a file the server lacks reports 'Download Failed.' as the status and ends in
		// ERROR.
		start("missing", source + "<qm:resource href='resources?resourceURN=Missing.rpyx'/>", "TPkg.TCon_ok", "");
		assertEquals("ERROR", result("missing").getProperty("status"));
		assertTrue(Files.readString(data.resolve("results/missing/progress.log")).contains("property.Status=Download Failed."));

		// With no resource link at all, the task ends in ERROR as well.
		start("nolink", source, "TPkg.TCon_ok", "");
		assertEquals("ERROR", result("nolink").getProperty("status"));
	}

	@Test
	void progressMonitorFileIsReported() throws Exception {
		Path monitor = dir.resolve("monitor.properties");
		// executionproperties names the monitor file the run creates. systemproperties=true adds
		// the JVM's system properties to the result, as user.name shows.
		Path prefs = Files.writeString(dir.resolve("monitor-commandline.properties"),
				"com.ibm.rqm.commandline.executionproperties=" + monitor + "\ncom.ibm.rqm.commandline.systemproperties=true\n");
		new CommandLinePreferences(prefs.toFile());
		try {
			// A PreExecutionWaitTime of 7000 keeps the run going long enough for the test to write
			// into the monitor file.
			start("monitored", "<qmtask:managedbyadapter>true</qmtask:managedbyadapter><qmtask:fullpath>" + model() + "</qmtask:fullpath>",
					"TPkg.TCon_ok", variable("PreExecutionWaitTime", "7000"));
			await(() -> Files.exists(monitor), 10);
			// ProgressUpdater writes 40 and 'half way' into the monitor file, and the processor
			// forwards them as progress with both Details and Status.
			new ProgressUpdater(monitor.toString()).update(40, "half way");
			Properties result = result("monitored");
			assertEquals("PASSED", result.getProperty("status"));
			assertEquals(System.getProperty("user.name"), result.getProperty("property.user.name"));
			String progress = Files.readString(data.resolve("results/monitored/progress.log"));
			assertTrue(progress.contains("progress=40, property.Details=half way, property.Status=half way"), progress);
			// No bare progress=50 report appears while the monitor file drives progress.
			assertFalse(progress.contains("progress=50, responseCode=200"), progress);
		} finally {
			// Reloading the shared file restores the allowed model and Team for the tests that
			// follow.
			new CommandLinePreferences(preferences);
		}
	}

	@Test
	void cancelStopsTheRunningExecution() throws Exception {
		// A PreExecutionWaitTime of 2000 keeps the run alive until the cancel arrives.
		start("running", "<qmtask:managedbyadapter>true</qmtask:managedbyadapter><qmtask:fullpath>" + model() + "</qmtask:fullpath>",
				"TPkg.TCon_ok", variable("PreExecutionWaitTime", "2000"));
		Path progress = data.resolve("results/running/progress.log");
		// Waiting for 'Building' makes sure the execution has started before it is cancelled.
		await(() -> Files.exists(progress) && Files.readString(progress).contains("Building"), 10);
		// The CANCEL task names the running task through its taskId attribute and goes to the
		// processor that runs it.
		processor.processInstruction(task(requester, "cancel", "type='CANCEL' taskId='running'", ""));
		Properties result = result("running");
		assertEquals("ERROR", result.getProperty("status"));
		assertEquals("Execution Stopped", result.getProperty("notes"));
	}
}
