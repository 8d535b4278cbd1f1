/*
 * Single shared instance that turns library entries for a dotted name path into proposals.
 * getCompletionsFor looks the path up in the named project, with the global project passed along,
 * and again in the global project alone. It merges both results and drops repeated replacement
 * strings. It returns null when neither lookup finds anything, which callers test for.
 */
package com.elnevik.jseclipse.contentassist;

import com.elnevik.jseclipse.library.JsLibraryManager;
import com.elnevik.jseclipse.library.LibraryNode;
import com.elnevik.jseclipse.library.LibraryProject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ContextInformation;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;

public class JSStaticCompletions {
	private JsLibraryManager libraryManager;
	/**
	 * Replacement strings already proposed in the current call; cleared at its start and shared by
	 * every caller of the single instance.
	 */
	private HashMap tester = new HashMap();
	private static JSStaticCompletions instance = new JSStaticCompletions();
	private JSStaticCompletions() {
		libraryManager = JsLibraryManager.getInstance();
	}
	public static JSStaticCompletions getInstance() {
		return instance;
	}
	public ICompletionProposal[] getCompletionsFor(String projectName, String [] prefixPath, int offset) {
		
		ICompletionProposal [] ret;

		String rest = prefixPath[prefixPath.length-1];
		tester.clear();

		LibraryProject project = libraryManager.getProject(projectName);
	    ArrayList proposals = new ArrayList();
	    ArrayList temp = project.get(libraryManager.getGlobalProject(), prefixPath , true);
	    if(temp != null) {
	    	proposals.addAll(temp);
	    }
	    int ln = prefixPath.length;
	    // the global lookup only uses the last two path segments
	    if(ln > 2) {
	    	// E.g. {"a","b","c"} is looked up globally as {"b","c"}.
	    	String [] staticPrefixPath = new String[2];
	    	staticPrefixPath[0] = prefixPath[ln - 2];
	    	staticPrefixPath[1] = prefixPath[ln - 1];
	    	temp = libraryManager.getGlobalProject().get(null, staticPrefixPath, true);
	    } else {
	    	temp = libraryManager.getGlobalProject().get(null, prefixPath, true);
	    }
	    if(temp != null) {
	    	proposals.addAll(temp);
	    }
	    if(proposals.size() == 0) {
	    	return null;
	    }
		List result = new ArrayList();
	    LibraryNode li = null;
	    for(int i=0;i<proposals.size();i++) {
	    	li = (LibraryNode)proposals.get(i);
	    	String repl = li.getReplacement();
	    	if(!tester.containsKey(repl)) {
    	    	String display = li.getContextDisplay();
		    	IContextInformation ci = null;
		    	if(display != null) {
			    	ci = new ContextInformation(display, display);
		    	}
		    	int cursorPosition = repl.length();
		    	if(li.isMethod()) {
		    		cursorPosition--;
		    	}
	    		// The proposal replaces only the typed last segment: it starts rest.length()
	    		// characters before offset, e.g. rest "le" at offset 20 gives start 18 and length
	    		// 2. Methods place the caret one character before the end of the replacement.
	    		result.add(new CompletionProposal(repl, offset - rest.length(), rest.length(), cursorPosition, li.getImage(), li.getDisplay(true), ci, li.getAdditionalInfo()));
	        	tester.put(repl, "");
	    	}
	    }
		ret = new ICompletionProposal[result.size()];
		result.toArray(ret);
        return ret;
	}

}
