package com.elnevik.jseclipse.tests;

import java.io.FileWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs the plug-in's tests inside the workbench once it is up (the test fragment's startup extension),
 * on the UI thread, prints "N passed, N failed" and each failure, writes that line to the file named by
 * the system property jseclipse.testResult, and closes the workbench. The system property
 * jseclipse.tests may name the test classes to run (simple names, comma separated).
 */
public class TestRunner implements IStartup
{
  public void earlyStartup()
  {
    final Display display = PlatformUI.getWorkbench().getDisplay();
    // The tests drive widgets, so they run later on the display thread, not on the thread that
    // calls earlyStartup.
    display.asyncExec(new Runnable()
    {
      public void run()
      {
        String line;
        try
        {
          line = runTests();
        }
        catch (Throwable e)
        {
          e.printStackTrace();
          // Any throw while loading or running counts as one failure, so the result line is always
          // written.
          line = "0 passed, 1 failed";
        }
        System.out.println(line);
        try
        {
          String file = System.getProperty("jseclipse.testResult");
          if (file != null)
          {
            FileWriter out = new FileWriter(file);
            out.write(line + "\n");
            out.close();
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        // The workbench is closed whatever the result, so an unattended run ends.
        PlatformUI.getWorkbench().close();
      }
    });
  }

  private String runTests() throws Exception
  {
    String only = System.getProperty("jseclipse.tests", "");
    List classes = new ArrayList();
    // Searches the test package without recursion for class files ending in Test. A null result
    // gives no classes.
    Enumeration entries = Platform.getBundle("jseclipse").findEntries("com/elnevik/jseclipse/tests", "*Test.class", false);
    while (entries != null && entries.hasMoreElements())
    {
      String path = ((URL) entries.nextElement()).getPath();
      // The file name without its extension, e.g. ".../OutlineTest.class" gives OutlineTest.
      String name = path.substring(path.lastIndexOf('/') + 1, path.length() - ".class".length());
      // Commas on both sides match whole names, so jseclipse.tests=Outline does not select
      // OutlineTest.
      if (only.length() == 0 || ("," + only + ",").indexOf("," + name + ",") >= 0)
        classes.add(Class.forName("com.elnevik.jseclipse.tests." + name));
    }
    Result result = new JUnitCore().run((Class[]) classes.toArray(new Class[classes.size()]));
    for (Iterator it = result.getFailures().iterator(); it.hasNext();)
    {
      Failure failure = (Failure) it.next();
      System.out.println("FAILED " + failure.getTestHeader() + ": " + failure.getMessage());
      System.out.println(failure.getTrace());
    }
    int failed = result.getFailureCount();
    // The run count includes failed tests, so passed is the difference.
    return (result.getRunCount() - failed) + " passed, " + failed + " failed";
  }
}
