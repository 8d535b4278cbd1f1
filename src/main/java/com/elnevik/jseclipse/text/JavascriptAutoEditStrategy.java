package com.elnevik.jseclipse.text;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;

/**
 * Base javascript auto-indentation strategy
 * 
 */
public abstract class JavascriptAutoEditStrategy implements IAutoEditStrategy {

	/**
	 * Shared, mutable indentation unit; the block strategy and the formatter both append it for
	 * each level.
	 */
	public static String indentString = "\t";

	/**
	 * Return whitespaces string, which is on line start
	 * 
	 * @param doc
	 * @param offset
	 * @return whitespace region in string
	 */
	protected String getWhitespaceStart(IDocument doc, int offset) {
		try {
			IRegion line = doc.getLineInformationOfOffset(offset);
			StringBuffer sb = new StringBuffer();
			int ix = line.getOffset();
			int end = line.getOffset() + line.getLength();
			// Stops at the first non-whitespace character or the line end, so an empty line gives
			// "".
			while (ix < end && Character.isWhitespace(doc.getChar(ix)))
				sb.append(doc.getChar(ix++));
			return sb.toString();
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
		// Returns null when the offset is outside the document; callers append the result
		// directly.
		return null;
	}

}
