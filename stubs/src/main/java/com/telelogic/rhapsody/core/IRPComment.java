/*
 * Stand-in for the modelling tool's comment type, which carries a test set (kind words TestSet
 * and Comment).
 */
package com.telelogic.rhapsody.core;

/**
 * A comment of the stand-in model.
 */
public class IRPComment extends IRPModelElement {

	IRPComment(String name, IRPModelElement owner, String kind) {
		super(name, owner, kind);
	}
}
