package com.elnevik.jseclipse.text.interpreters;

import com.elnevik.jseclipse.jsdom.Function;
import com.elnevik.jseclipse.jsdom.JsDocNode;
import com.elnevik.jseclipse.jsdom.JsNode;
import com.elnevik.jseclipse.jsdom.Variable;
import com.elnevik.jseclipse.util.JsPluginImages;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.mozilla.javascript.FunctionNode;
import org.mozilla.javascript.Node;
import org.mozilla.javascript.ScriptOrFnNode;

/**
 * What the interpreters share: the document and parse tree, the document node that creates the
 * nodes, and the line of the statement being interpreted, which places the nodes.
 */
public class InterpreterCore {
  /**
   * Text of a generated node that has no name of its own; its members are merged into the
   * current parent.
   */
  public static final String NONE = "#none";

  private IDocument       fDocument;
  private ScriptOrFnNode  fTree;
  private JsDocNode       fDocNode;
  /**
   * A 1-based parse-tree line. IDocument lines are 0-based, hence the -1 wherever it is used.
   */
  private int             lineno;

  public InterpreterCore(IDocument document, ScriptOrFnNode tree) {
    fDocument = document;
    fTree     = tree;
  }

  public void setFDocNode(JsDocNode doc) {
    fDocNode = doc;
  }

  public void setLineNo(int lineno) {
    this.lineno = lineno;
  }

  public JsNode createClassNode(String name) {
    // The position starts at the beginning of the statement's line, not at the name's column, and
    // spans the name's length.
    JsNode node = fDocNode.createNode(name, new Position(getLineOffset(lineno-1), name.length()));
    node.setImage(JsPluginImages.get("namespace.gif"));
    node.setType(JsNode.CLASS);
    node.setLineno(lineno-1);
    return node;
  }

  public JsNode createVariableNode(String name) {
    Variable node = fDocNode.createVariable(name, new Position(getLineOffset(lineno-1), name.length()));
    node.setImage(JsPluginImages.get("var.gif"));
    node.setLineno(lineno-1);
    return node;
  }

  /**
   * Builds a function node, with its parameters, from a function node of the parse tree.
   */
  public JsNode createFunctionNode(Node node, String name) {
    FunctionNode fn = fTree.getFunctionNode(node.getExistingIntProp(Node.FUNCTION_PROP));
    int offset      = getLineOffset(fn.getBaseLineno()-1);
    int end         = getLineOffset(fn.getEndLineno()-1);
    Function jsn    = fDocNode.createFunction(name, new Position(offset, end > offset ? end-offset : 0));
    jsn.setImage(JsPluginImages.get("function.gif"));
    jsn.setLineno(fn.getBaseLineno()-1);
    // Only the first getParamCount names are parameters. The later ones are local variables.
    for (int i=0;i<fn.getParamCount();i++)
      jsn.addParameter(fn.getParamOrVarName(i));
    return jsn;
  }

  private int getLineOffset(int line) {
    // With no document, or on a line the document lacks, the offset falls back to 0.
    if (fDocument == null)
      return 0;
    try {
      return fDocument.getLineOffset(line);
    } catch (BadLocationException e) {
    }
    return 0;
  }
}
