/*
 * Toolbar toggle that turns alphabetical sorting of the outline on or off, starting checked when
 * the stored sort setting is on.
 */
package com.elnevik.jseclipse.views.contentoutline;

import com.elnevik.jseclipse.Messages;
import com.elnevik.jseclipse.util.JsPluginImages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageRegistry;

public class ToggleSortAction extends Action {
		private JsContentOutlineView fPage;
		public ToggleSortAction(JsContentOutlineView page) {
			super(Messages.getString("ToggleSortOutlineAction"));
			fPage= page;
			ImageRegistry ir = JsPluginImages.getImageRegistry();
			setImageDescriptor(ir.getDescriptor("sort.gif"));  
			setToolTipText(Messages.getString("ToggleSortOutlineAction"));  
			// Calling setChecked makes the action a check box whose state starts from the stored
			// setting.
			setChecked(fPage.isSort());
		}
		
		/**
		 * isChecked already holds the state after the click, so it is passed straight to setSort,
		 * which stores it.
		 */
		public void run() {
			fPage.setSort(isChecked());
		}
}
