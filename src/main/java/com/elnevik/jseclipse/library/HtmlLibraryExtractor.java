/*
 * Scans an HTML file for script `src` values and for tags with an `id` attribute, and turns each
 * id into a completion item in one library per referenced script. `parse` returns early when the
 * project's records show the file unchanged since it was last parsed, or already known to hold no
 * scripts. It then collects the tags once and reuses that list for each script's library. Within
 * each library, this file's old items are replaced with fresh ones.
 */
package com.elnevik.jseclipse.library;

import com.elnevik.core.fileutils.FileTools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;

public class HtmlLibraryExtractor extends LibraryExtractor {
	/**
	 * Group 1 is the first double-quoted `src` value inside a `<script ...>` start tag;
	 * single-quoted or unquoted values are not captured.
	 */
	private Pattern srcPatern = Pattern.compile("<script\\s.*?src=\"(.*?)\".*?>");
	/**
	 * Group 1 is the tag name and group 2 the double-quoted id value.
	 */
	private Pattern idPatern = Pattern.compile("<(\\w*)[^>]*?\\sid=\"(.*?)\""); 
	
	public void parse(IFile file, LibraryManager manager, LibraryProject project) {
		String theFilePath=file.getLocation().toString();
		Long creation=project.getLibCreation(theFilePath);
		if (creation!=null && creation>=file.getModificationStamp()) return;
		Long noParse=project.getNoParse(theFilePath);
		// The marker matches only the exact stamp, so any later edit makes the file eligible
		// again.
		if (noParse!=null && noParse.longValue()==file.getModificationStamp()) return;
		if (!file.exists()) return;
		String text=FileTools.getFileText(file);
		if (text==null) return;
		Matcher m=srcPatern.matcher(text);
		ArrayList srcs=new ArrayList();
		while ( m.find() ) {
			srcs.add(m.group(1));
		}
		if (srcs.size()==0) {
			// Stores the current stamp so an unchanged file without scripts is skipped on the next
			// pass.
			project.setNoParse(theFilePath,file.getModificationStamp());
			return;
		}
		srcs=processSrcs(srcs);
		// Only the library of the first script is checked to see whether this file was already
		// parsed at its current stamp.
		Library oldLibrary=project.getLibrary((String)srcs.get(0));
		if (oldLibrary!=null) {
			Library.LibraryFile libfile=oldLibrary.getLibraryFile(theFilePath);
			if (libfile!=null && file.getModificationStamp()==libfile.getCreationDate()) return;
		}
		Matcher m1=idPatern.matcher(text);
		ArrayList tags=new ArrayList();
		while ( m1.find() ) {
			tag t=new tag();
			t.id=m1.group(2);
			t.name=m1.group(1);
			// The offset points at the start of the id value, not at the tag.
			t.position=m1.start(2);
			tags.add(t);
		}
		Iterator it=srcs.iterator();
		while (it.hasNext()) {
			String src=(String)it.next();
			Library lib=project.getLibrary(src);
			if (lib!=null) {
				Library.LibraryFile theFile=lib.getLibraryFile(theFilePath);
				if (theFile!=null) {
					// Items are removed from the library before the file's own list is cleared, so
					// the library keeps no stale ids from the older file content.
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
				theFile.setCreationDate(file.getModificationStamp());
				createItems(tags,lib,theFile);
			} else {
				lib=new Library();
				lib.setExtendsLibString("");
				lib.setPrefix(src);
				Library.LibraryFile theFile=lib.new LibraryFile(theFilePath);
				lib.addLibraryFile(theFile);
				theFile.setCreationDate(file.getModificationStamp());
				createItems(tags,lib,theFile);
				project.setLibrary(lib);
			}
			lib.setSave(true);
		}
	}
	
	private void createItems(ArrayList tags,Library lib,Library.LibraryFile theFile) {
		Iterator it=tags.iterator();
		while (it.hasNext()) {
			tag t=(tag)it.next();
			LibraryItem li=new LibraryItem(lib);
			theFile.addItem(li);
			li.setLocation(t.position);
			li.setDisplay(t.id+" ["+t.name+"]");
			li.setReplacement(t.id);
		}
	}

	private ArrayList processSrcs(ArrayList arr) {
		ArrayList arrnew=new ArrayList();
		Iterator it=arr.iterator();
		while (it.hasNext()) {
			String src=(String)it.next();
			// Keeps only the part after the last slash, e.g. "js/lib/util.js" becomes "util.js"; a
			// value ending in "/" becomes "".
			int ix=src.lastIndexOf('/');
			if (ix!=-1) {
				arrnew.add(src.substring(ix+1));
			} else {
				arrnew.add(src);
			}
		}
		return arrnew;
	}

	class tag {
		public String name;
		public String id;
		public int position;
	}
}
