/*
 * Computes content-assist proposals for the JavaScript editor. computeCompletionProposals reads
 * the text from a start found by TextSearchUtils up to the caret and splits it on dots into the
 * segment before the last dot (prefix) and the typed part after it (rest). It then asks, in turn,
 * the this-completion processor, JSStaticCompletions for the resolved class path (optionally
 * merged with Object members), and finally library namespaces, functions of opened files and words
 * of the current text. Results are sorted by display string, and when no dot was typed, matching
 * templates re-indented to the caret's line are placed before them. The editor's file and the
 * shared proposal and duplicate-check fields are set anew during each request.
 */
package com.elnevik.jseclipse.contentassist;

import com.elnevik.jseclipse.JavaScriptEditorPlugin;
import com.elnevik.jseclipse.editors.OpenedFilesProposals;
import com.elnevik.jseclipse.library.JsLibraryManager;
import com.elnevik.jseclipse.library.LibraryProject;
import com.elnevik.jseclipse.template.JSTemplateContextType;
import com.elnevik.jseclipse.text.JsDocument;
import com.elnevik.jseclipse.util.JsPluginImages;
import com.elnevik.jseclipse.util.TextSearchUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ContextInformation;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateCompletionProcessor;
import org.eclipse.jface.text.templates.TemplateContext;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.jface.text.templates.TemplateException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;

public class JSCompletionProcessor extends TemplateCompletionProcessor implements IContentAssistProcessor {
	protected IContextInformationValidator fValidator = new CompletionContextValidator();
	/**
	 * Proposals gathered by getFileCompletionsFor and getCompletionsFromOpenedFiles; cleared at
	 * the start of each getFileCompletionsFor call and then filled by both in turn.
	 */
	private ArrayList proposals = new ArrayList();
	/**
	 * Used as a set: keys are the names already proposed, so a later source cannot add the same
	 * name again; the values are unused empty strings.
	 */
	private HashMap tester = new HashMap();
	/**
	 * Editor file of the current request, set in computeCompletionProposals before any lookup; its
	 * project name selects the library project.
	 */
	private IFile file;
	/**
	 * Plugin preferences; only the showObjectMembers flag is read here.
	 */
	private IPreferenceStore fstore;
	protected ThisCompletionProcessor fThisCompletionProcessor = new ThisCompletionProcessor();
	public JSCompletionProcessor() {
		fstore = JavaScriptEditorPlugin.getDefault().getPreferenceStore();
	}

	/**
	 * Builds the fallback proposals from three sources in priority order: namespace prefixes of
	 * the file's library project and the global project, functions of opened files, then words in
	 * text. toComplete is the regex prefix to look up and compLength the number of characters a
	 * proposal replaces. With a dot and no rest, prefix "foo" gives toComplete foo\. (5
	 * characters) and compLength 4, the length of the typed "foo.". Needs the file field set
	 * first.
	 */
	private ICompletionProposal [] getFileCompletionsFor(String text, String prefix, String rest, int offset, boolean dot) {
		ICompletionProposal[] ret;
		proposals.clear();
		tester.clear();
		String toComplete;
		int compLength;
		
		
		if(rest.length() == 0) {
			if(dot) {
				toComplete = new StringBuffer(prefix).append("\\.").toString();
				compLength = toComplete.length() -1;
			} else {
				toComplete = prefix;
				compLength = toComplete.length();
			}
		} else {
			toComplete = rest;
        	// With text typed after the dot, the replacement starts after "prefix.", e.g. offset
        	// 10 with prefix "obj" moves to 14 so only the rest is replaced.
        	if(prefix.trim().length() != 0) {
        		offset += prefix.length()+1;
        	}
        	compLength = toComplete.length();
		}

        String projectName = file.getProject().getName();
		LibraryProject project = JsLibraryManager.getInstance().getProject(projectName);
	    // toComplete is a pattern; a '$' of the typed name is escaped so it matches itself.
	    String toMatch = toComplete.replace("$", "\\$");
	    ArrayList libPrefixes = project.getPrefixes(toMatch, true);
        ArrayList globals = JsLibraryManager.getInstance().getGlobalProject().getPrefixes(toMatch, true);
        libPrefixes.addAll(globals);

	    String repl;
	    // Library names are added first, so a name also found later in opened files or in the text
	    // keeps its namespace entry.
	    for(int i=0; i<libPrefixes.size();i++) {
	    	repl = libPrefixes.get(i).toString();
	    	if(!tester.containsKey(repl)) {
	    		proposals.add(new CompletionProposal(repl, offset, compLength, repl.length(),  JsPluginImages.get("namespace.gif"), repl, null, null));
	        	tester.put(repl, "");
	    	}
	    }
	    
	    // Runs after the clear above and adds into the same proposals and tester, so its functions
	    // are checked against the library names already added.
	    getCompletionsFromOpenedFiles(prefix, rest, offset, compLength, dot);
		
        // A match must follow the text start or a non-word character and carry at least one more
        // word character after the typed part, so the word exactly as typed is not proposed; case
        // is ignored, so "doc" also finds "Document". In the dot form it finds dotted words such
        // as foo.bar.
        Pattern completions = Pattern.compile("(?:^|\\W)("+toMatch+"\\w+)", Pattern.CASE_INSENSITIVE);
        Matcher m = completions.matcher(text);
        while(m.find()) {
            repl = m.group(1);
            if(!tester.containsKey(repl)) {
            	proposals.add(new CompletionProposal(repl, offset, compLength, repl.length(), JsPluginImages.get("var.gif"), repl, null, "word from current file"));
            	tester.put(repl, "");
            }
        }
	    
		ret = new ICompletionProposal[proposals.size()];
		proposals.toArray(ret);
		return ret;
	}
	/**
	 * Asks OpenedFilesProposals for functions under the typed dotted name and turns each name and
	 * parameter pair into a proposal inserting name() with the caret inside the parentheses. When
	 * rest is typed, the prefix and its dot are cut off the name, e.g. foo.bar becomes bar(),
	 * matching a replacement region that starts after the dot.
	 */
	private void getCompletionsFromOpenedFiles(String prefix, String rest, int offset, int compLength, boolean dot) {
        String replStr;
		List list;
		Iterator it;
        String toComplete = prefix;
		if(rest.length() != 0) {
			toComplete += "." + rest;
		} else if(dot) {
			toComplete += ".";
		}
		list = OpenedFilesProposals.getInstance().getCompletionsFor(toComplete, true);
		it = list.iterator();
		while(it.hasNext()) {
			String [] nameAndParams = (String [])it.next();
			if(rest.length() != 0) {
				replStr = nameAndParams[0].substring(prefix.length() + 1) + "()";
			} else {
				replStr = nameAndParams[0] + "()";
			}
			String dispStr = nameAndParams[0] + "(" + nameAndParams[1] +")";
			IContextInformation ci = null;
			// Parameter hints are attached only when the function has parameters.
			if(nameAndParams[1].length() != 0) {
				ci = new ContextInformation(nameAndParams[1], nameAndParams[1]);
			}
			int cursorPosition = replStr.length() - 1;  //move cursor inside parentheses
			String repl = nameAndParams[0];
			if(!tester.containsKey(repl)) {
				proposals.add(new CompletionProposal(replStr, offset, compLength, cursorPosition, JsPluginImages.get("function.gif"), dispStr, ci, "function from opened files"));
				tester.put(nameAndParams[0], "");
			}
		}
	}
    /**
     * Returns null when there is nothing to complete, an empty array when the editor input is not
     * a workspace file, and otherwise the sorted proposals. Splitting with limit -1 keeps trailing
     * empties: "a.b.c" gives prefix "b" and rest "c", while "foo." gives prefix "foo" and rest "".
     */
    public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int documentOffset) {
        String text = viewer.getDocument().get();
    	// No proposals when the caret sits between a dot and an identifier character, as in
    	// obj.|name, so assist is not offered in the middle of a member name.
    	if(documentOffset > 0 && documentOffset < text.length() && text.charAt(documentOffset -1) == '.' &&
    			Character.isJavaIdentifierPart(text.charAt(documentOffset)) ) {
    		return null;
    	}

        ICompletionProposal[] os = null;

    	// A start of -1 means there is no completable text before the caret.
    	int start = TextSearchUtils.getStart(text, documentOffset);
    	int end = documentOffset;
    	if(start == -1) {
        	return null;
    	}
    	
        String string = text.substring(start, end).trim();
        if(string.length() == 0) { 
        	return null;
        }
        IWorkbenchWindow dwindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        IWorkbenchPage page = dwindow.getActivePage();
        IEditorInput iei = page.getActiveEditor().getEditorInput();
        if(!(iei instanceof FileEditorInput)) {
        	return new ICompletionProposal[0];
        }
        FileEditorInput fei = (FileEditorInput)iei;
        // Stored for getFileCompletionsFor, which reads the project from it.
        file = fei.getFile();
        String [] completionPath = string.split("\\.", -1);
    	int dotix = string.indexOf('.');
        boolean dot = dotix != -1;
        // A leading dot is not part of any name, so the replacement starts one character later.
        int offset = string.charAt(0) == '.' ? start + 1 : start;
        String prefix = "";
        String rest = "";
        if(dot) {
        	prefix = completionPath[completionPath.length-2];
        	rest = completionPath[completionPath.length-1];

        	// For this.x the this-processor alone answers; a null from it ends the request without
        	// the file fallback.
        	if(prefix.equals("this")) {
	    		 os = fThisCompletionProcessor.computeCompletionProposals((JsDocument)viewer.getDocument(), documentOffset, file.getProject().getName(), rest);
	    		 if(os == null) {
	    			 return null;
	    		 }
	        } else if(prefix.trim().length() != 0) {
        		// When getClassFor resolves the name to something else, the lookup path becomes
        		// that class path plus rest, e.g. class Foo.Bar and rest "ba" give
        		// {"Foo","Bar","ba"}; an unchanged name keeps the typed path.
        		String classPrefix = ContentAssistTools.getClassFor(viewer.getDocument(), documentOffset, prefix);
        		if(classPrefix.equals(prefix)) {
        			os = JSStaticCompletions.getInstance().getCompletionsFor(file.getProject().getName(), completionPath, documentOffset);
        		} else {
        			String [] classPath = classPrefix.split("\\.");
        			String [] wholePath = new String[classPath.length+1];
        			System.arraycopy(classPath, 0, wholePath, 0, classPath.length);
        			wholePath[wholePath.length-1] = rest;
            		os = JSStaticCompletions.getInstance().getCompletionsFor(file.getProject().getName(), wholePath, documentOffset);
        		}
        		// Object members are added when nothing was found or when the showObjectMembers
        		// preference is on; either side that is null counts as empty.
        		if(os == null || fstore.getBoolean("showObjectMembers")) {
        			ICompletionProposal[] completionsFor = JSStaticCompletions.getInstance().getCompletionsFor(file.getProject().getName(), new String [] {"Object", rest}, documentOffset);
        			if(os == null) { os = new CompletionProposal[0]; }
        			if(completionsFor == null) { completionsFor = new CompletionProposal[0]; }
        			CompletionProposal[]  proposals = new CompletionProposal[os.length + completionsFor.length];
        			System.arraycopy(os, 0, proposals, 0, os.length);
        			System.arraycopy(completionsFor, 0, proposals, os.length, completionsFor.length);
        			os = proposals;
        			// With nothing found os goes back to null, so the file and open files' functions
        			// below are still asked.
        			if(os.length == 0) { os = null; }
        		}
        	}
        } else {
        	prefix = completionPath[0];
        }
                    // Fallback for plain words and for dotted input with no static result. The
                    // loop moves offset past every segment before prefix: for "a.b.c" it adds 2,
                    // moving from the "a" to the "b".
                    if(os == null) {
	        	for(int i=0;i<completionPath.length - 2;i++) {
	        		if(completionPath[i].trim().length() != 0) {
	            		offset += completionPath[i].length()+1;
	        		}
	        	}
            	// Input such as a lone "." leaves both sides empty, with nothing to match.
            	if(prefix.trim().length() == 0 && rest.trim().length() == 0 ) {
            		return null;
            	}
	        	os = getFileCompletionsFor(text, prefix, rest, offset, dot);
        }
        
        Arrays.sort(os, new ICPcompare());
        // Templates are offered only for undotted words; for member access the sorted member list
        // is returned alone.
        if(dot) {
        	return os;
        }
        ICompletionProposal [] templates = templateComputeCompletionProposals(viewer, documentOffset);
        if(os == null) {
            return templates;
        }
        if(templates == null) {
            return os;
        }
        // Templates go first, then the sorted word and library proposals.
        ICompletionProposal [] all = new ICompletionProposal[os.length+templates.length];
        System.arraycopy(templates, 0, all, 0, templates.length);
        System.arraycopy(os, 0, all, templates.length, os.length);
        return all;
    }
    /**
     * Orders by display string with String.compareTo, so it is case-sensitive and upper-case names
     * sort before lower-case ones.
     */
    private class ICPcompare implements Comparator {
		public int compare(Object o1, Object o2) {
			ICompletionProposal first = (ICompletionProposal)o1;
			ICompletionProposal second = (ICompletionProposal)o2;
			return first.getDisplayString().compareTo(second.getDisplayString());
		}
    }
    /**
     * Parameter hints are attached to individual proposals instead, so none are computed here.
     */
    public IContextInformation[] computeContextInformation(ITextViewer viewer,
            int documentOffset) {
        return null;
    }
    /**
     * Typing "." opens the proposal list automatically.
     */
    public char[] getCompletionProposalAutoActivationCharacters() {
        return new char []{'.'};
    }
    public char[] getContextInformationAutoActivationCharacters() {
        return null;
    }
    public IContextInformationValidator getContextInformationValidator() {
        return fValidator;
    }
    public String getErrorMessage() {
        return null;
    }

    /**
     * Returns the run of spaces and tabs directly before offset, but only when that run starts a
     * line; otherwise "". E.g. "\n\t\tfor" with offset at the "f" gives "\t\t", while "x = for"
     * gives "". Offsets past the end and bad locations also give "".
     */
    protected String extractIndent(ITextViewer viewer, int offset) {
        int i = offset;
        IDocument document = viewer.getDocument();
        if (i > document.getLength())
            return ""; //$NON-NLS-1$

        try {
            while (i > 0) {
                char ch = document.getChar(i - 1);
                if (ch != ' ' && ch != '\t')
                    break;
                i--;
            }
            if (i > 0 && (document.getChar(i - 1) == '\n' || document.getChar(i - 1) == '\r'))
                return document.get(i, offset - i);
            else
                return ""; //$NON-NLS-1$

        } catch (BadLocationException e) {
            return ""; //$NON-NLS-1$
        }
    }
    /**
     * Returns a copy of template whose pattern has indent inserted after each line break, so
     * inserted lines align with the first. A break followed by another break gets none, which
     * keeps \r\n together and leaves blank lines empty: "a\r\nb" with indent "\t" becomes
     * "a\r\n\tb". An empty indent returns the template itself.
     */
    private Template prepareTemplate(Template template, String indent) {
        if (indent.length() == 0)
            return template;
        
        String newPattern = template.getPattern();
        StringBuffer sb = new StringBuffer();
        int i = 0;
        // Stops one short of the end because each step peeks at the next character; the last
        // character is appended after the loop, so a trailing line break gets no indent.
        while (i < newPattern.length() - 1) {
            char c = newPattern.charAt(i);
            char next = newPattern.charAt(i+1);
            if (c == '\n' || c == '\r') {
                if (next == '\n' || next == '\r') {
                    sb.append(c);
                } else {
                    sb.append(c).append(indent);                    
                }
            } else {
                sb.append(c);
            }
            i++;
        }        
        
        sb.append(newPattern.substring(i));
        newPattern = sb.toString();
        return new Template(template.getName(), template.getDescription(), template.getContextTypeId(), newPattern, template.isAutoInsertable());
    }

    /**
     * Offers templates whose names start with the word before the caret, case-sensitively. The
     * region covers that word, so accepting a template replaces it; each template is first
     * re-indented to the caret's line and skipped if the context type rejects its pattern.
     */
    private ICompletionProposal[] templateComputeCompletionProposals(ITextViewer viewer, int offset) {
        ITextSelection selection= (ITextSelection) viewer.getSelectionProvider().getSelection();
                
        // adjust offset to end of normalized selection
        if (selection.getOffset() == offset)
            offset= selection.getOffset() + selection.getLength();
        
        String prefix = extractPrefix(viewer, offset);
        String indent = extractIndent(viewer, offset - prefix.length());
        Region region = new Region(offset - prefix.length(), prefix.length());
        TemplateContext context = createContext(viewer, region);
        if (context == null)
            return new ICompletionProposal[0];

        // Makes the selected text available to templates through the selection variable.
        context.setVariable("selection", selection.getText()); //$NON-NLS-1$
        Template[] templates = getTemplates(context.getContextType().getId());

        List matches = new ArrayList();
        for (int i = 0; i < templates.length; i++) {
            
            Template template= prepareTemplate(templates[i], indent);
            try {
                context.getContextType().validate(template.getPattern());
            } catch (TemplateException e) {
                continue;
            }
            if (template.getName().startsWith(prefix))
                matches.add(createProposal(template, context, region, getRelevance(template, prefix)));
        }
        return (ICompletionProposal[]) matches.toArray(new ICompletionProposal[matches.size()]);
    }

    /**
     * Returns every template in the plugin store; the context type id is not used to filter them.
     */
    protected Template[] getTemplates(String contextTypeId) {
        return JavaScriptEditorPlugin.getDefault().getTemplateStore().getTemplates();
    }
    /**
     * Always the JavaScript template context type, whatever the viewer or region.
     */
    protected TemplateContextType getContextType(ITextViewer viewer, IRegion region) {
        return JavaScriptEditorPlugin.getDefault().getContextTypeRegistry().getContextType(JSTemplateContextType.JS_CONTEXT_TYPE);
    }
    protected Image getImage(Template template) {
        return JsPluginImages.get("template_obj.gif");
    }	
}
