/*
 * Stand-in for the modelling tool's project type. The model is a plain text file, one element a
 * line: a kind word, the element's dotted qualified name and, for a test case, an optional
 * verdict, e.g. "TestCase TPkg.TCon.tc_ok failed". The project is named after the file.
 */
package com.telelogic.rhapsody.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The project of the stand-in model, read from its model file.
 */
public class IRPProject extends IRPPackage {

	private final Path itsFile;

	private IRPProject(Path file) {
		super(file.getFileName().toString().replaceFirst("\\.[^.]*$", ""), null, "Project");
		itsFile = file;
	}

	/**
	 * Reads a model file.
	 * 
	 * @throws IOException when the file cannot be read or a line cannot be understood
	 */
	public static IRPProject read(Path file) throws IOException {
		IRPProject project = new IRPProject(file);
		Map<String, IRPModelElement> byName = new HashMap<>();
		List<String> lines = Files.readAllLines(file);
		for (int i = 0; i < lines.size(); i++) {
			String[] words = lines.get(i).trim().split("\\s+");
			if (words[0].isEmpty() || words[0].startsWith("#")) {
				continue;
			}
			String where = file + " line " + (i + 1) + ": ";
			if (words.length < 2 || words.length > 3) {
				throw new IOException(where + "expected a kind, a qualified name and an optional verdict");
			}
			int dot = words[1].lastIndexOf('.');
			IRPModelElement owner = dot < 0 ? project : byName.get(words[1].substring(0, dot));
			if (owner == null) {
				throw new IOException(where + "no element '" + words[1].substring(0, dot) + "' above it");
			}
			String name = words[1].substring(dot + 1);
			IRPModelElement element;
			switch (words[0]) {
			case "TestPackage":
			case "Package":
				element = new IRPPackage(name, owner, words[0]);
				break;
			case "TestContext":
			case "Class":
				element = new IRPClass(name, owner, words[0]);
				break;
			case "TestCase":
			case "Operation":
				element = new IRPOperation(name, owner, words[0]);
				break;
			case "TestSet":
			case "Comment":
				element = new IRPComment(name, owner, words[0]);
				break;
			default:
				throw new IOException(where + "unknown kind '" + words[0] + "'");
			}
			if (words.length == 3) {
				element.itsVerdict = words[2];
			}
			byName.put(words[1], element);
		}
		return project;
	}

	/** Returns the model file. */
	public Path getFile() {
		return itsFile;
	}

	/** Saves the project; the stand-in model is only read, so there is nothing to write. */
	public void save() {
	}
}
