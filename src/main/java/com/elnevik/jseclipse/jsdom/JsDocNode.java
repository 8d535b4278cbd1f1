package com.elnevik.jseclipse.jsdom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.text.Position;

/**
 * Root node of one parsed file; besides the tree it indexes nodes by their Position so editor
 * ranges can be mapped back to nodes.
 */
public class JsDocNode extends JsNode {
	
	//this will hold all nodes in non-tree flat organized by position;
	private Map positions;
	
	public JsDocNode(String text, Position position) {
		super(null, text, position);
		positions = new HashMap();
	}
	
	public JsNode createNode(String aText, Position p){
		Assert.isNotNull(p);
		JsNode node = new JsNode(this, aText, p);
		// Position is the key, so a second node created at an equal Position replaces the first in
		// the index.
		positions.put(p, node);
		return node;
	}
	
	public Comment createComment(String aText, Position p) {
		Assert.isNotNull(p);
		Comment node = new Comment(this, aText, p);
		positions.put(p, node);
		return node;
	}
	
	public Function createFunction(String aText, Position p){
		Assert.isNotNull(p);
		Function node = new Function(this, aText, p);
		positions.put(p, node);
		return node;
	}
	
	public Variable createVariable(String aText, Position p){
		Assert.isNotNull(p);
		Variable node = new Variable(this, aText, p);
		positions.put(p, node);
		return node;
	}
	
	public Error createError(String aText, Position p){
		// Error nodes are never put in the position index, so position lookups and overlap queries
		// never return them.
		return new Error(this, aText, p);
	}
	
	public JsNode getNodeByPosition(Position p){
		return (JsNode)positions.get(p);
	}
	
	/**
	 * Returns the first indexed node whose offset equals p's offset, ignoring length; with several
	 * such nodes, which one is found depends on hash order.
	 */
	public JsNode getNodeByPositionStart(Position p){
		HashMap positionsClone = (HashMap)((HashMap)positions).clone();
		Set keys = positionsClone.keySet();
		Position key = null;
		Iterator iter = keys.iterator();
		while (iter.hasNext()) {
			Position element = (Position) iter.next();
			if(element.offset == p.offset){
				key = element;
				break;
			}
		}
		if(key != null){
			return (JsNode)positionsClone.get(key);
		}else{
			return null;
		}
	}
	
	public boolean aproximateEquals(JsNode node){
		// The root matches any other root, which ends the parent chain walked by
		// JsNode.aproximateEquals.
		if(node instanceof JsDocNode){
			return true;
		}else{
			return false;
		}
	}
	
	public Position[] getOverlappingPositions(int offset, int length){
		List list = new ArrayList();
		Iterator it = positions.keySet().iterator();
		while (it.hasNext()) {
			Position p = (Position)it.next();
			if(p.overlapsWith(offset, length)){
				list.add(p);
			}
		}
		return (Position[]) list.toArray(new Position[0]);
	}
	
	/**
	 * Applies comparator to sort children by position 
	 * from beginning of *.js file to end
	 *
	 */
	public void sortByPosition(){
		Object[] kids = children.toArray();
		Arrays.sort(kids, new PositionComparator());
		children.clear();
		for(int i=0; i < kids.length; i++){
			children.add(kids[i]);
		}
	}
	
	private class PositionComparator implements Comparator{

		/**
		 * Comparator that uses position 
		 * to sort nodes by use position in file from start to finish.
		 * 
		 * Error nodes are always placed before other nodes.
		 * 
		 */
		public int compare(Object arg0, Object arg1) {
			// Error nodes sort ahead of everything; two errors are equal, so they keep their order.
			if(arg0 instanceof Error) 
				return (arg1 instanceof Error) ? 0 : -1;
			if(arg1 instanceof Error)
				return 1;
			JsNode a = (JsNode)arg0;
			JsNode b = (JsNode)arg1;
			// Subtraction is safe here because document offsets are non-negative.
			return a.getOffset()-b.getOffset();			
		}
		
	}
	
	/**
	 * Moves each top-level function whose name (the part before '(')
	 * matches a known class into that class node.
	 * 
	 */
	public void moveConstructorsToClasses() {
		List toRemove = new ArrayList();
		// Moved nodes are collected and removed after the loop, because removing from children
		// while iterating would throw ConcurrentModificationException.
		for ( Iterator it = children.iterator(); it.hasNext(); ) {
			JsNode node = (JsNode) it.next();
			if(node.getType() == JsNode.FUNCTION){
				String methodName = node.getText();
				int ix = methodName.indexOf('(');
				if(ix != -1){
					// For example "Foo(a, b)" gives the key "Foo".
					JsNode classNode = (JsNode) classes.get(methodName.substring(0,ix));
					if(classNode != null){
						classNode.addChild(node);
						toRemove.add(node);
						// The class takes its constructor's offset so that sorting by position
						// places it where the constructor appears.
						classNode.setOffset(node.getOffset());
					}
				}
			}
		}	
		children.removeAll(toRemove);		
	}
}
