/*
 * Builds completion proposals for the caret by stepping back from it, finding the DOM node there
 * and looking for an enclosing CLASS node among its ancestors. If one exists, the static
 * completion registry is asked for completions of that class name plus the typed rest. If that
 * yields nothing, each THIS-type child of the node's parent becomes one plain proposal.
 */
package com.elnevik.jseclipse.contentassist;

import com.elnevik.jseclipse.jsdom.JsDocNode;
import com.elnevik.jseclipse.jsdom.JsNode;
import com.elnevik.jseclipse.text.JsDocument;

import java.util.List;

import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

public class ThisCompletionProcessor
{

    public ICompletionProposal[] computeCompletionProposals(JsDocument document, int documentOffset, String project,
	    String rest)
    {
	document.resetChangedStatus();
	ICompletionProposal result[] = null;
	JsDocNode jsdoc = document.getJsDocNode();
	// The lookup point lies five characters plus the typed rest before the caret; with rest "ab"
	// it is documentOffset - 7, and a null rest gives documentOffset - 5.
	int substract = 5;
	if(rest != null)
	    substract += rest.length();
	// A zero-length query at that point; only the first overlapping position is used.
	Position pos[] = jsdoc.getOverlappingPositions(documentOffset - substract, 0);
	if(pos.length == 0)
	    return null;
	JsNode node = jsdoc.getNodeByPosition(pos[0]);
	if(node == null)
	    return null;
	JsNode parent;
	// walk up to the enclosing class node, if any
	for(parent = node.getParent(); parent != null && parent.getType() != JsNode.CLASS; parent = parent.getParent());
	if(parent != null)
	    result = JSStaticCompletions.getInstance().getCompletionsFor(project, new String[] {
		parent.getText(), rest
	    }, documentOffset);
	// The fallback also runs when a class was found but the registry returned null.
	if(result == null)
	{
	    List thisKids = node.getParent().getChildNodesIn(new int[] {
		JsNode.THIS
	    });
	    if(thisKids.size() == 0)
		return result;
	    result = new ICompletionProposal[thisKids.size()];
	    for(int i = 0; i < thisKids.size(); i++)
	    {
		JsNode kid = (JsNode) thisKids.get(i);
		// Each proposal inserts the child's text at the caret, replaces nothing and leaves the
		// cursor after the inserted text.
		result[i] = new CompletionProposal(kid.getText(), documentOffset, 0, kid.getText().length(), null, kid.getText(), null, null);
	    }

	}
	return result;

    }
}
