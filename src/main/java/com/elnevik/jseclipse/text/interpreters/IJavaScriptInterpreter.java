package com.elnevik.jseclipse.text.interpreters;

import com.elnevik.jseclipse.jsdom.JsNode;

import org.mozilla.javascript.Node;

/**
 * Recognises one form of a Rhino call node and builds an outline node from it.
 */
public interface IJavaScriptInterpreter {

  /**
   * True when the call was recognised; getGeneratedNode then holds the node built from it.
   */
  public boolean interpret(Node call);

  /**
   * Only meaningful after interpret has returned true.
   */
  public JsNode getGeneratedNode();
}
