/*
 * Stand-in for the test-conductor plug-in API's test element: a test case, context, package or
 * set of the active model, found by its dotted qualified name.
 */
package com.btces.rhapsody.pluginapi.enhanced;

import com.btces.rhapsody.pluginapi.APIException;
import com.telelogic.rhapsody.core.IRPApplication;
import com.telelogic.rhapsody.core.IRPModelElement;
import com.telelogic.rhapsody.core.IRPPackage;
import com.telelogic.rhapsody.core.IRPProject;
import com.telelogic.rhapsody.core.RhapsodyAppServer;

/**
 * A test element of the active model.
 */
public class TestElement {

	private final IRPModelElement itsIRP;
	private final TTestElementKind itsKind;

	private TestElement(IRPModelElement element, TTestElementKind kind) {
		itsIRP = element;
		itsKind = kind;
	}

	/**
	 * Finds the test element of the active model with the given dotted qualified name.
	 * 
	 * @throws APIException when no model is active, or the name is unknown or no test element
	 */
	public static TestElement getTestElementForQualifiedName(String name) throws APIException {
		IRPApplication app = RhapsodyAppServer.getActiveRhapsodyApplication();
		IRPProject project = (app != null) ? app.activeProject() : null;
		if (project == null) {
			throw new APIException("No model is open.");
		}
		for (IRPModelElement element : project.getNestedElements()) {
			if (element != project && element.getPath(".").equals(name)) {
				TTestElementKind kind = TTestElementKind.resolve(element);
				if (kind == null) {
					throw new APIException("'" + name + "' is no test element.");
				}
				return new TestElement(element, kind);
			}
		}
		throw new APIException("No element '" + name + "' in the model.");
	}

	/** Returns the nearest test package that holds the element, or the element itself. */
	static IRPPackage testPackageOf(IRPModelElement element) {
		IRPModelElement owner = element;
		while (owner != null && TTestElementKind.resolve(owner) != TTestElementKind.TESTPACKAGE) {
			owner = owner.getOwner();
		}
		return (IRPPackage) owner;
	}

	/** Returns the kind of the element. */
	public TTestElementKind getItsKind() {
		return itsKind;
	}

	/** Returns the model element. */
	public IRPModelElement getItsIRP() {
		return itsIRP;
	}

	/** Returns the nearest test package that holds the element, or the element itself. */
	public IRPPackage getItsTestPackage() {
		return testPackageOf(itsIRP);
	}

	/** Returns the dotted qualified name. */
	public String getQualifiedName() {
		return itsIRP.getPath(".");
	}
}
