/*
 * Stand-in for the modelling tool's package type (kind words TestPackage and Package).
 */
package com.telelogic.rhapsody.core;

/**
 * A package of the stand-in model.
 */
public class IRPPackage extends IRPModelElement {

	IRPPackage(String name, IRPModelElement owner, String kind) {
		super(name, owner, kind);
	}

	/** Returns the packages directly inside this one. */
	public IRPCollection getPackages() {
		return children(IRPPackage.class);
	}

	/** Returns the classes directly inside this package. */
	public IRPCollection getClasses() {
		return children(IRPClass.class);
	}
}
