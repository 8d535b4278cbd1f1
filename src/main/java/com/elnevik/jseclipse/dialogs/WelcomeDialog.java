/*
 * Shows a welcome dialog with the logo, a heading that includes the bundle's Bundle-Version
 * header, and a Link whose markup is read from the welcome.html resource. The workbench's external
 * browser is fetched once, when the dialog area is built. Each click on an anchor in the link
 * turns the event text into a URL and opens it in that browser. Any failure is shown in an error
 * box, and the only button is OK.
 */
package com.elnevik.jseclipse.dialogs;

import com.elnevik.core.fileutils.FileTools;
import com.elnevik.jseclipse.JavaScriptEditorPlugin;
import com.elnevik.jseclipse.util.JsPluginImages;

import java.net.URL;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

public class WelcomeDialog extends Dialog
{


	public WelcomeDialog(Shell parentShell)
	{
		super(parentShell);
	}

	public WelcomeDialog(IShellProvider parentShell)
	{
		super(parentShell);
	}

	protected Control createDialogArea(Composite parent)
	{
		IWorkbenchWindow dwindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchBrowserSupport br = dwindow.getWorkbench().getBrowserSupport();
		IWebBrowser lbrowser = null;
		try
		{
			// If this fails, lbrowser stays null, so a later click throws inside the handler and
			// is reported through the error box.
			lbrowser = br.getExternalBrowser();
		} catch (PartInitException e1)
		{
			e1.printStackTrace();
		}

		// A final copy, so that the anonymous listener below can capture it.
		final IWebBrowser browser = lbrowser;

		Composite composite = (Composite) super.createDialogArea(parent);

		composite.setLayout(new GridLayout(2, false));

		//logo
		Label label = new Label(composite, SWT.SHADOW_IN);
		label.setImage(JsPluginImages.get("JSEclipse_h50.gif"));
		GridData gd = new GridData(SWT.LEFT, SWT.BEGINNING, false, true);
		gd.widthHint = 60;
		// Spanning two rows puts the logo in the first column beside both the heading row and the
		// link row.
		gd.verticalSpan = 2;
		label.setLayoutData(gd);

		//label
		label = new Label(composite, SWT.SHADOW_IN);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 200;
		label.setLayoutData(gd);

		// An absent header shows up as "null" in the heading text.
		Object bundleVersion = JavaScriptEditorPlugin.getDefault().getBundle().getHeaders().get(
				"Bundle-Version");

		label.setText("Welcome to JSEclipse " + bundleVersion
				+ " - the best Ajax editor ");

		//link
		Link link = new Link(composite, SWT.SHADOW_IN);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 400;
		link.setLayoutData(gd);

		String content = FileTools
				.getResourceText("/com/elnevik/jseclipse/dialogs/welcome.html");

		// Link renders the anchor tags in this markup as clickable links.
		link.setText(content);
		link.addSelectionListener(new SelectionListener()
		{

			// Default selection is ignored; only a normal click opens a link.
			public void widgetDefaultSelected(SelectionEvent e)
			{
				
			}

			public void widgetSelected(SelectionEvent e)
			{
				try
				{
					// For a Link, e.text holds the clicked anchor's href, or its text when the
					// anchor has no href.
					URL url = new URL(e.text);
					browser.openURL(url);
				} catch (Exception e1)
				{
					// A bad link, or no browser to open it in, is reported.
					MessageDialog.openError(getShell(), "Welcome to JSEclipse", "The link can not be opened: " + e1);
				}

			}
		});

		return composite;
	}

	protected void configureShell(Shell newShell)
	{
		super.configureShell(newShell);
		newShell.setText("Welcome to JSEclipse");
	}

	protected void createButtonsForButtonBar(Composite parent)
	{
		// Overrides the default OK and Cancel pair so only OK is shown.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}
	

}
