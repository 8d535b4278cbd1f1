/*
 * Feeds the outline tree viewer from a JsNode tree. The top-level elements are the children of the
 * document node, not the node itself. inputChanged replaces the root, so the viewer's input must
 * be a JsDocNode or null.
 */
package com.elnevik.jseclipse.views.contentoutline;

import com.elnevik.jseclipse.jsdom.JsDocNode;
import com.elnevik.jseclipse.jsdom.JsNode;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Tree content of the outline: the children of each JsNode, starting at the document node.
 */
public class ContentProvider implements ITreeContentProvider {
		private JsDocNode fRoot;

		public ContentProvider(JsDocNode root) {
			fRoot = root;
		}

		public Object[] getElements(Object inputElement) {
			// With no input set yet, or a null input, the outline shows nothing.
			if (fRoot == null)
				return new Object[0];
			return getChildren(fRoot);
		}

		public Object[] getChildren(Object parentElement) {
			// Every element must be a JsNode; any other object fails the cast.
			return ((JsNode) parentElement).getChildNodes().toArray();
		}

		public Object getParent(Object element) {
			return ((JsNode) element).getParent();
		}

		public boolean hasChildren(Object element) {
			return ((JsNode) element).getChildNodes().size() != 0;
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			fRoot = (JsDocNode) newInput;
		}

		public void dispose() {
		}
}
