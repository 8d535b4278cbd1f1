package com.elnevik.jseclipse.text;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;

/**
 * Java Doc auto edit strategy
 * 
 */
public class JavaDocAutoEditStrategy extends MultilineCommentAutoEditStrategy {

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
      int caretOffset = cmd.offset;
      try {
        // Store whitespaces at the beginning
        IRegion line = doc.getLineInformationOfOffset(caretOffset);
        StringBuffer sb = new StringBuffer();
        int ix = line.getOffset();
        int end = line.getOffset() + line.getLength();
        // Copies the comment line's leading whitespace, bounded by the line end.
        while (ix < end && Character.isWhitespace(doc.getChar(ix)))
          sb.append(doc.getChar(ix++));
        // Check if comment not closed at the after offset
        String closing = "";
        if (ix < end && doc.getChar(ix) == '/') {
          sb.append(' ');
          if (commentNotClosed(doc, cmd.offset)) {
            // Add closing comment syntax
            closing = new StringBuffer(cmd.text).append(sb.toString()).append("*/").toString();
          }
        }
        // Insert start
        cmd.text = new StringBuffer().append(cmd.text).append(sb).append("* ").append(closing).toString();
        // Compute caret jump over new line, indential whitespaces and "* "
        int jump = cmd.text.length() - closing.length();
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
