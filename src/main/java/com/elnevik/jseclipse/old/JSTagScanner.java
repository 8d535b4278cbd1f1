/*
 * Rule-based scanner that treats single-line text in double or single quotes, with backslash
 * escapes, as one string token and uses a whitespace rule for runs of blanks. The rules are tried
 * in the order given at each position, and text no rule matches gets the scanner's default token.
 */
package com.elnevik.jseclipse.old;

import com.elnevik.jseclipse.editors.JSColorProvider;
import com.elnevik.jseclipse.editors.JSWhitespaceDetector;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;

public class JSTagScanner extends RuleBasedScanner { 	
	public JSTagScanner(JSColorProvider manager) {
		// A TextAttribute with a null foreground leaves string text in the default colour.
		IToken string =
			new Token(new TextAttribute(null));
	
		setRules(new IRule[] {
			// Add rule for double quotes
			new SingleLineRule("\"", "\"", string, '\\'),
			// Add a rule for single quotes
			new SingleLineRule("'", "'", string, '\\'),
			// Add generic whitespace rule.
			new WhitespaceRule(new JSWhitespaceDetector())
		});

	}

}
