/*
 * Stand-in for the modelling tool's collection type, counted from 1.
 */
package com.telelogic.rhapsody.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A collection of model elements, indexed from 1 to getCount().
 */
public class IRPCollection {

	private final List<Object> itsItems = new ArrayList<>();

	void add(Object item) {
		itsItems.add(item);
	}

	/** Returns the number of items. */
	public int getCount() {
		return itsItems.size();
	}

	/** Returns the item at the given index, counted from 1. */
	public Object getItem(int index) {
		return itsItems.get(index - 1);
	}
}
