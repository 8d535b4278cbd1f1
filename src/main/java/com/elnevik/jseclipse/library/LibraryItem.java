package com.elnevik.jseclipse.library;

import com.elnevik.jseclipse.util.JsPluginImages;

import org.eclipse.swt.graphics.Image;

/**
 * One member of a library: a method (replacement "name()", display "name(args)") or a property.
 */
public class LibraryItem implements LibraryNode {
	private String replacement;
	private String display;
	private int location;
	private String additionalInfo;
	private Library parent;
	private Library.LibraryFile fileOwner;

	public LibraryItem() {
	}

	public LibraryItem(Library parent) {
		this.parent = parent;
	}

	public String getReplacement() {
		return replacement;
	}

	public void setReplacement(String replacement) {
		this.replacement = replacement;
	}

	public String getDisplay() {
		return display;
	}

	public String getDisplay(boolean owner) {
		// With owner and a named parent, "bark()" becomes "bark() - A.B". Items directly under the
		// project root get no suffix.
		if (owner && parent != null && parent.getPrefix() != null)
			return display + " - " + parent.getLibraryAbsoluteName();
		return display;
	}

	public void setDisplay(String display) {
		this.display = display;
	}

	/**
	 * The text between the parentheses of the display, null for a property or an empty list.
	 */
	public String getContextDisplay() {
		int start = display.indexOf('(');
		int end = display.lastIndexOf(')');
		// "f()" and a display without ')' give null, and "f(a, b)" gives "a, b".
		if (start == -1 || end <= start + 1)
			return null;
		return display.substring(start + 1, end);
	}

	public boolean isMethod() {
		// replacement must be set. A method is recognised only by a trailing ")".
		return replacement.endsWith(")");
	}

	public Image getImage() {
		return JsPluginImages.get(isMethod() ? "function.gif" : "var.gif");
	}

	public int getLocation() {
		return location;
	}

	public void setLocation(int location) {
		this.location = location;
	}

	public String getAdditionalInfo() {
		return additionalInfo;
	}

	public void setAdditionalInfo(String additionalInfo) {
		this.additionalInfo = additionalInfo;
	}

	public Library getParent() {
		return parent;
	}

	public void setParent(Library parent) {
		this.parent = parent;
	}

	public Library.LibraryFile getFileOwner() {
		return fileOwner;
	}

	void setFileOwner(Library.LibraryFile fileOwner) {
		this.fileOwner = fileOwner;
	}

	/** The name the typed start is matched against: the replacement without "()". */
	String getName() {
		// "bark()" and "bark(x)" both give "bark", and "size" stays "size".
		int ix = replacement.indexOf('(');
		return ix == -1 ? replacement : replacement.substring(0, ix);
	}
}
