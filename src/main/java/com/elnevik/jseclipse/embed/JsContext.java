package com.elnevik.jseclipse.embed;

import com.elnevik.jseclipse.text.JsMarkersFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.ScriptOrFnNode;

/**
 * Parses JavaScript text with Rhino without running it. The tree of the last successful parse is
 * kept per thread, so the editor's parse and the library's background parse never see each
 * other's tree.
 */
public class JsContext
{
  private static JsContext instance = new JsContext();

  /**
   * Each thread sees only the tree it parsed itself.
   */
  private ThreadLocal parsingTree = new ThreadLocal();

  private JsContext()
  {
  }

  public static JsContext getInstance()
  {
    return instance;
  }

  /**
   * Returns null when the text parses, else the first error's message followed by " #" and its
   * line. With markers, the problems of the markers factory's current file are replaced by one
   * error marker per syntax error.
   */
  public String eval(String text, boolean markers)
  {
    final List errors = new ArrayList();
    ErrorReporter reporter = new ErrorReporter()
    {
      public void warning(String message, String sourceName, int line, String lineSource, int lineOffset)
      {
      }

      public void error(String message, String sourceName, int line, String lineSource, int lineOffset)
      {
        // Errors are collected rather than thrown, so one parse reports every syntax error it
        // finds.
        errors.add(new Object[] { message, Integer.valueOf(line) });
      }

      public EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource,
          int lineOffset)
      {
        // After a parse with errors, Rhino throws what this returns. The catch below only adds
        // that exception when error() recorded nothing, so the first error is not listed twice.
        return new EvaluatorException(message, sourceName, line, lineSource, lineOffset);
      }
    };
    ScriptOrFnNode tree = null;
    try
    {
      // The source name is empty and lines count from 1.
      tree = new Parser(new CompilerEnvirons(), reporter).parse(text, "", 1);
    }
    catch (EvaluatorException e)
    {
      if (errors.isEmpty())
        errors.add(new Object[] { e.details(), Integer.valueOf(e.lineNumber()) });
    }
    if (markers)
    {
      JsMarkersFactory factory = JsMarkersFactory.getInstance();
      // Old problems are cleared even when there are no errors, so a fixed file loses its markers.
      factory.deleteProblems();
      for (int i = 0; i < errors.size(); i++)
      {
        Object[] error = (Object[]) errors.get(i);
        Map attributes = new HashMap();
        attributes.put(IMarker.MESSAGE, error[0]);
        // The line is stored as an Integer, the type IMarker.LINE_NUMBER is read as.
        attributes.put(IMarker.LINE_NUMBER, error[1]);
        attributes.put(IMarker.SEVERITY, Integer.valueOf(IMarker.SEVERITY_ERROR));
        factory.createMarker(attributes, IMarker.PROBLEM);
      }
    }
    if (errors.isEmpty())
    {
      // A failed parse keeps the previous tree, so the outline and completion keep the last good
      // one.
      parsingTree.set(tree);
      return null;
    }
    Object[] first = (Object[]) errors.get(0);
    return first[0] + " #" + first[1];
  }

  /**
   * The tree of this thread's last successful eval.
   */
  public ScriptOrFnNode getParsingTree()
  {
    // This is null until eval succeeds on this thread.
    return (ScriptOrFnNode) parsingTree.get();
  }
}
