/*
 * Offers documentation tag names for content assist inside doc comments, opened automatically by
 * typing "@". computeCompletionProposals takes the text between the nearest "@" before the caret
 * and the caret. It keeps, in list order, each name in fgProposals that starts with that text, and
 * makes a proposal replacing the typed part with the full name. The description registered for
 * that name in the static descriptions map is shown as the proposal's additional info. No context
 * information or validator is provided.
 */
package com.elnevik.jseclipse.contentassist;

import com.elnevik.jseclipse.util.JsPluginImages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;

public class JavaDocCompletionProcessor implements IContentAssistProcessor {
	/**
	 * Tag names in the order proposals are listed; each name is also the key of its description in
	 * descriptions, so a new tag needs both an entry here and a matching put in the static block.
	 */
	protected final static String[] fgProposals =
		{		"author", "deprecated", "exception", "param", "return", "see", "since", "throws", "version", 
				"constructor", "argument",
				"requires", "link", "fileoverview", "class", "type", "extends",
				"private", "final", "member", "ignore", "base", "exec"
		};

    public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int documentOffset) {
        String text = viewer.getDocument().get();
        String prefix = getPrefix(text, documentOffset);
        List res = new ArrayList();
        String key = null;
    	for (int i = 0; i != fgProposals.length; i++) {
            key = fgProposals[i];
            if(key.startsWith(prefix)) {
            	String doc = (String)descriptions.get(key);
            	res.add(new CompletionProposal(key,  documentOffset - prefix.length(), prefix.length(), key.length(),
            		JsPluginImages.get("at.gif"), key, null, doc
            	));
            }
    	}
    	ICompletionProposal[] result = new ICompletionProposal[res.size()];
        res.toArray(result);
    	return result;    	
    }

    private String getPrefix(String text, int index) {
    	// Starts at the character before the caret, so a caret at 0 gives an empty prefix without
    	// scanning.
    	int ix = index - 1;
        // Scans backward one character at a time, and the '@' itself is left out of the prefix.
        // With no '@' before the caret the prefix runs from the text start and matches no tag.
        while(ix >= 0 && text.charAt(ix) != '@') {
        	ix--;
        }
        return text.substring(ix+1, index);
	}

	public IContextInformation[] computeContextInformation(ITextViewer viewer, int documentOffset) {
		return null;
	}

	/**
	 * Typing "@" opens the tag list automatically.
	 */
	public char[] getCompletionProposalAutoActivationCharacters() {
		return new char[] {'@'};
	}

	public char[] getContextInformationAutoActivationCharacters() {
		return null;
	}

	public IContextInformationValidator getContextInformationValidator() {
		return null;
	}

	public String getErrorMessage() {
		return null;
	}
	/**
	 * Tag descriptions keyed by tag name; filled once by the static block below when the class
	 * loads and read by computeCompletionProposals, where a name with no entry gets null
	 * additional info.
	 */
	static HashMap descriptions = new HashMap();
	static {
		// The first line of each text names the doc styles the tag belongs to; doc is reassigned
		// before each put, so each entry stores its own string.
		String doc = "JavaDoc\n" +
				"Specify the product version when the Java name was added to the API \n" +
				"specification (if different from the implementation). For example, \n" +
				"if a package, class, interface or member was added to the \n" +
				"Java 2 Platform, Standard Edition, API Specification at version 1.2, use:\n" +
				"\t/**\n" +
				"\t * @since 1.2\n" +
				"\t */\n";
		descriptions.put("since", doc);
		doc = "JSDoc | JavaDoc\n" +
				"Provide information about a function parameter. \n" +
				"A datatype indicator can be added between curly braces with this \n" +
				"tag, as follows:\n" +
				"/**\n" +
				"* @param {String} paramName This is a string parameter\n" +
				"*/\n";
		descriptions.put("param", doc);
		doc = "JSDoc\n" +
				"Provide information about a function parameter. \n" +
				"A datatype indicator can be added between curly braces with this tag, \n" +
				"as follows:\n" +
				"/**\n" +
				"* @argument {String} paramName This is a string parameter\n" +
				"*/\n";
		descriptions.put("argument", doc);
		doc = "JSDoc | JavaDoc\n" +
				"Provide information about the return value of a function.";
		descriptions.put("return", doc);
		doc = "JSDoc | JavaDoc\n" +
				"\tProvide information about the author of a JavaScript file or a function.\n";
		descriptions.put("author", doc);
		doc = "JSDoc | JavaDoc\n" +
				"\tSignify that a function or class is deprecated, and should not \n" +
				"be used if possible.\n";
		descriptions.put("deprecated", doc);
		doc = "JSDoc | JavaDoc\n" +
				"\tLink to another class or function that is of importance to the \n" +
				"current class or function. This tag can take several forms.\n" +
				"To link to another method within the same class:\n" +
				"       @see #methodName\n" +
				"                       \n" +
				"       To link to another class:\n" +
				"       @see ClassName\n" +
				"                       \n" +
				"       To link to a specific method of another class:\n" +
				"       @see ClassName#methodName\n" +
				"                       \n";

		descriptions.put("see", doc);
		doc = "JSDoc | JavaDoc\n" +
				"\tShow the version number of the current file or class\n";
		descriptions.put("version", doc);
		doc = "JSDoc\n" +
				"\tDefine a dependency upon another class. The syntax for this tag is \n" +
				"as follows:\n" +
				"       @requires OtherClassName This is text to be shown\n" +
				"                       \n";
		descriptions.put("requires", doc);
		doc = "JSDoc | JavaDoc\n" +
				"\tShow that a method can throw a certain type of exception. The syntax \n" +
				"for this tag is:\n" +
				"       @throws ExceptionType This is the label text\n" +
				"                       \n";
		descriptions.put("throws", doc);
		doc = "JSDoc | JavaDoc\n" +
				"\tSynonym for @throws\n";
		// Described only as a synonym, pointing to the throws entry for its syntax.
		descriptions.put("exception", doc);
		doc = "JSDoc\n" +
				"This is a powerful tag that can be used to link to a large number \n" +
				"of other pages. It is also the only tag that can be used in the \n" +
				"description text of a documentation string before the '@'-tag section. \n" +
				"The usage is very similar to that of the @see tag, but the entire \n" +
				"tag is wrapped in curly braces. For example:\n" +
				"                       \n" +
				"       /**\n" +
				"        * This utility method is also a member of the {@link String} class, \n" +
				"        * in the form of the {@link String#utility} method. \n" +
				"        */\n" +
				"                       \n";
		descriptions.put("link", doc);
		doc = "JSDoc\n" +
				"This is a special-use tag. If the first block of documentation in \n" +
				"a file starts with a @fileoverview tag, the rest of the \n" +
				"documentation block will be used to provide a file overview \n" +
				"in the documentation.\n";
		descriptions.put("fileoverview", doc);
		doc = "JSDoc\n" +
				"This tag is used in a constructor's documentation block to provide \n" +
				"information about the actual class. The included documentation \n" +
				"will then not be included in the constructor's documentation.\n";
		descriptions.put("class", doc);
		doc = "JSDoc\n" +
				"\tSignify that a function is the constructor for a class.\n";
		descriptions.put("constructor", doc);
		doc = "JSDoc\n" +
				"Show the return type of a function. For example:\n" +
				"       /**\n" +
				"        * This function returns a String.\n" +
				"        * @return The name of the current user\n" +
				"        * @type String\n" +
				"        */\n" +
				"                       \n";
		descriptions.put("type", doc);
		doc = "JSDoc\n" +
				"Used to show that a class is a subclass of another class. JSDoc is \n" +
				"often quite good at picking this up on its own, but in some \n" +
				"situations this tag is required.\n";
		descriptions.put("extends", doc);
		doc = "JSDoc\n" +
				"Signify that a function or class is private. Private classes and \n" +
				"functions will not be available in the documentation unless JSDoc \n" +
				"is run with the --private commandline option.\n";
		descriptions.put("private", doc);
		doc = "JSDoc\n" +
				"\tFlag a value as being a final (constant) value.\n";
		descriptions.put("final", doc);
		doc = "JSDoc\n" +
				"Show that a function is a member of a given class:\n" +
				"       /**\n" +
				"        * @member MyClass\n" +
				"        */\n" +
				"\tfunction SomeFunc(){\n" +
				"}\n" +
				"                       \n";
		descriptions.put("member", doc);
		doc = "JSDoc\n" +
				"\tTell JSDoc to totally ignore this method.\n";
		descriptions.put("ignore", doc);
		doc = "JSDoc\n" +
				"Force JSDoc to view the current class constructor as a subclass of \n" +
				"the class given as the value to this tag:\n" +
				"      /**\n" +
				"       * This is a subclass of Shape\n" +
				"       * @constructor\n" +
				"       * @base Shape\n" +
				"       */\n" +
				"      function Circle(){\n" +
				"          // ...\n" +
				"      }\n" +
				"\t\t\n";
		descriptions.put("base", doc);
		doc = "JSDoc\n" +
				"Experimental!\n" +
				"Force JSDoc to 'execute' this method as part of its preprocessing step, \n" +
				"in the same way that class contructors are executed. This can allow \n" +
				"attributes to be added to a class from within a function.\t\n";
		// Last entry; with it every name in fgProposals has a description.
		descriptions.put("exec", doc);
	}
}
