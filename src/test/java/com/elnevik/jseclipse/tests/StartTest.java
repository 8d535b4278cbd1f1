/*
 * Checks what starting the plug-in writes to its state location, the Add library and Register
 * commands driven through their dialogs, and two text utilities. Those dialogs are modal, so each
 * command test first schedules a drive poller on the display timer and then executes the command
 * by its id. While the command's dialog loop runs, the poller finds the shell by its title, fills
 * its Text fields and presses buttons by sending selection events. Register runs against a local
 * HTTP server that is set as the JVM's proxy and records each request line.
 */
package com.elnevik.jseclipse.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elnevik.core.text.StringUtils;
import com.elnevik.jseclipse.JavaScriptEditorPlugin;
import com.elnevik.jseclipse.util.TextSearchUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.After;
import org.junit.Test;

/**
 * The plug-in's start, and its menu's Add library and Register commands.
 */
public class StartTest
{
  private String state()
  {
    // All the files checked below are under this state location directory.
    return JavaScriptEditorPlugin.getDefault().getStateLocation().toString();
  }

  @After
  public void tearDown()
  {
    TestUtil.closeAll();
  }

  @Test
  public void openingAScriptStartsThePlugin() throws Exception
  {
    IProject p = TestUtil.project("start");
    TestUtil.open(TestUtil.file(p, "a.js", "var a = 1;\n"));
    String log = read(new File(state(), "LogToFile.txt"));
    // The log text is passed as the assertion message, so a failure shows what the log held.
    assertTrue(log, log.indexOf("JSEclipse start") >= 0);
    String index = read(new File(state(), "references/CoreReferenceJS15/index.html"));
    assertTrue(index.indexOf("Array") >= 0);
  }

  @Test
  public void addLibraryCopiesTheFileToUserLibrary() throws Exception
  {
    File xml = File.createTempFile("mylib", ".xml");
    write(xml, "<?xml version=\"1.0\"?>\n<libraries/>\n");
    addLibrary(xml.getPath());
    File copy = new File(state(), "user_library/" + xml.getName());
    // The copy keeps the temporary file's name under user_library. Both sides go through read, so
    // line endings do not affect the comparison.
    assertEquals(read(xml), read(copy));
  }

  @Test
  public void addLibraryWithoutAReadableFileCopiesNothing() throws Exception
  {
    File dir = new File(state(), "user_library");
    // mkdirs makes sure list() has a directory to read, even before any library has been added.
    dir.mkdirs();
    int before = dir.list().length;
    addLibrary("");
    addLibrary("   ");
    // a missing source must not leave an empty file behind; its error message is closed
    drive("Library not added", new Driver()
    {
      public boolean act(Shell shell)
      {
        press(shell, "OK");
        return true;
      }
    });
    // The "Library not added" poller above is already waiting when this missing file makes the
    // command show that message, and it presses OK so the command can return.
    addLibrary(new File(System.getProperty("java.io.tmpdir"), "no-such-lib.xml").getPath());
    assertEquals(before, dir.list().length);
  }

  @Test
  public void registerIsRefusedByTheStandIn() throws Exception
  {
    final List requests = new ArrayList();
    // Port 0 picks a free port; the server listens on loopback only, with a backlog of 5.
    final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    Thread t = new Thread()
    {
      public void run()
      {
        try
        {
          while (true)
          {
            Socket s = server.accept();
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            // Only the request line is kept; the loop below skips the headers up to the blank line
            // before writing a fixed 200 response whose body is "refused".
            requests.add(in.readLine());
            while (in.readLine().length() > 0);
            OutputStream out = s.getOutputStream();
            out.write("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\nrefused\n".getBytes());
            s.close();
          }
        }
        catch (Exception e)
        {
          // closed
        }
      }
    };
    t.start();
    String host = System.getProperty("http.proxyHost");
    String port = System.getProperty("http.proxyPort");
    // The previous proxy values were saved above, so the finally block can put them back.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
    // A one-element array lets the anonymous drivers record the failure dialog's title.
    final String[] answer = new String[1];
    try
    {
      drive("Register JSEclipse", new Driver()
      {
        public boolean act(Shell shell)
        {
          // The first two Text widgets, in widget-tree order, take the key and the name.
          Text[] texts = texts(shell);
          texts[0].setText("AAAA-BBBB");
          texts[1].setText("someone");
          press(shell, "Register...");
          // This poller is scheduled after the press; it records the failure dialog's title and
          // closes that dialog.
          drive("Registration has failed", new Driver()
          {
            public boolean act(Shell failed)
            {
              answer[0] = failed.getText();
              failed.close();
              return true;
            }
          });
          return true;
        }
      });
      // the Register dialog stays open until its OK, pressed once the answer came
      drive("Register JSEclipse", new Driver()
      {
        public boolean act(Shell shell)
        {
          // Returning false keeps this poller retrying every 100 ms until the answer is in.
          if (answer[0] == null)
            return false;
          press(shell, "OK");
          return true;
        }
      });
      // Both Register pollers are scheduled before the command runs: the first fills in the fields
      // and submits, and the second waits for the answer before pressing OK.
      execute("com.elnevik.jseclipse.register");
    }
    finally
    {
      restore("http.proxyHost", host);
      restore("http.proxyPort", port);
      // Closing the server also stops its accept thread.
      server.close();
    }
    assertEquals("Registration has failed", answer[0]);
    assertEquals(1, requests.size());
    assertTrue((String) requests.get(0), ((String) requests.get(0)).indexOf("key=AAAA-BBBB") >= 0);
    // The registration preference stays false after the refused answer.
    assertFalse(JavaScriptEditorPlugin.getDefault().getPreferenceStore().getBoolean("com.elnevik.jseclipse"));
  }

  @Test
  public void hashTextKeepsLeadingZerosOfEachByte() throws Exception
  {
    // the MD5 of "" holds a 0x00 byte, written as "00"
    assertEquals("d41d8cd98f00b204e9800998ecf8427e", StringUtils.getHashText("", "MD5"));
  }

  @Test
  public void getStartFindsTheRunOfNamesAndDotsBeforeTheOffset()
  {
    // The run is made of letters, digits, '$', '_' and '.' and ends at the offset. "$a.b_1" at 6
    // gives 0, and a space, a comma or a semicolon stops it, so "a; " at 3 gives 3, an empty run.
    // An offset past the end or below zero gives -1.
    assertEquals(0, TextSearchUtils.getStart("$a.b_1", 6));
    assertEquals(4, TextSearchUtils.getStart("x = a.", 6));
    assertEquals(4, TextSearchUtils.getStart("f(1,a.b)", 7));
    assertEquals(3, TextSearchUtils.getStart("a; ", 3));
    assertEquals(0, TextSearchUtils.getStart("", 0));
    assertEquals(-1, TextSearchUtils.getStart("abc", 4));
    assertEquals(-1, TextSearchUtils.getStart("abc", -1));
  }

  private void addLibrary(final String path) throws Exception
  {
    // The poller is scheduled before execute, because execute blocks while the command's dialog is
    // open.
    drive("Add library", new Driver()
    {
      public boolean act(Shell shell)
      {
        texts(shell)[0].setText(path);
        press(shell, "OK");
        return true;
      }
    });
    execute("com.elnevik.jseclipse.addLibrary");
  }

  private void execute(String command) throws Exception
  {
    IHandlerService hs = (IHandlerService) PlatformUI.getWorkbench().getService(IHandlerService.class);
    // With a null event, the handler runs on the calling UI thread, so any dialog it opens runs a
    // nested event loop that the pollers use.
    hs.executeCommand(command, null);
  }

  interface Driver
  {
    /** Acts on the shell; true when done with it. */
    boolean act(Shell shell);
  }

  /** Polls for a visible shell of that title and hands it to the driver, giving up after 20 s. */
  private static void drive(final String title, final Driver driver)
  {
    // Display.getCurrent means drive must be called on the UI thread.
    final Display display = Display.getCurrent();
    final long end = System.currentTimeMillis() + 20000;
    display.timerExec(100, new Runnable()
    {
      public void run()
      {
        Shell[] shells = display.getShells();
        for (int i = 0; i < shells.length; i++)
        {
          // The poller stops at the first visible shell with this title that the driver accepts; a
          // false from the driver leaves it polling.
          if (shells[i].isVisible() && title.equals(shells[i].getText()) && driver.act(shells[i]))
            return;
        }
        // Once the 20 s have passed, every shell with this title is closed, visible or not, so a
        // stuck dialog cannot block the test run.
        if (System.currentTimeMillis() < end)
          display.timerExec(100, this);
        else
          for (int i = 0; i < shells.length; i++)
            if (title.equals(shells[i].getText()))
              shells[i].close();
      }
    });
  }

  /**
   * Walks the shell's widgets depth-first, so the order is the order in which the fields sit in
   * the widget tree.
   */
  private static Text[] texts(Shell shell)
  {
    List found = new ArrayList();
    collect(shell, Text.class, found);
    return (Text[]) found.toArray(new Text[found.size()]);
  }

  private static void press(Shell shell, String label)
  {
    List found = new ArrayList();
    collect(shell, Button.class, found);
    for (int i = 0; i < found.size(); i++)
    {
      Button b = (Button) found.get(i);
      if (label.equals(b.getText()))
      {
        // The selection event goes straight to the button's listeners, without a real mouse click.
        b.notifyListeners(SWT.Selection, new Event());
        return;
      }
    }
    throw new IllegalStateException("no button " + label);
  }

  private static void collect(Control c, Class type, List found)
  {
    // This is a pre-order walk: the control itself is checked first, then its children from left
    // to right.
    if (type.isInstance(c))
      found.add(c);
    if (c instanceof org.eclipse.swt.widgets.Composite)
    {
      Control[] kids = ((org.eclipse.swt.widgets.Composite) c).getChildren();
      for (int i = 0; i < kids.length; i++)
        collect(kids[i], type, found);
    }
  }

  private static void restore(String key, String value)
  {
    // A property that was unset before is cleared, because System.setProperty throws on a null
    // value.
    if (value == null)
      System.clearProperty(key);
    else
      System.setProperty(key, value);
  }

  /**
   * Every line gets a '\n', including the last one, so texts that differ only in line endings read
   * the same.
   */
  private static String read(File f) throws Exception
  {
    BufferedReader in = new BufferedReader(new java.io.FileReader(f));
    StringBuffer sb = new StringBuffer();
    String line;
    while ((line = in.readLine()) != null)
      sb.append(line).append('\n');
    in.close();
    return sb.toString();
  }

  private static void write(File f, String text) throws Exception
  {
    FileWriter out = new FileWriter(f);
    out.write(text);
    out.close();
  }
}
