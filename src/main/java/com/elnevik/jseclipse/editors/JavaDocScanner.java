/*
 * Colours doc comment partitions: whitespace and @tags each have a rule, and all other text falls
 * back to the doc-colour token.
 */
package com.elnevik.jseclipse.editors;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;
import org.eclipse.jface.text.rules.WordRule;
import org.eclipse.swt.SWT;

/**
 * Doc comments: the text in the doc colour, @tags in bold in the tag colour.
 */
public class JavaDocScanner extends RuleBasedScanner
{
	/** A tag is '@' followed by letters */
	private static class TagDetector implements IWordDetector
	{
		public boolean isWordStart(char c)
		{
			return c == '@';
		}

		public boolean isWordPart(char c)
		{
			return Character.isLetter(c);
		}
	}

	public JavaDocScanner(JSColorProvider provider)
	{
		IToken tag = new Token(new TextAttribute(provider.getColor("javadocTagColor"), null, SWT.BOLD));
		IToken other = new Token(new TextAttribute(provider.getColor("javadocColor")));

		setDefaultReturnToken(other);
		setRules(new IRule[] {
			new WhitespaceRule(new JSWhitespaceDetector()),
			new WordRule(new TagDetector(), tag)
		});
	}
}
