/*
 * Drives the editor's content assist the way a user would. Each test writes a file into a test
 * project, opens it in the workbench, and asks for proposals from the processor that the editor's
 * own source viewer configuration picks for the partition at the caret. assist opens the file and
 * stores the viewer and document in fields, then assistAt gets the configuration and processor.
 * The processor is kept so a test can later fetch its context-information validator. find and
 * count accept a null proposal array. library saves a file and waits until the project's library
 * knows a class, so type-based completion can be checked.
 */
package com.elnevik.jseclipse.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elnevik.jseclipse.library.JsLibraryManager;
import com.elnevik.jseclipse.library.LibraryProject;
import com.elnevik.jseclipse.text.JsDocument;

import java.lang.reflect.Method;
import java.util.Iterator;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension2;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationPresenter;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.junit.After;
import org.junit.Test;

/**
 * Content assist of the editor: words, open files' functions with their argument hint, this.,
 * type hints, templates, doc tags, and where nothing is proposed.
 */
public class AssistTest
{
  /**
   * Set by assist and assistAt and read by the test afterwards, so they always refer to the editor
   * opened last.
   */
  private ITextViewer viewer;
  private IDocument doc;
  private IContentAssistProcessor processor;

  @After
  public void tearDown()
  {
    // Functions of open files are proposed, so editors left open by one test would add proposals
    // to the next.
    TestUtil.closeAll();
  }

  /** Opens path of project p holding text, puts the caret at offset (-1: the end) and asks the processor there. */
  private ICompletionProposal[] assist(IProject p, String path, String text, int offset) throws Exception
  {
    IEditorPart editor = TestUtil.open(TestUtil.file(p, path, text));
    // The editor's text-operation target is cast to the viewer so its document and selection can
    // be reached.
    viewer = (ITextViewer) editor.getAdapter(ITextOperationTarget.class);
    doc = viewer.getDocument();
    // An offset of -1 becomes the document length: for "var counter = 1; cou" the caret lands
    // right after "cou".
    return assistAt(editor, offset < 0 ? doc.getLength() : offset);
  }

  private ICompletionProposal[] assistAt(IEditorPart editor, int offset) throws Exception
  {
    // getSourceViewerConfiguration is protected in AbstractTextEditor, so reflection is used to
    // reach the same configuration the editor uses.
    Method m = AbstractTextEditor.class.getDeclaredMethod("getSourceViewerConfiguration");
    m.setAccessible(true);
    SourceViewerConfiguration c = (SourceViewerConfiguration) m.invoke(editor);
    String type = TextUtilities.getContentType(doc, c.getConfiguredDocumentPartitioning((ISourceViewer) viewer), offset, true);
    processor = c.getContentAssistant((ISourceViewer) viewer).getContentAssistProcessor(type);
    // The caret is moved to the offset too, so the viewer's selection agrees with the offset
    // argument.
    viewer.setSelectedRange(offset, 0);
    return processor.computeCompletionProposals(viewer, offset);
  }

  private static ICompletionProposal find(ICompletionProposal[] ps, String start)
  {
    // Returns the first match in the processor's order. It returns null both when nothing matches
    // and when the array is null, so a test that uses the result fails with a NullPointerException
    // when the proposal is missing.
    for (int i = 0; ps != null && i < ps.length; i++)
      if (ps[i].getDisplayString().startsWith(start))
        return ps[i];
    return null;
  }

  private static int count(ICompletionProposal[] ps)
  {
    return ps == null ? 0 : ps.length;
  }

  private static LibraryProject library(IProject p, String file, String text, final String cls) throws Exception
  {
    // If the class is not yet known, opening the file, inserting a space to make the editor dirty
    // and saving gets it parsed into the project's library.
    final LibraryProject project = JsLibraryManager.getInstance().getProject(p.getName());
    if (project.getLibrary(cls) == null)
    {
      IEditorPart e = TestUtil.open(TestUtil.file(p, file, text));
      ((AbstractTextEditor) e).getDocumentProvider().getDocument(e.getEditorInput()).replace(0, 0, " ");
      e.doSave(null);
    }
    // Polls for up to 20000 ms; assertTrue fails the test if the class never appears.
    assertTrue(TestUtil.waitFor(new TestUtil.Condition() { public boolean test() { return project.getLibrary(cls) != null; } }, 20000));
    return project;
  }

  @Test
  public void wordFromCurrentFile() throws Exception
  {
    ICompletionProposal[] ps = assist(TestUtil.project("assist"), "words.js", "var counter = 1; cou", -1);
    assertEquals("word from current file", find(ps, "counter").getAdditionalProposalInfo());
  }

  @Test
  public void functionOfOpenFileWithArgumentHint() throws Exception
  {
    IProject p = TestUtil.project("assist");
    // b.js stays open in its own editor, which is what makes draw proposable while typing in a.js.
    TestUtil.open(TestUtil.file(p, "b.js", "function draw(x, y) {}\n"));
    ICompletionProposal draw = find(assist(p, "a.js", "dr", -1), "draw(x, y)");
    // Applying replaces "dr" with "draw()". Selection x is 5, the caret between "(" and ")": d0 r1
    // a2 w3 (4 )5.
    draw.apply(doc);
    assertEquals("draw()", doc.get());
    assertEquals(5, draw.getSelection(doc).x);
    IContextInformation info = draw.getContextInformation();
    IContextInformationValidator v = processor.getContextInformationValidator();
    // Installed at 5, the start of the argument list. Each typed argument moves the marked
    // parameter: "x" at 5; " y" at 7 after "1,", where the space after the comma belongs to the
    // second parameter; nothing at 9, since there is no third parameter; and at 11 the ")" ends
    // the hint, so both calls return false.
    v.install(info, viewer, 5);
    TextPresentation tp = new TextPresentation();
    assertTrue(((IContextInformationPresenter) v).updatePresentation(5, tp));
    assertEquals("x", marked(info, tp));
    doc.replace(5, 0, "1,");
    assertTrue(((IContextInformationPresenter) v).updatePresentation(7, tp));
    assertEquals(" y", marked(info, tp));
    doc.replace(7, 0, "2,");
    assertTrue(((IContextInformationPresenter) v).updatePresentation(9, tp));
    assertEquals("", marked(info, tp));
    doc.replace(9, 0, "3)");
    assertFalse(((IContextInformationPresenter) v).updatePresentation(11, tp));
    assertFalse(v.isContextInformationValid(11));
  }

  /** The one marked range of the hint (the popup hands in the same presentation each time). */
  private static String marked(IContextInformation info, TextPresentation tp)
  {
    Iterator it = tp.getAllStyleRangeIterator();
    StyleRange r = (StyleRange) it.next();
    assertFalse(it.hasNext());
    // The range's start and length index into the hint's display string, "x, y" here.
    return info.getInformationDisplayString().substring(r.start, r.start + r.length);
  }

  @Test
  public void classMemberOfOpenFile() throws Exception
  {
    // typed in the editor and not saved, so the workspace library does not know Shape
    IProject p = TestUtil.project("assistopen");
    IEditorPart shapes = TestUtil.open(TestUtil.file(p, "shapes.js", ""));
    JsDocument d = (JsDocument) ((AbstractTextEditor) shapes).getDocumentProvider().getDocument(shapes.getEditorInput());
    d.set("function Shape(name) { this.name = name; }\nShape.prototype.area = function(scale) { return 0; };\n");
    // Parses the set text straight away, so the open document knows Shape before assist runs.
    d.parseDocument();
    ICompletionProposal[] ps = assist(p, "a.js", "Shape.ar", -1);
    ICompletionProposal area = find(ps, "Shape.area(scale)");
    area.apply(doc);
    assertEquals("Shape.area()", doc.get());
    TestUtil.closeAll();
    // Once every editor is closed no proposal remains, because Shape existed only in the unsaved
    // open document. "assistopen" is a separate project from "assist", where typeHintsGiveMembers
    // puts Shape into the library.
    assertEquals(0, count(assist(p, "a.js", "Shape.ar", -1)));
  }

  @Test
  public void thisInMethodProposesClassMembers() throws Exception
  {
    String text = "function Animal(name) { this.name = name; }\nAnimal.prototype.speak = function(sound) {\n  \n  return sound;\n};\n";
    IEditorPart editor = TestUtil.open(TestUtil.file(TestUtil.project("assist"), "animal.js", text));
    viewer = (ITextViewer) editor.getAdapter(ITextOperationTarget.class);
    doc = viewer.getDocument();
    // The offset is just after the two spaces on the blank line inside speak. "this." goes in
    // through the document, and assistAt is called directly at offset + 5, right after the dot,
    // because assist would write the file again.
    int offset = text.indexOf("  \n") + 2;
    doc.replace(offset, 0, "this.");
    assertNotNull(find(assistAt(editor, offset + 5), "name"));
  }

  @Test
  public void typeHintsGiveMembers() throws Exception
  {
    IProject p = TestUtil.project("assist");
    library(p, "shapes.js", "function Shape(name) { this.name = name; }\nShape.prototype.area = function(scale) { return 0; };\n", "Shape");
    // Once Shape is in the "assist" project's library, both a type in a var's doc comment and a
    // {Shape} @param tag type s as Shape.
    assertNotNull(find(assist(p, "t.js", "var /** Shape */ s; s.", -1), "area(scale)"));
    assertNotNull(find(assist(p, "t.js", "/**\n * @param {Shape} s\n */\nfunction f(s) {\n  s.", -1), "area(scale)"));
    // Waits up to 10 s for the global String library without asserting, so a slow load shows up as
    // the substring assertion failing. A string literal assigned to x gives x the String type.
    TestUtil.waitFor(new TestUtil.Condition() { public boolean test() { return JsLibraryManager.getInstance().getGlobalProject().getLibrary("String") != null; } }, 10000);
    assertNotNull(find(assist(p, "t.js", "x = \"abc\"; x.su", -1), "substring("));
  }

  @Test
  public void templateTakesLineIndentation() throws Exception
  {
    ICompletionProposal[] ps = assist(TestUtil.project("assist"), "tpl.js", "function f() {\n\tfo", -1);
    ICompletionProposal t = find(ps, "for - ");
    ((ICompletionProposalExtension2) t).apply(viewer, (char) 0, 0, doc.getLength());
    assertEquals("function f() {\n\tfor (var index = 0; index < array.length; index++) {\n\t\t\n\t}", doc.get());
  }

  @Test
  public void docTagWithDescription() throws Exception
  {
    ICompletionProposal[] ps = assist(TestUtil.project("assist"), "doc.js", "/** @pa */", 7);
    assertEquals(1, ps.length);
    assertTrue(ps[0].getAdditionalProposalInfo().indexOf("function parameter") != -1);
    ps[0].apply(doc);
    assertEquals("/** @param */", doc.get());
  }

  /** A doc comment with no '@' before the caret proposes nothing (it threw before). */
  @Test
  public void docCommentWithoutTagProposesNothing() throws Exception
  {
    // Offset 8 lies inside the word "Shape", in a doc comment that has no tag.
    assertEquals(0, count(assist(TestUtil.project("assist"), "doc.js", "/** Shape */", 8)));
  }

  @Test
  public void nothingInsideMemberAccessOrAfterBareDot() throws Exception
  {
    IProject p = TestUtil.project("assist");
    // Offset 18 is right after "a." with the member name b still after the caret. The second case
    // is a dot alone at the start of a line, with no expression before it.
    assertEquals(0, count(assist(p, "dot.js", "var a = {b: 1}; a.b", 18)));
    assertEquals(0, count(assist(p, "dot.js", "var c = 1;\n.", -1)));
  }
}
