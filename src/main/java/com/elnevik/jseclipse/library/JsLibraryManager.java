/*
 * Holds the single manager for JavaScript libraries, stored under the "library/" suffix. The
 * constructor resolves the bundled XML base URL, installs a ".js" name filter, and then loads the
 * bundled static library, the user library from the plugin state folder and the dynamic library,
 * in that order. Extraction is done per file by `RhinoLibraryExtractor`.
 */
package com.elnevik.jseclipse.library;

import com.elnevik.jseclipse.JavaScriptEditorPlugin;

import java.io.File;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.IPath;

public class JsLibraryManager extends LibraryManager {
    protected URL xmlBaseURL;
	private static JsLibraryManager instance=new JsLibraryManager();
	
	public static JsLibraryManager getInstance() {
		return instance;
	}

    private JsLibraryManager() {
    	pathSuffix="library/";
        try {
        	// If this fails, `xmlBaseURL` stays null; the error is only printed, and
        	// `createXmlFileURL` later throws `MalformedURLException`.
        	xmlBaseURL = new URL(JavaScriptEditorPlugin.getDefault().getBundle().getEntry("/"),pathSuffix);
        } catch (MalformedURLException e) {
            e.printStackTrace(System.err);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    	fileFilter = new JsFilenameFilter();
    	// This order matters because the static library needs `xmlBaseURL`, which is resolved just
    	// above.
    	parseStaticLibrary();
        parseUserLibrary();
        parseDynamicLibrary();
     }

    public void parseStaticLibrary() {
    	LibraryParser parser = new LibraryParser(this);
        parser.setLibraryRoot(xmlBaseURL,StaticLibrarys.XML);
    	parser.start();
    }
    public void parseUserLibrary() {
    	LibraryParser parser = new LibraryParser(this);
        parser.setLibraryRoot(getUserLibraryPath());
        parser.setKeepVersion(false);
        parser.setUsers(true);
    	parser.start();
    }
    private String getUserLibraryPath() {
        IPath loc = JavaScriptEditorPlugin.getDefault().getStateLocation();
        // The trailing slash lets file names be appended directly to the path.
        return loc.toString()+ "/user_library/";
    }

    protected URL createXmlFileURL(String name)
        throws MalformedURLException
    {
        if (xmlBaseURL == null)
            throw new MalformedURLException();
        return new URL(xmlBaseURL, name);
    }

    public LibraryExtractor getLibraryExtractor() {
    	return new RhinoLibraryExtractor();
    }
	
	public String toString() {
		return "-- JsLibraryManager --";
	}

	// ----------------------
	// inner class
	// ----------------------
    static class JsFilenameFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            // Matching is case-sensitive, so "App.JS" is rejected.
            return name.endsWith(".js");
        }
    }	
}
