/*
 * Feeds a Rhino parse tree to RhinoTreeParser.createFromTree and checks the node tree it builds.
 * parse evaluates the text in the shared JsContext and gives the resulting tree to the parser,
 * along with a fresh Document and a root JsDocNode. kids joins child labels with ", ". Most tests
 * use a new parser. One reuses a parser across two files, the way a library parses many files.
 */
package com.elnevik.jseclipse.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.elnevik.jseclipse.embed.JsContext;
import com.elnevik.jseclipse.jsdom.JsDocNode;
import com.elnevik.jseclipse.jsdom.JsNode;
import com.elnevik.jseclipse.text.interpreters.RhinoTreeParser;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.Position;
import org.junit.Test;

/**
 * The tree parser: Prototype's Object.extend in each target form and calls it leaves alone, qooxdoo's
 * extend, constructors moved into their classes, and the comments before a function.
 */
public class InterpreterTest
{
  private JsDocNode parse(String text)
  {
    return parse(new RhinoTreeParser(), text);
  }

  /** Parses the text with the given parser, which may have parsed other files before, as a library's does. */
  private JsDocNode parse(RhinoTreeParser parser, String text)
  {
    // The text must first be evaluated with false and return null; only then is the tree read back
    // with getParsingTree. setDocument and setJsDocNode must both come before createFromTree.
    assertNull(JsContext.getInstance().eval(text, false));
    // The root's position spans the whole text.
    JsDocNode doc = new JsDocNode("document", new Position(0, text.length()));
    parser.setDocument(new Document(text));
    parser.setJsDocNode(doc);
    parser.createFromTree(JsContext.getInstance().getParsingTree());
    return doc;
  }

  private String kids(JsNode node)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < node.getChildNodes().size(); i++)
      sb.append(i == 0 ? "" : ", ").append(node.getChildNode(i));
    return sb.toString();
  }

  @Test
  public void prototypeTargetMergesIntoKnownClass()
  {
    JsDocNode doc = parse("A.prototype.f = function(x) { };\n"
        + "Object.extend(A.prototype, { g: function(y, z) { }, v: 1 });\n");
    assertEquals("A", kids(doc));
    // A member assigned on A.prototype and the members of an object literal passed with
    // A.prototype to Object.extend all land in class A, in source order.
    assertEquals("f(x), g(y, z), v", kids(doc.getClassNode("A")));
  }

  @Test
  public void nameTargetGivesClass()
  {
    JsDocNode doc = parse("Object.extend(B, { h: function() { } });\n");
    assertEquals("h()", kids(doc.getClassNode("B")));
  }

  @Test
  public void newTargetExtendsTheCurrentParent()
  {
    JsDocNode doc = parse("C.prototype = Object.extend(new D(), { k: function(a) { } });\n");
    // "C <D> " is a class label with its parent in angle brackets and a trailing space.
    assertEquals("C <D> ", kids(doc));
    assertEquals("k(a)", kids(doc.getClassNode("C")));
  }

  @Test
  public void otherCallsGoOnAsBefore()
  {
    JsDocNode doc = parse("dojo.lang.extend(E, { m: 1 });\nObject.extend(F.prototype, G);\nalert(1);\n");
    // dojo.lang.extend still makes E a class holding variable m. Object.extend with a non-literal
    // G, and alert, add no top-level node.
    assertEquals("E", kids(doc));
    assertNotNull(doc.getClassNode("E").getVarNode("m"));
  }

  /**
   * The proto.* functions follow Btn.extend, and the test expects all three inside Btn.
   */
  private static final String QOOXDOO = "function Btn() {\n}\nBtn.extend(qx.Atom, \"Btn\");\n"
      + "proto.a = function(x) { };\nproto.b = function(y) { };\nproto.c = function(z) { };\n";

  @Test
  public void qooxdooExtendTakesEveryProtoMember()
  {
    JsDocNode doc = parse(QOOXDOO);
    assertEquals("Btn <qx.Atom> ", kids(doc));
    // The constructor Btn() comes after the proto members.
    assertEquals("a(x), b(y), c(z), Btn()", kids(doc.getClassNode("Btn")));
  }

  @Test
  public void aReusedParserResolvesReferencesAfterAQooxdooFile()
  {
    RhinoTreeParser parser = new RhinoTreeParser();
    parse(parser, QOOXDOO);
    JsDocNode doc = parse(parser, "function helper(x) { }\nA.run = helper;\n");
    // helper's argument list is carried over to A.run, even with state left from the qooxdoo file.
    assertEquals("run(x)", kids(doc.getClassNode("A")));
  }

  @Test
  public void eachConstructorMovesIntoItsClass()
  {
    JsDocNode doc = parse("function A() {\n}\nfunction B() {\n}\nA.prototype.f = function() { };\nB.prototype.g = function() { };\n");
    assertEquals("A, B", kids(doc));
    // A and B stay at top level as classes, and each constructor joins its own class after the
    // prototype members.
    assertEquals("g(), B()", kids(doc.getClassNode("B")));
  }

  @Test
  public void lineCommentsAboveAFunctionAreItsDoc()
  {
    JsDocNode doc = parse("x = 1;\n// first\n// second\nfunction f() {\n}\n");
    // The two adjacent line comments above f become its doc, joined by a newline; "x = 1;" is not
    // part of it.
    assertEquals("// first\n// second", doc.getChildNode("f").getDoc());
  }
}
