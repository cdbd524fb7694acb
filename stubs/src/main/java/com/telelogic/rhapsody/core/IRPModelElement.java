/*
 * Stand-in for the modelling tool's model element type: one element of a model read by
 * RhapsodyInstanceHandler.openProject, with its kind word, stereotype, children and verdict.
 */
package com.telelogic.rhapsody.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A model element of the stand-in model.
 */
public class IRPModelElement {

	final String itsName;
	final IRPModelElement itsOwner;
	/** The kind word of the model file, e.g. TestCase or Package. */
	final String itsKind;
	/** The verdict word of a test case, passed when the model names none. */
	String itsVerdict = "passed";
	final List<IRPModelElement> itsChildren = new ArrayList<>();

	IRPModelElement(String name, IRPModelElement owner, String kind) {
		itsName = name;
		itsOwner = owner;
		itsKind = kind;
		if (owner != null) {
			owner.itsChildren.add(this);
		}
	}

	/** Returns the element's own name. */
	public String getName() {
		return itsName;
	}

	/** Returns the path from the project down to this element, joined with "::". */
	public String getFullPathName() {
		return getPath("::");
	}

	/** Returns the stereotypes: the kind word for the test kinds, none otherwise. */
	public IRPCollection getStereotypes() {
		IRPCollection coll = new IRPCollection();
		if (itsKind.startsWith("Test")) {
			coll.add(new IRPStereotype(itsKind));
		}
		return coll;
	}

	/** Returns the path below the project joined with the given separator. */
	public String getPath(String separator) {
		if (itsOwner == null || itsOwner.itsOwner == null) {
			return itsName;
		}
		return itsOwner.getPath(separator) + separator + itsName;
	}

	/** Returns the kind word of the model file. */
	public String getKind() {
		return itsKind;
	}

	/** Returns the verdict word of a test case. */
	public String getVerdict() {
		return itsVerdict;
	}

	/** Returns the owner, null for the project. */
	public IRPModelElement getOwner() {
		return itsOwner;
	}

	/** Returns this element and all elements below it, depth first. */
	public List<IRPModelElement> getNestedElements() {
		List<IRPModelElement> list = new ArrayList<>();
		list.add(this);
		for (IRPModelElement child : itsChildren) {
			list.addAll(child.getNestedElements());
		}
		return list;
	}

	IRPCollection children(Class<? extends IRPModelElement> type) {
		IRPCollection coll = new IRPCollection();
		for (IRPModelElement child : itsChildren) {
			if (type.isInstance(child)) {
				coll.add(child);
			}
		}
		return coll;
	}
}
