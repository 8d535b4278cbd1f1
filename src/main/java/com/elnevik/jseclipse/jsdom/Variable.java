/*
 * Represents a variable node of type VARIABLE with an optional value. toString shows "x = 5", or
 * only the name when the value is null.
 */
package com.elnevik.jseclipse.jsdom;

import org.eclipse.jface.text.Position;

public class Variable extends JsNode {
	
	private String value;

	public Variable(JsDocNode owner, String text, Position p) {
		super(owner, text, p);
		setType(VARIABLE);
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	public String toString(){
		return text+(value != null ? " = "+value : "");
	}
	
}
