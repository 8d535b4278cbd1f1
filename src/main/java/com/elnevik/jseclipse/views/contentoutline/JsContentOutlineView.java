/*
 * Shows a JavaScript editor's parsed node tree in the outline and keeps it in step with edits. The
 * root node comes from getJsDocument, which also registers the page for parse events. Each later
 * parse is merged into the displayed tree node by node instead of replacing the input, so existing
 * tree items and the selection can survive. While the file has error markers, the previous tree is
 * kept. Sort, expand and hide-variables settings are booleans in the plugin preference store,
 * applied as sorters and filters on the tree viewer.
 */
package com.elnevik.jseclipse.views.contentoutline;

import com.elnevik.jseclipse.JavaScriptEditorPlugin;
import com.elnevik.jseclipse.editors.JsEditor;
import com.elnevik.jseclipse.jsdom.JsDocNode;
import com.elnevik.jseclipse.jsdom.JsNode;
import com.elnevik.jseclipse.text.DocumentParsedEvent;
import com.elnevik.jseclipse.text.IDocumentParsedListener;
import com.elnevik.jseclipse.text.JsDocument;
import com.elnevik.jseclipse.text.JsMarkersFactory;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.part.IPageSite;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;
import org.incava.util.diff.Diff;
import org.incava.util.diff.Difference;

/**
 * javascript content outline page
 * 
 */
public class JsContentOutlineView extends ContentOutlinePage implements IDocumentParsedListener, IPartListener {
	private TextEditor editor;
	protected LabelProvider labelProvider;
	private ITreeContentProvider contentProvider;
	/**
	 * Makes createControl build the tree only once; partClosed resets it.
	 */
	private boolean isTreeCreated = false;
	private ViewerSorter fSorter;
	private ViewerSorter fDefaultSorter;
	private ViewerFilter fHideFields;
	/**
	 * Static, so one button reference is shared by every outline page.
	 */
	private static Button non_commercial;
	private Composite theParent;
        /**
         * Set just before merge selects a node itself, so the next selectionChanged call skips
         * highlighting once and clears the flag.
         */
        private boolean ignoreSelection = false;
        /**
         * First selected node, captured before each merge; if merge removes it, the first child
         * added in its place is selected.
         */
        private JsNode oldNodeSelection;
        
        private IPreferenceStore fstore;

        
        /**
         * Orders by node type first, then by text with the viewer's collator; two nodes of equal
         * type named "b" and "a" come out as "a", "b".
         */
        private static class JsOutlineSorter extends ViewerSorter {
      
	  public int compare(Viewer viewer, Object e1, Object e2) {
	    if (e1 instanceof JsNode && e2 instanceof JsNode) {
	      JsNode n1 = (JsNode)e1;
	      JsNode n2 = (JsNode)e2;
              int type = n1.getType() - n2.getType();
              if(type != 0) {
                return type;
              }
              return getCollator().compare(n1.getText(), n2.getText());
	    }
	    return super.compare(viewer, e1, e2);
	  }
	}

        /**
         * Groups nodes by type only and returns 0 for nodes of the same type.
         */
        private static class JsDefaultOutlineSorter extends ViewerSorter {

    
          public int compare(Viewer viewer, Object e1, Object e2) {
            if (e1 instanceof JsNode && e2 instanceof JsNode) {
              JsNode n1 = (JsNode)e1;
              JsNode n2 = (JsNode)e2;
              return n1.getType() - n2.getType();
            }
            return super.compare(viewer, e1, e2);
          }
        }

        /**
         * Hides VARIABLE and THIS nodes, and rejects any element that is not a JsNode.
         */
        private static class JsHideProperties extends ViewerFilter {

          public boolean select(Viewer viewer, Object parentElement, Object element) {
            if (!(element instanceof JsNode)) return false;
            JsNode node = (JsNode)element;
            if(node.getType() == JsNode.VARIABLE || node.getType() == JsNode.THIS)return false;
            return true;
          }
        }

        /**
         * Always installed by createControl, so comment nodes never show and every visible element
         * is a JsNode.
         */
        private static class JsHideComments extends ViewerFilter {

          public boolean select(Viewer viewer, Object parentElement, Object element) {
            if (!(element instanceof JsNode)) return false;
            JsNode node = (JsNode)element;
            if(node.getType() == JsNode.COMMENT)return false;
            return true;
          }
        }

        public JsContentOutlineView(TextEditor editor) {
		this.editor = editor;
                // Taken from the plugin singleton, so every outline page reads and writes the same
                // settings.
                fstore = JavaScriptEditorPlugin.getDefault().getPreferenceStore();
	}

        /**
         * Ignored; the tree input comes from the editor's document through reload and update.
         */
        public void setInput(IEditorInput input) {
        }

	public Control getControl() {
        	return getTreeViewer().getControl();
	}

        public void createControl(Composite parent) {
                super.createControl(parent);
                
                getTreeViewer().addFilter(new JsHideComments());
                IPageSite site = getSite();
                IToolBarManager tbm = site.getActionBars().getToolBarManager();
                tbm.add(new HideVariablesAction(this));
                tbm.add(new ExpandFirstLevelAction(this));
                tbm.add(new ToggleSortAction(this));
		 if (!isTreeCreated) {
			// Hash lookup is switched on before createTree sets the first input, as JFace requires
			// it to be set before setInput.
			getTreeViewer().setUseHashlookup(true);
			createTree();
			isTreeCreated = true;
		 }	
    }

    /**
     * Adds a full-width button that opens a fixed web page in the external browser; any failure
     * while opening is printed and otherwise ignored.
     */
    private void createNoncommercialButton() {
	  if(theParent.isDisposed()) {
		return;
	  }	
	  non_commercial = new Button(theParent,SWT.CENTER);
	  non_commercial.setText("Non-Commercial JSEclipse"); //$NON-NLS-1$
          GridData gd = new GridData(GridData.FILL_HORIZONTAL);
          non_commercial.setLayoutData(gd);

	  non_commercial.addSelectionListener(new SelectionListener() {
		public void widgetSelected(SelectionEvent e) {
  			IWorkbenchWindow dwindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			IWorkbenchBrowserSupport br = dwindow.getWorkbench().getBrowserSupport();	
			try {
			  URL url = new URL("http://www.vendor.example/Products/Eclipse/JSEclipse/Buy/?from=eclipse"); //$NON-NLS-1$
			  IWebBrowser browser = br.getExternalBrowser();
			  browser.openURL(url);	
			} catch(Exception ex) {
				ex.printStackTrace();
			}	
		}
		public void widgetDefaultSelected(SelectionEvent e) {
		}
	  });


    }


    
    /**
     * Loads the tree, then reapplies the stored sort and expand settings; setSort and setExpand
     * also write the same values back.
     */
    protected void createTree() {
	  reload();	
          setSort(isSort());
          setExpand(isExpand());
    }  
    
    /**
     * Providers are created once and reused; the ContentProvider receives only the first root, and
     * later roots reach the viewer through setInput.
     */
    public void reload(JsDocNode root) {
	if(contentProvider == null) {
		contentProvider = new ContentProvider(root);
	        getTreeViewer().setContentProvider(contentProvider);
	}
	if(labelProvider == null) {
		labelProvider = new JsLabelProvider();
	        getTreeViewer().setLabelProvider(labelProvider);
	}
        if(getTreeViewer().getContentProvider() != null) {
          getTreeViewer().setInput(root);
        }
    }
    public void reload() {
	JsDocNode di = getJsDocument();
	reload(di);
    }

    /**
     * Registers this view as part listener and as parse listener of the current document; a
     * listener already registered is not added twice, and dispose removes both.
     */
    public JsDocNode getJsDocument() {
	try {
	    // Runs on every reload and update call, before the document is looked up.
	    getSite().getPage().addPartListener(this);
	    
	
	    // If this page's editor's document is not a JsDocument, the cast fails and the placeholder
	    // root is returned.

	    JsDocument jsdoc = (JsDocument)editor.getDocumentProvider().getDocument(
          editor.getEditorInput());
	    if(jsdoc == null) {
		return createFakeRoot();
	    }
	    // The parse listener is added before the parsed-tree check, so a document not yet parsed
	    // still reports its first parse to this page.
	    jsdoc.addDocumentParsedListener(this);
	    JsDocNode doc = jsdoc.getJsDocNode();
	    if(doc != null) {
                	return doc;
	    }
		
	    
	} catch (Exception e) {
	    e.printStackTrace();
	}
	
	return createFakeRoot();
    }

    private JsDocNode createFakeRoot() {
      // Placeholder root at offset 0 with length 0, shown as a single node.
      return new JsDocNode("Can not parse the documet.", new Position(0,0));
    }

    public void selectionChanged(SelectionChangedEvent event) {
		// The superclass is notified first so listeners on this page see every change, including
		// ones skipped below.
		super.selectionChanged(event);

                if(ignoreSelection) {
                  ignoreSelection = false;
                  return;
                }
                
		ISelection selection= event.getSelection();
		if (selection.isEmpty())
			editor.resetHighlightRange();
		else {
			// JsHideComments rejects any element that is not a JsNode, so the cast holds for any
			// selection made in the tree.
			JsNode segment= (JsNode) ((IStructuredSelection) selection).getFirstElement();
			int start= segment.getOffset();
			int length= segment.getTextLength();
			try {	
                           editor.setHighlightRange(start, length, true);
			} catch (IllegalArgumentException e) {
				// The stored offset and length can fall outside the document after an edit; the
				// editor then throws and the highlight is cleared.
				editor.resetHighlightRange();
			}
		}
		
	}

        public void documentWasParsed(DocumentParsedEvent event) {
          // Parse events can arrive after the page's tree is disposed; they are dropped.
          if(getTreeViewer().getTree().isDisposed()) {
            return;
          }
         
          JsDocument jsdoc = (JsDocument)event.getDocument();

          JsNode oldDoc = (JsNode)getTreeViewer().getInput();
          if(oldDoc != null && oldDoc.getChildNodes().size() != 0) {
        	  IEditorInput editorInput = editor.getEditorInput();
        	  IFile theFile = editorInput.getAdapter(IFile.class);
        	  // keep the previous tree while the file has errors
        	  if(JsMarkersFactory.hasErrors(theFile)) {
                        // Writes the old root back into the document, so the outline and the
                        // document share the same tree until the errors are gone.
                        jsdoc.setJsDocNode((JsDocNode)oldDoc);
                        return;
                  }
          }
          JsNode doc = jsdoc.getJsDocNode();
          Object[] fExpanded = getTreeViewer().getExpandedElements();
          ArrayList arr = new ArrayList(fExpanded.length);
          for(int i=0; i < fExpanded.length; i++) {
            arr.add(fExpanded[i]);
          }
         
          // Captured before merging so merge can tell when the selected node is removed.
          ISelection oldSelection = getTreeViewer().getSelection();
          oldNodeSelection = null;
          if(!oldSelection.isEmpty()) {
            oldNodeSelection= (JsNode) ((IStructuredSelection) oldSelection).getFirstElement();
          }

          if(getTreeViewer().getContentProvider() != null) {
            update(doc, event);
          }
          // Merging can add collapsed nodes; the top two levels are expanded again when the expand
          // setting is on.
          if(isExpand()) {
            getTreeViewer().expandToLevel(2);
          }
        }

        /**
         * Merges into the current input instead of calling setInput, so existing tree items stay.
         */
        private void update(JsNode doc, DocumentParsedEvent event) {
        JsNode oldDoc = (JsNode)getTreeViewer().getInput();
        merge(oldDoc, doc);
      }

      /**
       * Makes oldNode match newNode in place, comparing children by text. With old children
       * [a,b,c] and new [a,x,c], one difference deletes 1..1 and adds 1..1: a is merged, b is
       * removed (offset -1), x is inserted at index 1 (offset back to 0), oldDif becomes 2 and the
       * tail loop merges c with new c.
       */
      private void merge(JsNode oldNode, JsNode newNode) {
        if(!oldNode.getText().equals(newNode.getText())) {
          oldNode.setText(newNode.getText());
          // Only a text change needs the label refreshed; an offset change alone does not.
          getTreeViewer().update(oldNode, null);
        }

       
        if(oldNode.getOffset() != newNode.getOffset()) {
          oldNode.setOffset(newNode.getOffset());
        }

        List kids = oldNode.getChildNodes();
        List newKids = newNode.getChildNodes();
        // Children with equal text count as the same node and are kept, so tree items and
        // expansion survive a reparse.
        Diff diff = new Diff(kids, newKids, new JsNode.TextComparator());
        
        List diffOut = diff.diff();
       
        // offset is children inserted less those removed; it is added to deleted indices, which the diff
        // reports against the original list; oldDif is the next old child not yet handled; newDif
        // is its match in the new list.
        int offset = 0;
        int oldDif = 0;
        int newDif = 0;
        boolean mustSelect = false;

        for(int i=0; i < diffOut.size(); i++) {
          Difference dif = (Difference)diffOut.get(i);
          // Unchanged children before this difference are merged recursively, leaves too, so their
          // offsets and any new children follow the parse.
          int dstart = dif.getDeletedStart() + offset;
          for(int j = oldDif; j < dstart; j++) {
            JsNode node = (JsNode)kids.get(j);
            JsNode nn = (JsNode)newKids.get(newDif);
            merge(node, nn);
            newDif++;
          }
          if(dif.getDeletedEnd() != -1) {
           
            int dend = dif.getDeletedEnd() + offset;

            // Removes from the highest index down so the lower indices still to be removed do not
            // shift.
            for(int j = dend; j >= dstart; j--) {
              JsNode node = (JsNode)oldNode.removeChild(j);
              // The removed node was selected; the first child added for this difference takes
              // over the selection.
              if(node.equals(oldNodeSelection)) {
                mustSelect = true;
              }
              getTreeViewer().remove(node);
              offset--;
              
            }
          }
          int astart = dif.getAddedStart();
          newDif = astart;
          if(dif.getAddedEnd() != -1) {
            
            int aend = dif.getAddedEnd();
            newDif = aend + 1;

            for(int j = astart; j <= aend; j++) {
                JsNode newKid = (JsNode)newKids.get(j);
               
               
                // Inserted at dstart, which advances once per child, so added children keep their
                // order from the new list.
                oldNode.addChild(newKid, dstart);
                getTreeViewer().add(oldNode, newKid);
                if(mustSelect) {
                  // Set before setSelection so the resulting selection event does not move the
                  // editor highlight.
                  ignoreSelection = true;
                  getTreeViewer().setSelection(new StructuredSelection(newKid));
                  mustSelect = false;
                }
                dstart++;
                offset++;
              
            }
          }
          // Old children before this index are now handled; the next difference or the tail loop
          // continues from here.
          oldDif = dstart;
        }
          // Unchanged children after the last difference are paired in order with the remaining
          // new children.
          for(int i = oldDif; i < kids.size(); i++) {
            JsNode node = (JsNode)kids.get(i);
            JsNode nn = (JsNode)newKids.get(newDif);

            merge(node, nn);
            newDif++;
          }
      }

      /**
       * The filter is created once and reused, so removeFilter receives the instance that was
       * added.
       */
      protected void hideFields(boolean hide) {
        fstore.setValue("contentOutlineHideVars", hide);
          if (hide) {
                  if (fHideFields == null)
                          fHideFields = new JsHideProperties();
                  getTreeViewer().addFilter(fHideFields);
          } else {
                  getTreeViewer().removeFilter(fHideFields);
          }
  	}

        protected boolean isHide() {
          return fstore.getBoolean("contentOutlineHideVars");
        }

        protected void setSort(boolean sort) {
          fstore.setValue("contentOutlineSort", sort);
          // Even with sorting off, the default sorter still groups nodes by type.
          if (sort) {
                  if (fSorter == null)
                          fSorter = new JsOutlineSorter();
                  getTreeViewer().setSorter(fSorter);
          } else {
                  if (fDefaultSorter == null)
                          fDefaultSorter = new JsDefaultOutlineSorter();
                  getTreeViewer().setSorter(fDefaultSorter);
          }
  	}

  	protected boolean isSort() {
          return fstore.getBoolean("contentOutlineSort");
  	}

        protected boolean isExpand() {
          return fstore.getBoolean("contentOutlineExpand");
        }

        protected void setExpand(boolean expand) {
          fstore.setValue("contentOutlineExpand", expand);
          // Only expands; false leaves the current expansion as it is.
          if(expand) {
            getTreeViewer().expandToLevel(2);
          }
  	}
	public void partActivated(IWorkbenchPart part) {
		
	}

	/**
	 * Only a JsEditor on top shows the button, recreating it when disposed; any other text editor
	 * disposes it, and non-editor parts change nothing.
	 */
	public void partBroughtToTop(IWorkbenchPart part) {
		if(non_commercial == null) {
			return;
		}	
		if(theParent.isDisposed()) {
			return;
		}
		if(part instanceof ITextEditor) {
			if (part instanceof JsEditor) {
				if(non_commercial.isDisposed()) {
					createNoncommercialButton();
                                        theParent.layout();
                                }
			} else {
				non_commercial.dispose();
				theParent.layout();
			}
		}

	}

	/**
	 * Runs for any closed part, not only this page's editor; the next reload then creates new
	 * providers.
	 */
	public void partClosed(IWorkbenchPart part) {
		contentProvider = null;
		labelProvider = null;
		isTreeCreated = false;
	}

	public void partDeactivated(IWorkbenchPart part) {
		
	}

	public void partOpened(IWorkbenchPart part) {
		
	}

        public void dispose() {
                // The document provider may already be gone; only a JsDocument carries the parse
                // listener.
                getSite().getPage().removePartListener(this);
                IDocument document = editor.getDocumentProvider() == null ? null
                    : editor.getDocumentProvider().getDocument(editor.getEditorInput());
                if (document instanceof JsDocument)
                        ((JsDocument) document).removeDocumentParsedListener(this);
                super.dispose();
        }

        /**
         * Replaces the input outright, unlike merge, and redraw stays off until the tree is
         * expanded so it repaints once.
         */
        public void update() {
                getControl().setRedraw(false);
		getTreeViewer().setInput(getJsDocument());
                getTreeViewer().expandToLevel(2);
                getControl().setRedraw(true);
	}


}
