package com.elnevik.jseclipse.text;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;

public class MultilineCommentAutoEditStrategy implements IAutoEditStrategy {

	protected boolean commentNotClosed(IDocument document, int offset) {
		int ix=offset;
		int end = document.getLength();		
		// search for comment ending or new comment start in the document
		try {
			for(;ix<end;ix++) {
				if(document.getChar(ix)=='*' && ix+1<end && document.getChar(ix+1)=='/') return false; //comment ends
				if(document.getChar(ix)=='/' && ix+1<end && (document.getChar(ix+1)=='*' || document.getChar(ix+1)=='/')) return true; //new comment start
			}
		} catch (BadLocationException e) {
			return true; //Stop searching
		}
		
		return true;
	}
	
	public void customizeDocumentCommand(IDocument document, DocumentCommand command) {
		String text=command.text;
 		if(text == null) return;		
 		// Only acts on a single line delimiter, so pasted text passes through unchanged.
 		if(text.matches("\\r\\n|\\r|\\n")) {
 			int caretOffset=command.offset;
 			try {
 				IRegion line = document.getLineInformationOfOffset(caretOffset);
 				StringBuffer sb=new StringBuffer();
 				int ix=line.getOffset(); 				
 				int end=line.getOffset()+line.getLength();
 				while(ix<end && Character.isWhitespace(document.getChar(ix))) sb.append(document.getChar(ix++));
 				String closing="";
 				// A line whose first non-blank character is '/' is taken as the comment's opening
 				// line. The extra space lines the new '*' up under the opener's '*'.
 				if(ix<end && document.getChar(ix)=='/') {
 					sb.append(' ');
 					if(commentNotClosed(document,command.offset)) closing=new StringBuffer(String.valueOf(text)).append(sb.toString()).append("*/").toString(); 
 				}
 				command.text=new StringBuffer().append(text).append(sb).append("* ").append(closing).toString();
 				int jump=text.length()+sb.length() + 2;
				command.caretOffset=command.offset + jump; 
				command.doit=true;
				// With shiftsCaret off and no owner, the explicit caretOffset above is used.
				command.owner=null;
				command.shiftsCaret=false; 
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
 			
 		} 		
	}
}
