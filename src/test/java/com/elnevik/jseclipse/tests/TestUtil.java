/*
 * Shared test helpers: they create or reuse workspace projects and files, open editors on the
 * active workbench page, and keep the SWT event loop running while a test waits for the workbench.
 * spin and waitFor use Display.getCurrent, so they must run on the UI thread, where tests run
 * under this runner. A test waits through waitFor, which polls its condition between short spins,
 * so background parses and UI updates can finish.
 */
package com.elnevik.jseclipse.tests;

import java.io.ByteArrayInputStream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * What the tests share: a project with files in the workspace, editors of the workbench, and waiting on
 * the UI thread while the workbench goes on.
 */
public class TestUtil
{
  public interface Condition
  {
    boolean test();
  }

  public static IProject project(String name) throws CoreException
  {
    // Calling this again with the same name reuses the existing project and makes sure it is open.
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
    if (!project.exists())
      project.create(null);
    project.open(null);
    return project;
  }

  public static IFile file(IProject project, String path, String text) throws CoreException
  {
    IFile file = project.getFile(path);
    create(file.getParent());
    // Without a charset, getBytes uses the platform default encoding.
    ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes());
    if (file.exists())
      file.setContents(in, true, false, null);
    else
      file.create(in, true, null);
    return file;
  }

  /**
   * Creates the parent folders first, recursing upward until it reaches a container that is not a
   * folder, such as the project.
   */
  private static void create(IContainer container) throws CoreException
  {
    if (container instanceof IFolder && !container.exists())
    {
      create(container.getParent());
      ((IFolder) container).create(true, true, null);
    }
  }

  public static IWorkbenchPage page()
  {
    return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
  }

  public static IEditorPart open(IFile file) throws PartInitException
  {
    IEditorPart editor = IDE.openEditor(page(), file, true);
    // The short spin lets the new editor process its pending startup events.
    spin(100);
    return editor;
  }

  public static void spin(long ms)
  {
    Display display = Display.getCurrent();
    long end = System.currentTimeMillis() + ms;
    while (System.currentTimeMillis() < end)
    {
      if (!display.readAndDispatch())
      {
        // When no event is waiting, a 10 ms no-op timer wakes sleep, so the deadline is checked
        // again instead of sleeping past it.
        display.timerExec(10, new Runnable() { public void run() {} });
        display.sleep();
      }
    }
  }

  public static boolean waitFor(Condition condition, long timeoutMs)
  {
    long end = System.currentTimeMillis() + timeoutMs;
    // The condition is tested before the first spin, so one that already holds returns at once;
    // otherwise it is checked about every 50 ms, roughly 60 times for a 3000 ms limit.
    while (!condition.test())
    {
      if (System.currentTimeMillis() > end)
        return false;
      spin(50);
    }
    return true;
  }

  public static void closeAll()
  {
    // The false argument closes the editors without prompting and discards unsaved edits, so a
    // file's next test starts from its content on disk.
    page().closeAllEditors(false);
    spin(50);
  }
}
