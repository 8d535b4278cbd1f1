package com.elnevik.jseclipse.editors;

import com.elnevik.jseclipse.JavaScriptEditorPlugin;
import com.elnevik.jseclipse.text.JsDocument;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.ui.editors.text.FileDocumentProvider;

/**
 * Creates a JsDocument for each file and connects the JavaScript partitioner as its default
 * partitioner, which the strategies, the bracket matcher and JsDocument itself read through
 * getPartition and computePartitioning.
 */
public class JsDocumentProvider extends FileDocumentProvider
{
	protected IDocument createEmptyDocument()
	{
		return new JsDocument();
	}

	protected IDocument createDocument(Object element) throws CoreException
	{
		// The superclass fills a document from createEmptyDocument, so this is a JsDocument. It is
		// null when the element is not supported.
		IDocument document = super.createDocument(element);
		if (document != null)
		{
			IDocumentPartitioner partitioner = new FastPartitioner(
					JavaScriptEditorPlugin.getDefault().getJavaPartitionScanner(),
					JSPartitionScanner.JS_PARTITION_TYPES);
			// connect computes the partitions first. Setting it as the document partitioner makes
			// it the default partitioning, which the viewer configuration uses.
			partitioner.connect(document);
			document.setDocumentPartitioner(partitioner);
		}
		return document;
	}
}
