/*
 * Scans JavaScript text for `X.prototype.m = ...` and `X.m = ...` assignments and builds one
 * library per class name X. Each member becomes a completion item showing its parameter list and a
 * source offset. `parse` first gathers prototype entries into `classes`; then, for each class,
 * `getCompletionItems` builds items, this file's old items in the library are replaced,
 * `setParentClass` sets the base class and the library is written to disk. `getDisplayString`
 * finds the parameter list and leaves an offset in `chrno`, which its caller reads immediately
 * afterwards. Both fields are instance state shared between `parse` and its helpers.
 */
package com.elnevik.jseclipse.library;

import com.elnevik.core.fileutils.FileTools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.core.resources.IFile;

public class JsLibraryExtractor extends LibraryExtractor {
	/**
	 * Group 1 is the class name and group 2 the member name; each match runs lazily up to the
	 * first ";", "{" or ")".
	 */
	private Pattern classDefinitions = Pattern.compile("(\\w*)\\.prototype\\.(\\w*)\\s*=.*?[;{)]");
	/**
	 * Group 1 is the right-hand side up to the first semicolon, e.g. "X.prototype.m = doRun;"
	 * gives "doRun".
	 */
	private Pattern methodNamePatern = Pattern.compile(".*?=\\s*(.*?);");
	private Pattern inlineFunction = Pattern.compile("function\\s+\\w+\\s*(\\([^)]*\\))");
	private Pattern inlineBackFunction = Pattern.compile("\\s*\\w+\\s*=\\s*function\\s*(\\([^)]*\\))");
	/**
	 * Zero means no offset was found through a named-function lookup, so the item falls back to
	 * the match position.
	 */
	private int chrno;
	private Map classes;
	
	
	public void parse(IFile file, LibraryManager manager,LibraryProject project) {
		// Reset on each call so classes from a previously parsed file do not carry over.
		classes=new HashMap();
		String theFilePath=file.getLocation().toString();
		Long creation=project.getLibCreation(theFilePath);
		if (creation!=null && creation>=file.getLocalTimeStamp()) return;
		Long noParse=project.getNoParse(theFilePath);
		if (noParse!=null && noParse.longValue()==file.getLocalTimeStamp()) return;
		String text=FileTools.getFileText(file);
		if (text==null) return;
		Matcher m=classDefinitions.matcher(text);
		String aClass=null;
		while ( m.find() ) {
			aClass=m.group(1);
			classObj co=getClassObj(aClass);
			co.addEntry(m);
		}
		// `aClass` stays null only when no prototype assignment matched, so files with only static
		// assignments are marked no-parse here.
		if (aClass==null) {
			project.setNoParse(theFilePath,file.getLocalTimeStamp());
			return;
		}
		// Only the library of the last class found is checked against the stored creation date.
		Library oldLibrary=project.getLibrary(aClass);
		if (oldLibrary!=null) {
			Library.LibraryFile libfile=oldLibrary.getLibraryFile(theFilePath);
			if (libfile!=null && file.getModificationStamp()==libfile.getCreationDate()) return;
		}
		ArrayList tags=null;
		Iterator it=classes.keySet().iterator();
		while (it.hasNext()) {
			String className=it.next().toString();
			tags=getCompletionItems(text,className);
			Library lib=project.getLibrary(className);
			if (lib!=null) {
				Library.LibraryFile theFile=lib.getLibraryFile(theFilePath);
				if (theFile!=null) {
					Iterator init=theFile.getItems().iterator();
					while (init.hasNext()) {
						LibraryItem item=(LibraryItem)init.next();
						lib.removeItem(item);
					}
					theFile.getItems().clear();
				} else {
					theFile=lib.new LibraryFile(theFilePath);
					lib.addLibraryFile(theFile);
				}
				theFile.setCreationDate(file.getLocalTimeStamp());
				createItems(tags,lib,theFile);
			} else {
				lib=new Library();
				lib.setExtendsLibString("");
				lib.setPrefix(className);
				Library.LibraryFile theFile=lib.new LibraryFile(theFilePath);
				lib.addLibraryFile(theFile);
				theFile.setCreationDate(file.getLocalTimeStamp());
				createItems(tags,lib,theFile);
				project.setLibrary(lib);
			}
			setParentClass(lib,text);
			// Each library is saved as soon as it is rebuilt, under the manager's library path
			// plus the project name.
			saveLibrary(manager.getLibraryPath()+project.getName()+"/",lib);
		}
	}
	
	private void createItems(ArrayList tags,Library lib,Library.LibraryFile theFile) {
		Iterator it=tags.iterator();
		while (it.hasNext()) {
			LibraryItem li=(LibraryItem)it.next();
			li.setParent(lib);
			lib.setItem(li);
			theFile.addItem(li);
		}
	}

	private ArrayList getCompletionItems(String text,String className) {
		classObj co=(classObj)classes.get(className);
		ArrayList tags=new ArrayList();
		// static defs: Animal.Bird = function(){};
		Pattern staticDefinitions = Pattern.compile("("+className+")\\.(\\w+)\\s*=.*?[;{)]");
		Matcher m1=staticDefinitions.matcher(text);
		while (m1.find()) { 
			// Skips the "X.prototype" assignment itself, which the static pattern also matches.
			if (m1.group(2).equals("prototype")) continue;
			LibraryItem li=new LibraryItem();
			String params=getDisplayString(text,m1.group(2),m1.group());
			// Gets "()" only when a parameter list was found, e.g. "Animal.walk = function(a,b)"
			// gives display "walk(a,b)" and replacement "walk()".
			li.setReplacement(m1.group(2)+(params.equals("")?"":"()"));
			li.setDisplay(m1.group(2)+params);
			if (chrno!=0) li.setLocation(chrno);
			else li.setLocation(m1.start(1));
			tags.add(li);
		}
		// prototype defs: Animal.prototype.Bird = function(){};
		Iterator it=co.entries.iterator();
		while (it.hasNext()) {
			classEntry ce=(classEntry)it.next();
			LibraryItem li=new LibraryItem();
			String params=getDisplayString(text,ce.name,ce.row);
			li.setReplacement(ce.name+(params.equals("")?"":"()"));
			li.setDisplay(ce.name+params);
			if (chrno!=0) li.setLocation(chrno);
			else li.setLocation(ce.position);
			tags.add(li);
		}
		return tags;
	}
	private String getDisplayString(String text,String methodName,String methodRow) {
		String smn="";
		chrno=0;
		// A row ending in ";" is a reference such as "= doRun;", so the parameters are looked up
		// at "function doRun(...)" and then at "doRun = function(...)"; rows ending in "{" or ")"
		// hold the function inline.
		if (methodRow.endsWith(";")) {
			Matcher m=methodNamePatern.matcher(methodRow);
			if (m.find()) {
				smn=m.group(1);
			} else {
				return "";
			}
			Pattern function=null;
			// The right-hand side is raw source text, so a value that is not a valid regex gives
			// an empty parameter list.
			try {
				function=Pattern.compile("function\\s+"+smn+"\\s*(\\([^)]*\\))");
			} catch (PatternSyntaxException e) {
				return "";
			}
			m=function.matcher(text);
			if (m.find()) {
				chrno=m.start(1);
				return m.group(1);
			}
			Pattern backfunction=Pattern.compile("\\s*"+smn+"\\s*=\\s*function\\s*(\\([^)]*\\))");
			m=backfunction.matcher(text);
			if (m.find()) {
				chrno=m.start(1);
				return m.group(1);
			}
			return "";
		} else {
			// ie.: Animal.something = function(para1,para2){};
			Matcher m=inlineFunction.matcher(methodRow);
			if (m.find()) return m.group(1);
			m=inlineBackFunction.matcher(methodRow);
			if (m.find()) return m.group(1);
			return "";
		}
	}

	private void setParentClass(Library lib,String text) {
		String prefix=lib.getPrefix();
		// Checks `__proto__` inheritance first, then "X.prototype = new Y"; if neither form is
		// found, the parent is "Object".
		Pattern extendsDefinition = Pattern.compile(prefix+"\\.prototype\\.__proto__\\s*=\\s*(\\w+)\\.prototype");
		Matcher m=extendsDefinition.matcher(text);
		if (m.find()) {
			lib.setExtendsLibString(m.group(1));
			return;
		}
		extendsDefinition = Pattern.compile(prefix+"\\.prototype\\s*=\\s*new\\s+(\\w+)");
		m=extendsDefinition.matcher(text);
		if (m.find()) {
			lib.setExtendsLibString(m.group(1));
			return;
		}
		lib.setExtendsLibString("Object");
	}

	private void saveLibrary(String libPath,Library lib) {
		File folder=new File(libPath);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		// One file per library, "<prefix>.xml", written over on each save.
		FileTools.saveToFile(libPath,lib.getPrefix()+".xml",lib.export());
	}
	private classObj getClassObj(String name) {
		classObj co=(classObj)classes.get(name);
		if (co==null) {
			co=new classObj();
			co.name=name;
			classes.put(name,co);
		}
		return co;
	}

	class classObj {
		public String name;
		public ArrayList<classEntry> entries=new ArrayList<classEntry>();
		
		public void addEntry(Matcher m) {
			classEntry ce=new classEntry();
			ce.name=m.group(2);
			// `__proto__` assignments are not members; `setParentClass` handles them.
			if (ce.name.equals("__proto__")) return;
			ce.row=m.group();
			// The offset is the start of the class name in the matched row.
			ce.position=m.start(1);
			entries.add(ce);
		}
	}
	
	class classEntry {
		public String name;
		public String row;
		public int position;
	}
}
