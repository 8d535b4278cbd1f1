package com.elnevik.jseclipse;

import com.elnevik.core.fileutils.FileTools;
import com.elnevik.jseclipse.dialogs.WelcomeDialog;
import com.elnevik.jseclipse.editors.JSCodeScanner;
import com.elnevik.jseclipse.editors.JSColorProvider;
import com.elnevik.jseclipse.editors.JSPartitionScanner;
import com.elnevik.jseclipse.editors.JavaDocScanner;
import com.elnevik.jseclipse.editors.JsCommentScanner;
import com.elnevik.jseclipse.template.JSTemplateContextType;
import com.elnevik.jseclipse.util.JsPluginImages;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.templates.ContextTypeRegistry;
import org.eclipse.jface.text.templates.persistence.TemplateStore;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.templates.ContributionContextTypeRegistry;
import org.eclipse.ui.editors.text.templates.ContributionTemplateStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 *	Entry point class for the Javascript Editor plugin
 */
public class JavaScriptEditorPlugin extends AbstractUIPlugin 
{
  private static JavaScriptEditorPlugin plugin; //The shared instance.
	private ResourceBundle resourceBundle;  //Resource bundle.
	private BundleContext bundleContext;
	/** The log file's handler, closed at stop. */
	private FileHandler logFile;
	
	/** The template store. */
	private TemplateStore fStore;
	/** The context type registry. */
	private ContributionContextTypeRegistry fRegistry;
	/** jseclipse templates id */
	private final static String JSECLIPSE_TEMPLATES =
		"com.elnevik.jseclipse.templates";
	/** The JavaScrip  document partitioning. */
	public static final String JAVASCRIPT_PARTITIONING =
		"___javascript_partitioning";
	/** The JavaScrip  partition scanner. */
	private JSPartitionScanner fPartitionScanner;
	/** Cached color providers keyed by preference store */
	private Map fColorProvider;
	/** Cached code scanners keyed by preference store */
	private Map fCodeScanner;
	/** Cached doc scanners keyed by preference store */
	private Map fDocScanner;
	/** Cached single line comment scanners keyed by preference store */
	private Map fSingleLineCommentScanner;
	/** Cached multi line comment scanners keyed by preference store */
	private Map fMultiLineCommentScanner;
	
	/**
	 * Default constructor for the plugin
	 */
	public JavaScriptEditorPlugin() 
	{
		super();
		// getDefault returns this instance from here on, until stop clears it.
		plugin = this;
	}

	/**
	 * Plugin start method 
	 * 
	 * @param context the bundle context
	 * @throws Exception if the plugin fails to start.
	 */
	public void start(BundleContext context) throws Exception 
	{
		super.start(context);
		bundleContext = context;
		
		Logger logger = Logger.getLogger(Constants.LOG);
		// The state location is resolved through the shared instance, which the constructor has
		// already set.
		IPath loc = JavaScriptEditorPlugin.getDefault().getStateLocation();
		
		String logFileStr = new StringBuffer(loc.toString()).append("/LogToFile.txt").toString();
		// Logs to LogToFile.txt in the state location; a failure here throws and aborts start.
		logFile = new FileHandler(logFileStr);
		logFile.setFormatter(new SimpleFormatter());
		logger.addHandler(logFile);
		logger.setLevel(Level.ALL);
		logger.info("JSEclipse start");
		
		JsPluginImages.initPluginImages();
		// Runs before the scanner caches exist, so it must not use them.
		inflateReferences();
		
    // Caches are keyed by preference store, so each store gets its own color provider and
    // scanners.
    fColorProvider = new HashMap();
    fCodeScanner = new HashMap();
    fDocScanner = new HashMap();
    fSingleLineCommentScanner = new HashMap();
    fMultiLineCommentScanner = new HashMap();
    
    if(isFirstTime())
    {
      IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
      final WelcomeDialog dialog = new WelcomeDialog(window.getShell());
      
      // The dialog is opened from a job delayed 5000 ms and then posted to the display thread, so
      // start does not block on it.
      Job job = new Job("welcome job")
      {
        protected IStatus run(IProgressMonitor monitor)
        {
            PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
            {
              public void run()
              {
                dialog.open();
              }
            });
            
            return Status.OK_STATUS;
        }
      };
      
      job.schedule(5000);
    }
	}

	/**
	 * Plugin stop method
	 * 
	 * @param context the bundle context.
	 * @throws Exception if the plugin fails to stop.
	 */
	public void stop(BundleContext context) throws Exception 
	{
		super.stop(context);
		Logger.getLogger(Constants.LOG).removeHandler(logFile);
		logFile.close();
		// Clears the shared instance so getDefault returns null after stop.
		plugin = null;
		resourceBundle = null;
		bundleContext = null;
	}

	/**
	 * Returns the shared instance.
	 */
	public static JavaScriptEditorPlugin getDefault() 
	{
		return plugin;
	}

	/**
	 * Returns the bundle <code>BundleContext</code> which was created automatically
	 * when the bundle was initialized.
	 * 
	 * @return the bundle context
	 */
	public BundleContext getBundleContext() 
	{
		return bundleContext;
	}
	
 	/**
	 * Returns the context type registry for the java plugin.
	 * 
	 * @return the context type registry for the java plugin
	 */
	public ContextTypeRegistry getContextTypeRegistry() 
	{
		// Built lazily on first call and reused afterwards.
		if (fRegistry == null) 
		{
			fRegistry = new ContributionContextTypeRegistry();
			fRegistry.addContextType(JSTemplateContextType.JS_CONTEXT_TYPE);
		}
		
		return fRegistry;
	}

	/**
	 * Returns the template store for the java editor templates.
	 * 
	 * @return the template store for the java editor templates
	 */
	public TemplateStore getTemplateStore() 
	{
		if (fStore == null) 
		{
			// The template store uses the shared instance's preference store and the registry
			// above.
			fStore = new ContributionTemplateStore(getContextTypeRegistry(), getDefault().getPreferenceStore(), JSECLIPSE_TEMPLATES);
			try 
			{
				fStore.load();
			} catch (IOException e) 
			{
				// A load failure is logged and the store is still returned.
				getDefault().getLog().log(new Status(IStatus.ERROR, "org.eclipse.ui.examples.javaeditor", 0, "" , e));
			}
		}
		return fStore;
	}
	
	public JSPartitionScanner getJavaPartitionScanner() 
	{
		if (fPartitionScanner == null)
			fPartitionScanner = new JSPartitionScanner();
		return fPartitionScanner;
	}
	
	public RuleBasedScanner getJSCodeScanner(IPreferenceStore preferenceStore)
	{
	  // Only one scanner is built per store; later calls return the cached one.
	  JSCodeScanner lCodeScanner = (JSCodeScanner) fCodeScanner.get(preferenceStore);
	  
	  if(lCodeScanner == null)
	  {
	    lCodeScanner = new JSCodeScanner(getJSColorProvider(preferenceStore));
	    fCodeScanner.put(preferenceStore, lCodeScanner);
	  }
	  
		return lCodeScanner;
	}
	
	public void refreshJSCodeScanner(IPreferenceStore preferenceStore)
   {
      // Replaces the cached scanner unconditionally, so a new one picks up changed colors; the
      // color provider itself stays cached.
      JSCodeScanner lCodeScanner = new JSCodeScanner(getJSColorProvider(preferenceStore));
      fCodeScanner.put(preferenceStore, lCodeScanner);
    }

	
	public JSColorProvider getJSColorProvider(IPreferenceStore preferenceStore)
	{
	  // All scanners for a store share this single color provider.
	  JSColorProvider lColorProvider = (JSColorProvider) fColorProvider.get(preferenceStore);
	  
	  if(lColorProvider == null)
	  {
	    lColorProvider = new JSColorProvider(preferenceStore);
	    fColorProvider.put(preferenceStore, lColorProvider);
	  }
	  
	  return lColorProvider;
	}
	
	public RuleBasedScanner getJSDocScanner(IPreferenceStore preferenceStore)
	{
	  JavaDocScanner lDocScanner = (JavaDocScanner) fDocScanner.get(preferenceStore);
	  
	  if(lDocScanner == null)
	  {
	    lDocScanner = new JavaDocScanner(getJSColorProvider(preferenceStore));
	    fDocScanner.put(preferenceStore, lDocScanner);
	  }
	  
		return lDocScanner;
	}
	
	public RuleBasedScanner getJSSinglelineCommentScanner(IPreferenceStore preferenceStore)
   {
	  JsCommentScanner lSingleLineCommentScanner = (JsCommentScanner) fSingleLineCommentScanner.get(preferenceStore);
	  
	  if(lSingleLineCommentScanner == null)
	  {
	    // The key passed selects which color the comment scanner uses.
	    lSingleLineCommentScanner = new JsCommentScanner(getJSColorProvider(preferenceStore), "singlelineCommentColor");
	    fSingleLineCommentScanner.put(preferenceStore, lSingleLineCommentScanner);
	  }
	  
		return lSingleLineCommentScanner;
	}

   public RuleBasedScanner getJSMultilineCommentScanner(IPreferenceStore preferenceStore)
   {
     JsCommentScanner lMultiLineCommentScanner = (JsCommentScanner) fMultiLineCommentScanner.get(preferenceStore);
     
     if(lMultiLineCommentScanner == null)
     {
       lMultiLineCommentScanner = new JsCommentScanner(getJSColorProvider(preferenceStore), "multilineCommentColor");
       fMultiLineCommentScanner.put(preferenceStore, lMultiLineCommentScanner);
     }
     
    return lMultiLineCommentScanner;
  }
	
	/**
	 * Returns the string from the plugin's resource bundle,
	 *  or 'key' if not found.
	 * 
	 * @param key  the string key in the bundle
	 * @return the resource string
	 */
	public static String getResourceString(String key) 
	{
		ResourceBundle bundle = JavaScriptEditorPlugin.getDefault().getResourceBundle();
		try 
		{
			// A missing bundle or missing key both fall back to returning the key.
			return (bundle != null) ? bundle.getString(key) : key;
		} catch (MissingResourceException e) 
		{
			return key;
		}
	}

	/**
	 * Returns the plugin's resource bundle,
	 * 
	 * @return the plugin's resource bundle
	 */
	public ResourceBundle getResourceBundle() 
	{
		try 
		{
			if (resourceBundle == null)
				resourceBundle = ResourceBundle.getBundle("com.elnevik.jseclipse.Messages");
		} catch (MissingResourceException x) 
		{
			// A missing bundle leaves the field null, so the lookup is tried again on the next
			// call.
			resourceBundle = null;
		}
		return resourceBundle;
	}
	
	public static ImageDescriptor getImageDescriptor(String path) 
	{
		return AbstractUIPlugin.imageDescriptorFromPlugin("jseclipse", path);
	}
	
	/** Always false, so the welcome dialog is never shown. **/
	public boolean isFirstTime()
	{
	  return false;
	}
	
	/** Extracts the bundled reference archives into the state location if not done yet. */
	public void inflateReferences()
	{
	  IPath loc = JavaScriptEditorPlugin.getDefault().getStateLocation();
	  // Extraction only happens when this folder does not exist yet; deleting it forces a new
	  // extraction.
	  File f = new File(new StringBuffer(loc.toString()).append("/references/").toString());
	  
	  if(!f.exists())
	  {
	    String  pathSuffix = "references/";
	    URL refBaseURL = null;
	    
	    try 
	    {
  	      // Resolves references/ relative to the bundle root.
  	      refBaseURL = new URL(this.getBundle().getEntry("/"),pathSuffix);
  	      
  	      for (int i = 0; i < Constants.REFERENCES.length; i++) 
          {
            String folderName = Constants.REFERENCES[i];
	          // Strips the extension, e.g. "CoreReferenceJS15.zip" becomes folder
	          // "CoreReferenceJS15".
	          int ix = folderName.lastIndexOf('.');
            
	          if (ix != -1) 
	            folderName=folderName.substring(0, ix);
	          
	          URL url = new URL(refBaseURL, Constants.REFERENCES[i]);
	          // Each archive is inflated into its own subfolder under references/.
	          FileTools.inflate(new BufferedInputStream(url.openStream()), f.getCanonicalPath() + "/" + folderName);
    	  }
  	  } 
  	  catch (MalformedURLException e) 
  	  {
  	    e.printStackTrace();
  	  } catch (Exception e) 
      {
  	    e.printStackTrace();
      }
	  }
	  
	}
}
