/*
 * Static helpers that check and step over the document partition at an offset. An invalid offset
 * gives false or 0 instead of an exception.
 */
package com.elnevik.jseclipse.text;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITypedRegion;

public class TextUtilities {

	private TextUtilities() {}
	
	/**
	 * True only when the partition holding offset has exactly this content type.
	 */
	public static boolean isPartition(IDocument document, int offset, String partition) {
		
		ITypedRegion region;
		try {
			region = document.getPartition(offset);
		} catch (BadLocationException e) {
			return false;
		}
		
		return region.getType().equals(partition);				
	}
	
	/**
	 * Returns -1 when offset lies in the given partition. Otherwise it returns the end offset of
	 * the partition holding offset, and 0 for an invalid offset.
	 */
	public static int skipPartition(IDocument document, int offset, String partition) {
		try {
			ITypedRegion region = document.getPartition(offset);
			
			if (region.getType().equals(partition))
				return -1;
					
			return region.getOffset() + region.getLength();
				
		} catch (BadLocationException e) {
		}		
		
		return 0;
	}
}
