package com.elnevik.jseclipse.editors;

import org.eclipse.jface.text.rules.IWhitespaceDetector;

/**
 * Whitespace of JavaScript code: spaces, tabs and line ends.
 */
public class JSWhitespaceDetector implements IWhitespaceDetector
{
	public boolean isWhitespace(char c)
	{
		// This is also true for form feeds, and false for the non-breaking space.
		return Character.isWhitespace(c);
	}
}
