/*
 * Keeps an outline tree (a JsDocNode root) in step with the editor text, and records every edit so
 * a background parser knows when to rebuild it. parseDocument evaluates the whole text through the
 * shared JsContext. When evaluation succeeds, RhinoTreeParser fills the root from the Rhino parse
 * tree. When it fails, an error node is added and named functions are found by regex instead.
 * Comment nodes are then added, constructors are moved into classes, children are sorted by
 * position, the changed flag is cleared and parsed listeners are notified.
 */
package com.elnevik.jseclipse.text;

import com.elnevik.jseclipse.embed.JsContext;
import com.elnevik.jseclipse.jsdom.JsDocNode;
import com.elnevik.jseclipse.jsdom.JsNode;
import com.elnevik.jseclipse.text.interpreters.RhinoTreeParser;
import com.elnevik.jseclipse.util.JsPluginImages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TypedRegion;
import org.mozilla.javascript.ScriptOrFnNode;

public class JsDocument extends Document {

	/**
	 * Created in completeInitialization together with the context and tree parser, so those must
	 * run before any listener is added or any parse is started.
	 */
	private ArrayList documentParsedListeners;

	/**
	 * Group 1 is the name in a declaration such as "function foo (".
	 */
	private Pattern functions = Pattern.compile("function\\s+(\\w+)\\s*\\(");
	/**
	 * Group 1 is the name in an assignment such as "foo = function(", which allows no space before
	 * the parenthesis.
	 */
	private Pattern backfunction=Pattern.compile("\\s*(\\w+)\\s*=\\s*function\\(");
	/**
	 * Group 1 is the digit run after the first '#' in an evaluation error message, read as a
	 * one-based line number.
	 */
	private Pattern lineNo=Pattern.compile("#([0-9]*)");
	private JsDocNode jsdoc;
	/**
	 * Names seen in the current fallback scan. Only the presence of a key matters, to spot
	 * duplicates, and the map is recreated on each failed parse.
	 */
	private Map tester;
	/**
	 * Set by every document change and cleared by a parse or by resetChangedStatus, so the
	 * scheduler can tell whether edits arrived since it last looked.
	 */
	private boolean hasChanged;
	private List changesQueue=new ArrayList();	
	private JsContext jscx;
	private RhinoTreeParser fRhinoTreeParser;

	protected void completeInitialization() {
		super.completeInitialization();
		documentParsedListeners = new ArrayList();
		jscx = JsContext.getInstance();
		fRhinoTreeParser= new RhinoTreeParser(this);
	}

	public void addDocumentParsedListener(IDocumentParsedListener listener) {
		Assert.isNotNull(listener);
		if (!documentParsedListeners.contains(listener))
			documentParsedListeners.add(listener);
	}

	public void removeDocumentParsedListener(IDocumentParsedListener listener) {
		Assert.isNotNull(listener);
		documentParsedListeners.remove(listener);
	}

	protected void fireDocumentParsed(DocumentParsedEvent event) {

		Iterator e;
		if (documentParsedListeners.size() > 0) {
			// Listeners are called from a copy, so a listener may add or remove listeners while
			// the event is being delivered.
			List list = new ArrayList(documentParsedListeners);
			for (e = list.iterator(); e.hasNext();) {
				IDocumentParsedListener listener =
					(IDocumentParsedListener) e.next();
				listener.documentWasParsed(event);
			}
		}
	}

	public void parseDocument() {
		parseAllDocument();
	}

	private void parseAllDocument() {
		// Each parse starts from a fresh root covering the whole current text, so nodes from the
		// previous parse are dropped.
		jsdoc = new JsDocNode("document", new Position(0, getLength()));
		String text=get();
		String err = jscx.eval(text,true);		
		if (err != null) {			
			setError(err);
			// Declarations are scanned before assignments, and both scans share one map, so a name
			// found by both scans gets a duplicate warning on its second hit.
			tester=new HashMap();
			Matcher m=functions.matcher(text);
			addFunctions(m);
			m=backfunction.matcher(text);
			addFunctions(m);
			} else {
			ScriptOrFnNode tree = jscx.getParsingTree();
			fRhinoTreeParser.setJsDocNode(jsdoc);
			fRhinoTreeParser.createFromTree(tree);
		}
		// Comments are added after the function nodes, and the sort below puts them in text order.
		appendComments();		
		jsdoc.moveConstructorsToClasses();
		jsdoc.sortByPosition();		
		
		DocumentParsedEvent dpe = new DocumentParsedEvent(this);
		hasChanged=false;
		fireDocumentParsed(dpe);
	}

	private void appendComments() {
		try {
			ITypedRegion[] regions=computePartitioning(0,getLength());
			// Counts a run of single-line comments that each start at the beginning of a line. A
			// run of two or more becomes one node, and a lone line is not added.
			int single=0;
			int singleOffset=-1;
			int singleLength=-1;			 
			// One step past the last region, an empty code region ends a run that ends the document.
			for(int i=0;i<=regions.length;i++){
				ITypedRegion region=i<regions.length ? regions[i] : new TypedRegion(getLength(),0,DEFAULT_CONTENT_TYPE);
				String type=region.getType();
				if(type.equals(IJavaScriptPartitions.JAVASCRIPT_SINGLE_LINE_COMMENT)){
					int start=getLineOfOffset(region.getOffset());
					int offset=getLineOffset(start);
					// A comment after code on the same line is neither counted nor ends the run.
					// Any region of another type, such as leading whitespace, does end it.
					if(offset==region.getOffset()){
					  if(singleOffset==-1){
					   singleOffset=offset;
					   singleLength=region.getLength();
					  }else singleLength+=region.getLength();
					 single++;
					}
				} else {
					if (single>1) {
						Region r=new Region(singleOffset,singleLength);
						Position p=createProjectionPosition(r);
						if(p!=null) {
							JsNode node =jsdoc.createComment(get(r.getOffset(),r.getLength()),p);
							jsdoc.addChild(node);
						}
					}
					single=0;
					singleLength=-1;
					singleOffset=-1;	
					// Each block or doc comment becomes its own node, as long as it spans more
					// than one line.
					if(type.equals(IJavaScriptPartitions.JAVA_DOC) || type.equals(IJavaScriptPartitions.JAVASCRIPT_MULTI_LINE_COMMENT)) {
						Position p=createProjectionPosition(region);
						if(p!=null) {
							JsNode node =jsdoc.createComment(get(region.getOffset(),region.getLength()),p);
							jsdoc.addChild(node);
						}
					}
				}
				 					
			}
			
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
		 
	}

	private Position createProjectionPosition(IRegion region) {
		try {
			int start=getLineOfOffset(region.getOffset()); 
			int end=getLineOfOffset(region.getOffset()+region.getLength());
			if(start==end) return null;
			int offset=getLineOffset(start);
			int endOffset = getLineOffset(end);
			return new Position(offset,endOffset - offset);
		} catch (BadLocationException x) {
			x.printStackTrace();
		}		 
		return null;
	}

	private void setError(String err) {
		
			// lno first holds the one-based line number from the message, such as "#12", and is
			// then replaced by the start offset of that line, getLineOffset(11). The error node is
			// a zero-length position at that offset.
			Matcher l =lineNo.matcher(err);
			int lno=1;
			if(l.find()) {
				String li=l.group(1);
				try {
					lno=Integer.parseInt(li);
					lno=getLineOffset(lno-1);
				} catch(Exception e) {
					e.printStackTrace();
					lno=1;
				}
			}
			Position p=new Position(lno,0);
			JsNode jsn=jsdoc.createError(err,p);
			jsn.setImage(JsPluginImages.get("error.gif"));
			jsdoc.addChild(jsn);	 
					
		
	}
	private void addFunctions(Matcher m) {		
		while(m.find()) {
			// Matches inside comments or strings are ignored, because only the default code
			// partition counts.
			if(TextUtilities.isPartition(this,m.start(1),DEFAULT_CONTENT_TYPE)) {

				// Only the first occurrence becomes a function node spanning the name. Later ones
				// add a zero-length warning node at the repeated name.
				if(tester.containsKey(m.group(1))) {
					Position p=new Position(m.start(1),0);
					JsNode jsn=jsdoc.createError(new StringBuffer("Duplicate function '").append(m.group(1)).append("'").toString(),p);
					jsn.setImage(JsPluginImages.get("warning.gif"));
					jsdoc.addChild(jsn);	 
					
				} else {
					tester.put(m.group(1),"");
					Position p=new Position(m.start(1),m.group(1).length());
					JsNode jsn=jsdoc.createNode(m.group(1),p);
					jsn.setImage(JsPluginImages.get("function.gif"));	
					jsdoc.addChild(jsn);	 
				}			
			}
		}
	}
	
	public synchronized JsDocNode getJsDocNode() {
		return jsdoc;
	}

	public void setJsDocNode(JsDocNode doc) {
		jsdoc=doc;
	}
	
	public List getChanges() {
		return changesQueue;
	}
	
	public boolean hasChanged() {
		return hasChanged;
	}
	public void resetChangedStatus() {
		hasChanged=false;
	}
	
	/**
	 * Listeners are notified first, then the event is queued and the flag is raised. The queue is
	 * never emptied here.
	 */
	protected void doFireDocumentChanged2(DocumentEvent event) {
		super.doFireDocumentChanged2(event);
		changesQueue.add(event);
		hasChanged=true;
	}
}
