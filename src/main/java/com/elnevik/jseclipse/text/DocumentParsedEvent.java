/*
 * Event whose source is the parsed document. It exposes that document and a public list of changes
 * that starts empty.
 */
package com.elnevik.jseclipse.text;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.eclipse.jface.text.IDocument;

public class DocumentParsedEvent extends EventObject {

	private static final long serialVersionUID = -3563032777693011138L;

	public IDocument fDocument;
	
	public List changes;
	
	public DocumentParsedEvent(IDocument document) {
		super(document);
		fDocument = document;
		changes = new ArrayList();
	}
	
	public IDocument getDocument(){
		return fDocument;
	}

}
