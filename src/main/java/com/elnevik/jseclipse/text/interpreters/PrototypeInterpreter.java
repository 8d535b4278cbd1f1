/*
 * Recognises Rhino calls of the form Object.extend(target, {...}) and turns each into one outline
 * node whose children are the object literal's members. interpret checks the shape of the call,
 * takes the class name from the target, and then addMembers walks the literal. The core creates
 * and places every node, so its document node and current line must be set before interpret runs.
 */
package com.elnevik.jseclipse.text.interpreters;

import com.elnevik.jseclipse.jsdom.JsNode;

import org.mozilla.javascript.Node;
import org.mozilla.javascript.Token;

/**
 * Prototype's Object.extend(target, { members }): a target X.prototype or X gives a class X
 * holding the members; a target new Y() gives a NONE node extending Y.
 */
public class PrototypeInterpreter implements IJavaScriptInterpreter {
  private InterpreterCore core;
  private JsNode          generated;

  public PrototypeInterpreter(InterpreterCore core) {
    this.core = core;
  }

  public boolean interpret(Node call) {
    Node callee = call.getFirstChild();
    // The callee must be a property access; its first child is the object and the next sibling
    // holds the property name, here "extend".
    if (callee == null || callee.getType() != Token.GETPROP)
      return false;
    Node object = callee.getFirstChild();
    if (object.getType() != Token.NAME || !object.getString().equals("Object")
        || !object.getNext().getString().equals("extend"))
      return false;
    // The call's arguments follow the callee as siblings: the target comes first, then an object
    // literal, and any arguments after the literal are ignored.
    Node target  = callee.getNext();
    if (target == null || target.getNext() == null || target.getNext().getType() != Token.OBJECTLIT)
      return false;
    Node kid     = target.getFirstChild();
    // Example: Object.extend(Foo.prototype, {...}) skips this branch and takes the GETPROP one
    // with kid Foo, giving class Foo.
    if (target.getType() == Token.NAME) {
      generated = core.createClassNode(target.getString());
    } else if (target.getType() == Token.GETPROP && kid.getType() == Token.NAME
               && kid.getNext().getString().equals("prototype")) {
      generated = core.createClassNode(kid.getString());
    } else if (target.getType() == Token.NEW && kid.getType() == Token.NAME) {
      // new Y() gives no class name, so the node only records Y as the type it extends.
      generated = core.createClassNode(InterpreterCore.NONE);
      generated.setExtendsString(kid.getString());
    } else
      return false;
    addMembers(target.getNext());
    return true;
  }

  /**
   * The literal's property names are in the same order as its values.
   */
  private void addMembers(Node literal) {
    Object[] ids = (Object[])literal.getProp(Node.OBJECT_IDS_PROP);
    int      ix  = 0;
    // ix advances in step with the value children. Example: {a: 1, b: function(){}} gives a
    // variable a and a function child b.
    for (Node value = literal.getFirstChild(); value != null; value = value.getNext()) {
      String name = ids[ix++].toString();
      if (value.getType() == Token.FUNCTION)
        generated.addChild(core.createFunctionNode(value, name));
      else
        generated.addVarNode(core.createVariableNode(name));
    }
  }

  public JsNode getGeneratedNode() {
    return generated;
  }
}
