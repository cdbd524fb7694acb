/*
 * Checks how OptionParserNew splits an option string, a test name followed by Key=value pairs, and
 * merges it with the execution variables. Getters take a default that is used when an option is
 * absent. The tests pin down case-insensitive keys, quoted values, the precedence of variables,
 * the two spellings of grab-results-only, a timeout read only from variables, and the refusal of a
 * repeated key.
 */
package com.ibm.rqm.adapter.testconductor.testexecution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The option string and the execution variables that every execution rests on.
 */
class OptionParserNewTest {

	/**
	 * Builds execution variables from alternating keys and values.
	 */
	private static Properties vars(String... pairs) {
		Properties vars = new Properties();
		for (int i = 0; i < pairs.length; i += 2) {
			vars.setProperty(pairs[i], pairs[i + 1]);
		}
		return vars;
	}

	@Test
	void optionStringIsReadWhateverTheCaseWithQuotes() throws Exception {
		// Keys match in any case, and quotes around a value are removed. An option that is left
		// out falls back to the getter's default, as BuildBeforeExecute does here to true.
		OptionParserNew parser = new OptionParserNew("TPkg.TCon hideui=true LANG=\"C++\" Clean=false", null);
		assertEquals("TPkg.TCon", parser.getTestName());
		assertTrue(parser.getOption_HIDEUI(null));
		assertEquals("C++", parser.getOption_LANG());
		assertFalse(parser.getOption_CLEAN(true));
		assertTrue(parser.getOption_BUILDBEFOREEXECUTE(true));
		assertEquals("TPkg.TCon", new OptionParserNew("TPkg.TCon", null).getTestName());
		// LANG= with nothing after it gives an empty string.
		assertEquals("", new OptionParserNew("TPkg.TCon LANG=", null).getOption_LANG());
	}

	@Test
	void executionVariablesWinOverTheOptionString() throws Exception {
		// A variable overrides the same option in the string: Clean=true loses to the variable
		// Clean=false.
		OptionParserNew parser = new OptionParserNew("TPkg.TCon Clean=true BuildBeforeExecute=true",
				vars("Clean", "false", Constants.BUILDBEFOREEXECUTE, "false", "PreBuildWaitTime", "250"));
		assertFalse(parser.getOption_CLEAN(true));
		assertFalse(parser.getOption_BUILDBEFOREEXECUTE(true));
		// Wait times are read as integers, and a wait time never given is null rather than zero.
		assertEquals(250, parser.getPreBuildWaitTime());
		assertNull(parser.getPreUpdateWaitTime());
	}

	@Test
	void grabResultsOnlyPrefersTheFirstSpelling() throws Exception {
		// Either spelling alone is enough, also as a variable. When both appear, GrabResultsOnly
		// wins over OnlyGrabResults.
		assertTrue(new OptionParserNew("T OnlyGrabResults=true", null).getOption_GRABRESULTSONLY(false));
		assertFalse(new OptionParserNew("T GrabResultsOnly=false OnlyGrabResults=true", null).getOption_GRABRESULTSONLY(true));
		assertTrue(new OptionParserNew("T", vars(Constants.ONLYGRABRESULTS, "true")).getOption_GRABRESULTSONLY(false));
	}

	@Test
	void timeoutComesOnlyFromExecutionVariables() throws Exception {
		// Timeout=5 in the string is ignored, so the default 0 comes back. A variable that is not
		// a number also falls back to the default.
		assertEquals(0, new OptionParserNew("T Timeout=5", null).getOption_TIMEOUT(0));
		assertEquals(5, new OptionParserNew("T", vars("Timeout", "5")).getOption_TIMEOUT(0));
		assertEquals(0, new OptionParserNew("T", vars("Timeout", "soon")).getOption_TIMEOUT(0));
	}

	@Test
	void anOptionGivenTwiceIsRefused() {
		// A repeat is caught across case, and the message names the key in upper case with its
		// equals sign.
		Exception e = assertThrows(Exception.class, () -> new OptionParserNew("T Clean=true CLEAN=false", null));
		assertEquals("The option 'CLEAN=' is specified multiple times.", e.getMessage());
	}
}
