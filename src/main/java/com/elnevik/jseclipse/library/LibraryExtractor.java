package com.elnevik.jseclipse.library;

import org.eclipse.core.resources.IFile;

/**
 * Fills a project's library from one workspace file.
 */
public abstract class LibraryExtractor {
	/**
	 * Adds what the file holds to the project's library tree.
	 */
	public abstract void parse(IFile file, LibraryManager manager, LibraryProject project);
}
