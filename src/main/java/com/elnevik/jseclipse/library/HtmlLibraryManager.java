/*
 * Holds the single manager for HTML libraries. Its constructor sets the "htmllibrary/" storage
 * suffix, installs a filter that accepts files by the extensions in the "scannedExtensions"
 * preference, and parses the dynamic library right away. Extraction is done per file by
 * `HtmlLibraryExtractor`, and `parseStaticLibrary` does nothing. When that preference changes, the
 * filter reloads its extension list and rebuilds the manager's libraries.
 */
package com.elnevik.jseclipse.library;

import com.elnevik.jseclipse.JavaScriptEditorPlugin;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public class HtmlLibraryManager extends LibraryManager {
	/**
	 * The instance is created eagerly at class load, so the plugin and its preference store must
	 * already be available then.
	 */
	private static HtmlLibraryManager instance=new HtmlLibraryManager();
	
	public static HtmlLibraryManager getInstance() {
		return instance;
	}

    private HtmlLibraryManager() {
    	pathSuffix="htmllibrary/";
    	fileFilter = new HtmlFilenameFilter(JavaScriptEditorPlugin.getDefault().getPreferenceStore());
        parseDynamicLibrary();
     }

    public void parseStaticLibrary() { }

    public LibraryExtractor getLibraryExtractor() {
    	return new HtmlLibraryExtractor();
    }
	
	public String toString() {
		return "-- HtmlLibraryManager --";
	}

	// ----------------------
	// inner class
	// ----------------------
    static class HtmlFilenameFilter implements FilenameFilter, IPropertyChangeListener {
    	private IPreferenceStore store;
    	private String[] scanedExt;
    	public HtmlFilenameFilter(IPreferenceStore store) {
    		this.store=store;
    		store.addPropertyChangeListener(this);
    		String exts = store.getString("scannedExtensions");
    		// Sorting is required because `accept` uses `binarySearch`; entries are compared
    		// exactly as split, with no trimming, so "html, htm" yields " htm".
    		scanedExt=exts.split(",");
			Arrays.sort(scanedExt);
    	}
    	
        public boolean accept(File dir, String name) {
            // The extension is the text after the last dot, e.g. "page.min.html" gives "html";
            // names without a dot are rejected, and matching is case-sensitive.
            int ix=name.lastIndexOf('.');
            if (ix==-1) return false;
            String ext=name.substring(ix+1);
    		if (Arrays.binarySearch(scanedExt,ext)>=0) {
    			return true;
    		} else {
    			return false;
    		}
        }
        
        public void propertyChange(PropertyChangeEvent event) {
        	if (event.getProperty().equals("scannedExtensions")) {
        		String exts = store.getString("scannedExtensions");
        		scanedExt=exts.split(",");
    			Arrays.sort(scanedExt);
        		LibraryManager htmmanager=HtmlLibraryManager.getInstance();
        		// Libraries are cleared first, then reparsed static before dynamic, so files
        		// excluded by the new extension list drop out.
        		htmmanager.clear(); 
        		htmmanager.parseStaticLibrary();
        		htmmanager.parseDynamicLibrary();
        	}
        }
    }	
}
