package com.ibm.rqm.adapter.testconductor.testexecution;

import com.btces.tcdev.foundations.configuration.Configuration;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parsing and handling of command line options from both test designation and
 * execution variables. Execution variables override local options and don't
 * survive inside the test option string.
 * 
 *
 */
public class OptionParserNew extends Configuration implements IOptionParser {

	private static Logger theLogger = LoggerFactory.getLogger(OptionParserNew.class);

	// definition of valid parameters
	private static final String KEY_LANG = "LANG";
	private static final String KEY_HIDEUI = "HideUI";
	// simple tcdev adapter compatibility variable
	private static final String KEY_GRABRESULTSONLYV1 = "GrabResultsOnly";
	// extended tcdev adapter compatibility variable
	private static final String KEY_GRABRESULTSONLYV2 = "OnlyGrabResults";
	private static final String KEY_CLEAN = "Clean";
	private static final String KEY_CLEANAFTEREXECUTION = "CleanAfterExecution";
	private static final String KEY_BUILDBEFOREEXECUTE = "BuildBeforeExecute";
	private static final String KEY_CAPTURERHAPSODY = "CaptureRhapsody";

	private static final String KEY_TIMEOUT = "Timeout";
	/**
	 * The three wait-time keys are not in clOptionMap, so they are never parsed from the option
	 * string and can only be set through execution variables.
	 */
	private static final String KEY_PreUpdateWaitTime = "PreUpdateWaitTime";
	private static final String KEY_PreBuildWaitTime = "PreBuildWaitTime";
	private static final String KEY_PreExecutionWaitTime = "PreExecutionWaitTime";

	// default values for not initialized keys/parameters
	private static final String KEY_VALUE_DEFAULT = null; //$NON-NLS-1$

	// HashMap contains the option names recognized in the command line option
	// string, all mapped to the default value
	private Map<String, String> clOptionMap = new HashMap<String, String>();
	private String testName;

	/**
	 * The order matters: defaults first, then the option string, then execution variables. Each
	 * later addSetting replaces an earlier value for the same key, so execution variables win.
	 */
	public OptionParserNew(String sOptionString, Properties executionVariables) throws Exception {

		// adding all parameters to the HashMap
		clOptionMap.put(KEY_LANG, KEY_VALUE_DEFAULT);
		clOptionMap.put(KEY_HIDEUI, KEY_VALUE_DEFAULT);
		clOptionMap.put(KEY_GRABRESULTSONLYV1, KEY_VALUE_DEFAULT);
		clOptionMap.put(KEY_GRABRESULTSONLYV2, KEY_VALUE_DEFAULT);
		clOptionMap.put(KEY_CLEAN, KEY_VALUE_DEFAULT);
		clOptionMap.put(KEY_CLEANAFTEREXECUTION, KEY_VALUE_DEFAULT);
		clOptionMap.put(KEY_BUILDBEFOREEXECUTE, KEY_VALUE_DEFAULT);
		clOptionMap.put(KEY_CAPTURERHAPSODY, KEY_VALUE_DEFAULT);
		clOptionMap.put(KEY_TIMEOUT, KEY_VALUE_DEFAULT);

		// handle default settings, pre-fill the testexecution settings object with the
		// defined test option settings - setting default values (don't override
		// execution vars later)
		initializeDefaultSettings();

		// handle testcommand and other options, extracts testcommand from optionsString
		int n = sOptionString.indexOf(" "); //$NON-NLS-1$
		// Options are parsed only when the string contains a space. Without one, the whole string
		// is the test name. Example: "TCon_A Clean=true HideUI=false" gives test name "TCon_A",
		// Clean "true" and HideUI "false".
		if (n >= 0) {
			handleCommandLineOptions(sOptionString);
			this.testName = sOptionString.substring(0, n);
		} else {
			this.testName = sOptionString;
		}
		// handle execution variable settings
		handleExecutionVariables(executionVariables);
	}

	/**
	 * Prefills the TestExecutionSettings hashtable with setting default values from
	 * the defined values here - however also contains the keys.
	 * 
	 */
	private void initializeDefaultSettings() {
		// defaults
		addSetting(KEY_LANG, KEY_VALUE_DEFAULT);
		addSetting(KEY_LANG, KEY_VALUE_DEFAULT);
		addSetting(KEY_HIDEUI, KEY_VALUE_DEFAULT);
		addSetting(KEY_GRABRESULTSONLYV1, KEY_VALUE_DEFAULT);
		addSetting(KEY_GRABRESULTSONLYV2, KEY_VALUE_DEFAULT);
		addSetting(KEY_CLEAN, KEY_VALUE_DEFAULT);
		addSetting(KEY_CLEANAFTEREXECUTION, KEY_VALUE_DEFAULT);
		addSetting(KEY_BUILDBEFOREEXECUTE, KEY_VALUE_DEFAULT);
		addSetting(KEY_CAPTURERHAPSODY, KEY_VALUE_DEFAULT);
		addSetting(KEY_TIMEOUT, KEY_VALUE_DEFAULT);
	}

	/**
	 * Add execution variables to test execution. Executions variables HAVE PRIORITY
	 * over command-line option settings - those settings will be replaced in that
	 * case.
	 * 
	 * @param executionVariables - variables of the execution.
	 */
	private void handleExecutionVariables(Properties executionVariables) {
		// A null Properties leaves the defaults and the option-string values unchanged.
		if (executionVariables != null) {
			Iterator<Object> iterExecVars = executionVariables.keySet().iterator();
			while (iterExecVars.hasNext()) {
				// The cast requires every Properties key to be a String; any other key type throws
				// ClassCastException.
				String currExecVarKey = (String) iterExecVars.next();
				addSetting(currExecVarKey, executionVariables.getProperty(currExecVarKey));
			}
		}
	}

	/**
	 * This method handles the passed command line options and extracts them.
	 * 
	 * @param sOptionString - the TestCommand option String which should be split up
	 *                      regarding the available options.
	 * @throws Exception
	 */
	private void handleCommandLineOptions(String sOptionString) throws Exception {
		Iterator<String> iter = clOptionMap.keySet().iterator();

		while (iter.hasNext()) {
			String sOptionName = iter.next();

			// Timeout is never read from the option string, only from an execution variable.
			if (!sOptionName.equalsIgnoreCase(KEY_TIMEOUT)) {
				// Matching is case-insensitive on "Name=", so "clean=true" sets Clean.
				if (sOptionString.toUpperCase().contains(sOptionName.toUpperCase() + "=")) {
					String sOptionValue = resolveValueInOptionsString(sOptionString, sOptionName);

					if (sOptionValue != null) {
						// The matched option is removed before the next key is looked up, so later
						// keys only search the remaining text. HashMap iteration order is
						// unspecified.
						sOptionString = cleanOptionFromOptionsString(sOptionString, sOptionName, sOptionValue);
						// The value is stored as written, including any surrounding quotes.
						addSetting(sOptionName, sOptionValue);
					}
				}
			}
		}
	}

	/**
	 * Get the value of the given sOptionName from the given sOptionString.
	 * 
	 * @param sOptionString - a String in which the sOptionName will be searched for.
	 * @param sOptionName   - the name of the option for which the appropriate value
	 *                      should be returned.
	 * @return the value of the option or null, when it was not found.
	 */
	private String resolveValueInOptionsString(String sOptionString, String sOptionName) throws Exception {
		String sValue = null;

		int nIndexL;
		int nIndexR;

		sOptionName = sOptionName + "=";
		String sOptionStringUC = sOptionString.toUpperCase();
		String sOptionNameUC = sOptionName.toUpperCase();

		nIndexL = sOptionStringUC.indexOf(sOptionNameUC);
		// A second "Name=" after the first occurrence throws. Example: "LANG=C LANG=Cpp" fails.
		if (sOptionStringUC.indexOf(sOptionNameUC, nIndexL + sOptionName.length()) != -1) {
			throw new Exception("The option '" + sOptionName.toUpperCase() + "' is specified multiple times.");
		}

		if (nIndexL != -1) {
			nIndexL += sOptionName.length();

			// A quoted value runs to the closing quote and keeps both quotes, so HideUI="a b"
			// yields "a b" with its quote marks. Without a closing quote, the value is the rest of
			// the string.
			if (sOptionString.startsWith("\"", nIndexL)) {
				// we have a '"' --> search for an ending '"'
				nIndexR = sOptionString.indexOf('"', nIndexL + 1);

				if (nIndexR == -1) {
					// keep on working even though user entered no ending '"'
					sValue = sOptionString.substring(nIndexL);
				} else {
					// valid, take value completely
					sValue = sOptionString.substring(nIndexL, nIndexR + 1);
				}
			} else {
				// we have no '"' --> take the option-value to the next whitespace
				nIndexR = sOptionString.indexOf(' ', nIndexL);

				// An unquoted value ends at the next space, so "Clean=true HideUI=false" gives
				// "true".
				if (nIndexR == -1) {
					// no next whitespace --> take rest of string
					sValue = sOptionString.substring(nIndexL);
				} else {
					// next whitespace found --> take valid part
					sValue = sOptionString.substring(nIndexL, nIndexR);
				}
			}
		}
		return sValue;
	}

	/**
	 * Removes an option including the set value from the given sOptionsString.
	 * 
	 * @param sOptionsString - the original String in which the sOptionName and
	 *                       sOptionValue will be cleared.
	 * @param sOptionName    - the name of the option which should be removed from
	 *                       the sOptionsString.
	 * @param sOptionValue   - the value of the option which shouldn't be contained
	 *                       in the resulting sOptionsString.
	 * @return the cleaned sOptionsString without the given option/value.
	 */
	private String cleanOptionFromOptionsString(String sOptionsString, String sOptionName, String sOptionValue)
			throws Exception {
		// A null value leaves the string unchanged.
		if (sOptionValue == null) {
			return sOptionsString;
		}

		int nIndexL;
		int nIndexR;

		String sOptionsStringUC = sOptionsString.toUpperCase();
		// Name and value are both upper-cased, so the search matches whatever case the input used.
		String sOption = sOptionName.toUpperCase() + "=" + sOptionValue.toUpperCase();

		nIndexL = sOptionsStringUC.indexOf(sOption);

		// The string is checked for duplicates again, starting after this name=value occurrence.
		if (sOptionsStringUC.indexOf(sOptionName.toUpperCase() + "=", nIndexL + sOption.length()) != -1) {
			throw new Exception("The option '" + sOptionName.toUpperCase() + "' is specified multiple times.");
		}

		// nIndexR is the end of the name=value text. Example: "Clean=true" found at 7 ends at 17.
		// If it would run past the string, the whole tail is removed instead.
		nIndexR = nIndexL + sOption.length();
		if (nIndexR > sOptionsString.length()) {
			String sReplaceTarget = sOptionsString.substring(nIndexL);
			// String.replace removes every occurrence of the exact target text; trim then drops
			// leftover edge spaces.
			sOptionsString = sOptionsString.replace(sReplaceTarget, "");
			sOptionsString = sOptionsString.trim();
		} else {
			String sReplaceTarget = sOptionsString.substring(nIndexL, nIndexR);
			sOptionsString = sOptionsString.replace(sReplaceTarget, "");
			sOptionsString = sOptionsString.trim();
		}

		return sOptionsString;
	}

	/**
	 * Returns the current LANGUAGE setting. May be null.
	 * 
	 * @return the LANGUAGE
	 */
	public String getOption_LANG() {
		return getSetting(KEY_LANG);
	}

	/**
	 * Returns the current HIDEUI setting.
	 * 
	 * @param bDefault - the default value if option was not specified
	 * @return the HIDEUI
	 */
	public Boolean getOption_HIDEUI(Boolean bDefault) {
		return getBooleanSetting(KEY_HIDEUI, bDefault);
	}

	/**
	 * Returns a value specifying the time in seconds after the test execution shall
	 * timeout.
	 * 
	 * @param nDefault - the default value if option was not specified
	 * @return the value of TIMEOUT if specified, otherwise nDefault is returned.
	 */
	public Integer getOption_TIMEOUT(Integer nDefault) {
		return getIntegerSetting(KEY_TIMEOUT, nDefault);
	}

	/**
	 * Controls if test available PreBuild method shall be called or not.
	 * 
	 * @param bDefault - the default value if option was not specified
	 * @return the boolean value specified.
	 */
	public Boolean getOption_BUILDBEFOREEXECUTE(boolean bDefault) {
		return getBooleanSetting(KEY_BUILDBEFOREEXECUTE, bDefault);
	}

	/**
	 * Controls if Rhapsody results shall be captured or not.
	 * 
	 * @param bDefault - the default value if option was not specified
	 * @return the boolean value specified.
	 */
	public Boolean getOption_CAPTURERHAPSODY(boolean bDefault) {
		return getBooleanSetting(KEY_CAPTURERHAPSODY, bDefault);
	}

	/**
	 * 
	 * Controls if test available Clean method shall be called or not.
	 * 
	 * @param bDefault - the default value if option was not specified
	 * @return the boolean value specified.
	 */
	public Boolean getOption_CLEAN(boolean bDefault) {
		return getBooleanSetting(KEY_CLEAN, bDefault);
	}

	/**
	 * Controls if test available Clean method shall be called after execution or not.
	 * 
	 * @param bDefault - the default value if option was not specified
	 * @return the boolean value specified.
	 */
	public Boolean getOption_CLEANAFTEREXECUTION(boolean bDefault) {
		return getBooleanSetting(KEY_CLEANAFTEREXECUTION, bDefault);
	}

	/**
	 * Controls if only a grab action for results shall be performed or not.
	 * 
	 * @param bDefault - the default value if option was not specified
	 * @return the boolean value specified.
	 */
	public Boolean getOption_GRABRESULTSONLY(boolean bDefault) {
		// The GrabResultsOnly spelling takes precedence whenever it holds a value; otherwise
		// OnlyGrabResults is used.
		if (getSetting(KEY_GRABRESULTSONLYV1) != null) {
			return getBooleanSetting(KEY_GRABRESULTSONLYV1, bDefault);
		}
		return getBooleanSetting(KEY_GRABRESULTSONLYV2, bDefault);
	}

	@Override
	public String getTestName() {
		return testName;
	}

	@Override
	public Integer getPreUpdateWaitTime() {
		// Returns null when PreUpdateWaitTime was not given as an execution variable.
		return getIntegerSetting(KEY_PreUpdateWaitTime, null);
	}

	@Override
	public Integer getPreBuildWaitTime() {
		return getIntegerSetting(KEY_PreBuildWaitTime, null);
	}

	@Override
	public Integer getPreExecutionWaitTime() {
		return getIntegerSetting(KEY_PreExecutionWaitTime, null);
	}

}
