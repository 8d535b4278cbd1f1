package com.elnevik.jseclipse.views.contentoutline;

import com.elnevik.jseclipse.jsdom.JsNode;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Shows a node as its toString() with its own image.
 */
public class JsLabelProvider extends LabelProvider {
		public String getText(Object element) {
			return element.toString();
		}

		/**
		 * Every element must be a JsNode; any other element fails this cast.
		 */
		public Image getImage(Object element) {
			return ((JsNode) element).getImage();
		}
}
