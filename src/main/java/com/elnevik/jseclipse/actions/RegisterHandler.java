/*
 * Handles a command by opening the registration dialog over the shell that was active when the
 * command ran; the dialog's return code is ignored and the handler always returns null.
 */
package com.elnevik.jseclipse.actions;

import com.elnevik.jseclipse.dialogs.RegisterJSEclipseDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens the registration dialog.
 */
public class RegisterHandler extends AbstractHandler
{
  public Object execute(ExecutionEvent event) throws ExecutionException
  {
    new RegisterJSEclipseDialog(HandlerUtil.getActiveShell(event)).open();
    return null;
  }
}
