package com.elnevik.jseclipse.library;

import com.elnevik.jseclipse.JavaScriptEditorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads library XML files (the format Library.export writes) into a project's tree, by default the
 * global one. Files of another format version are refused while keepVersion is set. User
 * libraries are read after the static ones.
 */
public class LibraryParser extends Thread {
	private LibraryManager manager;
	private LibraryProject project;
	private URL base;
	private String[] names;
	private String folder;
	private boolean keepVersion = true;
	private boolean users = false;

	public LibraryParser(LibraryManager manager) {
		this(manager, manager.getGlobalProject());
	}

	public LibraryParser(LibraryManager manager, LibraryProject project) {
		super("Library parser " + manager);
		this.manager = manager;
		this.project = project;
	}

	/** The files names, relative to base. */
	public void setLibraryRoot(URL base, String[] names) {
		this.base = base;
		this.names = names;
		// Giving base and names makes this parser the manager's static parser, which user parsers
		// join before reading.
		manager.staticParser = this;
	}

	/** Every .xml file of the folder. */
	public void setLibraryRoot(String folder) {
		this.folder = folder;
	}

	public void setKeepVersion(boolean keepVersion) {
		this.keepVersion = keepVersion;
	}

	public void setUsers(boolean users) {
		this.users = users;
	}

	public void run() {
		LibraryParser staticParser = manager.staticParser;
		if (users && staticParser != null) {
			try {
				// join returns at once if the static parser has finished or was never started. An
				// interrupt skips the wait.
				staticParser.join();
			} catch (InterruptedException e) {
			}
		}
		List files = new ArrayList();
		if (names != null) {
			for (int i = 0; i < names.length; i++)
				files.add(names[i]);
		} else {
			File[] list = new File(folder).listFiles();
			// listFiles gives null for a missing folder or a non-directory, and then nothing is
			// read.
			for (int i = 0; list != null && i < list.length; i++)
				if (list[i].getName().endsWith(".xml"))
					files.add(list[i].getPath());
		}
		for (int i = 0; i < files.size(); i++) {
			String name = (String) files.get(i);
			try {
				// names are resolved against base. Folder entries are already full file paths.
				InputStream in = names != null ? new URL(base, name).openStream() : new FileInputStream(name);
				try {
					parse(in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				JavaScriptEditorPlugin plugin = JavaScriptEditorPlugin.getDefault();
				plugin.getLog().log(new Status(IStatus.WARNING, plugin.getBundle().getSymbolicName(), "Library " + name + " not read: " + e.getMessage(), e));
			}
		}
	}

	/**
	 * Adds the library of the XML to the project, into the library of the same name when there is
	 * one (the parent path is made when missing). Each source file's creation date goes to the
	 * project, so the extractors skip files that have not changed since.
	 */
	protected void parse(InputStream in) throws Exception {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Element root = builder.parse(in).getDocumentElement();
		String version = root.getAttribute("version");
		if (keepVersion && !Library.VERSION.equals(version))
			throw new LibraryVersionException("version " + version + " instead of " + Library.VERSION);
		Library parent = project;
		String parentName = root.getAttribute("parent");
		// Missing libraries along the parent path are created empty.
		if (parentName.length() > 0) {
			String[] path = parentName.split("\\.");
			for (int i = 0; i < path.length; i++)
				parent = child(parent, path[i]);
		}
		// An existing library of the same name is merged into. Its extends is overwritten and
		// items and files are added.
		Library lib = child(parent, root.getAttribute("name"));
		lib.setExtendsLibString(root.getAttribute("extends"));
		NodeList nodes = root.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// Only direct children are looked at here. Items inside file elements are handled
			// below.
			if ("item".equals(node.getNodeName())) {
				lib.setItem(item((Element) node, lib));
			} else if ("file".equals(node.getNodeName())) {
				Element e = (Element) node;
				Library.LibraryFile file = lib.getLibraryFile(e.getAttribute("path"));
				if (file == null) {
					file = lib.new LibraryFile(e.getAttribute("path"));
					lib.addLibraryFile(file);
				}
				// A missing or non-numeric creation throws and ends this file. Whatever was added
				// before it stays in the tree.
				file.setCreationDate(Long.parseLong(e.getAttribute("creation")));
				project.setLibCreation(file.getPath(), file.getCreationDate());
				// getElementsByTagName searches all descendants of the file element, not only its
				// direct children.
				NodeList items = e.getElementsByTagName("item");
				for (int j = 0; j < items.getLength(); j++)
					file.addItem(item((Element) items.item(j), lib));
			}
		}
	}

	private static Library child(Library parent, String name) {
		Library lib = parent.getLibrary(name);
		if (lib == null) {
			lib = new Library();
			lib.setPrefix(name);
			parent.setLibrary(lib);
		}
		return lib;
	}

	/**
	 * Only display is required: the replacement defaults to the name, with "()" for a method.
	 */
	private static LibraryItem item(Element e, Library lib) {
		LibraryItem item = new LibraryItem(lib);
		String display = e.getAttribute("display");
		item.setDisplay(display);
		String replacement = e.getAttribute("replacement");
		if (replacement.length() == 0) {
			int ix = display.indexOf('(');
			// "bark(x)" gives "bark()", and "size" gives "size".
			replacement = ix == -1 ? display : display.substring(0, ix) + "()";
		}
		item.setReplacement(replacement);
		// location stays 0 when the attribute is absent.
		if (e.hasAttribute("location"))
			item.setLocation(Integer.parseInt(e.getAttribute("location")));
		if (e.hasAttribute("info"))
			item.setAdditionalInfo(e.getAttribute("info"));
		return item;
	}
}
