/*
 * Checks the editor the workbench opens for a.js from what a user would see. Colours are read from
 * the widget's style ranges, and auto-edits are triggered by synthetic key events. Format and the
 * bracket commands run through the handler service, and their key bindings are checked. The
 * partitioning of tricky tokens, LineTracker, and the feeding of open documents into
 * OpenedFilesProposals are checked too. A_JS is opened before each test and all editors are closed
 * after it. typed and format first replace the whole document, so each check starts from its own
 * text.
 */
package com.elnevik.jseclipse.tests;

import static org.junit.Assert.assertEquals;

import com.elnevik.core.text.LineTracker;
import com.elnevik.jseclipse.JavaScriptEditorPlugin;
import com.elnevik.jseclipse.editors.JSColorProvider;
import com.elnevik.jseclipse.editors.JsEditor;
import com.elnevik.jseclipse.editors.OpenedFilesProposals;
import com.elnevik.jseclipse.text.IJavaScriptPartitions;

import org.eclipse.jface.bindings.TriggerSequence;
import org.eclipse.jface.bindings.keys.KeySequence;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.keys.IBindingService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The JavaScript editor the workbench opens for a .js file: colours, auto-edits while typing,
 * Format and the matching bracket commands, and its joins.
 */
public class EditorTest
{
  /**
   * Holds one of each token the colour test looks up: a doc comment with a tag, a line comment, a
   * string with braces, a regular expression literal and a block comment. The lookups use the
   * first occurrence, so each fragment must first appear inside the token meant. "area" is also
   * the word that openDocumentIsProposedUntilTheEditorCloses finds with "are".
   */
  private static final String A_JS = "/**\n * Area.\n * @param w width\n */\n"
      + "function area(w, h) { // size\n"
      + "\tvar s = \"a {b}\";\n"
      + "\tvar re = /ab+c/g; /* half */\n"
      + "\treturn w * h;\n"
      + "}\n";

  private JsEditor editor;
  private ITextViewer viewer;
  private IDocument doc;

  @Before
  public void open() throws Exception
  {
    editor = (JsEditor) TestUtil.open(TestUtil.file(TestUtil.project("editor"), "a.js", A_JS));
    viewer = (ITextViewer) editor.getAdapter(ITextOperationTarget.class);
    doc = viewer.getDocument();
  }

  @After
  public void close()
  {
    TestUtil.closeAll();
  }

  /** Types the text as key presses into the editor's widget, so the auto-edit strategies run. */
  private void type(int offset, int length, String keys)
  {
    StyledText text = viewer.getTextWidget();
    viewer.setSelectedRange(offset, length);
    for (int i = 0; i < keys.length(); i++)
    {
      Event e = new Event();
      // A newline is sent as '\r' with key code SWT.CR, which StyledText handles as Enter; other
      // characters serve as their own key code. Sending KeyDown through the widget runs the
      // viewer's auto-edit strategies as real typing would.
      e.character = keys.charAt(i) == '\n' ? '\r' : keys.charAt(i);
      e.keyCode = e.character == '\r' ? SWT.CR : e.character;
      text.notifyListeners(SWT.KeyDown, e);
    }
  }

  /** The document after typing at the caret mark '|' of the given text, or over the text between two marks. */
  private String typed(String text, String keys)
  {
    doc.set(text.replace("|", ""));
    int start = text.indexOf('|');
    // Length is the distance between the marks less the first mark; with one mark lastIndexOf
    // equals start and max gives 0. For "// one |two| three\n": start 7, last 11, length 3, which
    // selects "two" in the stripped text.
    type(start, Math.max(0, text.lastIndexOf('|') - start - 1), keys);
    return doc.get();
  }

  private void run(String commandId) throws Exception
  {
    IHandlerService hs = (IHandlerService) editor.getSite().getService(IHandlerService.class);
    hs.executeCommand(commandId, null);
  }

  private String format(String text) throws Exception
  {
    doc.set(text);
    // Runs the command by id through the editor site's handler service, the same path its key
    // binding takes.
    run(JsEditor.FORMAT_ID);
    return doc.get();
  }

  private void assertColour(String key, String at, boolean bold)
  {
    JSColorProvider colors = JavaScriptEditorPlugin.getDefault().getJSColorProvider(
        JavaScriptEditorPlugin.getDefault().getPreferenceStore());
    // Takes the style at the fragment's first occurrence. The fragment is the assertion message,
    // so a failure names which token was coloured wrongly.
    StyleRange style = viewer.getTextWidget().getStyleRangeAtOffset(doc.get().indexOf(at));
    assertEquals(at, colors.getColor(key).getRGB(), style.foreground.getRGB());
    assertEquals(at, bold, (style.fontStyle & SWT.BOLD) != 0);
  }

  @Test
  public void coloursKeywordsCommentsDocCommentsAndStrings()
  {
    assertColour("keywordColor", "function", true);
    assertColour("singlelineCommentColor", "// size", false);
    assertColour("javadocColor", "Area", false);
    assertColour("javadocTagColor", "@param", true);
    assertColour("stringColor", "{b}", false);
    assertColour("multilineCommentColor", "half", false);
    // The regular expression literal must stay in the default colour, not string or comment
    // colour.
    assertColour("defaultColor", "ab+c", false);
  }

  @Test
  public void enterOpensABlockAndClosingBraceLinesUp()
  {
    // Enter after "if (a) {" adds an indented empty line and a closing brace. The caret ends at
    // 10: 8 characters, the newline and the tab. In the third case, a "}" typed on a new line
    // after "b();" moves back to the block's single tab.
    assertEquals("if (a) {\n\t\n}\n", typed("if (a) {|\n", "\n"));
    assertEquals(10, viewer.getSelectedRange().x);
    assertEquals("if (a) {\n\t\n}", typed("if (a) {|", "\n"));
    assertEquals("\tif (a) {\n\t\tb();\n\t}\n", typed("\tif (a) {\n\t\tb();|\n", "\n}"));
  }

  @Test
  public void enterContinuesCommentsAndStrings()
  {
    assertEquals("// one\n//  two\n", typed("// one| two\n", "\n"));
    assertEquals("// one \n//  three\n", typed("// one |two| three\n", "\n"));
    assertEquals("/* one\n * \n */ two\n", typed("/* one| two\n", "\n"));
    assertEquals("/** one\n * \n */ two\n", typed("/** one| two\n", "\n"));
    assertEquals("\t/* one\n\t *  two */\n", typed("\t/* one| two */\n", "\n"));
    assertEquals("s = \"one\" +\n\t\t\" two\";\n", typed("s = \"one| two\";\n", "\n"));
  }

  @Test
  public void formatPutsEachStatementAndBraceOnALine() throws Exception
  {
    // The formatter puts each brace on its own line and writes "if(a)" with no space; trim ignores
    // trailing whitespace. Only the first active binding is compared with M1+M2+F.
    assertEquals("function f()\n{\n\tif(a)\n\t{\n\t\tb();\n\t}\n}", format("function f(){if(a){b();}}").trim());
    IBindingService bs = (IBindingService) PlatformUI.getWorkbench().getService(IBindingService.class);
    TriggerSequence[] keys = bs.getActiveBindingsFor(JsEditor.FORMAT_ID);
    assertEquals(KeySequence.getInstance("M1+M2+F"), keys[0]);
  }

  @Test
  public void formatKeepsTheLastCharacterOnce() throws Exception
  {
    // Text that already ends in a newline is not given a second one; "a;b" and "" get one added. A
    // space typed before a brace that moves down stays in place, as in "if (a) \n{".
    assertEquals("x = 1;\ny = 2;\n", format("x = 1;\ny = 2;\n"));
    assertEquals("if (a) \n{\n\tb();\n}\n", format("if (a) {\nb();\n}\n"));
    assertEquals("a;\nb\n", format("a;b"));
    assertEquals("function f()\n{\n}\n", format("function f(){}"));
    assertEquals("\n", format(""));
  }

  @Test
  public void lineTrackerGivesTheLineStartingAtAnOffset()
  {
    LineTracker lines = new LineTracker();
    // Line starts are passed as chars. With starts 0, 10 and 25, the line at offset 10 is
    // Region(10, 15), running up to the next start.
    lines.addLineStart((char) 0);
    lines.addLineStart((char) 10);
    lines.addLineStart((char) 25);
    assertEquals(new Region(10, 15), lines.getLineForOffset(10));
  }

  @Test
  public void matchingBracketSkipsStringsAndComments() throws Exception
  {
    // The caret before ';' is just after the outer ")". The match must skip the ")" inside the
    // string and the "(" inside the comment. indexOf('(') is the outer one at 4. Go-to puts the
    // caret after it, and select covers both parentheses.
    String text = "x = (a[\")\"] + /* ( */ b[1]);\n";
    doc.set(text);
    viewer.setSelectedRange(text.indexOf(';'), 0);
    run(JsEditor.GOTO_BRACKET_ID);
    assertEquals(text.indexOf('(') + 1, viewer.getSelectedRange().x);
    viewer.setSelectedRange(text.indexOf(';'), 0);
    run(JsEditor.SELECT_BRACKET_ID);
    assertEquals(text.indexOf('('), viewer.getSelectedRange().x);
    assertEquals(text.indexOf(';') - text.indexOf('('), viewer.getSelectedRange().y);
    IBindingService bs = (IBindingService) PlatformUI.getWorkbench().getService(IBindingService.class);
    assertEquals(KeySequence.getInstance("M1+M2+P"), bs.getActiveBindingsFor(JsEditor.GOTO_BRACKET_ID)[0]);
    assertEquals(KeySequence.getInstance("M1+M2+M3+P"), bs.getActiveBindingsFor(JsEditor.SELECT_BRACKET_ID)[0]);
  }

  @Test
  public void partitionsEndWhereTheirTokensDo() throws Exception
  {
    String text = "s = \"a\\\"{\" + 'it\\'s'; /**/ f(); // c\ng(\"x\n/* m */ /** j */";
    doc.set(text);
    assertEquals(IJavaScriptPartitions.JAVASCRIPT_STRING, doc.getPartition(text.indexOf('{')).getType());
    assertEquals(IJavaScriptPartitions.JAVASCRIPT_CHARACTER, doc.getPartition(text.indexOf("s'")).getType());
    assertEquals(IJavaScriptPartitions.JAVASCRIPT_MULTI_LINE_COMMENT, doc.getPartition(text.indexOf("/**/")).getType());
    assertEquals(IDocument.DEFAULT_CONTENT_TYPE, doc.getPartition(text.indexOf("f()")).getType());
    assertEquals(IJavaScriptPartitions.JAVASCRIPT_SINGLE_LINE_COMMENT, doc.getPartition(text.indexOf("c\n")).getType());
    assertEquals(IJavaScriptPartitions.JAVASCRIPT_STRING, doc.getPartition(text.indexOf("x\n")).getType());
    assertEquals(IJavaScriptPartitions.JAVASCRIPT_MULTI_LINE_COMMENT, doc.getPartition(text.indexOf("m */")).getType());
    assertEquals(IJavaScriptPartitions.JAVA_DOC, doc.getPartition(text.indexOf("j */")).getType());
  }

  @Test
  public void openDocumentIsProposedUntilTheEditorCloses()
  {
    // "are" matches area from the open a.js; after every editor is closed nothing matches.
    assertEquals(1, OpenedFilesProposals.getInstance().getCompletionsFor("are", true).size());
    TestUtil.closeAll();
    assertEquals(0, OpenedFilesProposals.getInstance().getCompletionsFor("are", true).size());
  }
}
