package com.elnevik.jseclipse.editors;

import com.elnevik.jseclipse.jsdom.JsDocNode;
import com.elnevik.jseclipse.jsdom.JsNode;
import com.elnevik.jseclipse.text.JsDocument;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.text.IDocument;

/**
 * Functions of the documents of the open JavaScript editors, read from each document's last
 * parsed tree. A document is added when its editor opens and removed when it closes.
 */
public class OpenedFilesProposals
{
	private static OpenedFilesProposals instance;
	private List documents = new ArrayList();

	private OpenedFilesProposals()
	{
	}

	public static OpenedFilesProposals getInstance()
	{
		if (instance == null)
			instance = new OpenedFilesProposals();
		return instance;
	}

	public void addDocument(IDocument doc)
	{
		// A second editor on the same shared document does not add it twice.
		if (!documents.contains(doc))
			documents.add(doc);
	}

	public void removeDocument(IDocument doc)
	{
		documents.remove(doc);
	}

	/**
	 * Returns String[] {qualifiedName, params} for each function whose qualified name ("draw",
	 * "Shape.area") begins with typed (partial) or equals it; params as written ("x, y"), ""
	 * when none. A class's constructor is named by the class.
	 */
	public List getCompletionsFor(String typed, boolean partial)
	{
		List ret = new ArrayList();
		for (Iterator it = documents.iterator(); it.hasNext();)
		{
			Object doc = it.next();
			// Documents that are not a JsDocument have no tree.
			if (!(doc instanceof JsDocument))
				continue;
			JsDocNode jsdoc = ((JsDocument) doc).getJsDocNode();
			// The tree is null until the document's first parse.
			if (jsdoc != null)
				addFunctions(jsdoc, "", typed, partial, ret);
		}
		return ret;
	}

	private void addFunctions(JsNode node, String path, String typed, boolean partial, List ret)
	{
		List kids = node.getChildNodes();
		for (int i = 0; i < kids.size(); i++)
		{
			JsNode kid = (JsNode) kids.get(i);
			String name = kid.getText();
			if (kid.getType() == JsNode.CLASS)
			{
				// Members of a class are searched with the class name and '.' added to the path.
				addFunctions(kid, path + name + ".", typed, partial, ret);
			}
			else if (kid.getType() == JsNode.FUNCTION && !name.equals("anonymous"))
			{
				// The constructor sits in its class under the class's own name.
				String qualified = path + name;
				// Here path is never empty, since node is a class. Dropping its final '.' names
				// the constructor by the class: path "Shape." gives "Shape".
				if (node.getType() == JsNode.CLASS && name.equals(node.getText()))
					qualified = path.substring(0, path.length() - 1);
				// With partial and an empty typed, every function matches.
				if (partial ? qualified.startsWith(typed) : qualified.equals(typed))
				{
					// toString() shows "name(a, b)".
					String shown = kid.toString();
					int open = shown.indexOf('(');
					int close = shown.lastIndexOf(')');
					// The text between the first '(' and the last ')': "area(w, h)" gives "w, h".
					// Without both, the result is "".
					String params = open != -1 && close > open ? shown.substring(open + 1, close) : "";
					ret.add(new String[] {qualified, params});
				}
			}
		}
	}
}
