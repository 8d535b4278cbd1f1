/*
 * Handles two typed inputs in a JavaScript editor. When a single line delimiter is typed right
 * after "{", it inserts the new line with the block head's indentation plus one indent. If the
 * document's braces are unbalanced and the rest of the line is empty, it also appends a closing
 * "}". If the braces are balanced and a "}" follows, it moves that brace to its own line. When "}"
 * is typed after only whitespace, it re-indents the line to match the line holding the matching
 * "{". Brace searches count only characters that TextUtilities places in the default content
 * partition.
 */
package com.elnevik.jseclipse.text;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;

/**
 * JavaScript automatic indentation stragety for closures
 * 
 */
public class BlockAutoEditStrategy extends JavascriptAutoEditStrategy {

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
    // Only a lone delimiter qualifies, so pasted text that contains line breaks is left unchanged.
    if (cmd.text.matches("\\r\\n|\\r|\\n")) {
      String text = cmd.text;
      // Caret position: the start of any selection, which the new line replaces.
      int caretOffset = cmd.offset;
      
      //See if we need to place it
      if (!blockStarted(doc, caretOffset)){
        return;
      }    
      boolean blockEnded = blockEnded(doc, caretOffset);
      
      // For "if (a &&\n b) {", indentation comes from the "if" line holding the matching "(", not
      // from the brace line.
      int realix = getRealBlocStartOffset(doc, caretOffset);
      
      String wPrefix = getWhitespaceStart(doc, realix);
      
      StringBuffer sb = new StringBuffer();
      // Example: after "  if (x) {" the inserted text is "\n" + "  " + "\t".
      sb.append(cmd.text).append(wPrefix).append(JavascriptAutoEditStrategy.indentString);

      //If block is not closed yet, add the closing bracket when the rest of the line is empty
      if (!blockEnded){     
        if (lineIsEmpty(doc, caretOffset)){
          sb.append(cmd.text).append(wPrefix).append('}');
        }
      }
      else{        
        // Example: typing Enter in "{|}" gives "{\n\t|\n}", which pushes the existing brace down
        // to the block's indentation.
        if (braketOnSameLine(doc, caretOffset)){
          sb.append(cmd.text).append(wPrefix);
        }
      }

      cmd.text = sb.toString();

      // Place caret after the new line and its indentation
      int jump = text.length() + wPrefix.length() + JavascriptAutoEditStrategy.indentString.length();

      cmd.caretOffset = cmd.offset + jump;
      cmd.doit = true;
      cmd.owner = null;
      // The caret offset is set explicitly, so the editor must not also shift the caret past the
      // inserted text.
      cmd.shiftsCaret = false;
    }
    else if (cmd.text.equals("}")){
      try {
        IRegion line = doc.getLineInformationOfOffset(cmd.offset);
        int ix = line.getOffset();
        int end = cmd.offset - 1;
        
        //Check that the line has only whitespace prior the closing bracket
        while (Character.isWhitespace(doc.getChar(ix)) && ix < end)
          ix++;        
        // A brace typed at column zero, or after any non-whitespace, is left as typed.
        if (ix != end || !Character.isWhitespace(doc.getChar(end))){
          return;
        }
        
        String pairStarting = getPairStarting(doc, cmd.offset);
        
        if (pairStarting != null){
          cmd.text = new StringBuffer(pairStarting).append('}').toString();
          // Replaces everything from the line start up to the brace with the block's indentation
          // plus "}".
          cmd.length = cmd.offset - line.getOffset();
          cmd.offset = line.getOffset();
        }       
      }
      catch (BadLocationException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Returns the offset of the matching "(" when the "{" is preceded on its line by ")", with only
   * spaces, tabs or braces in between. Otherwise it returns the given offset, including when a
   * read throws.
   */
  private int getRealBlocStartOffset(IDocument doc, int offset) {
    int ix = offset - 1;
    char c;
    try {
      IRegion line = doc.getLineInformationOfOffset(offset);
      int end = line.getOffset();      
      c = doc.getChar(ix);
      
      while ((c == ' ' || c == '\t' || c == '{') && c != ')' && ix >= end) {
        ix--;
        c = doc.getChar(ix);
      }
      if (c == ')'){        
        //Find the matching opening round bracket
        ix = getPositionForOtherMatch(doc, ix, ')', '(');
        if (ix != -1){
          return ix;
        }
      }
    }
    catch (BadLocationException e) {
    }
    return offset;    
  }

  /**
   * True when only spaces and tabs lie between the offset and a line break, or when the document
   * ends first.
   */
  private boolean lineIsEmpty(IDocument doc, int offset) {
    int ix = offset;
    try {
      // Reaching the document end throws and reads as empty.
      while (doc.getChar(ix) == ' ' || doc.getChar(ix) == '\t') {
        ix++;
      }
      if (doc.getChar(ix) == '\r' || doc.getChar(ix) == '\n'){
        return true;
      }
    }
    catch (BadLocationException e) {
      return true;
    }
    return false;
  }
  
  private boolean braketOnSameLine(IDocument doc, int offset) {
    int ix = offset;
    try {
      while (doc.getChar(ix) == ' ' || doc.getChar(ix) == '\t') {
        ix++;
      }
      if (doc.getChar(ix) == '}'){
        return true;
      }
    }
    catch (BadLocationException e) {
      return false;
    }
    return false;
  }

  /**
   * Adds the brace balance before and after the offset. Example: "{ {" then "}" gives 2 + (-1) =
   * 1, so the block is open. A failed read also counts as open.
   */
  private boolean blockEnded(IDocument doc, int offset) {
    int preB = 0;
    int postB = 0;
    try {
      preB = getBraketSurplus(doc, 0, offset);
    }
    catch (BadLocationException e) {
      return false;
    }
    try {
      postB = getBraketSurplus(doc, offset, doc.getLength());
    }
    catch (BadLocationException e) {
      return false;
    }
    if (preB + postB > 0)
      return false;
    else
      return true;    
  }

  /**
   * Counts "{" as +1 and "}" as -1. It jumps to any positive offset that skipPartition returns
   * instead of reading that character.
   */
  private int getBraketSurplus(IDocument doc, int start, int end) throws BadLocationException {
    int ix = start;
    int balance = 0;
    while (ix < end) {
      int partEnd = TextUtilities.skipPartition(doc, ix,
          IDocument.DEFAULT_CONTENT_TYPE);
      
      if (partEnd > 0){
        ix = partEnd;
        continue; //We're in non-code, jump out.
      }
      
      char c = doc.getChar(ix);
      if (c == '{'){
        balance++;
      }
      if (c == '}'){
        balance--;
      }
      ix++;
    }
    return balance;
  }

  /**
   * Walks backward past spaces, tabs and non-default partitions. It is true only if the first
   * remaining character is "{"; a line break or any other character gives false.
   */
  private boolean blockStarted(IDocument doc, int offset) {
    int ix = offset - 1;
    char c;
    while (ix >= 0) {
      if (TextUtilities.isPartition(doc, ix, IDocument.DEFAULT_CONTENT_TYPE)) {
        try {
          c = doc.getChar(ix);
        }
        catch (BadLocationException e) {
          break;
        }
        if (c == '{'){
          return true;
        }
        else if (c != ' ' && c != '\t'){
          return false;
        }
        ix--;
      }
      else{
        ix--;
      }
    }
    return false;
  }
  

  /**
   * Returns null when the "}" has no unmatched "{" before it, which leaves the command unchanged.
   */
  private String getPairStarting(IDocument doc, int offset) {
    int blockStart = getPositionForOtherMatch(doc, offset, '}', '{');
    
    if (blockStart == -1){
      return null;
    }

    int realix = getRealBlocStartOffset(doc, blockStart);    
    return getWhitespaceStart(doc, realix);
  }
  
  
  /**
   * Scans backward from start - 1, counting each nested ch and cancelling it on op. Example: for
   * "{a{b}" with start 5, '}' at 4 raises the count to 1, '{' at 2 lowers it to 0, and '{' at 0 is
   * returned.
   */
  private int getPositionForOtherMatch(IDocument doc, int start, char ch, char op){
    String contents = doc.get();
    int ins = 0;
    for (int i = start - 1; i >= 0; i--) {
      if (contents.charAt(i) == ch
          && TextUtilities.isPartition(doc, i,
              IDocument.DEFAULT_CONTENT_TYPE))
        ins++;
      else if (contents.charAt(i) == op
          && TextUtilities.isPartition(doc, i,
              IDocument.DEFAULT_CONTENT_TYPE)) {
        if (ins > 0) {
          ins--;
        }
        else {
          return i;
        }
      }
    }
    return -1;
  }
}
