package com.elnevik.jseclipse.library;

import org.eclipse.swt.graphics.Image;

/**
 * What a completion proposal reads from a library entry: an item or a child library.
 */
public interface LibraryNode {
	/** The text inserted; a method ends with "()". */
	public String getReplacement();

	/** The proposal's label; with owner, the name of the library holding it is appended. */
	public String getDisplay(boolean owner);

	/** The argument list shown as context information, or null when there is none. */
	public String getContextDisplay();

	/**
	 * Library always answers false.
	 */
	public boolean isMethod();

	public Image getImage();

	public String getAdditionalInfo();
}
