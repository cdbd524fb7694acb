/*
 * Checked exception thrown by the Rhapsody test importer when the application, project or a
 * stereotype lookup fails; its three constructors pass message and cause straight to Exception.
 */
package com.ibm.rqm.adapter.testconductor.testexecution;

/**
 * Generic Exception.
 * 
 *
 */
public class ERhapsodyTestImporterException extends Exception {

	private static final long serialVersionUID = 1556751722408086815L;

	/**
	 * @see Exception#Exception(String, Throwable)
	 */
	public ERhapsodyTestImporterException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @see Exception#Exception(Throwable)
	 */
	public ERhapsodyTestImporterException(Throwable cause) {
		super(cause);
	}

	/**
	 * @see Exception#Exception(String)
	 */
	public ERhapsodyTestImporterException(String message) {
		super(message);
	}
}
