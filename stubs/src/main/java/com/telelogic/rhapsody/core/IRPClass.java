/*
 * Stand-in for the modelling tool's class type (kind words TestContext and Class).
 */
package com.telelogic.rhapsody.core;

/**
 * A class of the stand-in model.
 */
public class IRPClass extends IRPModelElement {

	IRPClass(String name, IRPModelElement owner, String kind) {
		super(name, owner, kind);
	}

	/** Returns the operations of this class. */
	public IRPCollection getOperations() {
		return children(IRPOperation.class);
	}
}
