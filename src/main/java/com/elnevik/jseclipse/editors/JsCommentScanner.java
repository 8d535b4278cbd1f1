package com.elnevik.jseclipse.editors;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;

/**
 * Colours a whole partition (a comment, or a string) in the colour of one preference key.
 */
public class JsCommentScanner extends RuleBasedScanner
{
	public JsCommentScanner(JSColorProvider provider, String colorKey)
	{
		// With no rules, every character gets this token, so the whole partition has one colour.
		setDefaultReturnToken(new Token(new TextAttribute(provider.getColor(colorKey))));
	}
}
