/*
 * Checked exception with the four usual Exception constructors; it holds nothing beyond a message
 * and cause.
 */
package com.elnevik.jseclipse.library;

public class LibraryVersionException extends Exception {

	public LibraryVersionException() {
		super();
	}
	public LibraryVersionException(String message) {
		super(message);
	}
	public LibraryVersionException(String message, Throwable cause) {
		super(message, cause);
	}
	public LibraryVersionException(Throwable cause) {
		super(cause);
	}
	
	private static final long serialVersionUID = 6884241154264540246L;

}
