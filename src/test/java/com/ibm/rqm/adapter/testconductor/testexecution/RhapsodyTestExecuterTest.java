/*
 * Runs RhapsodyTestExecuter directly on a model file in the temporary folder. The console text in
 * its standard-output file shows which steps it takes for each option. The tests also check reuse
 * of a captured instance, RhapsodyTestImporter, and DryRunTester started in a child JVM. run()
 * joins the executer, so its work has finished before any check. The instance held by
 * RhapsodyInstanceHandler is closed after every test.
 */
package com.ibm.rqm.adapter.testconductor.testexecution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.btces.rhapsody.pluginapi.RhapsodyInstanceHandler;
import com.btces.rhapsody.pluginapi.TTestResultVerdict;
import com.ibm.rqm.adapter.library.data.ResultStateEnum;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 8 and 9, and what the executer does for the options, with the modelling-tool stand-in.
 */
class RhapsodyTestExecuterTest {

	/**
	 * TCon_A sits inside a plain package, TCon_A holds one failing case, and Helper is a class
	 * rather than a test.
	 */
	private static final String MODEL = "TestPackage TPkg_A_1\nPackage TPkg_A_1.TCon_A_Architecture\n"
			+ "TestContext TPkg_A_1.TCon_A_Architecture.TCon_A\nTestCase TPkg_A_1.TCon_A_Architecture.TCon_A.tc_ok\n"
			+ "TestCase TPkg_A_1.TCon_A_Architecture.TCon_A.tc_bad failed\nTestContext TPkg_A_1.TCon_B\n"
			+ "TestCase TPkg_A_1.TCon_B.tc_good\nClass TPkg_A_1.Helper\n";

	@TempDir
	Path dir;

	@AfterEach
	void closeInstance() {
		// A captured instance outlives its executer, so each test closes the shared one and the
		// next test starts with none running.
		RhapsodyInstanceHandler.instance().closeRhapsodyInstance(true);
	}

	private String model() throws Exception {
		return Files.writeString(dir.resolve("IntegrationTest.rpyx"), MODEL).toString();
	}

	/** Runs the executer in test mode to its end. */
	private static RhapsodyTestExecuter run(String model, String options, String... variables) throws Exception {
		Properties vars = new Properties();
		for (int i = 0; i < variables.length; i += 2) {
			vars.setProperty(variables[i], variables[i + 1]);
		}
		// The model path and the option string are the two arguments, in that order.
		RhapsodyTestExecuter executer = new RhapsodyTestExecuter(vars, new String[] { model, options });
		executer.join();
		return executer;
	}

	private static String stdout(RhapsodyTestExecuter executer) throws Exception {
		return Files.readString(executer.getStdOutFile().toPath());
	}

	@Test
	void executerCleansBuildsAndGrabsAsTheOptionsSay() throws Exception {
		String model = model();
		// HideUI=true and the LANG variable become the -hiddenui and -lang=Cpp options. Dots in
		// the test name become :: in the steps.
		RhapsodyTestExecuter executer = run(model, "TPkg_A_1.TCon_B HideUI=true", "LANG", "Cpp");
		assertEquals(TTestResultVerdict.passed, executer.getVerdict());
		String out = stdout(executer);
		assertTrue(out.contains("with options -hiddenui -lang=Cpp"), out);
		assertTrue(out.contains("updated 'TPkg_A_1::TCon_B'") && out.contains("built 'TPkg_A_1::TCon_B'"), out);
		// By default the executer updates and builds but does not clean.
		assertFalse(out.contains("cleaned"), out);
		assertTrue(out.contains("executed 'TPkg_A_1::TCon_B' with verdict passed"), out);

		// clean="true" cleans the package TPkg_A_1 rather than the context.
		// BuildBeforeExecute=false skips both update and build.
		out = stdout(run(model, "TPkg_A_1.TCon_A_Architecture.TCon_A clean=\"true\"", "BuildBeforeExecute", "false"));
		assertTrue(out.contains("cleaned 'TPkg_A_1'") && out.contains("executed"), out);
		assertFalse(out.contains("updated") || out.contains("built"), out);

		// Grab-results-only yields a result file and a verdict without executing; on the Helper
		// class the verdict is error.
		executer = run(model, "TPkg_A_1.TCon_B", Constants.ONLYGRABRESULTS, "true");
		assertEquals(TTestResultVerdict.passed, executer.getVerdict());
		assertTrue(executer.getTestExecutionResult().exists());
		assertFalse(stdout(executer).contains("executed"));
		assertEquals(TTestResultVerdict.error, run(model, "TPkg_A_1.Helper GrabResultsOnly=true").getVerdict());
	}

	@Test
	void capturedInstanceIsReusedAndRefusedWithoutCapture() throws Exception {
		String model = model();
		// CaptureRhapsody leaves the instance running after the run, and TCon_A's failing case
		// gives the FAILED result state.
		RhapsodyTestExecuter executer = run(model, "TPkg_A_1.TCon_A_Architecture.TCon_A", "CaptureRhapsody", "true");
		assertEquals(TTestResultVerdict.failed, executer.getVerdict());
		assertEquals(ResultStateEnum.FAILED, executer.getResultState());
		assertTrue(RhapsodyInstanceHandler.instance().isRhapsodyInstanceRunning());

		// The second run uses the captured instance and writes no stdout file.
		executer = run(model, "TPkg_A_1.TCon_B CaptureRhapsody=true");
		assertEquals(TTestResultVerdict.passed, executer.getVerdict());
		assertEquals(ResultStateEnum.PASSED, executer.getResultState());
		assertNull(executer.getStdOutFile());

		// Without CaptureRhapsody, while a captured instance runs, the executer gives no verdict,
		// writes no stdout file and closes the instance.
		executer = run(model, "TPkg_A_1.TCon_B");
		assertNull(executer.getVerdict());
		assertNull(executer.getStdOutFile());
		assertFalse(RhapsodyInstanceHandler.instance().isRhapsodyInstanceRunning());
	}

	@Test
	void importerListsTheTestElementsOfTheActiveProject() throws Exception {
		// The importer reads the project that the captured run left open. Each entry joins name,
		// full path and kind with &&, and a test case's path ends in ().
		run(model(), "TPkg_A_1.TCon_B", "CaptureRhapsody", "true");
		List<String> elements = new RhapsodyTestImporter().getTestElementsOfActiveProject();
		assertEquals(List.of("TPkg_A_1&&TPkg_A_1&&TestPackage", "TCon_B&&TPkg_A_1::TCon_B&&TestContext",
				"tc_good&&TPkg_A_1::TCon_B::tc_good()&&TestCase"), elements);

		RhapsodyInstanceHandler.instance().closeRhapsodyInstance(true);
		// With no instance running, the importer throws its own exception.
		assertThrows(ERhapsodyTestImporterException.class, () -> new RhapsodyTestImporter().getTestElementsOfActiveProject());
	}

	@Test
	void dryRunPrintsVerdictAndResultFiles() throws Exception {
		// Where the separator is /, this name is a single folder inside the test folder, which is
		// also the child JVM's working folder.
		Path folder = Files.createDirectories(dir.resolve("E:\\models\\06_2020\\Cpp_MultipleSUTs_CodeCoverage"));
		Files.writeString(folder.resolve("IntegrationTest.rpyx"), MODEL);
		Process dryRun = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), DryRunTester.class.getName()).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("out.txt").toFile()).start();
		// waitFor returns false if the child has not ended within sixty seconds.
		assertTrue(dryRun.waitFor(60, TimeUnit.SECONDS));
		String out = Files.readString(dir.resolve("out.txt"));
		assertTrue(out.contains("RQM Progress:30 -- Connecting with Rhapsody..."), out);
		assertTrue(out.contains("Verdict: failed"), out);
		for (String kind : new String[] { "Execution", "ModelCoverage", "CodeCoverage" }) {
			// Each result line ends in a path after ': ', and that file must exist. A missing line
			// leaves the empty string, and the substring call then throws.
			String line = out.lines().filter(l -> l.startsWith(kind + " Result file: ")).findFirst().orElse("");
			assertTrue(Files.exists(Paths.get(line.substring(line.indexOf(": ") + 2))), out);
		}
	}
}
