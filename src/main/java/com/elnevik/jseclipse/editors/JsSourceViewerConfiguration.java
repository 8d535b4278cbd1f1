/*
 * Configures the JavaScript source viewer for each partition type. Each of the six declared
 * content types gets a damager-repairer, and each gets a strategy chain with a plug-in strategy
 * first; four of them also get a content assist processor. Colour scanners and the colour provider
 * come from the plug-in and use the plug-in's store. The store passed in goes to the superclass.
 * Presentation and content assist both use the configured document partitioning, which is where
 * JsDocumentProvider installs the JavaScript partitioner.
 */
package com.elnevik.jseclipse.editors;

import com.elnevik.jseclipse.JavaScriptEditorPlugin;
import com.elnevik.jseclipse.contentassist.HtmlIdCompletionProcessor;
import com.elnevik.jseclipse.contentassist.JSCompletionProcessor;
import com.elnevik.jseclipse.contentassist.JavaDocCompletionProcessor;
import com.elnevik.jseclipse.text.BlockAutoEditStrategy;
import com.elnevik.jseclipse.text.CommentAutoEditStrategy;
import com.elnevik.jseclipse.text.IJavaScriptPartitions;
import com.elnevik.jseclipse.text.JavaDocAutoEditStrategy;
import com.elnevik.jseclipse.text.MultilineCommentAutoEditStrategy;
import com.elnevik.jseclipse.text.StringAutoEditStrategy;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.ITokenScanner;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;

/**
 * Colouring, auto-edit strategies and content assist of the JavaScript editor, chosen by the
 * partition (content type) of the document's default partitioning.
 */
public class JsSourceViewerConfiguration extends TextSourceViewerConfiguration
{
	/** Store of the plug-in, which holds the colour preferences */
	private IPreferenceStore fJsStore;

	public JsSourceViewerConfiguration(IPreferenceStore editorStore)
	{
		// JsEditor passes a store that chains the plug-in store with the editors store; the
		// superclass reads its editor settings from it, but the colour scanners below get only the
		// plug-in store.
		super(editorStore);
		fJsStore = JavaScriptEditorPlugin.getDefault().getPreferenceStore();
	}

	public String[] getConfiguredContentTypes(ISourceViewer sourceViewer)
	{
		// These are the five types of JSPartitionScanner.JS_PARTITION_TYPES plus the default type,
		// so a new partition type has to be added both here and in the scanner.
		return new String[] {
			IDocument.DEFAULT_CONTENT_TYPE,
			IJavaScriptPartitions.JAVASCRIPT_SINGLE_LINE_COMMENT,
			IJavaScriptPartitions.JAVASCRIPT_MULTI_LINE_COMMENT,
			IJavaScriptPartitions.JAVA_DOC,
			IJavaScriptPartitions.JAVASCRIPT_STRING,
			IJavaScriptPartitions.JAVASCRIPT_CHARACTER
		};
	}

	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer)
	{
		JavaScriptEditorPlugin plugin = JavaScriptEditorPlugin.getDefault();
		PresentationReconciler reconciler = new PresentationReconciler();
		// Damage and repair follow the partitions of this partitioning, so each region is coloured
		// by the scanner of its own content type.
		reconciler.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));

		setScanner(reconciler, plugin.getJSCodeScanner(fJsStore), IDocument.DEFAULT_CONTENT_TYPE);
		setScanner(reconciler, plugin.getJSDocScanner(fJsStore), IJavaScriptPartitions.JAVA_DOC);
		setScanner(reconciler, plugin.getJSSinglelineCommentScanner(fJsStore), IJavaScriptPartitions.JAVASCRIPT_SINGLE_LINE_COMMENT);
		setScanner(reconciler, plugin.getJSMultilineCommentScanner(fJsStore), IJavaScriptPartitions.JAVASCRIPT_MULTI_LINE_COMMENT);
		// Strings and character strings share this one scanner and the "stringColor" preference,
		// so both quote styles are coloured alike.
		ITokenScanner strings = new JsCommentScanner(plugin.getJSColorProvider(fJsStore), "stringColor");
		setScanner(reconciler, strings, IJavaScriptPartitions.JAVASCRIPT_STRING);
		setScanner(reconciler, strings, IJavaScriptPartitions.JAVASCRIPT_CHARACTER);
		return reconciler;
	}

	private void setScanner(PresentationReconciler reconciler, ITokenScanner scanner, String contentType)
	{
		// One object acts as both damager and repairer for the type, so the region it marks as
		// changed is the one it colours again with the scanner's tokens.
		DefaultDamagerRepairer dr = new DefaultDamagerRepairer(scanner);
		reconciler.setDamager(dr, contentType);
		reconciler.setRepairer(dr, contentType);
	}

	public IAutoEditStrategy[] getAutoEditStrategies(ISourceViewer sourceViewer, String contentType)
	{
		IAutoEditStrategy strategy;
		// Comments, doc comments and both string types each get their own strategy; every other
		// content type, including plain code, gets BlockAutoEditStrategy.
		if (IJavaScriptPartitions.JAVASCRIPT_SINGLE_LINE_COMMENT.equals(contentType))
			strategy = new CommentAutoEditStrategy();
		else if (IJavaScriptPartitions.JAVASCRIPT_MULTI_LINE_COMMENT.equals(contentType))
			strategy = new MultilineCommentAutoEditStrategy();
		else if (IJavaScriptPartitions.JAVA_DOC.equals(contentType))
			strategy = new JavaDocAutoEditStrategy();
		else if (IJavaScriptPartitions.JAVASCRIPT_STRING.equals(contentType)
				|| IJavaScriptPartitions.JAVASCRIPT_CHARACTER.equals(contentType))
			strategy = new StringAutoEditStrategy();
		else
			strategy = new BlockAutoEditStrategy();
		// The text editor's own strategy follows, so a plain Enter keeps the line's indentation.
		IAutoEditStrategy[] platform = super.getAutoEditStrategies(sourceViewer, contentType);
		// Our strategy goes at index 0, ahead of the platform's: if the superclass returns one
		// strategy, the array is [ours, platform's], and the platform's strategy sees the command
		// as ours left it.
		IAutoEditStrategy[] strategies = new IAutoEditStrategy[platform.length + 1];
		strategies[0] = strategy;
		System.arraycopy(platform, 0, strategies, 1, platform.length);
		return strategies;
	}

	public IContentAssistant getContentAssistant(ISourceViewer sourceViewer)
	{
		ContentAssistant assistant = new ContentAssistant();
		assistant.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
		assistant.setContentAssistProcessor(new JSCompletionProcessor(), IDocument.DEFAULT_CONTENT_TYPE);
		assistant.setContentAssistProcessor(new JavaDocCompletionProcessor(), IJavaScriptPartitions.JAVA_DOC);
		// One HtmlIdCompletionProcessor instance serves both string types; the two comment types
		// get no processor at all.
		IContentAssistProcessor html = new HtmlIdCompletionProcessor();
		assistant.setContentAssistProcessor(html, IJavaScriptPartitions.JAVASCRIPT_STRING);
		assistant.setContentAssistProcessor(html, IJavaScriptPartitions.JAVASCRIPT_CHARACTER);

		// Proposals open by themselves 500 ms after a processor's auto-activation character is
		// typed, and they overlay the text rather than appear below it.
		assistant.enableAutoActivation(true);
		assistant.setAutoActivationDelay(500);
		assistant.setProposalPopupOrientation(IContentAssistant.PROPOSAL_OVERLAY);
		assistant.setContextInformationPopupOrientation(IContentAssistant.CONTEXT_INFO_ABOVE);
		assistant.setInformationControlCreator(getInformationControlCreator(sourceViewer));
		return assistant;
	}

	/**
	 * No spelling reconciler: it would mark the identifiers of the code as misspelt.
	 */
	public IReconciler getReconciler(ISourceViewer sourceViewer)
	{
		return null;
	}
}
