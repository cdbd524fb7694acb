package com.ibm.rqm.adapter.testconductor.testexecution;

import com.btces.rhapsody.pluginapi.APIException;
import com.btces.rhapsody.pluginapi.ERhapsodyHandlerException;
import com.btces.rhapsody.pluginapi.RhapsodyInstanceHandler;
import com.btces.rhapsody.pluginapi.TTestResultVerdict;
import com.btces.rhapsody.pluginapi.enhanced.EnhancedTCAPI;
import com.btces.rhapsody.pluginapi.enhanced.IEnhancedTCAPI;
import com.btces.rhapsody.pluginapi.enhanced.TTestElementKind;
import com.btces.rhapsody.pluginapi.enhanced.TestElement;
import com.ibm.rqm.adapter.library.data.ILogResult;
import com.ibm.rqm.adapter.library.data.ResultStateEnum;
import com.ibm.rqm.adapter.testconductor.CommandLineLogResult;
import com.ibm.rqm.adapter.testconductor.LogProgress;
import com.ibm.rqm.adapter.testconductor.TestExecutionException;
import com.ibm.rqm.adapter.testconductor.util.CodeCoverageZipUtil;
import com.telelogic.rhapsody.core.IRPApplication;
import com.telelogic.rhapsody.core.IRPClass;
import com.telelogic.rhapsody.core.IRPComment;
import com.telelogic.rhapsody.core.IRPControlledFile;
import com.telelogic.rhapsody.core.IRPModelElement;
import com.telelogic.rhapsody.core.IRPOperation;
import com.telelogic.rhapsody.core.IRPPackage;
import com.telelogic.rhapsody.core.IRPProject;
import com.telelogic.rhapsody.core.RhapsodyAppServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rhapsody interface, uses the Rhapsody API to update, build and execute tests.
 * 
 * The test execution is launched in its own Thread, which is started by the constructor.
 * 
 */
public class RhapsodyTestExecuter extends Thread {

	private static Logger theLogger = LoggerFactory.getLogger(RhapsodyTestExecuter.class);

	// If true, the adapter is running in test mode using no log results
	private boolean doRunInTestMode = false;

	// Option parser
	private IOptionParser itsOptionParser = null;

	// Adaptor Execution related members
	private String m_sTestResult_HTML; // Path to the adaptor html report
	/**
	 * Both fields hold temporary copies of the reports when copying succeeded, otherwise the
	 * original path.
	 */
	private String m_sModelCoverageResult_HTML;
	private String m_sCodeCoverageResult_Path;

	private boolean doOnlyGrabResults = false;

	private boolean doBuildBeforeExecute = true;

	private boolean doInitialClean = false;

	private boolean doConcludingClean = false;

	protected File m_stdErrFile = null;
	protected File m_stdOutFile = null;

	private String m_sOption_UI = null;

	private String m_sModelPath = null;

	/**
	 * Stays null when run() exits before a test is executed. getResultState maps this to UNKNOWN.
	 */
	TTestResultVerdict m_verdict = null;

	private String m_sOption_Lang = null;

	private final LogProgress itsRQMLogProgress;

	// If true, an already running Rhapsody instance is used and left open after the run,
	// otherwise the adapter closes the Rhapsody instance
	private Boolean doCaptureRhapsody = null;

	private int itsProgressBeginPercentage;

	private int itsProgressEndPercentage;

	private int itsProgressDefaultStep;

	private int itsProgressStepsUpdate;

	private int itsProgressStepsBuild;

	private int itsProgressStepsExecution;

	private int itsProgressMinStep;

	/**
	 * Last reported progress value. Relative steps are added to it.
	 */
	private int itsProgressLastValue;

	// Calling Args for the adapter
	private String[] m_asArgs = null;

	// LogResult object in RQM
	private ILogResult itsLogResult = null;

	// RQM relevant member variables

	IEnhancedTCAPI _tc = null;

	private RhapsodyInstanceHandler m_rhpHandler = null;// handler of the Rhapsody instance

	private String m_sRhapsodyBuildNo = null;

	/** These variables are referenced during evaluation of the parameter values in the option string */
	Properties itsExecutionVariables = null;

	/**
	 * Set by interrupt(). Checked through isInterrupted() between every Rhapsody step.
	 */
	private boolean isInterrupted = false;

	/**
	 * Constructor of RhapsodyTestExecuter
	 */
	public RhapsodyTestExecuter(final LogProgress logProgress, ILogResult logresult, final Properties executionVariables, String[] asArgs) throws TestExecutionException {
		itsRQMLogProgress = logProgress;
		itsLogResult = logresult;

		// Store Args
		m_asArgs = asArgs;

		m_sTestResult_HTML = null;
		m_sModelCoverageResult_HTML = null;
		m_sCodeCoverageResult_Path = null;

		_tc = EnhancedTCAPI.getInstance();

		itsExecutionVariables = executionVariables;

		// Call the initialization which sets up all internal variables
		setProgressPercentageRange(30, 90);
		// initialize() must complete before start(), because run() reads the options it sets. If
		// it throws, the thread is never started.
		initialize();

		// now call the thread
		start();
	}

	/** Constructor to be used if the adapter is executed in Test mode */
	protected RhapsodyTestExecuter(final Properties executionVariables, String[] asArgs) throws TestExecutionException {
		// adapter will now run in test mode
		itsRQMLogProgress = null;
		itsLogResult = null;
		// In test mode progress and log result are null, so logRQMProgress and setRQMStatus print
		// to stdout instead.
		doRunInTestMode = true;

		// Store Args
		m_asArgs = asArgs;

		m_sTestResult_HTML = null;
		m_sModelCoverageResult_HTML = null;
		m_sCodeCoverageResult_Path = null;

		_tc = EnhancedTCAPI.getInstance();

		itsExecutionVariables = executionVariables;

		// Call the initialization which sets up all internal variables
		setProgressPercentageRange(30, 90);
		initialize();

		// now call the thread
		start();
	}

	/** Sets the flag designating the Thread should be aborted. At the end the Thread will exit safely. */
	@Override
	public void interrupt() {
		super.interrupt();
		isInterrupted = true;
		// if the Rhapsody instance was started by this adapter, then set it down
		if (Boolean.FALSE.equals(doCaptureRhapsody)) {
			// m_rhpHandler is only set once run() starts. Only an instance that this adapter
			// started (capture explicitly FALSE) is closed.
			if (null != m_rhpHandler) {
				m_rhpHandler.closeRhapsodyInstance(true);
			}
		}
	}

	/**
	 * This is the separate Thread's main method. It starts, controls the Rhapsody process and executes the tests.
	 */
	@Override
	public void run() {
		// do not release interfaces in background mode
		RhapsodyAppServer.setReleaseInterfacesOnGBMode(false);
		m_verdict = null;
		m_rhpHandler = RhapsodyInstanceHandler.instance();
		if (isInterrupted()) {
			return;
		}
		theLogger.info("Connecting with Rhapsody...");
		this.logRQMProgress(this.itsProgressBeginPercentage, "Connecting with Rhapsody...", null);
		if (!connectWithRhapsody(m_rhpHandler)) {
			// Closes only if a process is actually running.
			if (Boolean.TRUE.equals(m_rhpHandler.isRhapsodyProcessActive())) {
				// something went wrong, try to close the instance
				m_rhpHandler.closeRhapsodyInstance(true);
			}
			return;
		}
		if (isInterrupted()) {
			return;
		}

		if (!openProject(m_rhpHandler, this.itsOptionParser)) {
			return;
		}
		m_sRhapsodyBuildNo = m_rhpHandler.getRhapsodyBuildNo();

		if (isInterrupted()) {
			return;
		}

		// set verdict
		try {
			m_verdict = executeTest(this.itsOptionParser.getTestName());
		} catch (final Exception e) {
			if (isInterrupted()) {
				// An exception thrown after interruption is not reported as an error, because
				// interrupt() may already have closed the Rhapsody instance this call was using.
				return;
			}

			this.setRQMStatus(ResultStateEnum.ERROR);
			theLogger.error("An error occurred while executing the test: {}", e.getMessage());
			m_verdict = TTestResultVerdict.error;
		}
		if (isInterrupted()) {
			return;
		}
		// A captured instance is left open and its model is saved instead. This also applies while
		// doCaptureRhapsody is still null.
		if (!Boolean.TRUE.equals(doCaptureRhapsody)) {
			theLogger.info("Closing Rhapsody...");
			this.logRQMProgress(this.itsProgressEndPercentage, "Closing Rhapsody...", null);
			m_rhpHandler.closeRhapsodyInstance(true);
		} else {
			theLogger.info("Saving Rhapsody project...");
			try {
				m_rhpHandler.saveRhapsodyModel();
			} catch (ERhapsodyHandlerException e) {
				theLogger.error("Failed to save Rhapsody project.", e);
			}
		}
		if (isInterrupted()) {
			return;
		}

		theLogger.info("Evaluating and importing results...");

	}

	/** Cancel method is called from outside. It tries to close the animated sequence diagrams and save the project. */
	public boolean cancel() {
		try {
			// Always reports true. Failures are ignored because the diagrams may already be
			// closed.
			saveAndCloseDiagrams();
		} catch (Exception e) {
			// nothing to log all is closed already
		}
		return true;
	}

	/**
	 * Gets the OptionParser.
	 * 
	 * @return the OptionParser of the RhapsodyExecuter
	 */
	public IOptionParser getOptionParser() {
		return itsOptionParser;
	}

	/**
	 * Gets the verdict of the executed test.
	 * 
	 * @return verdict of the execution
	 */
	public TTestResultVerdict getVerdict() {
		return m_verdict;
	}

	/**
	 * Returns the result state of the adapter
	 * 
	 * @return ResultStateEnum.UNKNOWN if there is no verdict, PASSED or FAILED for a passed or failed
	 *         verdict, otherwise ResultStateEnum.ERROR
	 */
	public ResultStateEnum getResultState() {
		if (getVerdict() == null) {
			return ResultStateEnum.UNKNOWN; // runtime error may have occured
		} else if (getVerdict() == TTestResultVerdict.aborted) {
			return ResultStateEnum.ERROR; // runtime error may have occured
		} else if (getVerdict() == TTestResultVerdict.passed) {
			return ResultStateEnum.PASSED;
		} else if (getVerdict() == TTestResultVerdict.failed) {
			return ResultStateEnum.FAILED;
		}
		return ResultStateEnum.ERROR;
	}

	/**
	 * @return the m_sRhapsodyBuildNo
	 */
	public String getRhapsodyBuildNo() {
		return m_sRhapsodyBuildNo;
	}

	/**
	 * Returns the File pointing to stdout
	 * 
	 */

	public File getStdOutFile() {
		return m_stdOutFile;
	}

	/**
	 * Returns the File pointing to stderr
	 * 
	 */

	public File getStdErrFile() {
		return m_stdErrFile;
	}

	/**
	 * Gives the File object referencing the test execution report.
	 * 
	 * @return File object referencing the test execution result report. (null if report is not created)
	 */
	public File getTestExecutionResult() {
		if (m_sTestResult_HTML != null) {
			return new File(m_sTestResult_HTML);
		}
		return null;
	}

	/**
	 * Gives the File object referencing the Model coverage report.
	 * 
	 * @return File object referencing the model coverage result report. (null if report is not created )
	 */
	public File getModelCoverageResult() {
		if (m_sModelCoverageResult_HTML != null) {
			return new File(m_sModelCoverageResult_HTML);
		}
		return null;
	}

	/**
	 * Gives the File object referencing the Code coverage report.
	 * 
	 * @return File object referencing the code coverage result report. (null if report is not created)
	 */
	public File getCodeCoverageResultPath() {
		if (m_sCodeCoverageResult_Path != null) {
			return new File(m_sCodeCoverageResult_Path);
		}
		return null;
	}

	/** Use this method to reflect the progress of the adapter in the RQM UI. */
	protected void logRQMProgress(int nProgress, String sStatus, String urn) {
		if(this.doRunInTestMode)
		{
			System.out.println("RQM Progress:"+nProgress+" -- "+sStatus);
		}else
		{
			// In normal mode itsRQMLogProgress is set by the constructor.
			itsRQMLogProgress.logProgress(nProgress, sStatus, urn);
		}
	}

	/**
	 * Retrieve Model Coverage Result File
	 * 
	 * @param me
	 * @throws APIException
	 */
	protected void retrieveModelCoverageReport(IRPModelElement me) throws APIException {
		if (!_tc.isTestCase(me) && !_tc.isTestSet(me) && !_tc.isTestContext(me)) {
			theLogger.warn("Model element '{}' for which model coverage report is to be retrieved is neither TestCase, TestSet nor TestContext", me.getFullPathName());
			return;
		}
		IRPControlledFile crCfHtml = _tc.getModelCoverageResultFileHTML(me);
		if (crCfHtml != null) {
			Path path = Paths.get(crCfHtml.getFullPathFileName());
			m_sModelCoverageResult_HTML = path.toString();
			try {
				// On success the path is replaced by a temporary copy. If copying fails, the
				// original path inside the model stays in the field.
				m_sModelCoverageResult_HTML = createTmpCopyOfFile(path).toString();
			} catch (IOException e) {
				theLogger.warn("Failed to create temporary copy of model coverage result of '{}'", me.getFullPathName());
			}
		}
	}

	/**
	 * Retrieve Test Execution Result File
	 * 
	 * @param me
	 * @throws APIException
	 */
	protected TTestResultVerdict retrieveTestExecutionReport(IRPModelElement me) throws APIException {
		IRPControlledFile irpCF = _tc.getTestExecutionResultFileHTML(me);
		if (irpCF == null) {
			theLogger.info("{} '{}' has no test execution result.", TTestElementKind.resolve(me), me.getFullPathName());
			return TTestResultVerdict.error;
		}
		m_sTestResult_HTML = irpCF.getFullPathFileName();
		// The verdict is read before the report is copied, so a failed copy does not affect it.
		TTestResultVerdict verdict = _tc.getTestExecutionResultVerdict(me);
		Path path = Paths.get(irpCF.getFullPathFileName());
		m_sTestResult_HTML = path.toString();
		try {
			// As with model coverage, a failed copy leaves the original report path set.
			m_sTestResult_HTML = createTmpCopyOfFile(path).toString();
		} catch (IOException e) {
			theLogger.warn("Failed to create temporary copy of test execution result of '{}'", me.getFullPathName());
		}
		return verdict;
	}

	/**
	 * Retrieve Code Coverage Result File
	 * 
	 * @param me
	 * @throws APIException
	 */
	protected void retrieveCodeCoverageResult(IRPModelElement me) throws APIException {
		Path ccPath = _tc.getCodeCoverageResultFilePath(me, true);
		// pack the files of the code coverage result folder into a single zip file
		if (ccPath != null) {
			// Zips the whole folder containing the returned path, not just that file. The temp zip
			// is named after the folder.
			File parentFolder = ccPath.toFile().getParentFile();
			CodeCoverageZipUtil zipUtil = new CodeCoverageZipUtil(parentFolder.toString());
			zipUtil.generateFileList(parentFolder);
			File file;
			try {
				file = File.createTempFile(parentFolder.getName(), ".zip");
			} catch (IOException e) {
				theLogger.warn("Failed to create temporary zip file for code coverage result of '{}'", me.getFullPathName());
				return;
			}
			m_sCodeCoverageResult_Path = zipUtil.zipCodeCoverageResults(file.toString());
		}
	}

	// ################################
	// #### Internal class members ####

	/**
	 * Connects with Rhapsody
	 * 
	 * @return true, if successful, otherwise false.
	 */
	private boolean connectWithRhapsody(RhapsodyInstanceHandler rhpHandler) {
		// A running instance is only reused when capturing is explicitly requested. Otherwise the
		// run stops with ERROR.
		if (m_rhpHandler.isRhapsodyInstanceRunning()) {
			if (!Boolean.TRUE.equals(this.doCaptureRhapsody)) {
				theLogger.error("There is already a Rhapsody instance running, cannot start tests.");
				setRQMStatus(ResultStateEnum.ERROR);
				return false;
			}
		} else {
			// start new Rhapsody instance
			Integer nWaitTimeSeconds = itsOptionParser.getIntegerSetting("Rhapsody.Timeout.Start", 120);
			try {
				this.logRQMProgress(addToProgressValue(this.itsProgressMinStep), "Starting new Rhapsody instance...", null);
				theLogger.trace("Starting Rhapsody (with wait timeout of '{}')", nWaitTimeSeconds);
				// The UI option carries surrounding spaces, so the language option can be appended
				// directly.
				rhpHandler.startNewRhapsodyInstance(m_sOption_UI + m_sOption_Lang, false);

				this.logRQMProgress(addToProgressValue(this.itsProgressMinStep), "Waiting for Rhapsody...", null);
				rhpHandler.waitForRhapsodyToSettle(nWaitTimeSeconds);
				// Output redirection is set up only after Rhapsody has settled. A reused instance
				// leaves both files null.
				Path stdOut = Files.createTempFile("stdout", "txt");
				Path errOut = Files.createTempFile("errout", "txt");
				rhpHandler.getItsProcessHandlerSetup().setSaveStdOutputInFile(true, stdOut);
				rhpHandler.getItsProcessHandlerSetup().setSaveErrOutputInFile(true, errOut);
				m_stdOutFile = stdOut.toFile();
				m_stdErrFile = errOut.toFile();

			} catch (ERhapsodyHandlerException | IOException e) {
				setRQMStatus(ResultStateEnum.ERROR);
				theLogger.error("Failed to start Rhapsody: {}", e.getMessage());
				return false;
			}
		}
		return true;
	}

	private Path createTmpCopyOfFile(Path path) throws IOException {
		Path name = path.getFileName();
		// Keeps the original name as prefix and extension as suffix. For example, "report.html"
		// becomes something like "report123.html". File.createTempFile requires a prefix of at
		// least three characters.
		File file = File.createTempFile(getFileNameWithoutExtension(name.toFile()), getFileExtension(name.toFile()));
		return Files.copy(path, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Process Clean task
	 * 
	 * @param testelement element whose test package is cleaned
	 * @throws APIException
	 */
	private Boolean processTaskClean(TestElement testelement) throws APIException {
		theLogger.info("Cleaning '{}'", testelement.getItsTestPackage().getFullPathName());
		this.logRQMProgress(addToProgressValue(this.itsProgressMinStep), "Cleaning " + testelement.getItsTestPackage().getFullPathName() + "...", null);
		// clean the test package of the element
		_tc.cleanTestPackage(testelement.getItsTestPackage(), false, true);

		return true;
	}

	/**
	 * Process Update task
	 * 
	 * @param testelement element to update
	 * @throws APIException
	 */
	private Boolean processTaskUpdate(TestElement testelement) throws APIException {
		theLogger.info("Updating {} '{}'", testelement.getItsKind(), testelement.getQualifiedName());

		// Uses min step + 1 so that progress visibly moves even when the min step is zero.
		this.logRQMProgress(addToProgressValue(this.itsProgressMinStep + 1), "Updating " + testelement.getItsKind() + "...", null);

		boolean bUpdate = false;
		if (testelement.getItsKind() == TTestElementKind.TESTCASE) {
			IRPOperation op = (IRPOperation) testelement.getItsIRP();
			// wait before the next API command, as consecutive commands may fail otherwise
			if (this.itsOptionParser.getPreUpdateWaitTime() != null) {
				try {
					// The same pre-update wait applies to every supported kind before highlighting
					// and updating.
					Thread.sleep(this.itsOptionParser.getPreUpdateWaitTime());
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// High light element
			workaround_bts37265_HighLightElement(op);
			// Update element
			bUpdate = _tc.updateTestCase(op);
		} else if (testelement.getItsKind() == TTestElementKind.TESTSET) {
			IRPComment cmt = (IRPComment) testelement.getItsIRP();
			// wait before the next API command, as consecutive commands may fail otherwise
			if (this.itsOptionParser.getPreUpdateWaitTime() != null) {
				try {
					Thread.sleep(this.itsOptionParser.getPreUpdateWaitTime());
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// High light element
			workaround_bts37265_HighLightElement(cmt);
			// Update element
			bUpdate = _tc.updateTestSet(cmt);
		} else if (testelement.getItsKind() == TTestElementKind.TESTCONTEXT) {
			IRPClass cl = (IRPClass) testelement.getItsIRP();
			// wait before the next API command, as consecutive commands may fail otherwise
			if (this.itsOptionParser.getPreUpdateWaitTime() != null) {
				try {
					Thread.sleep(this.itsOptionParser.getPreUpdateWaitTime());
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// High light element
			workaround_bts37265_HighLightElement(cl);
			// Update element
			bUpdate = _tc.updateTestContext(cl);
		} else if (testelement.getItsKind() == TTestElementKind.TESTPACKAGE) {
			IRPPackage pkg = (IRPPackage) testelement.getItsIRP();
			// wait before the next API command, as consecutive commands may fail otherwise
			if (this.itsOptionParser.getPreUpdateWaitTime() != null) {
				try {
					Thread.sleep(this.itsOptionParser.getPreUpdateWaitTime());
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// High light element
			workaround_bts37265_HighLightElement(pkg);
			// update element
			bUpdate = _tc.updateTestPackage(pkg);
		} else {
			theLogger.info("'{}' is of unsupported type.", testelement.getQualifiedName());
			// Update reports FALSE for both an unsupported kind and a failed update.
			return false;
		}
		this.logRQMProgress(setProgressValue(this.itsProgressBeginPercentage + this.itsProgressStepsUpdate), "Updating " + testelement.getItsKind() + "...", null);
		if (!bUpdate) {
			theLogger.info("Updating {} '{}' failed.", testelement.getItsKind(), testelement.getQualifiedName());
			return false;
		}
		return bUpdate;

	}

	/**
	 * Process Build task
	 * 
	 * @param testelement element to build
	 * @throws APIException
	 */
	private Boolean processTaskBuild(TestElement testelement) throws APIException {
		theLogger.info("Building {} '{}'", testelement.getItsKind(), testelement.getQualifiedName());

		this.logRQMProgress(addToProgressValue(this.itsProgressMinStep), "Building " + testelement.getItsKind() + "...", null);

		boolean bBuild = false;
		// high light element
		workaround_bts37265_HighLightElement(testelement.getItsIRP());
		// set pre build-time
		if (this.itsOptionParser.getPreBuildWaitTime() != null) {
			try {
				// An interrupted wait is only logged, and the build continues.
				Thread.sleep(this.itsOptionParser.getPreBuildWaitTime());
			} catch (InterruptedException e) {
				theLogger.warn("Pre build waiting was interrupted.", e);
			}
		}

		if (testelement.getItsKind() == TTestElementKind.TESTCASE) {
			IRPOperation op = (IRPOperation) testelement.getItsIRP();
			bBuild = _tc.buildTestCase(op);
		} else if (testelement.getItsKind() == TTestElementKind.TESTCONTEXT) {
			IRPClass cl = (IRPClass) testelement.getItsIRP();
			bBuild = _tc.buildTestContext(cl);
		} else if (testelement.getItsKind() == TTestElementKind.TESTPACKAGE) {
			IRPPackage pkg = (IRPPackage) testelement.getItsIRP();
			bBuild = _tc.buildTestPackage(pkg);
		} else if (testelement.getItsKind() == TTestElementKind.TESTSET) {
			IRPComment cmt = (IRPComment) testelement.getItsIRP();
			bBuild = _tc.buildTestSet(cmt);
		} else {
			theLogger.info("'{}' is of unsupported type.", testelement.getItsIRP().getFullPathName());
			return null;
		}

		// A failed build or an unsupported kind both return null, never FALSE. Callers test
		// Boolean.TRUE.equals, which treats null and false alike.
		this.logRQMProgress(setProgressValue(this.itsProgressBeginPercentage + this.itsProgressStepsUpdate + this.itsProgressStepsBuild), "Building " + testelement.getItsKind() + "...",
				null);

		if (!bBuild) {
			theLogger.info("Building {} '{}' failed.", testelement.getItsKind(), testelement.getItsIRP().getFullPathName());
			return null;
		}

		return bBuild;
	}

	/**
	 * Process execution task
	 * 
	 * @param testelement element to execute
	 * @throws APIException
	 */
	private Boolean processTaskExecution(TestElement testelement) throws APIException {
		boolean bExecute = false;

		workaround_bts37265_HighLightElement(testelement.getItsIRP());

		// set pre execution-time
		if (this.itsOptionParser.getPreExecutionWaitTime() != null) {
			try {
				Thread.sleep(this.itsOptionParser.getPreExecutionWaitTime());
			} catch (InterruptedException e) {
				theLogger.warn("Pre execution waiting was interrupted.", e);
			}
		}

		if (testelement.getItsKind() == TTestElementKind.TESTCASE) {
			bExecute = _tc.executeTestCaseSync((IRPOperation) testelement.getItsIRP());
		} else if (testelement.getItsKind() == TTestElementKind.TESTCONTEXT) {
			bExecute = _tc.executeTestContextSync((IRPClass) testelement.getItsIRP());
		} else if (testelement.getItsKind() == TTestElementKind.TESTPACKAGE) {
			bExecute = _tc.executeTestPackageSync((IRPPackage) testelement.getItsIRP());
		} else if (testelement.getItsKind() == TTestElementKind.TESTSET) {
			bExecute = _tc.executeTestSetSync((IRPComment) testelement.getItsIRP());
		} else {
			theLogger.info("'{}' is of unsupported type.", testelement.getItsIRP().getFullPathName());
			// Returns null for an unsupported kind, and false when Rhapsody reports a failed
			// execution.
			return null;
		}

		this.logRQMProgress(setProgressValue(this.itsProgressBeginPercentage + this.itsProgressStepsUpdate + this.itsProgressStepsBuild + this.itsProgressStepsExecution),
				"Executing " + testelement.getItsKind() + "...", null);
		return bExecute;
	}

	/**
	 * Executes a test case/context/package or test set. If requested by the options, the test is cleaned, updated and built before it is executed.
	 * 
	 * @param sTestName
	 *            - qualified name of the test element
	 * @return verdict of the test
	 */
	private TTestResultVerdict executeTest(String sTestName) {
		TTestResultVerdict verdict = TTestResultVerdict.undefined;
		// Initialize variables
		try {
			reset();
			theLogger.info("Starting '{}'", sTestName);
			m_sTestResult_HTML = null;
			m_sModelCoverageResult_HTML = null;
			_tc.setSilentMode();

			this.logRQMProgress(addToProgressValue(this.itsProgressMinStep), "Resolving Test Elements in Rhapsody model...", null);
			// Surrounding whitespace from the option string would otherwise prevent the qualified
			// name from resolving.
			sTestName = sTestName.trim();
			TestElement testelement;
			try {
				testelement = TestElement.getTestElementForQualifiedName(sTestName);
			} catch (APIException e) {
				theLogger.info("Failed to resolve test element '{}'", sTestName);
				return TTestResultVerdict.error;
			}
			if (isInterrupted()) {
				return TTestResultVerdict.aborted;
			}

			// now do the job
			if (doOnlyGrabResults) {
				theLogger.info("Will not execute {} '{}', will grab only existent results.", testelement.getItsKind(), testelement.getItsIRP().getFullPathName());
			} else {
				// Order is clean, update, build, execute. An initial clean without a build leaves
				// nothing executable, hence the warning.
				if (doInitialClean) {
					if (!doBuildBeforeExecute) {
						theLogger.warn("Adapter is instructed to perform an initial clean and not to perform a build. This will probably prevent the execution of the test.");
					}
					processTaskClean(testelement);

				}
				if (isInterrupted()) {
					return TTestResultVerdict.aborted;
				}

				if (doBuildBeforeExecute) {
					Boolean bResUpdate = processTaskUpdate(testelement);
					if (!Boolean.TRUE.equals(bResUpdate)) {
						return TTestResultVerdict.error;
					}
					if (isInterrupted()) {
						return TTestResultVerdict.aborted;
					}

					Boolean bResBuild = processTaskBuild(testelement);
					if (!Boolean.TRUE.equals(bResBuild)) {
						return TTestResultVerdict.error;
					}
				} else {
					theLogger.info("NOT updating and building Test '{}'", testelement.getItsIRP().getFullPathName());
				}
				if (isInterrupted()) {
					return TTestResultVerdict.aborted;
				}

				theLogger.info("Executing {} '{}'", testelement.getItsKind(), testelement.getItsIRP().getFullPathName());

				this.logRQMProgress(addToProgressValue(this.itsProgressMinStep), "Executing " + testelement.getItsKind() + "...", null);

				// execute

				Boolean bResExecute = processTaskExecution(testelement);
				if (!Boolean.TRUE.equals(bResExecute)) {
					theLogger.info("Executing {} '{}' failed.", testelement.getItsKind(), testelement.getItsIRP().getFullPathName());
					return TTestResultVerdict.error;
				}
			}

			if (isInterrupted()) {
				return TTestResultVerdict.aborted;
			}
			this.logRQMProgress(addToProgressValue(this.itsProgressMinStep), "Resolving result reports from Rhapsody model...", null);
			verdict = retrieveTestExecutionReport(testelement.getItsIRP());
			// Coverage reports are only retrieved for test cases, test sets and test contexts.
			// retrieveModelCoverageReport rejects other kinds as well.
			if (testelement.getItsKind() != TTestElementKind.TESTPACKAGE) {
				retrieveModelCoverageReport(testelement.getItsIRP());
				retrieveCodeCoverageResult(testelement.getItsIRP());
			}

			// With doOnlyGrabResults nothing was built by this run, so the concluding clean is
			// skipped too.
			if (! doOnlyGrabResults && doConcludingClean) {
				processTaskClean(testelement);
			}
			this.logRQMProgress(setProgressValue(this.itsProgressBeginPercentage + this.itsProgressStepsUpdate + this.itsProgressStepsBuild + this.itsProgressStepsExecution
					+ this.itsProgressDefaultStep), "Resolving result reports from Rhapsody model...", null);
		} catch (APIException e) {
			theLogger.error("An problem occurred while handling test '{}': ", sTestName, e);
			return TTestResultVerdict.error;
		} finally {
			boolean b = saveAndCloseDiagrams();
			if (!b) {
				theLogger.info("Failed to close diagramms and save project after executing of '{}'", sTestName);
				// Setting verdict here only affects the normal path. A return from inside the try
				// has already fixed its value, so those returns keep their own verdict even when
				// the diagrams could not be closed.
				verdict = TTestResultVerdict.error;
			}
		}
		theLogger.info("Finished '{}' with verdict '{}'", sTestName, verdict);
		return verdict;
	}

	/**
	 * Initialization of all member variables.
	 * 
	 * @throws TestExecutionException
	 */
	private void initialize() throws TestExecutionException {
		// Create the option variables
		setModelPath(m_asArgs[0]);
		itsOptionParser = null;
		try {
			// m_asArgs[0] is the model path and m_asArgs[1] the option string.
			if (m_asArgs[1] == null) {
				setRQMStatus(ResultStateEnum.ERROR);
				String sMessage = "No test element was specified.";
				theLogger.error(sMessage);
				throw new TestExecutionException(sMessage);
			}
			String sOptions = m_asArgs[1];
			sOptions = sOptions.trim();
			itsOptionParser = new OptionParserNew(sOptions, this.itsExecutionVariables);
		} catch (Exception e) {
			setRQMStatus(ResultStateEnum.ERROR);
			String sMessage = "Failed to parse option string: " + e.getMessage();
			theLogger.error(sMessage);
			throw new TestExecutionException(sMessage);
		}

		// option UI
		String sOption_UI = " -qabatch ";
		if (Boolean.TRUE.equals(itsOptionParser.getOption_HIDEUI(null))) {
			sOption_UI = " -hiddenui ";
		}
		setOption_UI(sOption_UI);

		// option Lang

		String sOptionLang = "";
		if (itsOptionParser.getOption_LANG() != null) {
			// When LANG is unset the option stays empty, so nothing is appended to the start
			// command.
			sOptionLang = "-lang=" + itsOptionParser.getOption_LANG();
		}
		setOption_Lang(sOptionLang);

		// CLEAN
		setDoInitialClean(itsOptionParser.getOption_CLEAN(false));
		
		// BUILD
		setBuildBeforeExecute(itsOptionParser.getOption_BUILDBEFOREEXECUTE(true));

		// only grab results
		setOnlyGrabResults(itsOptionParser.getOption_GRABRESULTSONLY(false));

		// capture Rhapsody
		setCaptureRhapsody(itsOptionParser.getOption_CAPTURERHAPSODY(false));

		// conclude with cleaning
		setDoConcludingClean(itsOptionParser.getOption_CLEANAFTEREXECUTION(false));
	}

	private String getFileExtension(File file) {
		String name = file.getName();
		int lastIndexOf = name.lastIndexOf(".");
		if (lastIndexOf == -1) {
			return "";
		}
		// The result includes the dot: "a.b.html" gives ".html", and a name without a dot gives
		// "".
		return name.substring(lastIndexOf);
	}

	private String getFileNameWithoutExtension(File file) {
		String name = file.getName();
		int lastIndexOf = name.lastIndexOf(".");
		if (lastIndexOf == -1) {
			return name;
		}
		// Cuts at the last dot: "a.b.html" gives "a.b".
		return name.substring(0, lastIndexOf);
	}

	/**
	 * highlights an element, retrying once after a wait time
	 * 
	 * @param me
	 *            - the element to be highlighted
	 */
	private void workaround_bts37265_HighLightElement(IRPModelElement me) {
		try {
			// Highlighting is retried once after one second. A second failure is only logged, and
			// the following task decides the outcome.
			_tc.highlightElement(me);
		} catch (APIException e) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
			}
			try {
				_tc.highlightElement(me);
			} catch (APIException e2) {
				theLogger.warn("Failed to highlight element '{" + me.getFullPathName() + "}' as a preparation of the next task, if the highlighting fails again, the task will fail too.");
			}
		}
	}

	/**
	 * Opens a project (or if it is the same project as the active project does nothing).
	 * @param rhpHandler - the {@link RhapsodyInstanceHandler}
	 * @param op - the Command options
	 * @return true, if it was possible to open the project
	 */
	private boolean openProject(RhapsodyInstanceHandler rhpHandler, IOptionParser op) {
		try {
			// open the project
			String sProjectName = rhpHandler.getActiveProjectFullName();
			if (sProjectName != null) {
				theLogger.info("A project '{}' is already loaded.", sProjectName);
			}

			Path pathProjectCurrent = null;
			if (sProjectName != null) {
				pathProjectCurrent = Paths.get(sProjectName);
			}
			Path pathProjectToBeLoaded = Paths.get(m_sModelPath);
			// The loaded project is reused only when capturing and the path strings match exactly.
			// Otherwise the model is opened with a default timeout of 60 seconds.
			if (Boolean.TRUE.equals(doCaptureRhapsody) && (pathProjectCurrent != null)
					&& (pathProjectCurrent.toString().compareTo(pathProjectToBeLoaded.toString()) == 0)) {
				theLogger.info("Already loaded project '{}' will be used.", sProjectName);
			} else {
				theLogger.info("Opening local project '{}'", m_sModelPath);
				Integer nTimeoutOpenModel = itsOptionParser.getIntegerSetting("Rhapsody.Timeout.OpenModel", 60);
				theLogger.trace("Opening model '{}' in Rhapsody (timeout: {})", m_sModelPath, nTimeoutOpenModel);
				rhpHandler.openProject(m_sModelPath, this.doCaptureRhapsody, nTimeoutOpenModel);
			}

		} catch (ERhapsodyHandlerException e) {
			theLogger.error(e.getMessage());
			setRQMStatus(ResultStateEnum.ERROR);
			// The instance is closed on any failure, regardless of doCaptureRhapsody.
			rhpHandler.closeRhapsodyInstance(true);
			return false;
		} catch (Exception e) {
			setRQMStatus(ResultStateEnum.ERROR);
			String sMessage = "An error occurred while opening the model: " + e.getMessage();
			theLogger.error(sMessage);
			rhpHandler.closeRhapsodyInstance(true);
			return false;
		}
		return true;
	}

	private void reset() {
		// Clears only the flag set by interrupt(). The Thread's own interrupt status is left as it
		// is, so isInterrupted() still reports an earlier Thread interrupt.
		isInterrupted = false;
	}

	private boolean saveAndCloseDiagrams() {
		IRPApplication app = RhapsodyAppServer.getActiveRhapsodyApplication();
		if (app == null) {
			// Returns false only when no Rhapsody application is active. A missing project still
			// counts as success.
			return false;
		}
		app.closeAllAnimatedSequenceDiagrams(0);
		IRPProject prj = app.activeProject();
		if (prj != null) {
			prj.save();
		}
		return true;
	}

	private void setBuildBeforeExecute(boolean b){
		this.doBuildBeforeExecute = b;
	}

	private void setDoInitialClean(boolean b){
		this.doInitialClean = b;
	}

	private void setDoConcludingClean(boolean b){
		this.doConcludingClean = b;
	}
	
	private void setCaptureRhapsody(boolean b){
		this.doCaptureRhapsody = b;
	}

	private void setModelPath(String sPath){
		m_sModelPath = sPath;
	}
	
	private void setOnlyGrabResults(boolean b){
		this.doOnlyGrabResults = b;
	}

	private void setOption_Lang(String s){
		this.m_sOption_Lang = s;
	}

	private void setOption_UI(String s){
		this.m_sOption_UI = s;
	}
	
	/**
	 * Set the ProgressRange
	 * 
	 * @param nBegin
	 *            Beginning of the total percentage range
	 * @param nEnd
	 *            End of the total percentage range
	 */
	public void setProgressPercentageRange(int nBegin, int nEnd) {
		if ((nBegin < 0) || (nEnd > 100) || (nEnd < nBegin)) {
			// The earlier values are kept. Before any valid call all progress fields are zero.
			theLogger.warn("Progresss percentage ranges are initialized with invalid values ({},{}), using default values.", nBegin, nEnd);
			return;
		}
		this.itsProgressBeginPercentage = nBegin;
		this.itsProgressEndPercentage = nEnd;
		// defaults
		if ((nEnd - nBegin) <= 10) {
			// Ranges of 10 points or less get no intermediate steps, so every stage end is
			// reported at the begin percentage.
			this.itsProgressDefaultStep = 0;
			this.itsProgressMinStep = 0;
		} else {
			// Worked example for the constructor's range 30..90: default step 6, min step 1,
			// update 12, build 12, execution 24. Stage ends are then reported at 42 (update), 54
			// (build), 78 (execution) and 84 (results), and 90 is used when closing Rhapsody.
			this.itsProgressDefaultStep = (nEnd - nBegin) / 10;
			if (this.itsProgressDefaultStep > 3) {
				this.itsProgressMinStep = 1;
			} else {
				this.itsProgressMinStep = 0;
			}
		}
		this.itsProgressStepsUpdate = this.itsProgressDefaultStep * 2;
		this.itsProgressStepsBuild = this.itsProgressDefaultStep * 2;
		this.itsProgressStepsExecution = this.itsProgressDefaultStep * 4;
		this.itsProgressLastValue = this.itsProgressBeginPercentage;
	}

	/** This method allows to set the overall state of the adapter. */
	protected void setRQMStatus(ResultStateEnum status) {
		if(doRunInTestMode){
			System.out.println("RQMStatus: "+status);
		}else
		{
				((CommandLineLogResult) this.itsLogResult).setStatus(status);
		}
	}

	private int addToProgressValue(int n) {
		// Advances from the last reported value. Each stage then snaps to its fixed end through
		// setProgressValue, so the small steps never accumulate across stages.
		itsProgressLastValue += n;
		return itsProgressLastValue;
	}

	private int setProgressValue(int n) {
		itsProgressLastValue = n;
		return itsProgressLastValue;
	}

	/** Indicates whether the thread has been interrupted by the caller. */
	@Override
	public boolean isInterrupted() {
		// The own flag is kept alongside the Thread status because catching InterruptedException
		// (as the pre-wait sleeps do) clears the Thread's interrupt status, while this flag
		// survives it.
		return super.isInterrupted() || this.isInterrupted;
	}

}
