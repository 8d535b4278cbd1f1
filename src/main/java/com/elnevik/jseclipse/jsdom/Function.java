package com.elnevik.jseclipse.jsdom;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.Position;

/**
 * Function node; it shows its parameters, e.g. "speak(sound)", while its text stays the bare
 * name.
 */
public class Function extends JsNode {

	private List parameters = new ArrayList();

	public Function(JsDocNode owner, String text, Position p) {
		super(owner, text, p);
		setType(FUNCTION);
	}

	public void addParameter(String name) {
		parameters.add(name);
	}

	public String toString() {
		// The parameters are joined by ", " in the order they were added. "speak" with sound and
		// pitch gives "speak(sound, pitch)", and with none gives "speak()".
		StringBuffer sb = new StringBuffer(text).append('(');
		for (int i = 0; i < parameters.size(); i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(parameters.get(i));
		}
		return sb.append(')').toString();
	}
}
