/*
 * Lets the user pick a library XML file, by typing a path or with a file browser, and on OK copies
 * it into a "user_library" folder under the plugin's state location. The text field's modify
 * listener and the browse handler both keep the fileName string in step with the chosen path. The
 * last browsed path is kept in the plugin's dialog settings under "LibraryPath" so the next browse
 * starts there.
 */
package com.elnevik.jseclipse.dialogs;

import com.elnevik.core.fileutils.FileTools;
import com.elnevik.jseclipse.JavaScriptEditorPlugin;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AddLibraryDialog extends Dialog
{

	/**
	 * The text widget; fileName below holds its latest content, so okPressed can read it after the
	 * widgets are gone.
	 */
	private Text filename;
	private String fileName;
	private Button browseButton;

	public AddLibraryDialog(Shell parentShell)
	{
		super(parentShell);
	}

	protected Control createDialogArea(Composite parent)
	{
		Composite composite = (Composite) super.createDialogArea(parent);

		composite.setLayout(new GridLayout(2, false));

		// file name
		filename = new Text(composite, SWT.BORDER | SWT.SINGLE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 200;
		filename.setLayoutData(gd);

		filename.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
				// Every edit, typed or set by the browse handler, refreshes the stored path.
				fileName = filename.getText();
			}

		});

		// browse button

		browseButton = new Button(composite, SWT.PUSH);
		browseButton.setText("Browse...");
		browseButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				handleBrowseSelected();
			}
		});

		return composite;
	}

	protected void configureShell(Shell newShell)
	{
		super.configureShell(newShell);
		newShell.setText("Add library");
	}

	protected void handleBrowseSelected()
	{
		IDialogSettings settings = JavaScriptEditorPlugin.getDefault().getDialogSettings();
		String filterExtensions[] = new String[] { "*.xml" };
		String filterNames[] = new String[] { "JSEclipse libraries" };
		String oldPath = settings.get("LibraryPath");
		FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
		fileDialog.setText("JSEclipse libraries");
		// Preselects the path chosen last time, read from the settings at 144.
		fileDialog.setFileName(oldPath);
		fileDialog.setFilterExtensions(filterExtensions);
		fileDialog.setFilterNames(filterNames);
		// open returns null when the user cancels, and the field is then left as it was.
		String path = fileDialog.open();
		if (path == null)
		{
			return;
		} else
		{
			filename.setText(path);
			fileName = path;
			// Remembered for the next browse only when a file was actually chosen.
			settings.put("LibraryPath", fileName);
		}

	}
	protected void okPressed()
	{
		// The dialog is closed before the copy, which is why a copy error is shown over the parent
		// shell rather than this dialog's own shell.
		super.okPressed();
		
		// A blank or whitespace-only path closes the dialog without copying anything.
		if(fileName == null || fileName.trim().length()==0)
			return;
		IPath loc = JavaScriptEditorPlugin.getDefault().getStateLocation();
		
		String path = loc.toString()+"/user_library/";
		
		File dir = new File(path);
		if(!dir.exists())
			dir.mkdirs();
		
		File src = new File(fileName);
		// Only the base name is kept: "/tmp/libs/foo.xml" is copied to "<state
		// location>/user_library/foo.xml".
		File dest = new File(path+src.getName());
		
		try {
			FileTools.copy(src, dest);
		} catch (IOException e) {
			e.printStackTrace();
			MessageDialog.openError(getParentShell(), "Library not added", "The library can not be copied: " + e);
		}
		
		
		
	}

}
