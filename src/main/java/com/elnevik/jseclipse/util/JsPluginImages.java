/*
 * Registers every .gif found under the bundle's icons/ folder in the plug-in's shared image
 * registry, keyed by bare file name. initPluginImages must run before get, since get returns null
 * for a name that is not registered.
 */
package com.elnevik.jseclipse.util;

import com.elnevik.jseclipse.JavaScriptEditorPlugin;

import java.util.Enumeration;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

/**
 * The plug-in's icons, each .gif of the bundle's icons/ folder registered under its file name.
 */
public class JsPluginImages
{
  private static final String ICONS = "icons/";

  public static void initPluginImages()
  {
    ImageRegistry registry = getImageRegistry();
    Enumeration paths = JavaScriptEditorPlugin.getDefault().getBundle().getEntryPaths(ICONS);
    // A bundle without an icons/ folder registers nothing.
    if (paths == null)
      return;
    while (paths.hasMoreElements())
    {
      String path = (String) paths.nextElement();
      if (!path.endsWith(".gif"))
        continue;
      // Example: the entry "icons/var.gif" is stored under "var.gif".
      String name = path.substring(path.lastIndexOf('/') + 1);
      registry.put(name, JavaScriptEditorPlugin.getImageDescriptor(path));
    }
  }

  public static Image get(String name)
  {
    return getImageRegistry().get(name);
  }

  public static ImageRegistry getImageRegistry()
  {
    return JavaScriptEditorPlugin.getDefault().getImageRegistry();
  }
}
