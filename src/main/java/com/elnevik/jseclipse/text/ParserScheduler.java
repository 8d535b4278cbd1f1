/*
 * Background thread that reparses the current JsDocument after typing pauses. One instance starts
 * itself when it is constructed. Each round it checks the document, may run parseDocument on the
 * UI thread via syncExec, and then waits "outlinedelay" milliseconds, a value read from the plugin
 * preferences. setDocument changes which document later rounds look at.
 */
package com.elnevik.jseclipse.text;

import com.elnevik.jseclipse.JavaScriptEditorPlugin;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.PlatformUI;

public class ParserScheduler extends Thread {
	
	private JsDocument document;
	private boolean available = false;
	private boolean toParse=false;
	private IPreferenceStore fPreferenceStore=JavaScriptEditorPlugin.getDefault().getPreferenceStore();
	
	private static ParserScheduler instance;
	 
	private ParserScheduler() {
		start();
	}
	 
	public synchronized void setDocument(JsDocument doc) {
		document = doc;
	}

	public JsDocument getDocument() {
		return document;
	}
	
	public static synchronized ParserScheduler getInstance() {
		if (instance == null)
			instance = new ParserScheduler();
		return instance;
	}
	
	/**
	 * Returns early if the thread is already running, so a second call cannot make Thread.start
	 * throw.
	 */
	public void start() {
		if (isAlive()) {
			return;
		}
		super.start();
	}
	
	/**
	 * Polls every 200 ms until a parse round has finished, then uses up that signal so the next
	 * caller waits for the next parse.
	 */
	public synchronized void lock() throws InterruptedException {
		while (!available) {
			wait(200);
		}
		available = false;
		notifyAll();
	}
	
	public void run() {
		while (true) {
			if (document != null) {
				if (mustParse()) {
					try {
						PlatformUI.getWorkbench().getDisplay().syncExec(
							new Runnable() {
								public void run() {
									// Runs on the display thread because parsing reads the
									// document and notifies listeners that may update the UI.
									document.parseDocument();
								}
							});
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Set in finally, so a waiter in lock is released even when parsing
						// throws.
						available = true;
					}
				}
			}
			try {
				synchronized(this) {
					// The delay is read again each round, so a preference change applies from the
					// next wait.
					wait(fPreferenceStore.getInt("outlinedelay"));
				}
			} catch (InterruptedException e) {
				// Interrupting the thread ends the loop for good.
				return;
			}
		} 
	} 
	
	// parses only once the document has stopped changing for one full delay period
	private boolean mustParse() {
		// Trace: an edit comes before round 1, so round 1 clears the flag, sets toParse and skips
		// parsing. If round 2 sees no new edit, it parses. Edits that keep arriving every round
		// postpone the parse.
		if(document.hasChanged()) {
			document.resetChangedStatus();
			toParse=true;
			return false;
		} else {
			if(toParse) {
				toParse=false;
				return true;
			} else return false;
		}
		
	}
	 

}
