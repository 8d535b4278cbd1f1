/*
 * Builds an outline tree of script nodes. Each node holds its text, a type code, a changeable
 * Position and an ordered list of children. Two maps index class-type and variable children by
 * their text. The add methods keep each child's parent link in step with the child list, and
 * addClassNode merges a class whose name already exists instead of adding a duplicate. The filter
 * methods pick children by type code, and getAproximateMatch walks the tree, using up a shared
 * list of candidate nodes as they match.
 */
package com.elnevik.jseclipse.jsdom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.text.Position;
import org.eclipse.swt.graphics.Image;

public class JsNode {

	/**
	 * Modifier flags are separate bits (1 and 2), so they can be OR-ed together in modifiers.
	 */
	public static int M_STATIC = 1;
	public static int M_PRIVATE = 2;
	private int modifiers = 0;

	/**
	 * Type codes are compared against type; a node whose constructor sets no type keeps 0, which
	 * matches none of them.
	 */
	public static int CLASS = 1;
	public static int NAMESPACE = 2;
	public static int THIS = 3;
	public static int VARIABLE = 4;
	public static int FUNCTION = 5;
	public static int METHOD = 6;
	public static int COMMENT = 7;

	protected String text;
	protected Image image;
	protected int type;
	protected Position fPosition;
	protected int lineno;
	protected JsNode parent = null;  
	/**
	 * The owning document node given at construction; the document root itself passes null here.
	 */
	protected JsDocNode document;
	protected ArrayList children;
	/**
	 * These maps index children by text; addClassNode and addVarNode put a node both here and in
	 * children, while removeChild(JsNode) touches only children.
	 */
	protected Map classes;
	protected Map variables;
	protected String extendsString = "";
	private String doc;
	
	JsNode(JsDocNode owner, String text, Position p){	
		this.text = text;
		fPosition = p;
		children = new ArrayList();
		document = owner;
		classes = new HashMap();
		variables = new HashMap();
	}
	
	public String getExtendsString() {
		return extendsString;
	}

	public void setExtendsString(String extendsString) {
		this.extendsString = extendsString;
	}

	/**
	 * The array follows HashMap iteration order, not position in the file.
	 */
	public JsNode[] getClassNodes(){
		JsNode[] classNodes = new JsNode[classes.size()];
		int i = 0;
		for ( Iterator it = classes.values().iterator(); it.hasNext(); ){
			classNodes[i++] = (JsNode) it.next();
		}
		return classNodes;		
	}
	
	public JsNode[] getVarNodes(){
		JsNode[] varNodes = new JsNode[variables.size()];
		int i=0;
		for ( Iterator it = variables.values().iterator(); it.hasNext(); ){
			varNodes[i++] = (JsNode) it.next();
		}
		return varNodes;
	}
	
	public JsNode getVarNode(String varName){
		return (JsNode) variables.get(varName);
	}
	
	public void  addVarNode(JsNode varNode){
		variables.put(varNode.getText(), varNode);
		addChild(varNode);
	}
	
	/**
	 * With an existing same-named variable and replace false, nothing changes. With replace true,
	 * the old node leaves the map and the child list, and the new one is appended at the end of
	 * children.
	 */
	public void addOrReplaceVarNode(JsNode varNode, boolean replace){
		JsNode newVar = getVarNode(varNode.getText());
		if(newVar != null){
			if(replace){
				variables.remove(varNode.getText());
				removeChild(newVar);
				addVarNode(varNode);
			}
		}else{
			addVarNode(varNode);
		}
	}
	
	public JsNode getClassNode(String className){
		return (JsNode) classes.get(className);
	}
	
	/**
	 * On a duplicate name, the incoming node is not attached itself; its children are moved into
	 * the existing class.
	 */
	public void  addClassNode(JsNode classNode){
		JsNode cn = getClassNode(classNode.getText());   
		if( cn == null){
			classes.put(classNode.getText(), classNode);
			addChild(classNode);
		}else{
			cn.mergeClass(classNode);
		}
	}

	/**
	 * The base class is taken over only when the source's value is not blank. Children are
	 * re-parented to this node, but they also stay in the source's own list.
	 */
	public void mergeClass(JsNode source) {
		String ext = source.getExtendsString();
		if(ext != null && ext.trim().length() != 0)
			setExtendsString(source.getExtendsString());
		// Nested classes go through addClassNode, so duplicate names merge recursively; variables
		// are also indexed by name.
		addAll(source.getChildNodes());
		variables.putAll(source.variables);
	}
	
	/**
	 * Returns true when at least one child's type is outside filter; a null or empty filter counts
	 * every child.
	 */
	public boolean hasChildrenExcluding(int[] filter){
		List kids = getChildNodesNotIn(filter);
		if(kids.size() != 0) return true;
		return false;
	}
	
	public void addChild(JsNode node){
		children.add(node);
		node.setParent(this);
	}
	
	public void addChild(JsNode node, int ix){
		children.add(ix, node);
		node.setParent(this);
	}
	
	public void addAll(List kids) {
		for (int i=0; i < kids.size(); i++ ){
			JsNode kid = (JsNode) kids.get(i);
			if(kid.getType() == CLASS){
				addClassNode(kid);
			}else{
				addChild(kid);
			}
		}
	}
	
	public void removeChild(JsNode node){
		children.remove(node);
		node.setParent(null);
	}
	
	/**
	 * An index past the end returns null; a negative index makes ArrayList throw.
	 */
	public Object removeChild(int ix){
		if(ix >= children.size()){
			return null;
		}else{
			JsNode node = (JsNode)children.remove(ix);
			node.setParent(null);
			return node;
		}
	}
	
	/**
	 * Swaps in the list as given, without setting the parent of any node in it.
	 */
	public void setChildNodes(ArrayList kids){
		children = kids;
	}
	
	public JsNode getChildNode(int i){
		return (JsNode) children.get(i);
	}
	
	/**
	 * Searches depth-first in pre-order, so a child whose text is equal wins over any deeper match
	 * beneath it.
	 */
	public JsNode getChildNode(String text){
		for(int i=0; i < children.size(); i++){
			JsNode kid = (JsNode) children.get(i);
			if(kid.getText().equals(text)) return kid;
			JsNode ret = kid.getChildNode(text);
			if(ret != null) return ret;
		}
		return null;
	}
	
	/**
	 * Returns the live list, so changes made by the caller change this node.
	 */
	public ArrayList getChildNodes(){
		return children;
	}
	
	/**
	 * Sorts the caller's filter array in place, because binarySearch needs sorted input. A null or
	 * empty filter returns the live list, not a copy.
	 */
	public ArrayList getChildNodesNotIn(int[] filter){
		if(filter == null || filter.length == 0){		
			return children;
		}else{
			Arrays.sort(filter);
			ArrayList kids = new ArrayList();
			for(Iterator it=children.iterator(); it.hasNext();){
				JsNode kid = (JsNode) it.next();
				int ix = Arrays.binarySearch(filter, kid.getType());
				if(ix < 0){					
					kids.add(kid);
				}
			}
			return kids;
		}
	}
	
	/**
	 * Mirrors getChildNodesNotIn but keeps only the children whose type is in filter.
	 */
	public ArrayList getChildNodesIn(int[] filter){
		if(filter == null || filter.length == 0){		
			return children;
		}else{
			Arrays.sort(filter);
			ArrayList kids = new ArrayList();
			for(Iterator it=children.iterator(); it.hasNext();){
				JsNode kid = (JsNode) it.next();
				int ix = Arrays.binarySearch(filter, kid.getType());
				if(ix >= 0){					
					kids.add(kid);
				}
			}
			return kids;
		}
	}
	
	/**
	 * This node is added once for the first candidate it matches, and that candidate is removed
	 * from nodes. Since every level of the walk shares the same list, each candidate can match at
	 * most one node.
	 */
	public List getAproximateMatch(List nodes){
		List matches = new ArrayList();
		Object rem = null;
		for ( int i = 0; i < nodes.size(); i++) {
			if(aproximateEquals((JsNode)nodes.get(i))){
				matches.add(this);
				rem = nodes.get(i);
				break;
			}
		}
		if(rem != null){
			nodes.remove(rem);
		}
		// Recursion into children stops as soon as every candidate has been matched.
		if(nodes.size()> 0){
			for(int i=0; i < children.size(); i++){
				JsNode kid = (JsNode) children.get(i);
				matches.addAll(kid.getAproximateMatch(nodes));
			}
			return matches;
		}else{
			return matches;
		}
		
	}
		
	/**
	 * Parents are compared recursively up to the document node, which matches any JsDocNode. A
	 * null parent here would throw.
	 */
	public boolean aproximateEquals(JsNode node){
		if(this.type != node.getType()) return false;
		if(! parent.aproximateEquals(node.parent)) return false;
		// Fails only when both text and offset differ. For example, "foo()" at 10 matches "foo()"
		// at 40, and also "bar()" at 10.
		if(!text.equals(node.getText()) && getOffset() != node.getOffset()) return false;
		return true;
	}
	
	/**
	 * oldNode must be a child, since indexOf gives -1 otherwise and remove then throws. Neither
	 * node's parent link is changed.
	 */
	public void replace(JsNode oldNode, JsNode newNode){
		int ix = children.indexOf(oldNode);
		children.remove(ix);
		children.add(ix, newNode);
	}
	
	public int getTextLength(){
		return text.length();
	}
	
	public int getOffset(){
		return fPosition.getOffset();
	}
	
	public void setOffset(int offset){
		fPosition.setOffset(offset);
	}
	
	public String getText() {
		return text;
	}
	
	public void setText(String text){
		this.text = text;
	}
	
	/**
	 * A class with a non-blank base prints as "Foo <Bar> ", trailing space included.
	 */
	public String toString(){
		if(type == CLASS){
			if(extendsString != null && extendsString.trim().length() != 0){
				return text+" <"+extendsString+"> ";
			}else{
				return text;
			}
		}else {
			return text;
		}
	}
	
	public JsNode getParent(){
		return parent;
	}
	
	public void setParent(JsNode parent){
		this.parent = parent;
	}
	
	public Image getImage() {
		return image;
	}
	
	public void setImage(Image image) {
		this.image = image;
	}
	
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public void setLength(int length) {
		fPosition.setLength(length);
	}
	
	public int getLength() {
		return fPosition.getLength();
	}
	
	public Position getPosition(){
		return fPosition;
	}
	
	public void setPosition(Position position){
		this.fPosition = position;
	}
	
	public int getLineno() {
		return lineno;
	}
	
	public void setLineno(int lineno) {
		this.lineno = lineno;
	}
	
	/**
	 * Orders nodes by their text using String.compareTo, which is case-sensitive.
	 */
	public static class TextComparator implements Comparator{
		public int compare(Object arg0, Object arg1) {
			JsNode a0 = (JsNode)arg0;
			JsNode a1 = (JsNode)arg1;
			return a0.getText().compareTo(a1.getText());
		}		
	}

	public String getDoc() {
		return doc;
	}

	public void setDoc(String doc) {
		this.doc = doc;
	}
	
	public int getModifiers() {
		return modifiers;
	}
	
	public void setModifiers(int modifiers){
		this.modifiers = modifiers;
	}
	
	public void addModifier(int modifier){
		this.modifiers |= modifier;
	}
	
	/**
	 * Clears only the given bits, so removing M_PRIVATE from 3 leaves 1.
	 */
	public void removeModifier(int modifier){
		this.modifiers &= ~modifier;
	}
	
	/**
	 * Requires every bit of the argument to be set; for example, 3 & 2 == 2 gives true, and an
	 * argument of 0 always gives true.
	 */
	public boolean hasModifier(int modifier){
		if((this.modifiers & modifier) == modifier){
			return true;
		}else{
			return false;
		}
	}
}
