package com.elnevik.jseclipse.contentassist;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationPresenter;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;

public class CompletionContextValidator implements IContextInformationValidator, IContextInformationPresenter
{
	protected int fInstallOffset;
	protected IContextInformation fInstallInfo;
	protected ITextViewer fViewer;
	protected boolean isValid = true;
	private StyleRange fStyle;

	public boolean isContextInformationValid(int position)
	{
		// The tip stays valid only at or after the install offset and until updatePresentation
		// marks it invalid.
		if (position < fInstallOffset)
			return false;
		if (isValid == true)
			return true;
		return false;
	}

	public void install(IContextInformation info, ITextViewer viewer, int offset)
	{
		isValid = true;
		fInstallInfo = info;
		fInstallOffset = offset;
		fViewer = viewer;
		
		String dispStr = fInstallInfo.getInformationDisplayString();		
		int pos = dispStr.indexOf(',');
		if(pos == -1)
			pos = dispStr.length();
		// Highlights the first argument: everything up to the first comma, or the whole string if
		// there is none.
		fStyle = new StyleRange(0, pos , viewer.getTextWidget().getDisplay().getSystemColor(SWT.COLOR_RED), null);
	}

	public boolean updatePresentation(int documentPosition, TextPresentation presentation)
	{		
		char ch;
		try
		{
			// A bad offset ends the tip, like typing the closing parenthesis below.
			ch = fViewer.getDocument().getChar(documentPosition - 1);
		}
		catch (BadLocationException e)
		{
			isValid = false;
			return false;
		}
		
		if (ch == ',')
		{
			String dispStr = fInstallInfo.getInformationDisplayString();
			// Moves the highlight past the previous argument and its comma; with "a, b" and style
			// (0,1) the new start is 2. Past the last argument it stays empty at the string end.
			fStyle.start = Math.min(fStyle.start + fStyle.length + 1, dispStr.length());
			
			// The search starts one past the new start, so a comma sitting right at the start is
			// not taken as the end of the argument.
			int pos = dispStr.indexOf(',', fStyle.start + 1);
			if(pos == -1)
				fStyle.length = (dispStr.length() - fStyle.start);
			else
				fStyle.length = pos - fStyle.start;			
		}
		else if (ch == ')')
		{
			isValid = false;
			return false;
		}
		// The popup hands in the same presentation each time; its old range is dropped first.
		presentation.clear();
		presentation.addStyleRange(fStyle);

		return true;
	}
}
