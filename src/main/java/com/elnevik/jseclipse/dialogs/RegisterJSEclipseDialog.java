/*
 * Lets the user register the product with a key and user name, or shows a thank-you text when the
 * "com.elnevik.jseclipse" preference flag is already true. In the unregistered layout, modify
 * listeners copy the two text fields into the key and user strings. The register button schedules
 * a background RegistrationJob that sends the key to an activation server and compares the reply
 * with the MD5 hash text of the user name. The job reports through the shared ok and errorMessage
 * fields, and a job listener reads them on the UI thread to pick a success, cancel or failure
 * message.
 */
package com.elnevik.jseclipse.dialogs;

import com.elnevik.core.text.StringUtils;
import com.elnevik.jseclipse.JavaScriptEditorPlugin;
import com.elnevik.jseclipse.util.JsPluginImages;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class RegisterJSEclipseDialog extends Dialog
{

	/**
	 * Created only in the unregistered layout; key and user stay null until the user types in
	 * them.
	 */
	private Text lkey;
	private Text luser;
	private String key;
	private String user;

	private Button browseButton;

	/**
	 * Set by the job thread when the request throws; read on the UI thread in the done callback.
	 */
	private String errorMessage = null;

	/**
	 * Written by the job and read back through syncExec once the job is done.
	 */
	private boolean ok = false;

	public RegisterJSEclipseDialog(Shell parentShell)
	{
		super(parentShell);
	}

	protected Control createDialogArea(Composite parent)
	{
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout layout;
		GridData gd;

		layout = new GridLayout();
		layout.numColumns = 2;

		composite.setLayout(layout);

		Label label = new Label(composite, SWT.SHADOW_IN);
		label.setImage(JsPluginImages.get("JSEclipse_h50.gif"));
		gd = new GridData(SWT.LEFT, SWT.BEGINNING, false, true);
		gd.widthHint = 60;
		label.setLayoutData(gd);

		// This flag is the one registrationOK stores, so a successful registration switches later
		// openings to the thank-you text.
		boolean iscom = JavaScriptEditorPlugin.getDefault().getPreferenceStore().getBoolean(
				"com.elnevik.jseclipse");

		if (iscom)
		{
			Link link = new Link(composite, SWT.SHADOW_IN);
			link.setText("This copy of JSEclipse is a registered commercial version.\n"
					+ "\nThank you,\n" + "Example Vendor");
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalSpan = 2;
			gd.widthHint = 400;
			link.setLayoutData(gd);

		} else
		{

			Link link = new Link(composite, SWT.SHADOW_IN);
			link.setText("Register the product using a commercial key.\n\n"
					+ "To register the product you will have to insert in the text fields below"
					+ "the product key that can be obtained from Example Vendor site (it is written " + "beside the license you have acquired, inside your account at Example Vendor) "
					+ "and the user name from the Example Vendor site.\n");

			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalSpan = 2;
			gd.widthHint = 400;
			link.setLayoutData(gd);

			//serial part
			label = new Label(composite, SWT.SHADOW_IN);
			label.setText("Product key: ");
			gd = new GridData(SWT.END, SWT.CENTER, false, true);
			gd.widthHint = 100;
			label.setLayoutData(gd);

			// product key
			lkey = new Text(composite, SWT.BORDER | SWT.SINGLE);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.widthHint = 200;
			lkey.setLayoutData(gd);

			lkey.addModifyListener(new ModifyListener()
			{
				public void modifyText(ModifyEvent e)
				{
					key = lkey.getText();
				}

			});

			//user part
			label = new Label(composite, SWT.SHADOW_IN);
			label.setText("User name: ");
			gd = new GridData(SWT.END, SWT.CENTER, false, true);
			gd.widthHint = 100;
			label.setLayoutData(gd);

			luser = new Text(composite, SWT.BORDER | SWT.SINGLE);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.widthHint = 200;
			luser.setLayoutData(gd);

			luser.addModifyListener(new ModifyListener()
			{
				public void modifyText(ModifyEvent e)
				{
					user = luser.getText();
				}

			});

			// Submit button

			browseButton = new Button(composite, SWT.PUSH | SWT.RIGHT);
			browseButton.setText("Register...");
			gd = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
			gd.horizontalSpan = 2;
			browseButton.setLayoutData(gd);
			browseButton.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					handleRegister();
				}
			});
		}
		return composite;
	}

	protected void configureShell(Shell newShell)
	{
		super.configureShell(newShell);
		newShell.setText("Register JSEclipse");
	}

	protected void createButtonsForButtonBar(Composite parent)
	{
		// Only an OK button is created, with no Cancel.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}

	final void handleRegister()
	{
		// Clears the previous success result before a new job starts.
		ok = false;
		Job job = new RegistrationJob(this, "Registration...");
		job.addJobChangeListener(
		new IJobChangeListener()
		{
			public void aboutToRun(IJobChangeEvent event)
			{
			}

			public void awake(IJobChangeEvent event)
			{
			}

			public void done(IJobChangeEvent event)
			{
				// done is called on the job's thread, and SWT widgets and message dialogs must be
				// used on the UI thread, so the result handling runs through syncExec.
				PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
					public void run()
					{
						// Success is checked first, then a connection error, and only then a wrong
						// key or user name.
						if (ok)
							registrationOK();
						else if (errorMessage != null)
							registrationCanceled();
						else
						{
							registrationFailed();
						}
					
					}
				});
			}

			public void running(IJobChangeEvent event)
			{
			}

			public void scheduled(IJobChangeEvent event)
			{
			}

			public void sleeping(IJobChangeEvent event)
			{
			}
		});
		job.schedule();
	
	}

	private void registrationOK()
	{
		JavaScriptEditorPlugin.getDefault().getPreferenceStore().setValue(
				"com.elnevik.jseclipse", true);
		MessageDialog.openInformation(getShell(), "Registration success", 
				"Thank you for registering your JSEclipse copy.");
	}
	private void registrationCanceled()
	{
		MessageDialog.openInformation(getShell(), "Registration canceled", errorMessage);		
	}
	
	private void registrationFailed()
	{
		MessageDialog.openInformation(getShell(), "Registration has failed", 
				"Registration has failed. The email address "
				+ "or the registration key were wrong.");			
	}

	
	/**
	 * Static, so it reaches the dialog only through the explicit reference given to the
	 * constructor.
	 */
	private static class RegistrationJob extends Job
	{
		final RegisterJSEclipseDialog dialog;
		public RegistrationJob(RegisterJSEclipseDialog dialog, String name)
		{
			super(name);
			this.dialog = dialog;
		}

		private boolean isTheUser(String userAsMD5)
		{
			try
			{
				// The user name is hashed with MD5 through StringUtils and must equal the server's
				// whole reply exactly.
				String theMD5 = StringUtils.getHashText(dialog.user, "MD5");
				return theMD5.equals(userAsMD5);
			} catch (NoSuchAlgorithmException e)
			{
				e.printStackTrace();
				return false;
			}
		}

		protected IStatus run(IProgressMonitor monitor)
		{
			try
			{
				// The key is URL-encoded, so "a b" becomes "key=a+b"; a key that was never typed
				// is null, which makes encode throw and ends in the connection message below.
				String data = URLEncoder.encode("key", "UTF-8") + "="
						+ URLEncoder.encode(dialog.key, "UTF-8");
				
				URL url = new URL("http://www.vendor.example/activation/JSEclipse/index.php?from=eclipse&" + data);
				
				BufferedReader rd = new BufferedReader(
						new InputStreamReader(url.openStream()));
				StringBuffer sb = new StringBuffer();
				String line;
				while ((line = rd.readLine()) != null)
				{
					// readLine strips line breaks, so a multi-line reply is joined without
					// separators before the comparison.
					sb.append(line);
				}
				rd.close();
				dialog.ok = isTheUser(sb.toString());

			} catch (Exception e)
			{
				dialog.errorMessage = "Connection problem. Server is not reachable or proxy is not set in Eclipse.";
				e.printStackTrace();
			}
			// The job always reports OK_STATUS; the real outcome travels through the dialog's
			// fields.
			return Status.OK_STATUS;
		}

	}

}
