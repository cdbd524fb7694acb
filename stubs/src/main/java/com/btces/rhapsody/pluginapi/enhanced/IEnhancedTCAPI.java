/*
 * Stand-in for the test-conductor plug-in API's interface to test elements: the calls that
 * update, build, clean and execute them and give their results.
 */
package com.btces.rhapsody.pluginapi.enhanced;

import com.btces.rhapsody.pluginapi.APIException;
import com.btces.rhapsody.pluginapi.TTestResultVerdict;
import com.telelogic.rhapsody.core.IRPClass;
import com.telelogic.rhapsody.core.IRPComment;
import com.telelogic.rhapsody.core.IRPControlledFile;
import com.telelogic.rhapsody.core.IRPModelElement;
import com.telelogic.rhapsody.core.IRPOperation;
import com.telelogic.rhapsody.core.IRPPackage;

import java.nio.file.Path;

/**
 * Calls on the test elements of the active model. Every call fails with an APIException when no
 * model is open.
 */
public interface IEnhancedTCAPI {

	/** Returns true for a test case. */
	boolean isTestCase(IRPModelElement element) throws APIException;

	/** Returns true for a test set. */
	boolean isTestSet(IRPModelElement element) throws APIException;

	/** Returns true for a test context. */
	boolean isTestContext(IRPModelElement element) throws APIException;

	/** Asks no questions of the user from now on. */
	void setSilentMode() throws APIException;

	/** Selects the element in the model browser. */
	void highlightElement(IRPModelElement element) throws APIException;

	/** Updates a test case; true on success. */
	boolean updateTestCase(IRPOperation testCase) throws APIException;

	/** Updates a test set; true on success. */
	boolean updateTestSet(IRPComment testSet) throws APIException;

	/** Updates a test context; true on success. */
	boolean updateTestContext(IRPClass testContext) throws APIException;

	/** Updates a test package; true on success. */
	boolean updateTestPackage(IRPPackage testPackage) throws APIException;

	/** Builds a test case; true on success. */
	boolean buildTestCase(IRPOperation testCase) throws APIException;

	/** Builds a test context; true on success. */
	boolean buildTestContext(IRPClass testContext) throws APIException;

	/** Builds a test package; true on success. */
	boolean buildTestPackage(IRPPackage testPackage) throws APIException;

	/** Builds a test set; true on success. */
	boolean buildTestSet(IRPComment testSet) throws APIException;

	/** Cleans the generated files of a test package. */
	void cleanTestPackage(IRPPackage testPackage, boolean askUser, boolean cleanResults) throws APIException;

	/** Executes a test case and waits for its end; true when it was executed. */
	boolean executeTestCaseSync(IRPOperation testCase) throws APIException;

	/** Executes a test context and waits for its end; true when it was executed. */
	boolean executeTestContextSync(IRPClass testContext) throws APIException;

	/** Executes a test package and waits for its end; true when it was executed. */
	boolean executeTestPackageSync(IRPPackage testPackage) throws APIException;

	/** Executes a test set and waits for its end; true when it was executed. */
	boolean executeTestSetSync(IRPComment testSet) throws APIException;

	/** Returns the HTML execution report of the element, or null when it was never executed. */
	IRPControlledFile getTestExecutionResultFileHTML(IRPModelElement element) throws APIException;

	/** Returns the HTML model coverage report of the element, or null when it was never executed. */
	IRPControlledFile getModelCoverageResultFileHTML(IRPModelElement element) throws APIException;

	/** Returns a file in the code coverage folder of the element, or null when it was never executed. */
	Path getCodeCoverageResultFilePath(IRPModelElement element, boolean html) throws APIException;

	/** Returns the verdict that the element's execution report gives. */
	TTestResultVerdict getTestExecutionResultVerdict(IRPModelElement element) throws APIException;
}
