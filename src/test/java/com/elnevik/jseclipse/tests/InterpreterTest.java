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
 * Prototype's Object.extend as the tree parser meets it: each target form, and calls it leaves alone.
 */
public class InterpreterTest
{
  private JsDocNode parse(String text)
  {
    assertNull(JsContext.getInstance().eval(text, false));
    JsDocNode doc = new JsDocNode("document", new Position(0, text.length()));
    RhinoTreeParser parser = new RhinoTreeParser(new Document(text));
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
    assertEquals("C <D> ", kids(doc));
    assertEquals("k(a)", kids(doc.getClassNode("C")));
  }

  @Test
  public void otherCallsGoOnAsBefore()
  {
    JsDocNode doc = parse("dojo.lang.extend(E, { m: 1 });\nObject.extend(F.prototype, G);\nalert(1);\n");
    assertEquals("E", kids(doc));
    assertNotNull(doc.getClassNode("E").getVarNode("m"));
  }
}
