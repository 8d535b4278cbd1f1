/*
 * Represents an error node; its type stays at the default 0.
 */
package com.elnevik.jseclipse.jsdom;

import org.eclipse.jface.text.Position;

public class Error extends JsNode {
	
	Error(JsDocNode owner, String text, Position p) {
		super(owner, text, p);
	}
}
