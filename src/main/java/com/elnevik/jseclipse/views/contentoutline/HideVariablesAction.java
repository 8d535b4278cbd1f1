package com.elnevik.jseclipse.views.contentoutline;

import com.elnevik.jseclipse.Messages;
import com.elnevik.jseclipse.util.JsPluginImages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageRegistry;

/**
 * Toolbar toggle whose checked state mirrors the stored hide-variables preference; a stored
 * "hide" takes effect as the outline opens.
 */
public class HideVariablesAction extends Action {
		private JsContentOutlineView fPage;
		public HideVariablesAction(JsContentOutlineView page) {
			super(Messages.getString("HideVariablesAction"));
			fPage= page;
			ImageRegistry ir = JsPluginImages.getImageRegistry();
			setImageDescriptor(ir.getDescriptor("hide_vars.gif"));
			setToolTipText(Messages.getString("HideVariablesAction"));
			setChecked(fPage.isHide());
			// Only a stored hide is pushed to the page at construction; an unchecked start makes
			// no call.
			if (isChecked())
				fPage.hideFields(true);
		}

		public void run() {
			// Passes the current checked state, so the one action both hides and shows the fields.
			fPage.hideFields(isChecked());
		}
}
