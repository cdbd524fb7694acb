/*
 * Walks the active Rhapsody project and lists its test packages, test contexts and test cases as
 * strings of the form name&&full path&&kind. Elements are picked by stereotype name. The walk
 * starts at the project and descends depth-first only into subpackages stereotyped TestPackage,
 * and for each class stereotyped TestContext it lists the operations stereotyped TestCase. Within
 * each package, its qualifying subpackages and their contents come before its qualifying classes.
 */
package com.ibm.rqm.adapter.testconductor.testexecution;

import com.telelogic.rhapsody.core.IRPApplication;
import com.telelogic.rhapsody.core.IRPClass;
import com.telelogic.rhapsody.core.IRPCollection;
import com.telelogic.rhapsody.core.IRPModelElement;
import com.telelogic.rhapsody.core.IRPOperation;
import com.telelogic.rhapsody.core.IRPPackage;
import com.telelogic.rhapsody.core.IRPProject;
import com.telelogic.rhapsody.core.IRPStereotype;
import com.telelogic.rhapsody.core.RhapsodyAppServer;

import java.util.LinkedList;
import java.util.List;

/**
 * This class exports Test Packages, Contexts and Cases to a text string list
 * handling.
 * 
 *
 */
public class RhapsodyTestImporter {

	/**
	 * Fails with ERhapsodyTestImporterException when no Rhapsody application is running or it has
	 * no active project; the project itself is searched as the root package but is not listed.
	 */
	public List<String> getTestElementsOfActiveProject() throws ERhapsodyTestImporterException {
		IRPApplication app = RhapsodyAppServer.getActiveRhapsodyApplication();

		if (app == null) {
			throw new ERhapsodyTestImporterException("Could not resolve test elements, "
					+ "failed to resolve Rhapsody application.");
		}

		IRPProject proj = app.activeProject();
		if (proj == null) {
			throw new ERhapsodyTestImporterException("Could not resolve test elements, "
					+ "failed to resolve active Rhapsody project.");
		}

		return getTestElementsOfTestPackage(proj);
	}

	private List<String> getTestElementsOfTestPackage(IRPPackage pkg) throws ERhapsodyTestImporterException {
		List<String> listElements = new LinkedList<String>();

		// adding subpackages
		IRPCollection collPackages = pkg.getPackages();

		// Rhapsody collections are 1-based, so the index runs from 1 through getCount inclusive. A
		// subpackage without the TestPackage stereotype is skipped together with everything below
		// it.
		for (int nCountPackages = 1; nCountPackages <= collPackages.getCount(); nCountPackages++) {
			IRPPackage subpkg = (IRPPackage) collPackages.getItem(nCountPackages);
			if (hasStereotypeX(subpkg, "TestPackage")) {
				listElements.add(subpkg.getName() + "&&" + subpkg.getFullPathName() + "&&TestPackage");
				listElements.addAll(getTestElementsOfTestPackage(subpkg));
			}
		}

		// adding test classes
		IRPCollection collClasses = pkg.getClasses();

		for (int nCountClasses = 1; nCountClasses <= collClasses.getCount(); nCountClasses++) {
			IRPClass subclass = (IRPClass) collClasses.getItem(nCountClasses);
			if (hasStereotypeX(subclass, "TestContext")) {
				listElements.add(subclass.getName() + "&&" + subclass.getFullPathName() + "&&TestContext");
				listElements.addAll(getTestElementsOfTestContext(subclass));
			}
		}

		return listElements;
	}

	private List<String> getTestElementsOfTestContext(IRPClass tcon) throws ERhapsodyTestImporterException {
		List<String> listElements = new LinkedList<String>();

		// adding test cases
		IRPCollection collOperations = tcon.getOperations();

		for (int nCountOperations = 1; nCountOperations <= collOperations.getCount(); nCountOperations++) {
			IRPOperation testcase = (IRPOperation) collOperations.getItem(nCountOperations);
			if (hasStereotypeX(testcase, "TestCase")) {
				// Operation paths get a trailing "()", e.g. test case t yields
				// "t&&<path>()&&TestCase".
				listElements.add(testcase.getName() + "&&" + testcase.getFullPathName() + "()&&TestCase");
			}
		}
		return listElements;
	}

	private boolean hasStereotypeX(IRPModelElement me, String sStereotypeName) throws ERhapsodyTestImporterException {
		try {
			IRPStereotype stereotype = null;

			IRPCollection coll = me.getStereotypes();

			int nCount = coll.getCount();

			for (int nIndex = 1; nIndex <= nCount; nIndex++) {
				stereotype = (IRPStereotype) coll.getItem(nIndex);

				// Names must match exactly, including case.
				if (stereotype.getName().compareTo(sStereotypeName) == 0) {
					return true;
				}
			}

			return false;
		} catch (Exception e) {
			// Any failure while reading stereotypes is rethrown with only the original exception's
			// text in the message, not as its cause.
			throw new ERhapsodyTestImporterException("Unexpected Exception occured: " + e.toString());
		}
	}
}
