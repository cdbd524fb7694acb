/*
 * Stand-in for the modelling tool's stereotype type.
 */
package com.telelogic.rhapsody.core;

/**
 * A stereotype of the stand-in model.
 */
public class IRPStereotype extends IRPModelElement {

	IRPStereotype(String name) {
		super(name, null, "Stereotype");
	}
}
