/*
 * Callback that receives a DocumentParsedEvent once a document has been parsed.
 */
package com.elnevik.jseclipse.text;

import java.util.EventListener;

public interface IDocumentParsedListener extends EventListener {
	
	void documentWasParsed(DocumentParsedEvent event);

}
