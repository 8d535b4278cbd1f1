/*
 * Splits a string literal when Enter is typed inside one. It closes the current string with its
 * own quote character, adds " +" and the line break, copies the line's leading whitespace, and
 * reopens the string with the same quote. If the line does not begin with that quote after its
 * whitespace, two more copies of indentString are added so the continuation is indented further.
 */
package com.elnevik.jseclipse.text;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITypedRegion;

public class StringAutoEditStrategy extends JavascriptAutoEditStrategy {

	 
	public void customizeDocumentCommand(IDocument document, DocumentCommand command) {
		String text=command.text;
 		if(text == null) return;		
 		if(text.matches("\\r\\n|\\r|\\n")) {
 			int caretOffset=command.offset;
 			try {
 				ITypedRegion region=document.getPartition(caretOffset);
 				// The first character of the partition holding the caret is taken as the quote
 				// character that opened the string.
 				char starter=document.getChar(region.getOffset());
 				IRegion line = document.getLineInformationOfOffset(caretOffset);
 				StringBuffer sb=new StringBuffer();
 				int ix=line.getOffset(); 				
 				int end=line.getOffset()+line.getLength();
 				while(Character.isWhitespace(document.getChar(ix)) && ix<end) sb.append(document.getChar(ix++));
 				
 				if(document.getChar(ix)!=starter) sb.append(indentString).append(indentString);
 				// For example, with the quote '"', the line "  x = \"ab" and "\n" typed, the text
 				// becomes "\" +\n  " followed by two indentString copies and "\"".
 				command.text=new StringBuffer().append(starter).append(" +").append(text).append(sb).append(starter).toString();
 			} catch (BadLocationException e) {
 				e.printStackTrace();
 			}
 			
 		} 		
	}

}
