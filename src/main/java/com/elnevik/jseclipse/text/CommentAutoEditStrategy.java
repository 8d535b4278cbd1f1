package com.elnevik.jseclipse.text;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;

public class CommentAutoEditStrategy implements IAutoEditStrategy {

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jface.text.IAutoEditStrategy#customizeDocumentCommand(org.eclipse.jface.text.IDocument,
   *      org.eclipse.jface.text.DocumentCommand)
   */
  public void customizeDocumentCommand(IDocument doc, DocumentCommand cmd) {
    if (cmd.text == null) {
      return;
    }
    // Check if it's the new line pressed
    if (cmd.text.matches("\\r\\n|\\r|\\n")) {
      // Caret position: the start of any selection, which the new line replaces.
      int caretOffset = cmd.offset;
      try {
        // Get current information
        IRegion line = doc.getLineInformationOfOffset(caretOffset);
        int ix = line.getOffset();
        int end = line.getOffset() + line.getLength();
        // Check caret is at the end
        if (end == caretOffset) {
          return;
        }
        // Store whitespaces at the beginning
        StringBuffer sb = new StringBuffer();
        // The ix bound stops the copy at the line end, so a blank line copies only its own
        // whitespace.
        while (Character.isWhitespace(doc.getChar(ix)) && ix < end)
          sb.append(doc.getChar(ix++));
        // Insert start
        cmd.text = new StringBuffer().append(cmd.text).append(sb).append("// ")
            .toString();
        // Compute caret jump over new line, indential whitespaces and "// "
        int jump = cmd.text.length();
        cmd.caretOffset = cmd.offset + jump;
        cmd.doit = true;
        cmd.owner = null;
        cmd.shiftsCaret = false;
      }
      catch (BadLocationException e) {
        e.printStackTrace();
      }
    }
  }

}
