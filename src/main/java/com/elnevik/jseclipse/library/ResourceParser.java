/*
 * Low-priority background thread that hands workspace files to the manager's library extractor.
 * With no file set, run visits every open project, recursively parses each file whose name passes
 * the manager's filename filter, then saves that project's no-parse list and its libraries; with a
 * file set, only that file is parsed against its own project. setFile and setSemaphore must be
 * called before start for run to see them, and the semaphore is acquired before any work begins.
 * The elapsed time in milliseconds is logged when run ends.
 */
package com.elnevik.jseclipse.library;

import com.elnevik.jseclipse.Constants;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.Date;
import java.util.logging.Logger;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

public class ResourceParser extends Thread {
	
	private IWorkspaceRoot workspace;
	private IFile file = null;
	private LibraryManager manager;
	private LibrarySemaphore semaphore;
	private LibraryExtractor extractor;
	public FilenameFilter fileFilter;
	public static FileFilter folderFilter = new FolderFilter();

	public ResourceParser(LibraryManager manager) {
		super(new StringBuffer("Resource parser ").append(manager).toString());
		this.manager = manager;
		workspace = ResourcesPlugin.getWorkspace().getRoot();
		extractor = this.manager.getLibraryExtractor();
		this.fileFilter = this.manager.getFilenameFilter();
		this.setPriority(Thread.MIN_PRIORITY);
	}

	public void setFile(IFile file) {
		this.file = file;
	}

	public void setSemaphore(LibrarySemaphore semaphore) {
		this.semaphore = semaphore;
	}

	public void run() {
		if (semaphore != null) {
			semaphore.acquire();
		}
		
		Logger logger = Logger.getLogger(Constants.LOG);
        Date start = new Date();
        
		if (file == null) {
			IProject[] projects = workspace.getProjects();
			for(int i = 0; i < projects.length; i++) {
				if (projects[i].isOpen()) {
					logger.info(new StringBuffer("parsing project: ").append(projects[i].getName()).toString());
					// The manager supplies the LibraryProject by project name, so parse results
					// and saved files are grouped per workspace project.
					LibraryProject project = manager.getProject(projects[i].getName());
					parseFilesFrom(projects[i], project);
					// Saving happens only after the whole project tree is parsed, so each
					// project's files are written once per run.
					project.saveNoParse();
					project.saveAll();
				}					
			}
		} else {
			logger.info(new StringBuffer("parsing file: ").append(file).toString());
			extractor.parse(file, manager, manager.getProject(file.getProject().getName()));
		}
		
		Date now = new Date();
        logger.info(new StringBuffer().append(manager).append(" parsing for: ")
        		.append(now.getTime() - start.getTime()).toString());
	}
	
	private void parseFilesFrom(IContainer resource, LibraryProject project) {
		IResource[] res;
		try {
			res = resource.members();
		} catch (CoreException e) {
			// A folder that can't be listed is skipped; the others are still parsed.
			e.printStackTrace();
			return;
		}
		for (int i = 0; i < res.length; i++) {
			IResource tmp = res[i];
			if (tmp instanceof IFile) {
				// The filter is given a null directory, so only the file name decides whether the
				// file is parsed.
				if (this.fileFilter.accept(null, tmp.getName())) {
					extractor.parse((IFile)tmp, manager, project);
				}
			} else if (tmp instanceof IFolder) {
				parseFilesFrom((IFolder)tmp, project);
			}
		}		
	}	
	
	/**
	 * Accepts a path only if it is a directory whose name is not one of the listed version-control
	 * or dependency folder names.
	 */
	static class FolderFilter implements FileFilter {
		private static String[] exclude = {".svn","CVS", ".deps"}; 

		private boolean isNotExcluded(File pathname) {
			String folder = pathname.getName();
			for (int i = 0; i < exclude.length; i++) 
				if (folder.equals(exclude[i]))
					return false;
			return true;
		}
		public boolean accept(File pathname) {
			if(pathname.isDirectory() && isNotExcluded(pathname)) {
				return true;
			}
			return false;
		}
		
	}
}
