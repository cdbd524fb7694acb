/*
 * Loads an optional properties file and answers typed lookups from it, plus a mapping from process
 * exit codes to result states. The constructor reads the file once and registers itself as the
 * static instance that prefs() returns, so the most recently built instance is the one shared. If
 * none exists yet, prefs() builds an empty one on first use. getProperty trims values and falls
 * back to the caller's default, and the boolean and int getters build on it. Exit-code mappings
 * are scanned from the loaded properties on the first getExitCode call and kept once any are
 * found.
 */
package com.ibm.rqm.adapter.testconductor;

import com.ibm.rqm.adapter.library.data.ResultStateEnum;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class CommandLinePreferences {

    /** The command line PROPERTY_FILE file. */
    private File commandLinePropertiesFile = null;
    /** The PROPERTY_FILE properties. */
    private Properties commandLineProperties = null;
    /** Indicates if properties were loaded. */
    private boolean propertiesLoaded = false;
    /** Command line exit codes. */
    private Map<String, ResultStateEnum> exitCodes = null;
    /**
     * Name-to-state table built on first use by getDefaultExitCodes; it is used to parse the state
     * names in configured exit-code properties.
     */
    private Map<String, ResultStateEnum> defaultExitCodes = null;

    public static final String INCLUDE_SYSTEM_PROPERTIES = "com.ibm.rqm.commandline.systemproperties";
    public static final String EXECUTION_PROPERTIES = "com.ibm.rqm.commandline.executionproperties";
    public static final String ALLOWED_EXECUTABLES = "com.ibm.rqm.commandline.allowed_executables";
    public static final String CLA_MAX_SERVED_REQUESTS = "com.ibm.rqm.commandline.maxservedrequests";
    public static final String SELENIUM_CLASSPATH = "com.ibm.rqm.selenium.seleniumClasspath";
    public static final String JUNIT_SYSTEM_PROPERTIES = "com.ibm.rqm.junit.system.properties";
    public static final String JUNIT_CLASSPATH = "com.ibm.rqm.junit.classpath";
    public static final String JUNIT_DEBUG = "com.ibm.rqm.junit.debug";

    private static final String EXIT_CODE_PREFIX = "com.ibm.rqm.commandline.exitcode.";
    private static final String RQM_PREFIX = "com.ibm.rqm.";
    /**
     * Sentinel default passed to Properties.getProperty so a missing key can be told apart from a
     * present value.
     */
    private static final String OPTIONNOTSET = "<CommandLineProperties Not Set>";

    /**
     * Shared instance; every constructor call overwrites it, including the one prefs() makes.
     */
    private static CommandLinePreferences preferences = null;


    protected static CommandLinePreferences prefs()
    {
        if (preferences == null)
        {
            // The constructor assigns the static field itself, so the new object need not be kept
            // here. With a null file, every getter returns its default.
            new CommandLinePreferences(null);
        }

        return preferences;
    }

    /**
     * Initializes preferences from command line properties, if specified.
     *
     * @param prefsFile
     */
    public CommandLinePreferences(File prefsFile)
    {
        // A null or missing file leaves commandLineProperties null, so lookups return their
        // defaults and exit codes use the rule that 0 is PASSED and anything else FAILED.
        if ((prefsFile != null) && prefsFile.exists())
        {
            commandLinePropertiesFile = prefsFile;

            try (FileInputStream propertyFile = new FileInputStream(commandLinePropertiesFile))
            {
                if (propertyFile != null)
                {
                    commandLineProperties = new Properties();
                    // If load throws, propertiesLoaded stays false, but commandLineProperties is
                    // already non-null, possibly partly filled, and the getters still read it.
                    commandLineProperties.load(propertyFile);
                    propertiesLoaded = true;
                }
            }
            catch (IOException ioe)
            {
                // Ignore; getPropertiesLoaded stays false
            }
        }
        else
        {
            commandLinePropertiesFile = null;
        }

        // Registered even when loading failed, so prefs() then returns this instance rather than
        // building a fresh one.
        preferences = this;
    }

    /**
     * Returns true if the properties were successfully loaded.
     *
     * @return
     */
    public boolean getPropertiesLoaded()
    {
        return propertiesLoaded;
    }

    public String getProperty(String property, String def)
    {
        String value = def;
        if (commandLineProperties != null)
        {
            // OPTIONNOTSET marks a missing key. A present value is trimmed, e.g. " 5 " gives "5".
            // With no file loaded, def is returned.
            value = commandLineProperties.getProperty(property, OPTIONNOTSET);
            value = ((value != null) && !value.equals(OPTIONNOTSET))? value.trim(): def;
        }

        return value;
    }

    public boolean getBooleanProperty(String property, boolean def)
    {
        String value = getProperty(property, null);

        // Any value other than "true" (in any case) parses as false; only an absent key yields
        // def.
        return (value != null)? Boolean.parseBoolean(value): def;
    }

    public int getIntProperty(String property, int def)
    {
        String value = getProperty(property, null);

        // A non-numeric value throws NumberFormatException instead of falling back to def.
        return (value != null)? Integer.parseInt(value): def;
    }

    /**
     * Resolves a code in this order: its exact configured mapping, then the "*" mapping, then
     * INCONCLUSIVE. For example, with only exitcode.failed=3 configured, code 3 gives FAILED and
     * code 7 gives INCONCLUSIVE.
     */
    public ResultStateEnum getExitCode(int exitCode)
    {
        ResultStateEnum result = null;

        Map<String, ResultStateEnum> codes = getExitCodes();
        Map<String, ResultStateEnum> defaultCodes = getDefaultExitCodes();
        // Null means no exit-code property was found, so the plain rule applies: 0 gives PASSED,
        // and anything else, such as 1 or -1, gives FAILED.
        if (codes != null)
        {
            String exitCodeString = Integer.toString(exitCode);
            ResultStateEnum value = codes.get(exitCodeString);
            if (value == null)
            {
                value = codes.get("*");
            }
            value = (value != null)? value: defaultCodes.get(exitCodeString);
            result = (value != null)? value: ResultStateEnum.INCONCLUSIVE;
        }
        else
        {
            result = (exitCode == 0)? ResultStateEnum.PASSED: ResultStateEnum.FAILED;
        }
        return result;
    }

    /***
     * Returns the exit codes defined in the preferences file. This is done on-the-fly (the first time getExitCode called).<br>
     * Each property names a result state by its suffix (any of the ResultState values:
     * PASSED, FAILED, ERROR, INCOMPLETE, INCONCLUSIVE, BLOCKED, PARTIALLY_BLOCKED, PERMANENTLY_FAILED, DEFERRED, INPROGRESS)
     * and gives the exit code as its value.<br>
     * Use * to map all undefined exit codes
     * @return
     */
    private Map<String, ResultStateEnum> getExitCodes()
    {
        // Rescanned on each call while no exit-code property has been found, because only a
        // non-empty result is kept.
        if ((exitCodes == null) && (commandLineProperties != null))
        {
            Enumeration<?> names = commandLineProperties.propertyNames();
            Map<String, ResultStateEnum> codes = new HashMap<>();

            boolean includesExitCodes = false;
            String name = null;
            while (names.hasMoreElements())
            {
                name = (String)names.nextElement();
                if ((name != null) && name.startsWith(EXIT_CODE_PREFIX))
                {
                    // The state name is the text after the last dot and the exit code is the
                    // property value, so com.ibm.rqm.commandline.exitcode.failed=3 maps "3" to
                    // FAILED, and a value of * sets the fallback. Two names with the same value
                    // overwrite each other, and which one wins depends on enumeration order.
                    String exitCodeName = name.substring(name.lastIndexOf('.') + 1);
                    String exitCode = commandLineProperties.getProperty(name).trim();
                    // Upper-casing with Locale.ENGLISH makes the suffix case-insensitive
                    // regardless of the default locale. An unrecognised suffix maps to UNKNOWN.
                    codes.put(exitCode, findExitCode(exitCodeName.toUpperCase(Locale.ENGLISH)));
                    includesExitCodes = true;
                }
            }
            if (includesExitCodes)
            {
                exitCodes = codes;
            }
        }
        return exitCodes;
    }

    private ResultStateEnum findExitCode(String exitCodeName)
    {
        Map<String, ResultStateEnum> defaultCodes = getDefaultExitCodes();
        ResultStateEnum result = defaultCodes.get(exitCodeName);
        return (result != null)? result: ResultStateEnum.UNKNOWN;
    }

    /**
     * Built once and not changed afterwards; its keys are the upper-case state names accepted as
     * exit-code suffixes.
     */
    private Map<String, ResultStateEnum> getDefaultExitCodes()
    {
        if (defaultExitCodes == null)
        {
            defaultExitCodes = new HashMap<>();
            defaultExitCodes.put("PASSED", ResultStateEnum.PASSED);
            defaultExitCodes.put("FAILED", ResultStateEnum.FAILED);
            defaultExitCodes.put("ERROR", ResultStateEnum.ERROR);
            defaultExitCodes.put("INCOMPLETE", ResultStateEnum.INCOMPLETE);
            defaultExitCodes.put("INCONCLUSIVE", ResultStateEnum.INCONCLUSIVE);
            defaultExitCodes.put("BLOCKED", ResultStateEnum.BLOCKED);
            defaultExitCodes.put("PARTIALLY_BLOCKED", ResultStateEnum.PARTIALLY_BLOCKED);
            defaultExitCodes.put("PERMANENTLY_FAILED", ResultStateEnum.PERMANENTLY_FAILED);
            defaultExitCodes.put("DEFERRED", ResultStateEnum.DEFERRED);
            defaultExitCodes.put("INPROGRESS", ResultStateEnum.INPROGRESS);
        }

        return defaultExitCodes;
    }

    /***
     * Returns all non-RQM properties
     * @return
     */
    public Map<String, String> getNonRqmProperties()
    {
        // A new map on each call, empty when no file was loaded. The values are the raw untrimmed
        // strings, unlike those from getProperty.
        Map<String, String> result = new HashMap<>();

        if (commandLineProperties != null)
        {
            Enumeration<?> names = commandLineProperties.propertyNames();
            while (names.hasMoreElements())
            {
                String name = (String)names.nextElement();
                if ((name != null) && !name.startsWith(RQM_PREFIX))
                {
                    result.put(name, (String)commandLineProperties.get(name));
                }
            }
        }

        return result;
    }
}
