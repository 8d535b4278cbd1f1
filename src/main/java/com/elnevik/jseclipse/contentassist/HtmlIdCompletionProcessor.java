/*
 * Proposes HTML element ids while the caret is inside the quoted argument of getElementById(...)
 * or $(...). getHtmlContext extracts the typed prefix, and getHtmlCompletions queries the
 * HtmlLibraryManager entry for the edited file's project and drops duplicates.
 * computeCompletionProposals then sorts the result by display string. The context-information
 * methods all return null.
 */
package com.elnevik.jseclipse.contentassist;

import com.elnevik.jseclipse.library.HtmlLibraryManager;
import com.elnevik.jseclipse.library.LibraryItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;

public class HtmlIdCompletionProcessor implements IContentAssistProcessor
{
	/**
	 * Holds the replacement strings already proposed; it is cleared at the start of each
	 * getHtmlCompletions call.
	 */
	private HashMap tester = new HashMap();

	//returns the typed id prefix if the cursor is inside getElementById(...) or $(...), else null
	private String getHtmlContext(String source, int loc)
	{
		if (loc == 0)
			return null;

		int mark = loc;
		int i = mark - 1;
		//eat from cursor position back to quote
		for (; (i >= 0 && Character.isJavaIdentifierPart(source.charAt(i))); i--);
		// For `.getElementById("ab` with loc after b, i stops on the quote and rest is "ab".
		String rest;
		if ((i + 1) == loc)
			rest = "";
		else
			rest = source.substring(i + 1, loc);

		// Skips exactly two characters, the quote and the parenthesis, so `$( "a` yields an empty
		// prev and returns null.
		i -= 2;
		mark = i;
		for (; (i >= 0 && (Character.isJavaIdentifierPart(source.charAt(i)) || '$' == source.charAt(i))); i--);// eat the function name before the parenthesis
		if (i < 0)
			return null;

		String prev = source.substring(i + 1, mark + 1);

		if (!prev.equals("getElementById") && !prev.equals("$"))// allow for jQuery function
			return null;

		if ((i + 1) == loc)//allow for empty quotes
			return "";

		return rest;
	}

	//creates unsorted list of substitutions
	private ICompletionProposal[] getHtmlCompletions(String source, int loc)
	{
		String rest = getHtmlContext(source, loc);
		if (rest == null)
			return null;

		// The project comes from the active editor, not the viewer; a non-file input yields an
		// empty array.
		IWorkbenchWindow dwindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = dwindow.getActivePage();
		IEditorInput iei = page.getActiveEditor().getEditorInput();
		if (!(iei instanceof FileEditorInput))
			return new ICompletionProposal[0];
		FileEditorInput fei = (FileEditorInput) iei;
		IFile file = fei.getFile(); //the file being edited
		// Cutting this many characters off each owner's path gives the path shown as the
		// proposal's extra information.
		int starter = file.getProject().getLocation().toString().length();

		String title = page.getActiveEditor().getTitle();

		//get the library manager
		HtmlLibraryManager manager = HtmlLibraryManager.getInstance();

		//pick out stuff for this project
		ArrayList proposals = manager.getProject(file.getProject().getName()).get(null, //
			new String[] { title, rest }, //
			true);

		if (proposals == null)
			return null;

		List result = new ArrayList();
		LibraryItem li = null;
		tester.clear();
		for (int i = 0; i < proposals.size(); i++)
		{
			li = (LibraryItem) proposals.get(i);
			// Inserts only the untyped rest at loc and puts the caret after it: "abc" with rest
			// "ab" inserts "c".
			String repl = li.getReplacement().substring(rest.length());
			String path = li.getFileOwner().getPath().substring(starter);
			// The first item for each repl wins, even if later ones differ in display or path.
			if (tester.containsKey(repl))//skip duplicates
				;
			else
			{
				int cursorPosition = repl.length();
				result.add(new CompletionProposal(repl, loc, 0, cursorPosition, null, li.getDisplay(false), null, path));
			}
			tester.put(repl, "");
		}

		ICompletionProposal[] ret = new ICompletionProposal[result.size()];
		result.toArray(ret);
		return ret;
	}

	public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int loc)
	{
		String source = viewer.getDocument().get();
		ICompletionProposal[] result = getHtmlCompletions(source, loc);
		if (result == null)
			return null;

		// Uses String.compareTo, so uppercase display strings sort before lowercase ones.
		Arrays.sort(result, new ICPcompare());

		return result;
	}

	private class ICPcompare implements Comparator
	{
		public int compare(Object arg0, Object arg1)
		{
			ICompletionProposal o1 = (ICompletionProposal) arg0;
			ICompletionProposal o2 = (ICompletionProposal) arg1;

			return o1.getDisplayString().compareTo(o2.getDisplayString());
		}
	}

	public IContextInformation[] computeContextInformation(ITextViewer v, int p)
	{
		return null;
	}

	public char[] getCompletionProposalAutoActivationCharacters()
	{
		// Typing a quote right after the parenthesis triggers assist, and getHtmlContext then
		// returns the empty prefix.
		return new char[] { '"', '\'' };
	}

	public char[] getContextInformationAutoActivationCharacters()
	{
		return null;
	}

	public String getErrorMessage()
	{
		return null;
	}

	public IContextInformationValidator getContextInformationValidator()
	{
		return null;
	}
}
