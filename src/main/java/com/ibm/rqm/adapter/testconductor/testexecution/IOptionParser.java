package com.ibm.rqm.adapter.testconductor.testexecution;

import com.btces.tcdev.foundations.configuration.IConfiguration;

/**
 * Accessor interface to fetch certain options of the complete options string.
 * 
 *
 */
public interface IOptionParser extends IConfiguration {

	/**
	 * Returns the name of the test.
	 */
	public String getTestName();

	/**
	 * Returns the current LANGUAGE setting. May be null.
	 * 
	 * @return the LANGUAGE
	 */
	public String getOption_LANG();

	/**
	 * Returns the current HIDEUI setting.
	 * 
	 * @param bDefault - the default value if option was not specified
	 * @return the HIDEUI
	 */
	public Boolean getOption_HIDEUI(Boolean bDefault);

	/**
	 * Returns a value specifying the time in seconds after the test execution shall
	 * timeout.
	 *
	 * @param nDefault - the default value if option was not specified
	 * @return the value of TIMEOUT if specified, otherwise nDefault is returned.
	 */
	public Integer getOption_TIMEOUT(Integer nDefault);

	/**
	 * Controls if only a grab action for results shall be performed or not.
	 * 
	 * @param bDefault - the default value if option was not specified
	 * @return the boolean value specified.
	 */
	public Boolean getOption_GRABRESULTSONLY(boolean bDefault);

	/**
	 * Controls if test available Clean method shall be called or not.
	 * 
	 * @param bDefault - the default value if option was not specified
	 * @return the boolean value specified.
	 */
	public Boolean getOption_CLEAN(boolean bDefault);

	/**
	 * Controls if test available Clean method shall be called after execution or not.
	 * 
	 * @param bDefault - the default value if option was not specified
	 * @return the boolean value specified.
	 */
	public Boolean getOption_CLEANAFTEREXECUTION(boolean bDefault);

	/**
	 * Controls if test available PreBuild method shall be called or not.
	 * 
	 * @param bDefault - the default value if option was not specified
	 * @return the boolean value specified.
	 */
	public Boolean getOption_BUILDBEFOREEXECUTE(boolean bDefault);

	/**
	 * Controls if Rhapsody results shall be captured or not.
	 * 
	 * @param bDefault - the default value if option was not specified
	 * @return the boolean value specified.
	 */
	public Boolean getOption_CAPTURERHAPSODY(boolean bDefault);

	/**
	 * Returns the PreUpdateWaitTime setting as an integer, or null when it was not set.
	 */
	public Integer getPreUpdateWaitTime();

	/**
	 * Returns the PreBuildWaitTime setting as an integer, or null when it was not set.
	 */
	public Integer getPreBuildWaitTime();

	/**
	 * Returns the PreExecutionWaitTime setting as an integer, or null when it was not set.
	 */
	public Integer getPreExecutionWaitTime();
}
