/*
 * Finds the bracket that pairs with the character just before a caret offset, and either returns
 * its offset (getPair) or moves the caret or selection to it in a viewer (performe). Both entry
 * points first run isLeftBracket and then isRightBracket, which set the shared BRACKET, OP_BRACKET
 * and direction fields. getPositionForOtherMatch then scans using those fields and fDocument, so
 * both must be set before it runs.
 */
package com.elnevik.jseclipse.actions.utils;

import com.elnevik.jseclipse.text.TextUtilities;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;

public class GotoMatchingBracket
{
	private char OP_BRACKET = ' ';
	private char BRACKET = ' ';
	private int direction = 0;
	private IDocument fDocument;

	/**
	 * Returns -1 when pos is 0, when the character before pos is no bracket, or when no match
	 * exists.
	 */
	public int getPair(IDocument doc, int pos)
	{
		if (pos == 0)
			return -1;
		String source = doc.get();
		char at = source.charAt(pos - 1);
		direction = isLeftBracket(at);
		if (direction == 0)
			direction = isRightBracket(at);
		if (direction == 0)
			return -1;
		fDocument = doc;
		return getPositionForOtherMatch(source, pos);
	}

	public void performe(boolean select, ITextViewer fTextViewer)
	{
		fDocument = fTextViewer.getDocument();
		int start 	= fTextViewer.getSelectedRange().x;
		int offset 	= fTextViewer.getSelectedRange().y;
		// Acts only on an empty selection that is not at the document start, because the bracket
		// is read at start - 1.
		if(offset != 0 || start == 0)
			return;
		
		String source = fDocument.get();

		char at = source.charAt(start - 1);

		direction = isLeftBracket(at);
		if (direction == 0)
			direction = isRightBracket(at);
		if (direction == 0)
			return;

		int otherEnd = getPositionForOtherMatch(source, start);
		if (otherEnd == -1)
			return;
		
		// Orders the range so the selection always runs from the lower offset to the higher one,
		// whichever way the search went, with both brackets inside it.
		int ss = (direction < 0) ? otherEnd : start - 1;
		int se = (direction < 0) ? start : otherEnd + 1;
		
		if (select == false)
		{
			// Without select, the caret lands just past the other bracket: past the closer for a
			// left bracket, past the opener for a right one.
			fTextViewer.setSelectedRange(otherEnd + 1, 0);
			fTextViewer.revealRange(otherEnd + 1, 0);
		}
		else
		{
			fTextViewer.setSelectedRange(ss, (se - ss));
			fTextViewer.revealRange(ss, (se - ss));
		}
	}

	private int getPositionForOtherMatch(String source, int pos)
	{
		// For "(a)", pos 1 scans index 1 and returns 2, while pos 3 scans indexes 1 and 0 and
		// returns 0.
		int imax = (direction > 0) ? source.length() - 1 : 0;
		int increment = direction;
		int dblCount = 0;
		int i = (direction > 0) ? pos : pos - 2;//skip the bracket itself
		for (; (ok(i, imax)); i += increment)
		{
			// Same-kind brackets nest: in "((a))" from pos 1, index 1 raises dblCount, index 3
			// lowers it, and index 4 is returned.
			if (source.charAt(i) == BRACKET && TextUtilities.isPartition(fDocument, i, IDocument.DEFAULT_CONTENT_TYPE))
				dblCount++;
			else if (source.charAt(i) == OP_BRACKET && TextUtilities.isPartition(fDocument, i, IDocument.DEFAULT_CONTENT_TYPE))
			{
				if (dblCount > 0)
					dblCount--;
				else
					return i;
			}
		}
		return -1;
	}

	private boolean ok(int i, int imax)
	{
		if (direction > 0)
		{
			if (i <= imax)
				return true;
			else
				return false;
		}
		else
		{
			if (i >= imax)
				return true;
			else
				return false;
		}
	}

	private int isLeftBracket(char c)
	{
		switch (c)
		{
		// Besides returning 1, this sets the shared fields; for a non-bracket both fields are left
		// unchanged.
		case '(':
			BRACKET = '(';
			OP_BRACKET = ')';
			return 1;

		case '{':
			BRACKET = '{';
			OP_BRACKET = '}';
			return 1;

		case '[':
			BRACKET = '[';
			OP_BRACKET = ']';
			return 1;
		}
		return 0;
	}

	private int isRightBracket(char c)
	{
		switch (c)
		{
		case ')':
			BRACKET = ')';
			OP_BRACKET = '(';
			return -1;

		case '}':
			BRACKET = '}';
			OP_BRACKET = '{';
			return -1;

		case ']':
			BRACKET = ']';
			OP_BRACKET = '[';
			return -1;
		}
		return 0;
	}
}
