/*
 * Stand-in for the modelling tool's operation type (kind words TestCase and Operation).
 */
package com.telelogic.rhapsody.core;

/**
 * An operation of the stand-in model.
 */
public class IRPOperation extends IRPModelElement {

	IRPOperation(String name, IRPModelElement owner, String kind) {
		super(name, owner, kind);
	}
}
