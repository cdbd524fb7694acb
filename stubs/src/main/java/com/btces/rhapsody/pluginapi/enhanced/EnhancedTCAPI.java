/*
 * Stand-in for the test-conductor plug-in API. Update, build and clean record their step in the
 * instance's output and succeed. Execution computes the verdict from the verdicts the model file
 * gives its test cases and writes the reports beside the model, in a folder named after the
 * project.
 */
package com.btces.rhapsody.pluginapi.enhanced;

import com.btces.rhapsody.pluginapi.APIException;
import com.btces.rhapsody.pluginapi.RhapsodyInstanceHandler;
import com.btces.rhapsody.pluginapi.TTestResultVerdict;
import com.telelogic.rhapsody.core.IRPApplication;
import com.telelogic.rhapsody.core.IRPClass;
import com.telelogic.rhapsody.core.IRPComment;
import com.telelogic.rhapsody.core.IRPControlledFile;
import com.telelogic.rhapsody.core.IRPModelElement;
import com.telelogic.rhapsody.core.IRPOperation;
import com.telelogic.rhapsody.core.IRPPackage;
import com.telelogic.rhapsody.core.IRPProject;
import com.telelogic.rhapsody.core.RhapsodyAppServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in plug-in API on the active model.
 */
public class EnhancedTCAPI implements IEnhancedTCAPI {

	private static final EnhancedTCAPI theInstance = new EnhancedTCAPI();

	private static final Pattern VERDICT = Pattern.compile("<b id=\"verdict\">(\\w+)</b>");

	/** Returns the plug-in API. */
	public static IEnhancedTCAPI getInstance() {
		return theInstance;
	}

	@Override
	public boolean isTestCase(IRPModelElement element) throws APIException {
		return TTestElementKind.resolve(element) == TTestElementKind.TESTCASE;
	}

	@Override
	public boolean isTestSet(IRPModelElement element) throws APIException {
		return TTestElementKind.resolve(element) == TTestElementKind.TESTSET;
	}

	@Override
	public boolean isTestContext(IRPModelElement element) throws APIException {
		return TTestElementKind.resolve(element) == TTestElementKind.TESTCONTEXT;
	}

	@Override
	public void setSilentMode() throws APIException {
		step("silent mode", null);
	}

	@Override
	public void highlightElement(IRPModelElement element) throws APIException {
		step("highlighted", element);
	}

	@Override
	public boolean updateTestCase(IRPOperation testCase) throws APIException {
		return step("updated", testCase);
	}

	@Override
	public boolean updateTestSet(IRPComment testSet) throws APIException {
		return step("updated", testSet);
	}

	@Override
	public boolean updateTestContext(IRPClass testContext) throws APIException {
		return step("updated", testContext);
	}

	@Override
	public boolean updateTestPackage(IRPPackage testPackage) throws APIException {
		return step("updated", testPackage);
	}

	@Override
	public boolean buildTestCase(IRPOperation testCase) throws APIException {
		return step("built", testCase);
	}

	@Override
	public boolean buildTestContext(IRPClass testContext) throws APIException {
		return step("built", testContext);
	}

	@Override
	public boolean buildTestPackage(IRPPackage testPackage) throws APIException {
		return step("built", testPackage);
	}

	@Override
	public boolean buildTestSet(IRPComment testSet) throws APIException {
		return step("built", testSet);
	}

	@Override
	public void cleanTestPackage(IRPPackage testPackage, boolean askUser, boolean cleanResults) throws APIException {
		step("cleaned", testPackage);
	}

	/**
	 * This stub runs nothing and waits for nothing, unlike the plug-in API, which executes the
	 * test. It only reads each test case's verdict from the model file and writes the reports
	 * beside the model. Update, build and clean likewise only log and return true.
	 */
	@Override
	public boolean executeTestCaseSync(IRPOperation testCase) throws APIException {
		return execute(testCase);
	}

	@Override
	public boolean executeTestContextSync(IRPClass testContext) throws APIException {
		return execute(testContext);
	}

	@Override
	public boolean executeTestPackageSync(IRPPackage testPackage) throws APIException {
		return execute(testPackage);
	}

	@Override
	public boolean executeTestSetSync(IRPComment testSet) throws APIException {
		return execute(testSet);
	}

	@Override
	public IRPControlledFile getTestExecutionResultFileHTML(IRPModelElement element) throws APIException {
		Path report = report(element, "_TestExecution.html");
		return Files.exists(report) ? new IRPControlledFile(report.toString()) : null;
	}

	@Override
	public IRPControlledFile getModelCoverageResultFileHTML(IRPModelElement element) throws APIException {
		Path report = report(element, "_ModelCoverage.html");
		return Files.exists(report) ? new IRPControlledFile(report.toString()) : null;
	}

	@Override
	public Path getCodeCoverageResultFilePath(IRPModelElement element, boolean html) throws APIException {
		Path report = report(element, "_CodeCoverage").resolve("index.html");
		return Files.exists(report) ? report : null;
	}

	@Override
	public TTestResultVerdict getTestExecutionResultVerdict(IRPModelElement element) throws APIException {
		try {
			Matcher matcher = VERDICT.matcher(Files.readString(report(element, "_TestExecution.html")));
			if (matcher.find()) {
				return TTestResultVerdict.valueOf(matcher.group(1));
			}
			throw new APIException("The execution report of '" + element.getFullPathName() + "' gives no verdict.");
		} catch (IOException e) {
			throw new APIException("No execution report of '" + element.getFullPathName() + "': " + e.getMessage());
		}
	}

	private IRPProject project() throws APIException {
		IRPApplication app = RhapsodyAppServer.getActiveRhapsodyApplication();
		if (app == null || app.activeProject() == null) {
			throw new APIException("No model is open.");
		}
		return app.activeProject();
	}

	private boolean step(String what, IRPModelElement element) throws APIException {
		project();
		RhapsodyInstanceHandler.instance().log(what + (element != null ? " '" + element.getFullPathName() + "'" : ""));
		return true;
	}

	private Path report(IRPModelElement element, String suffix) throws APIException {
		Path model = project().getFile().toAbsolutePath();
		return model.resolveSibling(project().getName()).resolve(element.getPath(".") + suffix);
	}

	/**
	 * Computes the verdict of the element's test cases (those of its test package for a test
	 * set): passed when all passed, else the first other verdict. Writes the execution report,
	 * the model coverage report and the code coverage folder.
	 */
	private boolean execute(IRPModelElement element) throws APIException {
		IRPModelElement scope = (TTestElementKind.resolve(element) == TTestElementKind.TESTSET) ? TestElement.testPackageOf(element) : element;
		TTestResultVerdict verdict = TTestResultVerdict.passed;
		StringBuilder rows = new StringBuilder();
		for (IRPModelElement testCase : scope.getNestedElements()) {
			if (TTestElementKind.resolve(testCase) == TTestElementKind.TESTCASE) {
				TTestResultVerdict own;
				try {
					own = TTestResultVerdict.valueOf(testCase.getVerdict());
				} catch (IllegalArgumentException e) {
					throw new APIException("Unknown verdict '" + testCase.getVerdict() + "' of '" + testCase.getFullPathName() + "'.");
				}
				if (verdict == TTestResultVerdict.passed) {
					verdict = own;
				}
				rows.append("<tr><td>").append(testCase.getFullPathName()).append("</td><td>").append(own).append("</td></tr>\n");
			}
		}
		String name = element.getFullPathName();
		try {
			Path codeCoverage = report(element, "_CodeCoverage");
			Files.createDirectories(codeCoverage);
			Files.writeString(report(element, "_TestExecution.html"), "<html><body><h1>Test execution of " + name + "</h1>\n<table>\n" + rows
					+ "</table>\n<p>Verdict: <b id=\"verdict\">" + verdict + "</b></p></body></html>\n");
			Files.writeString(report(element, "_ModelCoverage.html"), "<html><body><h1>Model coverage of " + name + "</h1>\n<table>\n" + rows
					+ "</table></body></html>\n");
			Files.writeString(codeCoverage.resolve("index.html"), "<html><body><h1>Code coverage of " + name + "</h1></body></html>\n");
		} catch (IOException e) {
			throw new APIException("Failed to write the reports of '" + name + "': " + e.getMessage());
		}
		RhapsodyInstanceHandler.instance().log("executed '" + name + "' with verdict " + verdict);
		return true;
	}
}
