package com.elnevik.jseclipse.text.interpreters;

import com.elnevik.jseclipse.jsdom.Function;
import com.elnevik.jseclipse.jsdom.JsDocNode;
import com.elnevik.jseclipse.jsdom.JsNode;
import com.elnevik.jseclipse.jsdom.Variable;
import com.elnevik.jseclipse.util.JsPluginImages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.mozilla.javascript.FunctionNode;
import org.mozilla.javascript.Node;
import org.mozilla.javascript.ScriptOrFnNode;
import org.mozilla.javascript.Token;

public class RhinoTreeParser {
  private static String JSECLIPSE_OBJECT    = "js_eclipse_object";
  private static String PROTOTYPE_OBJECT    = "Class.create";
  private static String PROTOTYPE_EXTEND_1_4 = "Object.extend";
  private static String DOJO_EXTEND         = "dojo.lang.extend";
  private static String DOJO_W_EXTEND       = "dojo.widget.defineWidget";
  private static String DOJO_DECLARE        = "dojo.declare";
  private JsNode    qooxdooParent   = null;

  private IDocument fDocument;
  private JsDocNode fDocNode;
  
  private JsNode    parent;
  private ScriptOrFnNode  treeTop;
  private int       lineno;
  private boolean   assignToPrototype = false;
  private ArrayList references;
  private HashMap   functions;
  private JsNode    function;
  private List[]    interpreters;
  private InterpreterCore core;

  public RhinoTreeParser(IDocument document) {
    fDocument   = document;
    references  = new ArrayList();
    functions   = new HashMap();
    // interpreter lists indexed by node type
    interpreters= new ArrayList[200];
  }
  
  public RhinoTreeParser() {
    this(null);
  }
  
  public void setDocument(IDocument document) {
    fDocument = document;
  }
  
  public void setJsDocNode(JsDocNode doc) {
    fDocNode = doc;
  }
  
  public void createFromTree(ScriptOrFnNode tree) {
    // short description:
    // we need to build a tree of classes and objects from the js text.
    // We do this by parsing the code from "top to bottom" and "left to right";
    // variables, names, values are local to their tree depth level.
    
    treeTop     = tree;
    references.clear();
    functions.clear();
    qooxdooParent = null;
    
    // the variable hierarchy should be "real", so that each variable can have
    // its scope e.g. local to some function
    // the functions data structure is a "dump" for all functions, and their
    // types
    // the reference structure is a representation of parsed words, that might
    // later reference nodes from the variable hierarchy

    // make all tokens available to all interpreters
    core = new InterpreterCore(fDocument, tree);
    core.setFDocNode(fDocNode);

    // add interpreter for js files:
    this.addInterpreters();
    
    for (Node cursor = treeTop.getFirstChild(); cursor != null; cursor = cursor.getNext()) {
      
      // we generally forget about the parent and function for every
      // top level node - therefore reset to doc node and null function
      
      parent      = fDocNode;
      function    = null;
      
      assignToPrototype = false;

      if (cursor.getType() == Token.FUNCTION) {
        this.createFunctionNode(treeTop, cursor, null, true);
      } else
      if (cursor.getType() == Token.EXPR_RESULT) {
        lineno = cursor.getLineno();
        core.setLineNo(lineno);
        processExprResult(cursor);
      } else
      if (cursor.getType() == Token.VAR) {
        lineno = cursor.getLineno();
        core.setLineNo(lineno);
        processVar(cursor);
      } else
      if (cursor.getType() == Token.BLOCK)
        processBlock(cursor);
      
    }
    
    // Once a qooxdoo extend was seen in this tree, only the proto merge runs and plain
    // variable-to-function references are not resolved.
    if (qooxdooParent != null)
      this.resolveQxdReferences();
    else
      this.resolveReferences();
    
    // last optimization / aesthetic steps ...
    // todo: resolve possible extends
    postProcessing( fDocNode );
  }
  
  private void addInterpreters() {
    List it = new ArrayList();
    // todo: load the interpreters from outside in order to extend
    // the parser with new interpreters
    it.add( new PrototypeInterpreter(core) );
    // The call token's slot is the one processCall consults.
    interpreters[Token.CALL] = it;
  }

  private void recCreateFromTree(ScriptOrFnNode ltreeTop,
                                 Node n, JsNode rParent) {
    int      storedLine = lineno;
       
    // see createFromTree
    // we want to call all sub-methods and resolve all vars, refs and names
    // todo: in resolveReferences we probably want to add class definitions
    for (Node cursor = n.getFirstChild(); cursor != null; cursor = cursor.getNext()) {
      JsNode lfunction = this.function;
      if (cursor.getType() == Token.FUNCTION) {
        JsNode lparent = this.parent;
        this.parent = rParent;
        this.createFunctionNode(ltreeTop, cursor, null, false); // what about a '.prop='?
        this.parent = lparent;
      } else
      if (cursor.getType() == Token.EXPR_VOID)
       {
        lineno = cursor.getLineno();
        this.recCreateFromTree(ltreeTop, cursor, rParent);
      } else
      if (cursor.getType() == Token.VAR) {
        lineno = cursor.getLineno();
        // todo: var statements inside functions are not processed yet
      } else
      if (cursor.getType() == Token.SETPROP) {
        this.processThis(ltreeTop, cursor);
      } else
        this.recCreateFromTree(ltreeTop, cursor, rParent);
      // Each child restores the enclosing function, so a nested function definition does not leak
      // into sibling this.xxx processing.
      this.function = lfunction;
    }
    // The line number is restored because nested statements overwrite it while their nodes are
    // created.
    lineno = storedLine;
  }
  
  private void postProcessing(JsNode node) {
    JsNode      kid;
    JsNode      kidsParent;
    JsNode      theClass;
    boolean     isConstructor;
    JsNode      vars[];
    ArrayList   kids    = node.getChildNodes();
    for (int i=0;i<kids.size();i++) {
      kid           = (JsNode)kids.get(i);
      if (kid.getType() == JsNode.FUNCTION) {
        isConstructor = false;
        // is the function a class declaration?
        theClass = node.getClassNode(kid.getText());
        if (theClass != null) {
          isConstructor = true;
          // Removing from the list being iterated shifts the next kid into slot i, so i steps back
          // to visit it.
          node.removeChild(kid);
          theClass.addChild(kid);
          i--;
        }
        // move this.xxx variables of the function to its class
        kidsParent  = kid.getParent();
        if (kidsParent.getType() == JsNode.CLASS) {
          vars        = kid.getVarNodes();
          for (int j=0;j<vars.length;j++) {
            if (vars[j].getType() == JsNode.THIS) {
              kid.removeChild(vars[j]);
              kidsParent.addOrReplaceVarNode( vars[j], isConstructor );
            }
          }
        }
      } else if (kid.getType() == JsNode.CLASS)
        postProcessing(kid);
    }
  }
  
  private void resolveReferences() {
    // resolve references:
    // a variable whose value names a known function is replaced by
    // that function node, renamed to the variable's name
    Variable  var;
    JsNode    ref;
    JsNode    lparent;
    for (int i=0;i<references.size();i++) {
      var = (Variable)references.get(i);
      // Values that are quoted strings or dotted paths never match, since functions are keyed by
      // bare names.
      ref = (JsNode)functions.get(var.getValue());
      if (ref != null) {
        // remove function node from its original location
        ref.getParent().removeChild(ref);
        ref.setText(var.getText());
        lparent = var.getParent();
        if (lparent != null) {
          lparent.removeChild(var);
          lparent.addChild(ref);
        }
      }
    }
  }
  
  private void resolveQxdReferences() {
    // merge proto class from qooxdoo class declaration with the parent
    JsNode    proto = fDocNode.getClassNode("proto");
    if (proto == null)
      return;
    ArrayList kids  = new ArrayList(proto.getChildNodes());
    JsNode    kid;
    JsNode    gkid;
    ArrayList gkids;
    for (int i=0;i<kids.size();i++) {
      kid = (JsNode)kids.get(i);
      // The loop runs over a copy, so removing a child skips none; the same applies to the
      // grandchild loop below.
      proto.removeChild(kid);
      if (kid.getType() == JsNode.CLASS) {
        // merge childs
        gkids = new ArrayList(kid.getChildNodes());
        for (int j=0;j<gkids.size();j++) {
          gkid = (JsNode)gkids.get(j);
          kid.removeChild(gkid);
          qooxdooParent.addChild(gkid);
        }
      } else
        // todo: there are variables, that are possibly overwritten by the
        // complete object declaration as well ...
        qooxdooParent.addChild(kid);
    }
    fDocNode.removeChild(proto);
  }
 
  private void processBlock(Node n) {
    // processing a block is the same as the top level loop,
    // including the reset of parent and function
    for (Node cursor = n.getFirstChild(); cursor != null; cursor = cursor.getNext()) {
      parent      = fDocNode;
      function    = null;
      assignToPrototype = false;
      if (cursor.getType() == Token.FUNCTION) {
        this.createFunctionNode(treeTop, cursor, null, true);
      } else
      if (cursor.getType() == Token.EXPR_RESULT) {
        lineno = cursor.getLineno();
        core.setLineNo(lineno);
        processExprResult(cursor);
      } else
      if (cursor.getType() == Token.VAR) {
        lineno = cursor.getLineno();
        core.setLineNo(lineno);
        processVar(cursor);
      } else
      if (cursor.getType() == Token.BLOCK)
        processBlock(cursor);
    }
  }
  
  private void processVar(Node n) {
    // var statements need special treatment as the assigned value may require
    // the creation of an anonymous object
    Node  kid     = n.getFirstChild();
    Node  next;
    Node  nnext;
    if (kid.getType() == Token.NAME) {
      next = kid.getFirstChild();
      if (next == null) {
        // declaration without value
        return;
      }
      if (next.getType() == Token.OBJECTLIT) {
        createClassNode(kid.getString());
        processObjectLiteral(next);
      } else if (next.getType() == Token.FUNCTION)
        this.createFunctionNode(treeTop, next, kid.getString(), false);
      else
      if (next.getType() == Token.NEW) {
        // TODO: Class.create
        nnext = next.getFirstChild();
        if (nnext.getType() == Token.FUNCTION)
          this.createFunctionNode(treeTop, nnext, kid.getString(), false);
        else
          createVariableNode(n, kid.getString(), next, true);
      } else
        createVariableNode(n, kid.getString(), next, true);
    }
  }
  
  
  private void processExprResult(Node n) {
    Node  kid   = n.getFirstChild();
    // expression results are statements that consist of only one
    // member
    switch (kid.getType()) {
      case Token.SETNAME :
        processSetname(kid);
        break;
      case Token.CALL :
        // this could be anything like Class.create
        processCall("", kid);
        break;
      case Token.SET_REF :
        processSetref(kid);
        break;
      case Token.SETPROP :
        processSetprop(kid);
        break;
    }
  }
  
  private void processCall(String name, Node n) {
    if (interpreters[Token.CALL] != null) {
      Iterator iter = interpreters[Token.CALL].iterator();
      IJavaScriptInterpreter interpreter;
      while (iter.hasNext()) {
        interpreter = (IJavaScriptInterpreter)iter.next();
        // only the first interpreter that succeeds is used
        if (interpreter.interpret(n)) {
          JsNode obj = interpreter.getGeneratedNode();
          if (obj.getText().equals(InterpreterCore.NONE)) {
            parent.mergeClass(obj);
          } else {
            parent.addClassNode(obj);
          }
          return;
        }
      }
    }
    Node      kid     = n.getFirstChild();
    // A call whose target is not a recognised value form yields null and is ignored.
    String    res     = getValueAsString(n, 0);
    if (res == null)
      return;
    // the following knowledge is limited to the used frameworks and might have
    // to be extended regarding the amount of js libraries
    if (res.equals(JSECLIPSE_OBJECT)) {
      createClassNode(name);
    } else if (res.equals(DOJO_EXTEND)) {
      Node object = kid.getNext();
      // The extended target may be a dotted path, which creates the nested classes and leaves
      // parent on the last one, or a plain name.
      if (object.getType() == Token.GETPROP) {
        processGetProp(object);
      } else
      if (object.getType() == Token.NAME) {
        createClassNode(object.getString());
      } else
        return;
      // extend inserts the object literal into that referenced class
      processObjectLiteral(object.getNext());
    } else if (res.equals(DOJO_W_EXTEND)) {
      try {
        Node object = kid.getNext();
        // name
        if (object.getType() == Token.STRING) {
          // dotted widget name
          StringTokenizer st = new StringTokenizer(object.getString(), ".");
          // Each dotted segment nests one class inside the previous one, so "a.b.C" leaves parent
          // at C.
          while (st.hasMoreTokens())
            createClassNode(st.nextToken());
          // extends
          Node extends_w = object.getNext();
          if (extends_w == null)
            return;
          parent.setExtendsString(this.getValueAsString(extends_w,0));
          // function
          Node function_w = extends_w.getNext();
          if (function_w == null)
            return;
          // parse objectliteral
          if (function_w.getNext() == null)
            return;
          processObjectLiteral(function_w.getNext());
        } else
          return;
      } catch (Exception e) {
        return;
      }
    } else if (res.equals(DOJO_DECLARE)) {
      try {
        Node object = kid.getNext();
        // name
        if (object.getType() == Token.STRING) {
          // dotted class name
          StringTokenizer st = new StringTokenizer(object.getString(), ".");
          while (st.hasMoreTokens())
            createClassNode(st.nextToken());
          // extends
          Node extends_w = object.getNext();
          if (extends_w == null)
            return;
          parent.setExtendsString(this.getValueAsString(extends_w,0));
          if (extends_w.getNext() == null)
            return;
          processObjectLiteral(extends_w.getNext());
        } else
          return;
      } catch (Exception e) {
        return;
      }
    } else {
      Node promisedNewNode = kid.getNext();
      
      if (promisedNewNode == null) 
        return;
        
      if (isPrototypeExtend(kid)) {
        // process object literals that extend something
        // promisedNewNode could be 'new Object()' OR an Object Literal
        if (promisedNewNode.getType() == Token.OBJECTLIT) {
          processObjectLiteral(promisedNewNode);
        } 
        else if (promisedNewNode.getNext() != null && promisedNewNode.getNext().getType() == Token.OBJECTLIT) {
          processObjectLiteral(promisedNewNode.getNext());
        }
      } else
      if (isQooxdooExtend(kid)) {
        // qooxdoo: <superclass>.extend(<superclass>, "<class name>")
        Node className = promisedNewNode.getNext();
        if (className == null || className.getType() != Token.STRING)
          return;
        createClassNode(className.getString());
        // The superclass is the first argument's name, plain or dotted; the call target itself is
        // not used.
        parent.setExtendsString(getValueAsString(promisedNewNode, 1));
        // the members of the proto class are moved to this parent later
        qooxdooParent = this.parent;
      }
    }
  }
  
  private boolean isPrototypeExtend(Node node) {
    // prototype extends are either Object.extend(xxx.prototype, ...) or
    // xxx.prototype.extend(...)
    String res = getValueAsString(node,0);
    // prototype 1.4.0
    if (res.equals(PROTOTYPE_EXTEND_1_4)) {
      Node newNode = node.getNext();
      if (newNode == null)
        return false;
      if (newNode.getFirstChild() ==null)
        return false;
      // Level 1 leaves string parts unquoted in the dotted extended name.
      String parentClass = getValueAsString(newNode.getFirstChild(), 1);
      parent.setExtendsString(parentClass);
      return true;
    }
    Node kid  = node.getFirstChild();
    if (kid == null)
      return false;
    Node end  = kid.getNext();
    if (end != null && kid.getType() == Token.NEW) {
      // end is assumed to be a string-like node; the name check uses its string value.
      if (end.getString().equals("extend")) {
        String parentClass = getValueAsString(kid.getFirstChild(), 1);
        parent.setExtendsString(parentClass);
        return true;
      }
    }
    return false;
  }
  
  private boolean isQooxdooExtend(Node node){
    Node kid  = node.getFirstChild();
    if (kid == null)
      return false;
    Node extend  = kid.getNext();
    if (extend != null && extend.getType() == Token.STRING) {
      if (extend.getString().equals("extend"))
        return true;
    }
    return false;
  }
  
  private void processSetref(Node n) {
    Node kid    = n.getFirstChild();
    Node kkid;
    if (kid.getType() == Token.REF_SPECIAL) {
      kkid      = kid.getFirstChild();
      if (kkid.getType() != Token.GETPROP)
        return;
      processGetProp(kkid);
      
      // prototype check:
      kkid    = kid.getNext();
      if (kkid.getType() == Token.GETPROP) {
        kkid  = kkid.getFirstChild();
        if (kkid.getType() == Token.NAME) {
          parent.setExtendsString(kkid.getString());
        }
      }
    }
  }
  
  private void processSetname(Node n) {
    Node  kid   = n.getFirstChild();
    Node  next;
    if (kid.getType() == Token.BINDNAME) {
      // create class node if the parser finds anything meaningful
        next = kid.getNext();
      if (next.getType() == Token.FUNCTION)
        // function can be a class as well
        this.createFunctionNode(treeTop, next, kid.getString(), true);
      else if (next.getType() == Token.OBJECTLIT) {
        // an object literal always requires the assignment to a class
        createClassNode(kid.getString());
        processObjectLiteral(next);
      } else if (next.getType() == Token.CALL)
        processCall(kid.getString(), next);
    }
  }
  
  private void processThis(ScriptOrFnNode ltreeTop, Node n) {
    // a this.xxx assignment inside a function adds the member to the class
    // the function belongs to
    Node propRef = n.getFirstChild();
    Node propString;
    Node propValue;
    String propName;
    if (propRef.getType() != Token.THIS)
      return;
    propString  = propRef.getNext(); // name
    propName    = propString.getString();
    propValue   = propString.getNext();
    
    // this.xxx members attach one level above the current function, the function's parent; the
    // parent is moved up again afterwards.
    parent  = function.getParent(); // re-parent one up
    if (propValue.getType() == Token.FUNCTION) {
      createClassNodeFromFunction();
      // createFunctionNode replaces the current function, so it is saved and restored for the
      // remaining this.xxx statements of the outer function.
      JsNode  lfunction = function;
      createFunctionNode(ltreeTop, propValue, propName, false);
      function = lfunction;
    } else {
      if (function.hasModifier(JsNode.M_STATIC)) {
        createClassNodeFromFunction();
      }
      createVariableNode(propRef, propName, propValue, false);
    }
    // This steps up from the node createClassNode moved parent to, not back to the saved parent,
    // so the parent after return depends on whether a class was created.
    parent = parent.getParent();
  }
  
  private void processSetprop(Node n) {
    Node    propRef     = n.getFirstChild();
    Node    propString;
    Node    propValue;
    JsNode  varNode;
    String  propName;
    
    propString  = propRef.getNext(); // name
    propName    = propString.getString();
    propValue   = propString.getNext();
    
    // <ref>.prop = something: process <ref> first, it becomes the parent
    processPropRef(propRef);
    
    if (propValue.getType() == Token.FUNCTION)
      this.createFunctionNode(treeTop, propValue, propName, !assignToPrototype);
    else if (propValue.getType() == Token.OBJECTLIT) {
      // An object literal assigned to .prototype adds its members to the owning class rather than
      // a new class named "prototype".
      assignToPrototype = propName.equals("prototype");
      if (!assignToPrototype)
        createClassNode(propName);
      processObjectLiteral(propValue);
    } else if (propValue.getType() == Token.CALL) {
      if (propValue.getFirstChild().getType() == Token.FUNCTION) {
        this.createFunctionNode(treeTop, propValue.getFirstChild(),
                                propName, !assignToPrototype);
      } else {
        assignToPrototype = propName.equals("prototype");
        if (assignToPrototype)
          processCall("", propValue); // e.g. foo.prototype = Class.create(...)
      }
    } else if (propValue.getType() == Token.NEW) { 
      if (propName.equals("prototype")) {
        // * process single inheritance
        Node kid  = propValue.getFirstChild();
        if (kid.getType() == Token.NAME)
          parent.setExtendsString(kid.getString());
        else if (kid.getType() == Token.GETPROP)
          parent.setExtendsString(getPropString(kid));
      } else {
        Node kid  = propValue.getFirstChild();
        if (kid.getType() == Token.FUNCTION) {
          this.createFunctionNode(treeTop, kid, propName,
                                  !assignToPrototype);
        }
      }
    } else if (propValue.getType() == Token.NAME) {
      varNode = createVariableNode(n, propName, propValue, false);
      if (varNode != null) {
        // Name values are collected for resolveReferences, which may swap the variable for the
        // function it names.
        references.add(varNode);
      }
    } else if (propRef.getType() == Token.NAME) {
      // * class.superclass = xyz or
      // * class.implements = abc etc.
      // create as static var
      
      createVariableNode(n, propName, propValue, true);
    }
  }

  // retrieve the full name (e.g. foo.bar.superclass) from a get prop
  private String getPropString(Node node) {
    String refString;
    Node propRef = node.getFirstChild();
    Node propString = propRef.getNext();

    String propName = propString.getString();
    refString = null;
    if (propRef.getType() == Token.NAME) {
      refString = propRef.getString();
    } else {
      refString = getPropString(propRef);
    }
    // Recursion builds left to right, e.g. a.b.c yields "a.b" + "." + "c".
    return refString + "." + propName;
  }
  private void processGetProp(Node node) {
    Node propRef = node.getFirstChild();
    Node propString = propRef.getNext();

    String propName = propString.getString();
    
    processPropRef(propRef);
    
    assignToPrototype = propName.equals("prototype");
    
    if (!assignToPrototype)
      createClassNode(propName);
  }
  
  private void processPropRef(Node ref) {
    if (ref.getType() == Token.NAME) {
      createClassNode(ref.getString());
    } else if (ref.getType() == Token.GETPROP) {
      processGetProp(ref);
    }
  }
  
  private void processObjectLiteral(Node node) {
    // the property names of the literal are stored as a node property
    Object    propIds     = node.getProp(Node.OBJECT_IDS_PROP);
    Node      cursor;
    Object[]  propArr     = null;
    String    name;
    int       propIx      = 0;
    int       tmp;
    int       lline;
    JsNode    lfunction;
    if (propIds != null) {
      if (propIds instanceof Object[])
        propArr = (Object[])propIds;
    }
    for (cursor = node.getFirstChild(); cursor != null; cursor = cursor.getNext()) {
      if (cursor.getType() == Token.FUNCTION) {
        JsNode lparent = parent;
        createFunctionNode(treeTop, cursor, null, false);
        parent = lparent;
      } else {
        lline   = this.lineno;
        // Without a matching property id the member gets a synthetic name from its node type and
        // position, e.g. the third member, a number, becomes "#NUMBER2"; an unknown type gives
        // only "#" plus the index.
        name    = "#"+this.getNodeTypeAsString(cursor.getType()) + propIx;
        if (propArr != null && propIx < propArr.length) {
          name = propArr[propIx].toString();
          // The member is searched textually from the current line onward, so the first later
          // "name:" in the file wins even if it belongs to another literal.
          tmp  = getLineForMember(name, this.lineno);
          if (tmp != -1)
            this.lineno = tmp;
        }
        // members are added to the current parent, not to a function
        lfunction = function;
        function  = null;
        createVariableNode(cursor, name, cursor, false);
        function  = lfunction;
        lineno  = lline;
      }
      // The index advances for function members too, so it stays aligned with the property id
      // array even when a function is skipped here.
      propIx++;
    }
  }
  
  private String getArrayValueAsString(Node array) {
    StringBuffer  sb      = new StringBuffer();
    Node item    = array.getFirstChild();
    sb.append('[');
    while (item != null) {
      sb.append(getValueAsString(item,0));
      item    = item.getNext();
      if (item != null)
        sb.append(", ");
    }
    sb.append(']');
    return sb.toString();
  }
  
  private String getValueAsString(Node value, int level) {
    String valueString  = "";
    // retrieves a string value from a node
    // value may contain the full construct for simple objects
    // e.g. new foo.bar(..)
    // level = 0 is the root level, where strings are returned quoted
    switch (value.getType()) {
      case Token.STRING :
        if (level == 0)
          valueString = "\"" + value.getString() + "\"";
        else
          valueString = value.getString();
        break;
      case Token.NUMBER :
        valueString = String.valueOf(value.getDouble());
        break;
      case Token.TRUE   :
        valueString = "true";
        break;
      case Token.FALSE  :
        valueString = "false";
        break;
      case Token.NULL    :
        valueString = "null";
        break;
      case Token.GETPROP :
        Node fkkid = value.getFirstChild();
        // The post-increments pass the current level, so a dotted name evaluated at level 0 keeps
        // string parts quoted on both sides, e.g. foo["a"] becomes foo."a".
        valueString = getValueAsString(fkkid, level++) + "."+ getValueAsString(fkkid.getNext(), level++);
        break;
      case Token.NAME   :
        valueString = value.getString();
        break;
      case Token.NEW : 
        valueString = "new " + getValueAsString(value.getFirstChild(), level++) + "()";
        break;
      case Token.CALL :
        // function call - Class.create marks the creation of a class
        if ((valueString = getValueAsString(value.getFirstChild(), level++)) != null)
          if (PROTOTYPE_OBJECT.equals(valueString))
            valueString = JSECLIPSE_OBJECT;
      break;
      case Token.OBJECTLIT   :
        valueString = "{}";
        break;
      case Token.ARRAYLIT   :
        valueString = getArrayValueAsString(value);
        break;
      default : 
        valueString = null;
    }
    return valueString;
  }
  
  private JsNode createVariableNode(Node node, String name, Node value, boolean isStatic) {
    Variable varNode = (Variable)parent.getVarNode(name);
    String valueString  = getValueAsString(value, 0);
    // A Class.create call marks a class, so a class node is created instead of a variable and null
    // is returned.
    if (valueString != null && valueString.equals(JSECLIPSE_OBJECT)) {
      createClassNode(name);
      return null;
    }

    // lineno is 1-based while document lines are 0-based, hence the minus one.
    int offset  = getLineOffset(lineno-1);
    Position p  = new Position(offset, name.length());
    
    // An existing variable of the same name is reused; its first non-null value is kept.
    if (varNode == null) {
      varNode   = fDocNode.createVariable(name, p);
      if (isStatic) {  
        varNode.addModifier(JsNode.M_STATIC);
        varNode.setImage(JsPluginImages.get("static.gif"));
      } else
        varNode.setImage(JsPluginImages.get("var.gif"));
      if (node.getType() == Token.THIS) {
        varNode.setType(JsNode.THIS);
      } else
        varNode.setType(JsNode.VARIABLE);
      varNode.setLineno(lineno-1);
      // With no current function, members go to the parent class or document.
      if (function == null)
        parent.addVarNode(varNode);
      else
        function.addVarNode(varNode);
      
    }
    if (varNode.getValue() == null)
      varNode.setValue(valueString);
    
    return varNode;
  }
  
  private void createFunctionNode(ScriptOrFnNode ltreeTop, Node node, String name, boolean isStatic) {
    FunctionNode fn;
    // Rhino stores the function's index in the enclosing script as its FUNCTION_PROP; it must
    // exist or this throws.
    int          fnIndex = node.getExistingIntProp(Node.FUNCTION_PROP);
    Function     jsn;
    fn     = ltreeTop.getFunctionNode(fnIndex);
    if (name == null) {
      name = fn.getFunctionName();
      // Only named function declarations inside a function convert that function into a class.
      if (name.trim().length() != 0) {
        // a named function inside a function turns the outer function into a class;
        // no action required in case of anonymous functions
        if ( parent instanceof Function )
          transformFunctionParentToClass();
      }
    }
    if (name.trim().length() == 0)
      name = "anonymous";
    
    int        offset = getLineOffset(fn.getBaseLineno()-1);
    int        end    = getLineOffset(fn.getEndLineno()-1);
    int        length = -1;
    // Length is clamped to zero when the end line offset is not beyond the start, e.g. single-line
    // functions or an unavailable document.
    if (end > offset)
      length = end-offset;
    else
      length = 0;
    
    Position   lPosition = new Position(offset, length);

    jsn     = fDocNode.createFunction(name, lPosition);
    if (isStatic)
      jsn.addModifier(JsNode.M_STATIC);
      
    jsn.setImage(JsPluginImages.get("function.gif"));
    jsn.setType(JsNode.FUNCTION);
    jsn.setLineno(fn.getBaseLineno()-1);
    jsn.setDoc(getFunctionDocumentation(offset));
    // add function arguments to function nodes
    int       paramCount  = fn.getParamCount();
    for (int i=0;i<paramCount; i++)
      jsn.addParameter(fn.getParamOrVarName(i));
    parent.addChild(jsn);
    // remember the function by name for resolving references
    functions.put(name, jsn);
    
    // the current function decides whether this.xxx members are added
    // to a class
    function    = jsn;
    // Descending uses the function's own tree so nested function indices resolve against it.
    recCreateFromTree(fn, fn, function);
  }
  
  private int getLineForMember(String name, int fromLine) {
    try {
      // find(offset) starts at the current statement's line so earlier literals with the same key
      // are not matched.
      int offset  = fDocument.getLineOffset(fromLine-1);
      String text = fDocument.get();
      Pattern p   = Pattern.compile(Pattern.quote(name)+"\\s*:");
      Matcher m   = p.matcher(text);
      if (!m.find(offset))
        return -1;
      int ix      = m.start();
      // The returned line is 1-based, matching lineno, which callers convert with lineno-1.
      return fDocument.getLineOfOffset(ix)+1;
    } catch (BadLocationException e) {
      
    }
    return -1;
  }
  
  private String getFunctionDocumentation(int offset) {
    int ix  = offset-1;
    int end;
    int start = 0;
    boolean  isDoc;
    IRegion r;
    try {
      
      // skip whitespace before the function, then take either a
      // preceding block comment or the preceding // comment lines
      while (Character.isWhitespace(fDocument.getChar(ix))  && ix > 0)
        ix--;

      if (fDocument.getChar(ix) == '/' && ix > 0 && fDocument.getChar(ix-1) == '*') {
        // traverse back until the comment start
        end   = ix;
        while (ix > 0) {
          if (fDocument.getChar(ix) != '*' || fDocument.getChar(ix-1) != '/')
            ix--;
          else
            break;
        }
        if (fDocument.getChar(ix) != '*' || fDocument.getChar(ix-1) != '/')
          return null;
        // take portion
        return fDocument.get(ix-1, end-ix+2);
      } else {
        end   = ix;
        isDoc = false;
        // traverse up while line starts with //, and stop above the first line
        while (ix >= 0) {
          // Each step moves to the start of the line, then one character before it, reaching the
          // previous line.
          r     = fDocument.getLineInformationOfOffset(ix);
          if (r == null)
            return null;
          ix    = r.getOffset();  
          if (fDocument.getChar(ix) == '/' && fDocument.getChar(ix+1) == '/') {
            start = ix;
            ix--;
            isDoc = true;
          } else
            break;
        }
        // the comment lines run from the start of the topmost one to end, inclusive
        if (isDoc) 
          return fDocument.get(start, end-start+1);
      }
    } catch (BadLocationException e) {
    }
    return null;
  }
  
  private void createClassNode(String className) {
    // same name in same context -> ignore
    if (parent.getText().equals(className)) {
      return;
    }
    else {
      JsNode  classNode = parent.getClassNode(className);
      if (classNode == null) {
        int     offset    = getLineOffset(lineno-1);
        Position p        = new Position(offset, className.length());
        classNode         = fDocNode.createNode(className, p);
        classNode.setImage(JsPluginImages.get("namespace.gif"));
        classNode.setType(JsNode.CLASS);
        classNode.setLineno(lineno-1);
        parent.addClassNode(classNode);
      }
      // Whether created or found, the class becomes the new parent; callers rely on this side
      // effect.
      parent    = classNode;
    }
  }

  /**
  * re-parent one up and move the former parent function into a class
  * of the same name
  */
  private void transformFunctionParentToClass() {
    JsNode lParent  = parent;
    parent          = parent.getParent();
    String newClass = lParent.getText();
    createClassNode(newClass);
    // The class takes the function's position so it appears where the function was declared.
    parent.setLineno(lParent.getLineno());
    parent.setOffset(lParent.getOffset());
    // todo: getDoc() ?
    lParent.getParent().removeChild(lParent);
    parent.addChild(lParent);
    // As a constructor inside its class the function is no longer shown as static.
    lParent.removeModifier(JsNode.M_STATIC);
  }
  
  private void createClassNodeFromFunction() {
    String    newClass      = function.getText();
    createClassNode(newClass);
    // If the function already sits in the class, nothing is moved.
    if (function.getParent() != parent) {
      parent.setLineno(function.getLineno());
      parent.setOffset(function.getOffset());
      // todo: getDoc() ?
      function.getParent().removeChild(function);
      parent.addChild(function);
      function.removeModifier(JsNode.M_STATIC);
    }
  }
  
  private int getLineOffset(int plineno) {
    // Without a document every position falls back to offset zero.
    if (fDocument == null)
      return 0;
    try {
      return fDocument.getLineOffset(plineno);
    } catch (BadLocationException e) {
      // the document was reset / changed
    }
    return 0;
  }
  
  private String getNodeTypeAsString(int type) {
    switch (type) {
      case Token.NAME :
        return "NAME";
      case Token.STRING :
        return "STRING";
      case Token.NUMBER :
         return "NUMBER";
      case Token.TRUE   :
      case Token.FALSE :
        return "BOOLEAN";
      case Token.ARRAYLIT :
        return "ARRAY";
    }
    return "";

  }
}
