package com.elnevik.jseclipse.library;

import com.elnevik.jseclipse.JavaScriptEditorPlugin;

import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * Keeps one library tree per workspace project plus the global one of the static and user
 * libraries, saved under the plug-in's state location + "/" + pathSuffix.
 */
public abstract class LibraryManager {
	protected String pathSuffix;
	protected FilenameFilter fileFilter;
	private Map projects = new HashMap();
	private LibraryProject global;
	/** The last parser of the static libraries; user libraries wait for it. */
	LibraryParser staticParser;

	public String getLibraryPath() {
		// Project names are appended straight after this path, followed by "/".
		return JavaScriptEditorPlugin.getDefault().getStateLocation().toString() + "/" + pathSuffix;
	}

	/**
	 * Synchronized so concurrent callers share one LibraryProject per name.
	 */
	public synchronized LibraryProject getProject(String name) {
		LibraryProject project = (LibraryProject) projects.get(name);
		if (project == null) {
			project = new LibraryProject(this, name);
			projects.put(name, project);
		}
		return project;
	}

	public synchronized LibraryProject getGlobalProject() {
		if (global == null)
			global = new LibraryProject(this, "");
		return global;
	}

	public FilenameFilter getFilenameFilter() {
		return fileFilter;
	}

	public abstract LibraryExtractor getLibraryExtractor();

	public abstract void parseStaticLibrary();

	/**
	 * Loads the saved libraries of each open project, so they complete at once, while a
	 * ResourceParser started first waits to scan the workspace for what changed since.
	 */
	public void parseDynamicLibrary() {
		LibrarySemaphore semaphore = new LibrarySemaphore();
		ResourceParser resourceParser = new ResourceParser(this);
		resourceParser.setSemaphore(semaphore);
		// The resource parser is started first and blocks on the semaphore until every saved
		// library has been loaded.
		resourceParser.start();
		try {
			IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
			for (int i = 0; i < projects.length; i++) {
				if (projects[i].isOpen()) {
					LibraryParser parser = new LibraryParser(this, getProject(projects[i].getName()));
					parser.setLibraryRoot(getLibraryPath() + projects[i].getName() + "/");
					// run is called directly, so projects load one after another on this thread.
					parser.run();
				}
			}
		} finally {
			// Released in finally, so the resource parser is never left waiting when a load
			// throws.
			semaphore.release();
		}
	}

	public synchronized void clear() {
		// The trees are dropped, and the next getProject or getGlobalProject call creates empty
		// ones.
		projects.clear();
		global = null;
	}
}
