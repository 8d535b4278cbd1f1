package com.elnevik.jseclipse.text;

import com.elnevik.core.structures.IntQueue;

import java.util.Map;

import org.eclipse.text.edits.ReplaceEdit;
import org.eclipse.text.edits.TextEdit;

/**
 * JavaScript documents formatter
 * 
 */
public class CodeFormatter {

	/**
	 * Kinds of entries kept in tokenQueue to track line ends, parentheses and blocks.
	 */
	private static int TOKEN_EOL = 0;
	private static int TOKEN_EXPR = 1;
	private static int TOKEN_BLOCK = 2;

	// Buffer with output content
	private StringBuffer content;
	// Source char buffer, to have a fast O(1) access
	private char[] buf;
	// Left margin (current indentation)
	private int leftMargin = 0;
	// Current buffer index
	private int cnt = 0;
	// Current char
	private char ch = (char) 0;

	private IntQueue tokenQueue;

	private String lineDelimiter;

	/**
	 * Format JavaScript source
	 * 
	 * @param source
	 * @param offset
	 * @param length
	 * @param indentationLevel
	 * @param lineDelimiter
	 * @param options
	 * @return edit replacing the whole source with the formatted code
	 */
	public TextEdit format(String source, int offset, int length, int indentationLevel,
			String lineDelimiter, Map options) {
		this.lineDelimiter = lineDelimiter;
		content = new StringBuffer();
		// The whole source is formatted and replaced; offset, length, indentationLevel and options
		// play no part.
		String res = format(source);
		return new ReplaceEdit(0, source.length(), res);
	}

	/**
	 * Format JavaScript code
	 * 
	 * @param code
	 *            Original source code
	 * @return re-formatted code
	 */
	public String format(String code) {
		tokenQueue = new IntQueue(32);
		// Reading starts at index 1 because ch already holds buf[0].
		cnt = 1;
		leftMargin = 0;
		// Trailing line ends become two; the buffer drops the last and the one held in ch at
		// the end is never written, so every character of the code is formatted once.
		code = code.replaceFirst("[\\r\\n]*$", "\n\n");
		buf = new char[code.length() - 1];
		code.getChars(0, code.length() - 1, buf, 0);
		ch = buf[0];
		parse();
		return content.toString();
	}

	/**
	 * Parse document run
	 */
	private void parse() {
		processLineStart();
		while (!isEOF()) {
			switch (ch) {
			case '\n':
			case '\r':
				processLineEnd();
				break;
			case '/':
				processSlash();
				break;
			case '{':
				processBlockStart();
				break;
			case '}':
				processBlockEnd();
				break;
			case '(':
				processExpressionStart();
				break;
			case ')':
				processExpressionEnd();
				break;
			case ';':
				processSemicolon();
				break;
			case '\'':
			case '"':
				processString();
				next();
				break;
			default:
				next();
			}
		}
		// Closes with a line end and a final delimiter after the last character.
		processLineEnd();
		insertNewLine();
	}

	/**
	 * Process start of block
	 * 
	 */
	private void processBlockStart() {
		boolean newLineBefore = true;
		boolean newLineAfter = true;
		// A "{" not at the start of a line is moved onto its own line at the current margin.
		if (newLineBefore) {
			int token = tokenQueue.peek();
			if (token != TOKEN_EOL) {
				insertNewLine();
				insertLineStart();
			} else
				tokenQueue.pop();
		}
		next();
		increaseMargin();
		if (newLineAfter) {
			// ch is the character right after the "{" just written; next() has already moved it there.
			if (!isEOL(ch)) {
				insertNewLine();
				processLineStart();
			}
		}
		tokenQueue.push(TOKEN_BLOCK);
	}

	/**
	 * Process end of block
	 */
	private void processBlockEnd() {
		// Check for corresponding start block token, on same line
		if (tokenQueue.peek() == TOKEN_BLOCK) {
			tokenQueue.pop();
		}
		boolean newLine = true;
		if (newLine) {
			insertNewLine();
			decreaseMargin();
			insertLineStart();
			next();
			insertNewLine();
			processLineStart();
		} else {
			decreaseMargin();
			next();
		}
	}

	/**
	 * Process string
	 * 
	 */
	private void processString() {
		char start = ch;
		boolean esc = false;
		// Copies up to the matching quote, with a backslash escaping the following character; the
		// closing quote is written by the caller.
		while (cnt < buf.length) {
			next();
			if (!esc) {
				if (ch == '\\') {
					esc = true;
				} else if (ch == start) {
					break;
				}
			} else {
				esc = false;
			}
		}
	}

	/**
	 * Process start of expression
	 * 
	 */
	private void processExpressionStart() {
		tokenQueue.push(TOKEN_EXPR);
		next();
	}

	/**
	 * Process end of expression
	 * 
	 */
	private void processExpressionEnd() {
		if (tokenQueue.peek() == TOKEN_EXPR) {
			tokenQueue.pop();
		}
		next();
	}

	/**
	 * Process semicolon
	 * 
	 */
	private void processSemicolon() {
		next();
		if (!isEOL(ch)) {
			// Inside parentheses, as in a for header, a semicolon does not break the line.
			if (tokenQueue.peek() != TOKEN_EXPR) {
				insertNewLine();
				processLineStart();
			}
		}
	}

	/**
	 * Process start of line
	 * 
	 */
	private void processLineStart() {
		if (tokenQueue.peek() == TOKEN_EOL) {
			tokenQueue.pop();
		}
		// Trim leading whitespaces
		while ((ch == ' ' || ch == '\t') && cnt < buf.length) {
			skip();
		}
		// A line starting with "}" is outdented before it is written.
		if (ch == '}') {
			if (tokenQueue.peek() == TOKEN_BLOCK) {
				tokenQueue.pop();
			}
			decreaseMargin();
			insertLineStart();
			next();
		} else {
			insertLineStart();
		}
	}

	/**
	 * Process end of line
	 * 
	 */
	private void processLineEnd() {
		tokenQueue.push(TOKEN_EOL);
		// Copy consecutive line feeds
		while ((ch == '\r' || ch == '\n') && cnt < buf.length) {
			next();
		}
		processLineStart();
	}

	/**
	 * Process slash char
	 * 
	 */
	private void processSlash() {
		// Passes the slash through unchanged; comments and regular expressions get no special
		// handling.
		next();
	}

	/**
	 * Insert newline
	 * 
	 */
	private void insertNewLine() {
		content.append(lineDelimiter);
	}

	/**
	 * Insert indentation
	 * 
	 */
	private void insertLineStart() {
		for (int i = 0; i < leftMargin; i++) {
			content.append(JavascriptAutoEditStrategy.indentString);
		}
	}

	/**
	 * Proceed to next char
	 * 
	 */
	private void next() {
		content.append(ch);
		skip();
	}

	/**
	 * Just proceed without appending output
	 * 
	 */
	private void skip() {
		if (!isEOF()) {
			ch = buf[cnt++];
		}
	}

	/**
	 * Increase current margin
	 * 
	 */
	private void increaseMargin() {
		leftMargin++;
	}

	/**
	 * Decrease current margin
	 * 
	 */
	private void decreaseMargin() {
		leftMargin--;
		// The margin never drops below zero, so a stray "}" cannot make a negative indentation.
		leftMargin = (leftMargin < 0) ? 0 : leftMargin;
	}

	/**
	 * Is document end reached?
	 * 
	 * @return <b>true</b> if current position is the end of document
	 */
	private boolean isEOF() {
		if (cnt == buf.length)
			return true;
		return false;
	}

	private boolean isEOL(char chr) {
		// Checks the current character ch, not the argument.
		if (ch == '\r' || ch == '\n')
			return true;
		else
			return false;
	}

}
