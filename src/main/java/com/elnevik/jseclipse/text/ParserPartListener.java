/*
 * Connects editor activation to parsing. A single instance is registered on a workbench page the
 * first time getInstance is called. When a JsEditor backed by a workspace file activates, it
 * points the marker factory at that file and hands its document to ParserScheduler. If the
 * document has edits that have not been parsed, it parses at once.
 */
package com.elnevik.jseclipse.text;

import com.elnevik.jseclipse.editors.JsEditor;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;

public class ParserPartListener implements IPartListener {

	private static ParserPartListener instance = null;
	private ParserScheduler parser;
	private JsMarkersFactory markersFactory;

	private ParserPartListener() {
		super();
		this.parser = ParserScheduler.getInstance();
		this.markersFactory = JsMarkersFactory.getInstance();
	}
	
	/**
	 * Double-checked creation, so only the page passed on the first call is ever registered. Pages
	 * passed later get the same instance without a listener.
	 */
	public static ParserPartListener getInstance(IWorkbenchPage page) {
		if (instance == null)
			synchronized (ParserPartListener.class) {
				if (instance == null) {
					instance = new ParserPartListener();
					page.addPartListener(instance);
				}
			}
		return instance;
	}
 
	public void partActivated(IWorkbenchPart part) {
		if (part instanceof JsEditor) {
			// The system property is "true" while a JsEditor is active and "false" after any other
			// part activates.
			System.setProperty("JSEclipse", "true");
			JsEditor iep = (JsEditor) part;
			if (!(iep.getEditorInput() instanceof IFileEditorInput)) {
				return;
			}
			IFileEditorInput input = (IFileEditorInput) iep.getEditorInput();
			IFile file = input.getFile();
			markersFactory.setFile(file);
			JsDocument jsdoc = (JsDocument) iep.getDocumentProvider().getDocument(iep.getEditorInput());
			// Reactivating the editor whose document is already scheduled does nothing more.
			if (jsdoc.equals(parser.getDocument()))
				return;
			// Clearing the flag before parsing keeps the scheduler from parsing the same edits
			// again on its next round.
			parser.setDocument(jsdoc); if (!jsdoc.hasChanged()) return; jsdoc.resetChangedStatus(); jsdoc.parseDocument();
		} else System.setProperty("JSEclipse", "false");
	}
	public void partBroughtToTop(IWorkbenchPart part) {
	}
	public void partOpened(IWorkbenchPart part) {
	}
	public void partClosed(IWorkbenchPart part) {
	}
	public void partDeactivated(IWorkbenchPart part) {
	}
}
