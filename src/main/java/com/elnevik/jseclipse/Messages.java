package com.elnevik.jseclipse;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of com/elnevik/jseclipse/Messages.properties.
 */
public class Messages
{
  private static final String BUNDLE_NAME = "com.elnevik.jseclipse.Messages";

  /**
   * Loaded once, when the class initializes. A missing bundle makes the first use of Messages
   * fail.
   */
  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

  private Messages()
  {
  }

  /**
   * The text of key, or '!key!' when the bundle lacks it.
   */
  public static String getString(String key)
  {
    try
    {
      return RESOURCE_BUNDLE.getString(key);
    }
    catch (MissingResourceException e)
    {
      // The marks make a missing key visible in the UI instead of throwing.
      return '!' + key + '!';
    }
  }
}
