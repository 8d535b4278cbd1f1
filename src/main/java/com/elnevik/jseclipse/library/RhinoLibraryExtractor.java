/*
 * Turns one JavaScript file into library entries under a project. parse skips the file when its
 * creation stamp or no-parse stamp shows it unchanged, evaluates the text through the shared
 * JsContext, builds a JsDocNode tree from the resulting Rhino tree and then walks it with
 * saveToLibrary. That walk keeps a stack of class names in path and pathEnd and the library
 * receiving new classes in refParent; these are instance fields, so calls on one instance must not
 * overlap. Files that fail to evaluate or contain no classes get a no-parse stamp.
 */
package com.elnevik.jseclipse.library;

import com.elnevik.core.fileutils.FileTools;
import com.elnevik.jseclipse.embed.JsContext;
import com.elnevik.jseclipse.jsdom.JsDocNode;
import com.elnevik.jseclipse.jsdom.JsNode;
import com.elnevik.jseclipse.text.interpreters.RhinoTreeParser;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.mozilla.javascript.ScriptOrFnNode;

public class RhinoLibraryExtractor extends LibraryExtractor {

	private RhinoTreeParser fRhinoTreeParser;

	private JsContext jscx;

	private LibraryProject fProject;

	private Library refParent;

	private String[] path;

	/**
	 * Count of names currently on path; path holds ten, so classes nested more than ten deep
	 * overflow the array.
	 */
	int pathEnd = 0;

	public RhinoLibraryExtractor() {

		this.path = new String[10];
		this.jscx = JsContext.getInstance();
		this.fRhinoTreeParser = new RhinoTreeParser();
	}

	public void parse(IFile file, LibraryManager manager, LibraryProject project) {

		this.fProject = project;
		String theFilePath = file.getLocation().toString();

		Long creation = project.getLibCreation(theFilePath);
		// A stored creation stamp at or after the file's local timestamp means the library already
		// reflects this version of the file.
		if (creation != null && creation >= file.getLocalTimeStamp()) {
			return;
		}

		Long noParse = project.getNoParse(theFilePath);
		// Equality is required, so any change to the timestamp, even to an older value, forces a
		// new parse.
		if (noParse != null && noParse.longValue() == file.getLocalTimeStamp()) {
			// this file was already parsed and is not interesting for the LibraryManager.
			return;
		}

		if (!file.exists()) {
			return;
		}

		IDocument document = FileTools.getFakeDocument(file);
		if (document == null) {
			return;
		}

		String text = document.get();
		if (text == null || text.trim().length() == 0) {
			return;
		}

		JsDocNode jsdoc = new JsDocNode("document", new Position(0, text.length()));

		// A null result means the text evaluated without error and a parse tree is available.
		String err = jscx.eval(text, false);

		if (err == null) {
			ScriptOrFnNode tree = jscx.getParsingTree();
			this.fRhinoTreeParser.setJsDocNode(jsdoc);
			this.fRhinoTreeParser.setDocument(document);
			this.fRhinoTreeParser.createFromTree(tree);
			// a file without classes is skipped until it changes
			if (jsdoc.getClassNodes().length == 0) {
				project.setNoParse(theFilePath, file.getLocalTimeStamp());
			}
			// Top-level classes attach directly to the project library.
			refParent = this.fProject;
			this.saveToLibrary(jsdoc, file);
		} else {
			project.setNoParse(theFilePath, file.getLocalTimeStamp());
		}

	}

	private void saveToLibrary(JsNode node, IFile file) {

		if (node.getType() == JsNode.CLASS) {
			String theFilePath = file.getLocation().toString();
			// Pushes this class name so getLibrary looks up the full chain from the outermost
			// class, e.g. path {"A","B"} with pathEnd 2 looks up B inside A.
			this.path[this.pathEnd++] = node.getText();
			Library classLib = fProject.getLibrary(path, 0, this.pathEnd - 1);
			Library.LibraryFile theFile = null;
			// For an existing library, this file's earlier items are removed from both the library
			// and the file record, so a reparse replaces them instead of adding duplicates; items
			// contributed by other files stay.
			if (classLib != null) {
				theFile = classLib.getLibraryFile(theFilePath);
				if (theFile != null) {
					for (Iterator init = theFile.getItems().iterator(); init.hasNext();) {
						LibraryItem item = (LibraryItem) init.next();
						classLib.removeItem(item);
					}
					theFile.getItems().clear();
				} else {
					theFile = classLib.new LibraryFile(theFilePath);
					classLib.addLibraryFile(theFile);
				}
				theFile.setCreationDate(file.getLocalTimeStamp());
			} else {
				// An unknown class gets a new library carrying its extends string and name,
				// attached under the current refParent.
				classLib = new Library();
				classLib.setExtendsLibString(node.getExtendsString());
				classLib.setPrefix(node.getText());
				theFile = classLib.new LibraryFile(theFilePath);
				classLib.addLibraryFile(theFile);
				theFile.setCreationDate(file.getLocalTimeStamp());
				refParent.setLibrary(classLib);
			}

			List kids = node.getChildNodes();
			for (int i = 0; i < kids.size(); i++) {
				JsNode kid = (JsNode) kids.get(i);
				// Only function, this and variable children become items; functions get "()" on
				// the replacement text, so "init" becomes "init()".
				if (kid.getType() == JsNode.FUNCTION || kid.getType() == JsNode.THIS || kid.getType() == JsNode.VARIABLE) {
					LibraryItem li = new LibraryItem();
					li.setReplacement(new StringBuffer(String.valueOf(kid.getText())).append(kid.getType() == JsNode.FUNCTION ? "()" : "")
							.toString());
					li.setDisplay(kid.toString());
					li.setLocation(kid.getLineno());
					li.setAdditionalInfo(kid.getDoc());
					li.setParent(classLib);
					classLib.setItem(li);
					theFile.addItem(li);
				}
			}
			// Marks the library for saveAll and makes it the parent for classes nested inside this
			// one.
			classLib.setSave(true);
			refParent = classLib;
		}

		JsNode[] classes = node.getClassNodes();
		for (int i = 0; i < classes.length; i++) {
			this.saveToLibrary(classes[i], file);
		}

		// After nested classes are handled, refParent moves back to the parent library and the
		// name is popped, so sibling classes attach at the same level.
		if (node.getType() == JsNode.CLASS) {
			refParent = refParent.getParent();
			this.pathEnd--;
		}

	}

}
