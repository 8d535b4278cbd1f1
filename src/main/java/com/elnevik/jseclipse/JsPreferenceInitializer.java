package com.elnevik.jseclipse;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Default values of the plug-in's preferences, registered in plugin.xml.
 */
public class JsPreferenceInitializer extends AbstractPreferenceInitializer
{
  public void initializeDefaultPreferences()
  {
    // JsEditor chains this store before the editors' store, so these keys take precedence there.
    IPreferenceStore store = JavaScriptEditorPlugin.getDefault().getPreferenceStore();
    // ParserScheduler waits this many ms between checks (0 would wait forever).
    store.setDefault("outlinedelay", 500);
    // Split on "," without trimming, so no spaces.
    store.setDefault("scannedExtensions", "htm,html");
    // All four outline toggles start off.
    store.setDefault("showObjectMembers", false);
    store.setDefault("contentOutlineHideVars", false);
    store.setDefault("contentOutlineSort", false);
    store.setDefault("contentOutlineExpand", false);
    // Editor colours as "r,g,b", read by JSColorProvider.
    store.setDefault("defaultColor", "0,0,0");
    // Keep exactly three comma-separated numbers from 0 to 255.
    store.setDefault("keywordColor", "127,0,85");
    store.setDefault("stringColor", "42,0,255");
    store.setDefault("singlelineCommentColor", "63,127,95");
    store.setDefault("multilineCommentColor", "63,127,95");
    store.setDefault("javadocColor", "63,95,191");
    store.setDefault("javadocTagColor", "127,159,191");
  }
}
