package com.elnevik.jseclipse.actions;

import com.elnevik.jseclipse.dialogs.AddLibraryDialog;
import com.elnevik.jseclipse.library.JsLibraryManager;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens the Add library dialog; on OK the dialog has copied the file into user_library/, which is
 * then read again.
 */
public class AddLibraryHandler extends AbstractHandler
{
  public Object execute(ExecutionEvent event) throws ExecutionException
  {
    // The dialog copies the chosen file into user_library/ itself.
    AddLibraryDialog dialog = new AddLibraryDialog(HandlerUtil.getActiveShell(event));
    // Only OK re-reads the library. On cancel, nothing was copied.
    if (dialog.open() == Window.OK)
      JsLibraryManager.getInstance().parseUserLibrary();
    // Handlers return null when there is no result.
    return null;
  }
}
