/*
 * Checks completion backed by libraries. web() builds a shared project once, with an HTML page and
 * shapes.js. js() saves shapes.js so Shape is parsed into that project's library. assist returns
 * display strings, with " @" and the additional info when present. Background parsing is awaited
 * by polling, with waitFor and idle. The last tests build Library trees in memory and run
 * LibraryParser on exported XML in a temporary directory while watching the plugin log.
 */
package com.elnevik.jseclipse.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elnevik.jseclipse.JavaScriptEditorPlugin;
import com.elnevik.jseclipse.library.HtmlLibraryManager;
import com.elnevik.jseclipse.library.JsLibraryManager;
import com.elnevik.jseclipse.library.Library;
import com.elnevik.jseclipse.library.LibraryItem;
import com.elnevik.jseclipse.library.LibraryParser;
import com.elnevik.jseclipse.library.LibraryProject;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.junit.After;
import org.junit.Test;

/**
 * Completion from the libraries: built-in objects, the workspace's classes, HTML ids, user
 * libraries, the saved libraries read back; and the rules of Library and LibraryParser.
 */
public class LibraryTest
{
  /**
   * Defines Shape with a name field and a prototype method area(scale); the tests expect
   * "area(scale) - Shape" and "name".
   */
  private static final String SHAPES = "function Shape(name) { this.name = name; }\n"
    + "Shape.prototype.area = function(scale) { return 0; };\n";

  @After
  public void tearDown()
  {
    TestUtil.closeAll();
  }

  private static IProject web() throws Exception
  {
    IProject p = TestUtil.project("web");
    // Files are created only while page.html is missing, so all tests share one project. The page
    // loads js/app.js by a script tag and holds two ids.
    if (!p.getFile("page.html").exists())
    {
      TestUtil.file(p, "page.html", "<script src=\"js/app.js\"></script>\n<div id=\"menu\"></div>\n<span id=\"footer\"></span>\n");
      TestUtil.file(p, "js/shapes.js", SHAPES);
    }
    return p;
  }

  /** Opens the file with text, saved, and asks the editor's content assist at the caret ("|", else the end). */
  private static String[] assist(IFile file, String text) throws Exception
  {
    int caret = text.indexOf('|');
    IEditorPart editor = TestUtil.open(TestUtil.file(file.getProject(), file.getProjectRelativePath().toString(), text.replace("|", "")));
    ITextViewer viewer = (ITextViewer) editor.getAdapter(ITextOperationTarget.class);
    Method m = AbstractTextEditor.class.getDeclaredMethod("getSourceViewerConfiguration");
    m.setAccessible(true);
    SourceViewerConfiguration c = (SourceViewerConfiguration) m.invoke(editor);
    IDocument doc = viewer.getDocument();
    int offset = caret == -1 ? doc.getLength() : caret;
    String type = TextUtilities.getContentType(doc, c.getConfiguredDocumentPartitioning((ISourceViewer) viewer), offset, true);
    ICompletionProposal[] ps = c.getContentAssistant((ISourceViewer) viewer).getContentAssistProcessor(type)
      .computeCompletionProposals(viewer, offset);
    String[] names = new String[ps == null ? 0 : ps.length];
    for (int i = 0; i < names.length; i++)
      names[i] = ps[i].getDisplayString() + (ps[i].getAdditionalProposalInfo() == null ? "" : " @" + ps[i].getAdditionalProposalInfo());
    return names;
  }

  private static boolean has(String[] names, String start)
  {
    for (int i = 0; i < names.length; i++)
      if (names[i].startsWith(start))
        return true;
    return false;
  }

  private static LibraryProject js() throws Exception
  {
    final LibraryProject project = JsLibraryManager.getInstance().getProject(web().getName());
    // saving shapes.js in the editor parses it into the library
    if (project.getLibrary("Shape") == null)
    {
      IEditorPart e = TestUtil.open(web().getFile("js/shapes.js"));
      ((AbstractTextEditor) e).getDocumentProvider().getDocument(e.getEditorInput()).replace(0, 0, " ");
      e.doSave(null);
    }
    assertTrue(TestUtil.waitFor(new TestUtil.Condition() { public boolean test() { return project.getLibrary("Shape") != null; } }, 20000));
    return project;
  }

  @Test
  public void builtInObjectCompletes() throws Exception
  {
    final IProject p = web();
    // Waits for the global window library without asserting. The assertions show that Math offers
    // abs and PI but not Object's toString().
    TestUtil.waitFor(new TestUtil.Condition() { public boolean test() { return JsLibraryManager.getInstance().getGlobalProject().getLibrary("window") != null; } }, 10000);
    String[] names = assist(p.getFile("js/app.js"), "var x = Math.");
    assertTrue(has(names, "abs(x)"));
    assertTrue(has(names, "PI"));
    assertFalse(has(names, "toString()"));
  }

  @Test
  public void workspaceClassCompletes() throws Exception
  {
    js();
    String[] names = assist(web().getFile("js/app.js"), "var s = new Shape(\"a\");\ns.");
    assertTrue(has(names, "area(scale) - Shape"));
    assertTrue(has(names, "name"));
  }

  @Test
  public void htmlIdCompletes() throws Exception
  {
    final IProject p = web();
    final LibraryProject html = HtmlLibraryManager.getInstance().getProject("web");
    // The HTML library project is named "web" and is keyed by the script name app.js. The two ids
    // come back sorted, footer before menu, each with the page it came from.
    assertTrue(TestUtil.waitFor(new TestUtil.Condition() { public boolean test() { return html.getLibrary("app.js") != null; } }, 20000));
    String[] names = assist(p.getFile("js/app.js"), "document.getElementById(\"|\")");
    assertEquals(java.util.Arrays.asList(names).toString(), 2, names.length);
    assertEquals("footer [span] @/page.html", names[0]);
    assertEquals("menu [div] @/page.html", names[1]);
  }

  @Test
  public void userLibraryCompletes() throws Exception
  {
    // User libraries are XML files in user_library under the plugin's state location.
    // parseUserLibrary is followed by polling for Geo in the global project.
    File lib = new File(JavaScriptEditorPlugin.getDefault().getStateLocation().toFile(), "user_library");
    lib.mkdirs();
    write(new File(lib, "geo.xml"), "<library name=\"Geo\"><item display=\"distance(a, b)\"/></library>");
    JsLibraryManager.getInstance().parseUserLibrary();
    TestUtil.waitFor(new TestUtil.Condition() { public boolean test() { return JsLibraryManager.getInstance().getGlobalProject().getLibrary("Geo") != null; } }, 10000);
    String[] names = assist(web().getFile("js/app.js"), "Geo.dis");
    assertTrue(has(names, "distance(a, b) - Geo"));
  }

  /** Waits until no library thread runs. */
  private static void idle()
  {
    TestUtil.waitFor(new TestUtil.Condition() { public boolean test() {
      // The array is made larger than activeCount, because enumerate silently drops threads that
      // do not fit and the count can grow. A thread name starting with "Library " or "Resource
      // parser" means parsing is still running.
      Thread[] all = new Thread[Thread.activeCount() + 10];
      for (int i = Thread.enumerate(all) - 1; i >= 0; i--)
        if (all[i].getName().startsWith("Library ") || all[i].getName().startsWith("Resource parser"))
          return false;
      return true; } }, 30000);
  }

  /** What a restart does: the managers made again read the saved libraries, and unchanged files are not parsed. */
  @Test
  public void savedLibrariesAreReadBack() throws Exception
  {
    IFile shapes = web().getFile("js/shapes.js");
    JsLibraryManager jsm = JsLibraryManager.getInstance();
    HtmlLibraryManager html = HtmlLibraryManager.getInstance();
    // Two rebuilds, each after idle, so the second starts from what the first left on disk.
    for (int i = 0; i < 2; i++)
    {
      idle();
      jsm.clear();
      jsm.parseStaticLibrary();
      jsm.parseDynamicLibrary();
      html.clear();
      html.parseDynamicLibrary();
    }
    idle();
    String state = JavaScriptEditorPlugin.getDefault().getStateLocation().toString();
    // One XML per class under library/<project>, a noparse.txt, and one XML per script under
    // htmllibrary.
    assertTrue(new File(state + "/library/web/Shape.xml").exists());
    assertTrue(new File(state + "/library/web/noparse.txt").exists());
    assertTrue(new File(state + "/htmllibrary/web/app.js.xml").exists());
    Library shape = jsm.getProject("web").getLibrary("Shape");
    // The stored creation date of shapes.js equals its local timestamp; the file needs no new
    // parse while the two match.
    assertEquals(shapes.getLocalTimeStamp(), shape.getLibraryFile(shapes.getLocation().toString()).getCreationDate());
    assertFalse(shape.mustSave());
    assertEquals(1, shape.get(null, new String[] { "area" }, true).size());
    assertFalse(html.getProject("web").getLibrary("app.js").mustSave());
    // An empty last path segment gives every entry of app.js, the two ids.
    assertEquals(2, html.getProject("web").get(null, new String[] { "app.js", "" }, true).size());
  }

  /** get: own tree, then global, with the extends chain; getPrefixes: a regular expression from the start. */
  @Test
  public void getFollowsPathsAndExtends()
  {
    Library global = new Library();
    Library animal = lib(global, "Animal", "Object", "eat()");
    lib(global, "Object", "", "toString()");
    Library project = new Library();
    Library ns = lib(project, "zoo", "", "open()");
    lib(ns, "Bird", "Animal", "fly(height)");
    // zoo.Bird is found in the project's own tree, and its extends, Animal, only in global; the
    // count is fixed at two.
    assertEquals(2, project.get(global, new String[] { "zoo", "Bird", "" }, true).size());
    // Without a global library, Animal cannot be found and the result is null rather than an empty
    // list.
    assertNull(project.get(null, new String[] { "Animal", "" }, true));
    assertEquals(1, project.get(global, new String[] { "Animal", "e" }, true).size());
    // With false, the partial name "e" gives nothing, while with true it finds eat().
    assertEquals(0, project.get(global, new String[] { "Animal", "e" }, false).size());
    // Animal now extends zoo.Bird, and Bird extends Animal; a global zoo holds the same Bird. The
    // lookup still ends with two items.
    animal.setExtendsLibString("zoo.Bird");
    lib(global, "zoo", "", "").setLibrary(ns.getLibrary("Bird"));
    assertEquals(2, global.get(null, new String[] { "Animal", "" }, true).size());
    // The pattern is a regular expression: "zoo\\." matches only zoo.Bird, and "zoo" matches zoo
    // and zoo.Bird.
    List prefixes = project.getPrefixes("zoo\\.", true);
    assertEquals(1, prefixes.size());
    assertEquals("zoo.Bird", prefixes.get(0));
    assertEquals(2, project.getPrefixes("zoo", true).size());
    assertEquals(1, project.getPrefixes("zoo", false).size());
  }

  private static Library lib(Library parent, String name, String ext, String member)
  {
    Library lib = new Library();
    lib.setPrefix(name);
    lib.setExtendsLibString(ext);
    if (member.length() > 0)
    {
      LibraryItem item = new LibraryItem(lib);
      item.setDisplay(member);
      // The replacement is the name before '(' plus "()", so "fly(height)" gives "fly()". Every
      // non-empty member must therefore contain '('.
      item.setReplacement(member.substring(0, member.indexOf('(')) + "()");
      lib.setItem(item);
    }
    parent.setLibrary(lib);
    return lib;
  }

  /** An exported library reads back; another version is refused (and logged) unless keepVersion is off. */
  @Test
  public void parserKeepsTheVersion() throws Exception
  {
    // nanoTime makes a new directory for each run.
    File dir = new File(System.getProperty("java.io.tmpdir"), "libtest" + System.nanoTime());
    dir.mkdirs();
    Library a = new Library();
    a.setPrefix("A");
    Library b = lib(a, "B", "A", "go(x, y)");
    b.new LibraryFile("/x/b.js").setCreationDate(5);
    write(new File(dir, "b.xml"), b.export());
    // old.xml changes the version to 0.9 and renames B to C, so reading it back can be told apart
    // from b.xml. This relies on export writing library version="1.0".
    write(new File(dir, "old.xml"), b.export().replaceAll("library version=\"1.0\"", "library version=\"0.9\"").replaceAll("\"B\"", "\"C\""));
    final List logged = new ArrayList();
    ILogListener listener = new ILogListener() { public void logging(IStatus s, String p) { logged.add(s.getMessage()); } };
    JavaScriptEditorPlugin.getDefault().getLog().addLogListener(listener);
    try
    {
      LibraryProject global = JsLibraryManager.getInstance().getGlobalProject();
      LibraryParser parser = new LibraryParser(JsLibraryManager.getInstance());
      parser.setLibraryRoot(dir.getPath());
      parser.run();
      assertEquals("go(x, y)", ((LibraryItem) global.get(null, new String[] { "A", "B", "go" }, false).get(0)).getDisplay(false));
      assertNull(global.getLibrary(new String[] { "A", "C" }, 0, 1));
      // The refused old.xml gives exactly one log entry.
      assertEquals(1, logged.size());
      parser = new LibraryParser(JsLibraryManager.getInstance());
      parser.setLibraryRoot(dir.getPath());
      parser.setKeepVersion(false);
      parser.run();
      // With keepVersion off, the 0.9 file is read and C appears.
      assertNotNull(global.getLibrary(new String[] { "A", "C" }, 0, 1));
    }
    finally
    {
      // Removed in finally, so later log messages are not collected into this list.
      JavaScriptEditorPlugin.getDefault().getLog().removeLogListener(listener);
    }
  }

  private static void write(File f, String text) throws Exception
  {
    // Writes with the platform's default encoding.
    FileWriter w = new FileWriter(f);
    w.write(text);
    w.close();
  }
}
