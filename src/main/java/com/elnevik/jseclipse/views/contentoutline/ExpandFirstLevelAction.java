/*
 * A toolbar action that reads the page's expand state when it is built. Each run then passes the
 * action's checked state back to the page.
 */
package com.elnevik.jseclipse.views.contentoutline;

import com.elnevik.jseclipse.Messages;
import com.elnevik.jseclipse.util.JsPluginImages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageRegistry;

/**
 * Toolbar toggle whose checked state mirrors the stored expand-first-level preference.
 */
public class ExpandFirstLevelAction extends Action {
		private JsContentOutlineView fPage;
		public ExpandFirstLevelAction(JsContentOutlineView page) {
			super(Messages.getString("ExpandFirstLevelAction"));
			fPage= page;
			ImageRegistry ir = JsPluginImages.getImageRegistry();
			// The icon is looked up by the bare file name that JsPluginImages registers.
			setImageDescriptor(ir.getDescriptor("expand_level.gif"));
			setToolTipText(Messages.getString("ExpandFirstLevelAction"));
			setChecked(fPage.isExpand());
		}

		public void run() {
			fPage.setExpand(isChecked());
		}
}
