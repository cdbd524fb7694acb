/*
 * Stand-in for the test-conductor plug-in API's kinds of test element.
 */
package com.btces.rhapsody.pluginapi.enhanced;

import com.telelogic.rhapsody.core.IRPModelElement;

/**
 * The kind of a test element, given by its stereotype.
 */
public enum TTestElementKind {
	TESTCASE, TESTCONTEXT, TESTPACKAGE, TESTSET;

	/** Returns the kind of the element, or null when it is no test element. */
	public static TTestElementKind resolve(IRPModelElement element) {
		switch (element.getKind()) {
		case "TestCase":
			return TESTCASE;
		case "TestContext":
			return TESTCONTEXT;
		case "TestPackage":
			return TESTPACKAGE;
		case "TestSet":
			return TESTSET;
		default:
			return null;
		}
	}
}
