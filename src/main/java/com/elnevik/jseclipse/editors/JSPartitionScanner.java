package com.elnevik.jseclipse.editors;

import com.elnevik.jseclipse.text.IJavaScriptPartitions;

import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordRule;

/**
 * Splits a JavaScript document into the partitions of IJavaScriptPartitions: comments, doc
 * comments, strings and character strings; the rest is default content.
 */
public class JSPartitionScanner extends RuleBasedPartitionScanner implements IJavaScriptPartitions
{
	/** The content types this scanner yields */
	public final static String[] JS_PARTITION_TYPES = new String[] {
		JAVASCRIPT_SINGLE_LINE_COMMENT, JAVASCRIPT_MULTI_LINE_COMMENT, JAVA_DOC,
		JAVASCRIPT_STRING, JAVASCRIPT_CHARACTER
	};

	/**
	 * Matches the empty comment "slash star star slash", which the doc comment rule would
	 * otherwise take as the start of a doc comment running on to the next comment end.
	 */
	private static class EmptyCommentRule extends WordRule implements IPredicateRule
	{
		private IToken fSuccessToken;

		public EmptyCommentRule(IToken successToken)
		{
			super(new IWordDetector()
			{
				public boolean isWordStart(char c)
				{
					return c == '/';
				}

				public boolean isWordPart(char c)
				{
					// Word parts include '/' and '*' so the whole run is read. Any other run, such
					// as the opening of a doc comment, is not in the word table. Since no default
					// token is given, the rule unreads it and returns undefined, and later rules
					// get their turn.
					return c == '*' || c == '/';
				}
			});
			fSuccessToken = successToken;
			addWord("/**/", fSuccessToken);
		}

		public IToken evaluate(ICharacterScanner scanner, boolean resume)
		{
			// Resuming is not supported. The rule always scans from the current position.
			return evaluate(scanner);
		}

		public IToken getSuccessToken()
		{
			return fSuccessToken;
		}
	}

	/**
	 * Every token type created here must appear in JS_PARTITION_TYPES, or the partitioner will not
	 * report it.
	 */
	public JSPartitionScanner()
	{
		IToken singleLine = new Token(JAVASCRIPT_SINGLE_LINE_COMMENT);
		IToken multiLine = new Token(JAVASCRIPT_MULTI_LINE_COMMENT);
		IToken doc = new Token(JAVA_DOC);
		IToken string = new Token(JAVASCRIPT_STRING);
		IToken character = new Token(JAVASCRIPT_CHARACTER);

		// The first rule that matches wins, so the order matters. The empty comment must come
		// before the doc rule, and the doc rule before the plain comment rule, or doc comments
		// would become plain comments. A backslash escapes the quote in strings. The comment rules
		// take no escape, and an unclosed comment runs to the end of the document.
		setPredicateRules(new IPredicateRule[] {
			new EndOfLineRule("//", singleLine),
			new SingleLineRule("\"", "\"", string, '\\'),
			new SingleLineRule("'", "'", character, '\\'),
			new EmptyCommentRule(multiLine),
			new MultiLineRule("/**", "*/", doc, (char) 0, true),
			new MultiLineRule("/*", "*/", multiLine, (char) 0, true)
		});
	}
}
