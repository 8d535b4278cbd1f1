package com.elnevik.jseclipse.editors;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/**
 * Colours of the editor, read from RGB preferences of the given store (e.g. "keywordColor",
 * "singlelineCommentColor").
 */
public class JSColorProvider
{
	private IPreferenceStore fStore;
	/** Colours keyed by RGB, so equal preferences share one Color */
	private Map fColors = new HashMap();

	public JSColorProvider(IPreferenceStore store)
	{
		fStore = store;
	}

	/**
	 * Returns the colour the preference of that key holds now.
	 */
	public Color getColor(String key)
	{
		// RGB compares by value, so a fresh RGB from each call still finds the cached Color.
		RGB rgb = PreferenceConverter.getColor(fStore, key);
		Color color = (Color) fColors.get(rgb);
		if (color == null)
		{
			// Colors stay in the map for the provider's lifetime. Callers must not dispose them.
			color = new Color(rgb);
			fColors.put(rgb, color);
		}
		return color;
	}
}
