/*
 * Drives the Outline view for a JavaScript file opened in the workbench editor and checks its tree
 * labels, toolbar toggles, live reparse, selection highlight, problem markers and the parser's
 * per-thread tree. Before each test, open writes A_JS into project "outline", opens the editor and
 * the Outline view, and waits up to 3 s for the first root. After each test, close shuts all
 * editors and resets the three outline preferences, so a toggle set in one test does not carry
 * into the next. Tests read the tree through labels and poll with TestUtil.waitFor, because
 * parsing finishes later on the UI loop.
 */
package com.elnevik.jseclipse.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elnevik.jseclipse.JavaScriptEditorPlugin;
import com.elnevik.jseclipse.embed.JsContext;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.views.contentoutline.ContentOutline;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Outline view of a .js file opened in the editor: its tree, toolbar toggles, live update and
 * syntax-error markers.
 */
public class OutlineTest
{
  /**
   * The expected trees show this source as two roots, Animal and zoo, with the constructor's
   * field, the prototype method and the Object.extend method all listed under Animal.
   */
  private static final String A_JS = "/** A zoo animal */\n"
      + "function Animal(name) { this.name = name; }\n"
      + "Animal.prototype.speak = function(sound) { return sound; };\n"
      + "Object.extend(Animal.prototype, { sleep: function(hours) { } });\n"
      + "var zoo = { open: true, visitors: 3 };\n";

  /**
   * These are set by open and showOutline; a later showOutline call replaces editor, page and
   * tree, so a test that reopens reads the new ones through these fields.
   */
  private IFile file;
  private ITextEditor editor;
  private ContentOutlinePage page;
  private Tree tree;

  @Before
  public void open() throws Exception
  {
    // TestUtil.file overwrites an existing a.js, so every test starts from A_JS.
    file = TestUtil.file(TestUtil.project("outline"), "a.js", A_JS);
    showOutline();
    assertTrue(TestUtil.waitFor(new TestUtil.Condition()
    {
      public boolean test()
      {
        // The test uses startsWith rather than a full match, so the check holds whatever expansion
        // state the preferences produce.
        return labels(tree.getItems()).startsWith("Animal");
      }
    }, 3000));
  }

  private void showOutline() throws Exception
  {
    editor = (ITextEditor) TestUtil.open(file);
    // The editor is activated after the view is shown, so that the outline's current page is the
    // one for this editor.
    ContentOutline outline = (ContentOutline) TestUtil.page().showView(IPageLayout.ID_OUTLINE);
    TestUtil.page().activate(editor);
    page = (ContentOutlinePage) outline.getCurrentPage();
    tree = (Tree) page.getControl();
  }

  @After
  public void close()
  {
    TestUtil.closeAll();
    IPreferenceStore store = JavaScriptEditorPlugin.getDefault().getPreferenceStore();
    // These keys are the ones the toolbar toggles store, as
    // toolbarTogglesChangeTheTreeAndAreStored checks.
    store.setToDefault("contentOutlineHideVars");
    store.setToDefault("contentOutlineExpand");
    store.setToDefault("contentOutlineSort");
  }

  /**
   * Flattens the items into text and recurses into expanded items only; for example, an expanded
   * Animal with two children followed by zoo gives "Animal [name = name, Animal(name)], zoo". A
   * collapsed item adds only its own text.
   */
  private static String labels(TreeItem[] items)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < items.length; i++)
    {
      sb.append(i == 0 ? "" : ", ").append(items[i].getText());
      if (items[i].getExpanded())
        sb.append(" [").append(labels(items[i].getItems())).append("]");
    }
    return sb.toString();
  }

  /**
   * Returns false after 5 s instead of failing, so the caller makes the assertion.
   */
  private boolean showsLabels(final String expected)
  {
    return TestUtil.waitFor(new TestUtil.Condition()
    {
      public boolean test()
      {
        return labels(tree.getItems()).equals(expected);
      }
    }, 5000);
  }

  private IAction action(String text)
  {
    // Finds a toolbar action by its text; when nothing matches, it throws an AssertionError
    // carrying that text, so the failure names the missing button.
    IContributionItem[] items = page.getSite().getActionBars().getToolBarManager().getItems();
    for (int i = 0; i < items.length; i++)
    {
      IAction action = ((ActionContributionItem) items[i]).getAction();
      if (action.getText().equals(text))
        return action;
    }
    throw new AssertionError(text);
  }

  private void toggle(String text)
  {
    IAction action = action(text);
    // The check state is flipped before run, as a click on a toggle button would do, so the action
    // runs with the new state.
    action.setChecked(!action.isChecked());
    action.run();
  }

  private IDocument document()
  {
    // Edits go to the editor's document rather than the file on disk; the outline reparses them
    // without any save.
    return editor.getDocumentProvider().getDocument(editor.getEditorInput());
  }

  private boolean waitForProblems(final int count)
  {
    return TestUtil.waitFor(new TestUtil.Condition()
    {
      public boolean test()
      {
        try
        {
          // With includeSubtypes true and DEPTH_ZERO, this counts problem markers, and their
          // subtypes, on this file only. A failed lookup counts as not yet matching.
          return file.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO).length == count;
        }
        catch (Exception e)
        {
          return false;
        }
      }
    }, 5000);
  }

  @Test
  public void showsClassesAndHighlightsTheSelection()
  {
    toggle("Expand first level");
    // The literal 3 is shown as "3.0", and the assignment this.name = name is shown as the member
    // "name = name".
    assertEquals("Animal [name = name, Animal(name), speak(sound), sleep(hours)], "
        + "zoo [open = true, visitors = 3.0]", labels(tree.getItems()));
    // Root item 1 is zoo; selecting its element moves the editor highlight to the start of "var
    // zoo".
    page.setSelection(new StructuredSelection(tree.getItem(1).getData()));
    assertEquals(A_JS.indexOf("var zoo"), editor.getHighlightRange().getOffset());
  }

  @Test
  public void toolbarTogglesChangeTheTreeAndAreStored() throws Exception
  {
    IPreferenceStore store = JavaScriptEditorPlugin.getDefault().getPreferenceStore();
    // The preferences start at their defaults, and the assertion below finds all three true after
    // one toggle each. Hiding variables drops "name = name" along with zoo's children, and sorting
    // orders Animal's methods by name.
    toggle("Expand first level");
    toggle("Hide variables");
    toggle("Sort");
    assertEquals("Animal [Animal(name), sleep(hours), speak(sound)], zoo", labels(tree.getItems()));
    assertTrue(store.getBoolean("contentOutlineHideVars") && store.getBoolean("contentOutlineExpand")
        && store.getBoolean("contentOutlineSort"));
    TestUtil.closeAll();
    // The reopened outline builds its tree from the stored preferences; the spin gives the parse
    // time to finish before the single exact comparison.
    showOutline();
    TestUtil.spin(1500);
    assertEquals("Animal [Animal(name), sleep(hours), speak(sound)], zoo", labels(tree.getItems()));
    assertTrue(action("Hide variables").isChecked() && action("Expand first level").isChecked());
  }

  @Test
  public void typingUpdatesTheTreeWithoutCollapsing() throws Exception
  {
    toggle("Expand first level");
    document().replace(document().getLength(), 0, "function added(x) { }\n");
    assertTrue(TestUtil.waitFor(new TestUtil.Condition()
    {
      public boolean test()
      {
        return labels(tree.getItems()).endsWith("added(x)");
      }
    }, 5000));
    // The root stays expanded after the reparse, so the update keeps the existing expansion state.
    assertTrue(tree.getItem(0).getExpanded());
  }

  @Test
  public void aParseThatRemovesAndAddsNodesUpdatesTheTree()
  {
    // set replaces the whole text, so the reparse must drop Animal, keep zoo and add two. Nothing
    // is toggled in this test, so the roots stay collapsed.
    document().set("var zoo = { open: true, visitors: 3 };\nfunction two(x) {\n}\n");
    assertTrue(showsLabels("zoo, two(x)"));
  }

  @Test
  public void typingAboveALeafMovesItsHighlight() throws Exception
  {
    toggle("Expand first level");
    document().replace(0, 0, "\n");
    // In the default order, item 2 under the expanded Animal is speak(sound).
    final Object speak = tree.getItem(0).getItem(2).getData();
    assertTrue(TestUtil.waitFor(new TestUtil.Condition()
    {
      public boolean test()
      {
        // The element is reselected on every poll, so the highlight is compared again after the
        // reparse has shifted its range by the inserted newline.
        page.setSelection(new StructuredSelection(speak));
        return editor.getHighlightRange().getOffset() == document().get().indexOf("Animal.prototype.speak");
      }
    }, 5000));
  }

  @Test
  public void aFileOpenedWhileAnotherIsActiveShowsItsOwnTree() throws Exception
  {
    // b.js is opened while a.js is still open, and showOutline then takes the outline page for the
    // new editor.
    file = TestUtil.file(TestUtil.project("outline"), "b.js", "function Keeper(name) {\n}\n");
    showOutline();
    assertTrue(showsLabels("Keeper(name)"));
  }

  @Test
  public void syntaxErrorMarksItsLineAndKeepsTheTree() throws Exception
  {
    final int end = document().getLength();
    document().replace(end, 0, "function (\n");
    assertTrue(waitForProblems(1));
    assertEquals(6, file.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO)[0].getAttribute(IMarker.LINE_NUMBER, 0));
    // The tree keeps the last good parse while the source has an error.
    assertTrue(labels(tree.getItems()).startsWith("Animal, zoo"));
    // This removes exactly the appended text, after which the marker must go away.
    document().replace(end, document().getLength() - end, "");
    assertTrue(waitForProblems(0));
  }

  @Test
  public void parseTreesStayWithTheirThread() throws Exception
  {
    // Per the assertions below, eval with false returns null on success and an error message on
    // failure, and getParsingTree returns the tree of the last eval made on the calling thread.
    final JsContext context = JsContext.getInstance();
    assertNull(context.eval("var mine = 1;", false));
    Thread other = new Thread()
    {
      public void run()
      {
        context.eval("var theirs = 2;", false);
      }
    };
    other.start();
    other.join();
    // The other thread's later eval of theirs does not replace this thread's tree, whose first
    // declared name is still mine.
    assertEquals("mine", context.getParsingTree().getFirstChild().getFirstChild().getString());
    // The message ends with "#2", the line of the error inside the evaluated text.
    assertEquals("missing ; before statement #2", context.eval("var a;\nvar b c;", false));
  }
}
