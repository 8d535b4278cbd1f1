package com.elnevik.jseclipse.editors;

import com.elnevik.jseclipse.JavaScriptEditorPlugin;
import com.elnevik.jseclipse.actions.utils.GotoMatchingBracket;
import com.elnevik.jseclipse.library.JsLibraryManager;
import com.elnevik.jseclipse.library.ResourceParser;
import com.elnevik.jseclipse.text.CodeFormatter;
import com.elnevik.jseclipse.text.JsDocument;
import com.elnevik.jseclipse.text.JsMarkersFactory;
import com.elnevik.jseclipse.text.ParserPartListener;
import com.elnevik.jseclipse.views.contentoutline.JsContentOutlineView;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.text.edits.MalformedTreeException;
import org.eclipse.text.edits.TextEdit;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.texteditor.ChainedPreferenceStore;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * The JavaScript editor: a text editor over a JsDocument, with the plug-in's colouring,
 * auto-edits and content assist, Format and matching bracket commands, and an outline page.
 */
public class JsEditor extends TextEditor
{
	/** Key binding context of the editor, a child of the text editor context */
	public static final String CONTEXT_ID = "com.elnevik.jseclipse.editorScope";
	public static final String FORMAT_ID = "com.elnevik.jseclipse.format";
	public static final String GOTO_BRACKET_ID = "com.elnevik.jseclipse.gotoMatchingBracket";
	public static final String SELECT_BRACKET_ID = "com.elnevik.jseclipse.selectMatchingBracket";

	/** One provider for all JavaScript editors, so editors of the same file share its document */
	private static JsDocumentProvider fgDocumentProvider = new JsDocumentProvider();

	private JsContentOutlineView fOutlinePage;
	/** The document handed to OpenedFilesProposals while the editor is open */
	private IDocument fOpenedDocument;

	protected void initializeEditor()
	{
		// The store and configuration must be set here, before the controls are created, or the
		// viewer is built without them.
		super.initializeEditor();
		// The plug-in store comes first, so its keys override the general editor preferences.
		IPreferenceStore store = new ChainedPreferenceStore(new IPreferenceStore[] {
			JavaScriptEditorPlugin.getDefault().getPreferenceStore(), EditorsUI.getPreferenceStore() });
		setPreferenceStore(store);
		setSourceViewerConfiguration(new JsSourceViewerConfiguration(store));
	}

	protected void initializeKeyBindingScopes()
	{
		// These scopes replace the text editor's. Text editing bindings still apply because this
		// context is their child.
		setKeyBindingScopes(new String[] { CONTEXT_ID });
	}

	/**
	 * Workspace files get a JsDocument; other inputs keep the platform's provider.
	 */
	protected void setDocumentProvider(IEditorInput input)
	{
		// All file editors share one provider, so editors on the same file get the same document.
		if (input instanceof IFileEditorInput)
			setDocumentProvider(fgDocumentProvider);
		else
			super.setDocumentProvider(input);
	}

	/**
	 * Registers the shared part listener, parses the document once so the outline and the
	 * completion have a tree, and hands the document to the opened files proposals.
	 */
	public void createPartControl(Composite parent)
	{
		super.createPartControl(parent);
		ParserPartListener.getInstance(getSite().getPage());
		IDocument document = getDocumentProvider().getDocument(getEditorInput());
		// Other inputs get no parse, no markers, and no entry in the opened files proposals.
		if (document instanceof JsDocument)
		{
			// The parse puts its problem markers on the markers factory's file: this one.
			JsMarkersFactory.getInstance().setFile(((IFileEditorInput) getEditorInput()).getFile());
			((JsDocument) document).parseDocument();
			// Kept so dispose removes exactly the document added here.
			fOpenedDocument = document;
			OpenedFilesProposals.getInstance().addDocument(document);
		}
	}

	public void dispose()
	{
		if (fOpenedDocument != null)
			OpenedFilesProposals.getInstance().removeDocument(fOpenedDocument);
		fOpenedDocument = null;
		super.dispose();
	}

	/**
	 * Re-reads the saved file into the workspace library.
	 */
	protected void editorSaved()
	{
		// The superclass runs first, so the parser reads the contents just saved.
		super.editorSaved();
		if (getEditorInput() instanceof IFileEditorInput)
		{
			ResourceParser p = new ResourceParser(JsLibraryManager.getInstance());
			p.setFile(((IFileEditorInput) getEditorInput()).getFile());
			p.start();
		}
	}

	public Object getAdapter(Class required)
	{
		if (IContentOutlinePage.class.equals(required))
		{
			// One outline page per editor, created on first request.
			if (fOutlinePage == null)
				fOutlinePage = new JsContentOutlineView(this);
			return fOutlinePage;
		}
		return super.getAdapter(required);
	}

	protected void createActions()
	{
		super.createActions();

		Action action = new Action("Format")
		{
			public void run()
			{
				format();
			}
		};
		// The definition id ties the action to the command of that id, and so to its key binding.
		action.setActionDefinitionId(FORMAT_ID);
		setAction(FORMAT_ID, action);

		action = new Action("Go to Matching Bracket")
		{
			public void run()
			{
				// ISourceViewer extends ITextViewer, so this cast always holds. false moves the
				// caret, and true (below) selects up to the bracket.
				new GotoMatchingBracket().performe(false, (ITextViewer) getSourceViewer());
			}
		};
		action.setActionDefinitionId(GOTO_BRACKET_ID);
		setAction(GOTO_BRACKET_ID, action);

		action = new Action("Select to Matching Bracket")
		{
			public void run()
			{
				new GotoMatchingBracket().performe(true, (ITextViewer) getSourceViewer());
			}
		};
		action.setActionDefinitionId(SELECT_BRACKET_ID);
		setAction(SELECT_BRACKET_ID, action);
	}

	protected void editorContextMenuAboutToShow(IMenuManager menu)
	{
		super.editorContextMenuAboutToShow(menu);
		addAction(menu, ITextEditorActionConstants.GROUP_EDIT, FORMAT_ID);
		addAction(menu, ITextEditorActionConstants.GROUP_EDIT, GOTO_BRACKET_ID);
		addAction(menu, ITextEditorActionConstants.GROUP_EDIT, SELECT_BRACKET_ID);
	}

	/**
	 * Replaces the whole document with its formatted text, in the document's line delimiter.
	 */
	private void format()
	{
		// Returns false when the input stays read-only, and the document is then left untouched.
		if (!validateEditorInputState())
			return;
		IDocument document = getDocumentProvider().getDocument(getEditorInput());
		// Using the document's own delimiter keeps its line ends consistent after formatting.
		String delimiter = TextUtilities.getDefaultLineDelimiter(document);
		TextEdit edit = new CodeFormatter().format(document.get(), 0, document.getLength(), 0, delimiter, null);
		try
		{
			edit.apply(document);
		}
		catch (MalformedTreeException e)
		{
			e.printStackTrace();
		}
		catch (BadLocationException e)
		{
			e.printStackTrace();
		}
	}
}
