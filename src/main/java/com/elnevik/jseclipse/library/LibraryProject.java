/*
 * Keeps per-project parsing state: a map from file path to timestamp for files that need no
 * parsing, and a map of first-recorded creation stamps keyed by prefix. The no-parse map is loaded
 * from "noparse.txt" in the manager's library path plus the project name as soon as the object is
 * built, so the owner must already answer getLibraryPath at construction. saveNoParse writes that
 * map back as "key:stamp" lines. saveAll walks the library tree below this project and writes each
 * library that has items and must be saved to an XML file named after its absolute name.
 */
package com.elnevik.jseclipse.library;

import com.elnevik.core.fileutils.FileTools;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class LibraryProject extends Library {
	
	private String project;
	
	
	protected LibraryManager owner;
	private Map creation = null;
	private HashMap noParse = null;

	public LibraryProject(LibraryManager manager, String name) {
		this.creation = new HashMap(128);
		this.noParse  = new HashMap(128);
		this.owner = manager;
		this.project = name;
		this.loadNoParse();
	}
	
	public String getName() {
		return this.project;
	}
	
	public void setNoParse(String className, long modif) {
		this.noParse.put(className, new Long(modif));
	}
	
	public Long getNoParse(String className) {
		return (Long)this.noParse.get(className);
	}
	
	/**
	 * Each entry becomes one line of key, colon, stamp and CRLF; HashMap gives no fixed order, so
	 * line order in the saved file can change between saves.
	 */
	protected String getNoParseText() {
		StringBuffer sb = new StringBuffer();
		Set keySet = this.noParse.keySet();
		for (Iterator it = keySet.iterator(); it.hasNext();) {
			String key = (String) it.next();
			sb.append(key);
			sb.append(':');
			sb.append(this.noParse.get(key));
			sb.append("\r\n");
		}
		return sb.toString();
	}
	
	protected void setNoParseText(String text) {
		if (text == null) {
			return;
		}
		// Both \r and \n act as delimiters, so CRLF pairs and blank lines yield no empty tokens.
		StringTokenizer st = new StringTokenizer(text, "\r\n");
		while(st.hasMoreTokens()) {
			String token = st.nextToken();
			// The last colon is used so keys that contain colons still split correctly, e.g.
			// "C:/web/a.js:1200" gives key "C:/web/a.js" and stamp 1200; a line with no colon is
			// ignored, and a non-numeric stamp throws NumberFormatException.
			int ix = token.lastIndexOf(":");
			if (ix != -1) {
				this.noParse.put(token.substring(0, ix), new Long(token.substring(ix +1)));
			}
		}
	}
	
	public void setLibCreation(String prefix, long modif) {
		// Only the first stamp for a prefix is kept; later calls with the same prefix leave it
		// unchanged.
		if (!this.creation.containsKey(prefix)) {
			this.creation.put(prefix, new Long(modif));
		}
	}
	
	public Long getLibCreation(String prefix) {
		return (Long)this.creation.get(prefix);
	}
	
	public void saveAll() {
		this.saveLibraries(this);
	}
	
	private void saveLibraries(Library parent) {
		Library lib;
		Library[] libs = parent.getLibraries();
		for (int i = 0; i < libs.length; i++) {
			lib = libs[i];
			// Recursion below runs whether or not this library was written, so nested libraries
			// are saved even under a parent with no items.
			if (lib.hasItems() && lib.mustSave()) {
				FileTools.saveToFile(new StringBuffer(String.valueOf(this.owner.getLibraryPath()))
					.append(this.getName()).append("/").toString(),
					new StringBuffer(String.valueOf(lib.getLibraryAbsoluteName()))
						.append(".xml").toString(), lib.export());
			}
			saveLibraries(lib);
		}
	}
	
	public void saveNoParse() {
		String libPath = new StringBuffer(String.valueOf(this.owner.getLibraryPath()))
			.append(this.project).append("/").toString();
		String text = this.getNoParseText();
		FileTools.saveToFile(libPath, "noparse.txt", text);
	}
	
	protected void loadNoParse() {
		String libPath = new StringBuffer(String.valueOf(this.owner.getLibraryPath()))
			.append(this.project).append("/").toString();
		String text = FileTools.getFileText(new StringBuffer(libPath).append("noparse.txt").toString());
		this.setNoParseText(text);
	}
}
