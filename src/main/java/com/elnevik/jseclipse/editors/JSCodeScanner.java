/*
 * Colours JavaScript code token by token: runs of whitespace go to a whitespace rule,
 * identifier-shaped words are looked up in a fixed keyword list, and any other word or character
 * gets the default-colour token.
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
 * JavaScript code outside comments and strings: keywords in bold in the keyword colour, the rest
 * in the default colour.
 */
public class JSCodeScanner extends RuleBasedScanner
{
	private static String[] fgKeywords = {
		"break", "case", "catch", "continue", "default", "delete", "do", "else", "false",
		"finally", "for", "function", "if", "in", "instanceof", "new", "null", "return",
		"switch", "this", "throw", "true", "try", "typeof", "undefined", "var", "void",
		"while", "with"
	};

	/** Identifiers, '$' and '_' included */
	private static class JSWordDetector implements IWordDetector
	{
		public boolean isWordStart(char c)
		{
			return Character.isJavaIdentifierStart(c);
		}

		public boolean isWordPart(char c)
		{
			return Character.isJavaIdentifierPart(c);
		}
	}

	public JSCodeScanner(JSColorProvider provider)
	{
		// The colours are read from the provider once, here, so these tokens keep them until a new
		// scanner is built.
		IToken keyword = new Token(new TextAttribute(provider.getColor("keywordColor"), null, SWT.BOLD));
		IToken other = new Token(new TextAttribute(provider.getColor("defaultColor")));

		setDefaultReturnToken(other);
		// With `other` as the rule's default token, a word missing from the list, such as
		// "format", comes back whole in the default colour; the "for" inside it is therefore never
		// shown as a keyword.
		WordRule words = new WordRule(new JSWordDetector(), other);
		for (int i = 0; i < fgKeywords.length; i++)
			words.addWord(fgKeywords[i], keyword);

		setRules(new IRule[] {
			new WhitespaceRule(new JSWhitespaceDetector()),
			words
		});
	}
}
