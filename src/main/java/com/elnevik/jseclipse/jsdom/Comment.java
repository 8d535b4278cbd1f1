/*
 * Represents a comment as a node whose type is set to COMMENT.
 */
package com.elnevik.jseclipse.jsdom;

import org.eclipse.jface.text.Position;

public class Comment extends JsNode {

	Comment(JsDocNode owner, String text, Position p) {
		super(owner, text, p);
		this.type = COMMENT;
	}

}
