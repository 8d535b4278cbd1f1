package com.elnevik.jseclipse.library;

import com.elnevik.jseclipse.util.JsPluginImages;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.swt.graphics.Image;

/**
 * One named node of a project's library tree: a class or namespace with its members (items), its
 * child libraries and the source files its items came from.
 */
public class Library implements LibraryNode {
	/** The format version export writes and LibraryParser expects. */
	public static final String VERSION = "1.0";

	private String prefix;
	/**
	 * Never null, because the setter turns null into "". get can then test its length without a
	 * null check.
	 */
	private String extendsLibString = "";
	private Library parent;
	private List libraries = new ArrayList();
	private List items = new ArrayList();
	private List files = new ArrayList();
	private boolean save = false;

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getExtendsLibString() {
		return extendsLibString;
	}

	public void setExtendsLibString(String extendsLibString) {
		this.extendsLibString = extendsLibString == null ? "" : extendsLibString;
	}

	public Library getParent() {
		return parent;
	}

	/**
	 * Adds the child, replacing a child of the same prefix.
	 */
	public void setLibrary(Library lib) {
		// A child with the same prefix is dropped together with all of its own children and items,
		// not merged.
		Library old = getLibrary(lib.getPrefix());
		if (old != null)
			libraries.remove(old);
		// The parent is set before the child is added, so getLibraryAbsoluteName already works on
		// the added child.
		lib.parent = this;
		libraries.add(lib);
	}

	public Library getLibrary(String name) {
		for (int i = 0; i < libraries.size(); i++) {
			Library lib = (Library) libraries.get(i);
			if (lib.getPrefix().equals(name))
				return lib;
		}
		return null;
	}

	/**
	 * Walks path[from..to] (both included) down the children; from > to gives this library.
	 */
	public Library getLibrary(String[] path, int from, int to) {
		Library lib = this;
		// Stops at the first path element with no child of that name and returns null.
		for (int i = from; i <= to && lib != null; i++)
			lib = lib.getLibrary(path[i]);
		return lib;
	}

	public Library[] getLibraries() {
		return (Library[]) libraries.toArray(new Library[libraries.size()]);
	}

	public void setItem(LibraryItem item) {
		if (!items.contains(item))
			items.add(item);
	}

	public void removeItem(LibraryItem item) {
		items.remove(item);
	}

	public boolean hasItems() {
		return items.size() > 0;
	}

	public LibraryFile getLibraryFile(String path) {
		for (int i = 0; i < files.size(); i++) {
			LibraryFile file = (LibraryFile) files.get(i);
			if (file.getPath().equals(path))
				return file;
		}
		return null;
	}

	public void addLibraryFile(LibraryFile file) {
		files.add(file);
	}

	public void setSave(boolean save) {
		this.save = save;
	}

	public boolean mustSave() {
		return save;
	}

	/**
	 * The prefixes from the project down to this library joined by ".", e.g. "A.B".
	 */
	public String getLibraryAbsoluteName() {
		// A parent without a prefix is the project root and adds no name. Under the root, A then B
		// gives "A.B".
		if (parent == null || parent.getPrefix() == null)
			return prefix;
		return parent.getLibraryAbsoluteName() + "." + prefix;
	}

	/**
	 * The members and child libraries whose names begin with (partial) or equal the last path
	 * element, of the library path[0..n-2] names in this tree or else in global, and of the
	 * libraries it extends (Object excluded: the showObjectMembers preference adds it). Null when
	 * no library is found.
	 */
	public ArrayList get(Library global, String[] path, boolean partial) {
		// The path needs at least one element. A single-element path searches this library itself,
		// because the range 0..-1 is empty.
		int last = path.length - 1;
		Library lib = getLibrary(path, 0, last - 1);
		if (lib == null && global != null)
			lib = global.getLibrary(path, 0, last - 1);
		if (lib == null)
			return null;
		ArrayList result = new ArrayList();
		List visited = new ArrayList();
		// visited stops an extends cycle, such as A extends B extends A, from looping forever.
		while (lib != null && !visited.contains(lib)) {
			visited.add(lib);
			lib.collect(path[last], partial, result);
			String ext = lib.getExtendsLibString();
			// An empty extends or "Object" ends the chain.
			if (ext.length() == 0 || ext.equals("Object"))
				break;
			String[] extPath = ext.split("\\.");
			// Extended names are absolute dotted paths, looked up from this tree first and then
			// from global.
			lib = getLibrary(extPath, 0, extPath.length - 1);
			if (lib == null && global != null)
				lib = global.getLibrary(extPath, 0, extPath.length - 1);
		}
		return result;
	}

	private void collect(String start, boolean partial, List result) {
		for (int i = 0; i < items.size(); i++) {
			LibraryItem item = (LibraryItem) items.get(i);
			if (matches(item.getName(), start, partial))
				result.add(item);
		}
		for (int i = 0; i < libraries.size(); i++) {
			Library lib = (Library) libraries.get(i);
			if (matches(lib.getPrefix(), start, partial))
				result.add(lib);
		}
	}

	private static boolean matches(String name, String start, boolean partial) {
		// The match is case-sensitive. With partial, an empty start matches every name.
		return partial ? name.startsWith(start) : name.equals(start);
	}

	/**
	 * The absolute names of the libraries in this tree that the regular expression start matches
	 * from their beginning (partial) or as a whole.
	 */
	public ArrayList getPrefixes(String start, boolean partial) {
		ArrayList result = new ArrayList();
		// start is a regular expression, so a "." in it matches any character, and an invalid
		// pattern throws PatternSyntaxException.
		addPrefixes(Pattern.compile(start), partial, result);
		return result;
	}

	private void addPrefixes(Pattern start, boolean partial, List result) {
		for (int i = 0; i < libraries.size(); i++) {
			Library lib = (Library) libraries.get(i);
			String name = lib.getLibraryAbsoluteName();
			// lookingAt anchors only at the start of the name, and matches needs the whole name.
			if (partial ? start.matcher(name).lookingAt() : start.matcher(name).matches())
				result.add(name);
			// Depth-first, so each name comes before the names of its descendants.
			lib.addPrefixes(start, partial, result);
		}
	}

	/**
	 * This library alone (not its children) as XML: the name, the absolute name of the parent
	 * library when it is not the project, what it extends, then its source files with their items
	 * and the items of no file.
	 */
	public String export() {
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<library version=\"").append(VERSION).append("\" name=\"").append(escape(prefix)).append('"');
		// parent is left out when the parent is the project root. The parser then attaches the
		// library directly to the project.
		if (parent != null && parent.getPrefix() != null)
			sb.append(" parent=\"").append(escape(parent.getLibraryAbsoluteName())).append('"');
		sb.append(" extends=\"").append(escape(extendsLibString)).append("\">\n");
		for (int i = 0; i < files.size(); i++) {
			LibraryFile file = (LibraryFile) files.get(i);
			// The creation stamp is written as a raw long number, which the parser reads back with
			// Long.parseLong.
			sb.append("<file path=\"").append(escape(file.getPath())).append("\" creation=\"").append(file.getCreationDate()).append("\">\n");
			for (int j = 0; j < file.getItems().size(); j++)
				exportItem((LibraryItem) file.getItems().get(j), sb);
			sb.append("</file>\n");
		}
		for (int i = 0; i < items.size(); i++) {
			LibraryItem item = (LibraryItem) items.get(i);
			// Items with a file owner were already written inside their file element. Only unowned
			// items go here, so nothing is written twice.
			if (item.getFileOwner() == null)
				exportItem(item, sb);
		}
		return sb.append("</library>\n").toString();
	}

	private void exportItem(LibraryItem item, StringBuffer sb) {
		sb.append("<item display=\"").append(escape(item.getDisplay())).append("\" replacement=\"").append(escape(item.getReplacement()))
			.append("\" location=\"").append(item.getLocation()).append('"');
		// info is left out when null, and the parser only sets it when the attribute is present,
		// so null survives a round trip.
		if (item.getAdditionalInfo() != null)
			sb.append(" info=\"").append(escape(item.getAdditionalInfo())).append('"');
		sb.append("/>\n");
	}

	private static String escape(String text) {
		StringBuffer sb = new StringBuffer();
		// text must not be null. Line breaks and tabs become character references because raw ones
		// in an attribute value are read back as spaces.
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\n': sb.append("&#10;"); break;
				case '\r': sb.append("&#13;"); break;
				case '\t': sb.append("&#9;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// LibraryNode: a child library is proposed by its name.

	public String getReplacement() {
		return prefix;
	}

	public String getDisplay(boolean owner) {
		return prefix;
	}

	public String getContextDisplay() {
		return null;
	}

	public boolean isMethod() {
		return false;
	}

	public Image getImage() {
		return JsPluginImages.get("namespace.gif");
	}

	public String getAdditionalInfo() {
		return null;
	}

	/**
	 * A source file the library's items came from, with the file's stamp when it was parsed.
	 */
	public class LibraryFile {
		private String path;
		private long creationDate;
		private List fileItems = new ArrayList();

		public LibraryFile(String path) {
			this.path = path;
		}

		public String getPath() {
			return path;
		}

		public long getCreationDate() {
			return creationDate;
		}

		public void setCreationDate(long creationDate) {
			this.creationDate = creationDate;
		}

		public List getItems() {
			return fileItems;
		}

		/**
		 * Adds the item to this file and to the library.
		 */
		public void addItem(LibraryItem item) {
			fileItems.add(item);
			// The item gets its file owner first, and keeps an existing parent. It is then added
			// to the library's items unless it is already there.
			item.setFileOwner(this);
			if (item.getParent() == null)
				item.setParent(Library.this);
			setItem(item);
		}
	}
}
