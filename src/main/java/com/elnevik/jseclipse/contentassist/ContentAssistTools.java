package com.elnevik.jseclipse.contentassist;

import com.elnevik.jseclipse.jsdom.JsDocNode;
import com.elnevik.jseclipse.text.JsDocument;
import com.elnevik.jseclipse.text.TextUtilities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;

public class ContentAssistTools
{
	private ContentAssistTools()
	{}

	public static String getClassFor(IDocument document, int offset, String name)
	{
		final String src = document.get();

		JsDocNode jsdoc = ((JsDocument) document).getJsDocNode();

		Position[] pos = jsdoc.getOverlappingPositions(offset, 0);

		// Lookups run in priority order: parameter doc type, var doc type, assignment, string
		// literal; the first hit wins.
		String ret = getParameterType(document, offset, name);
		if (ret != null)
			return ret;// found in a parameter definition

		ret = getVarParameterType(document, offset, name);
		if (ret != null)
			return ret;// found in a VAR definition

		ret = getClassName(document, offset, name);
		if (ret != null)
		{
			// Assignments from document.getElementById map to the "element" type; a bare
			// "function" falls back to the name itself.
			if (ret.endsWith("document.getElementById"))
				return "element";
			else if (ret.equals("function"))
				return name;
			else
				return ret;
		}

		if (isString(src, offset, name))
			return "String";

		return name;
	}

	private static String getVarParameterType(IDocument document, int offset, String name)
	{
		String source = document.get();
		Pattern p = Pattern.compile(new StringBuffer("var\\s+/\\*\\*\\s*(\\w+)\\s*\\*/\\s*").append(Pattern.quote(name)).toString());
		String match = null;
		Matcher m = p.matcher(source);
		while (m.find())
		{
			// Keeps the last annotated var declared before the offset, so the nearest earlier
			// declaration wins.
			if (m.start(1) < offset)
				match = m.group(1);
		}
		return match;// null if not found into the source
	}

	private static String getParameterType(IDocument document, int offset, String name)
	{
		//searching for "function(...) {...}" content...
		String source = document.get();
		int start, end;
		{
			// Takes the nearest "function" at or before the offset and its first following brace;
			// the text between them is the parameter list.
			int tmp = document.get().lastIndexOf("function", offset);
			if (tmp == -1)
				return null; //not in a function
			start = tmp;
			tmp = document.get().indexOf('{', tmp); //should find body begin
			if (tmp == -1)
				return null; //no body found
			end = tmp;			
		}
		
		Pattern p = Pattern.compile(new StringBuffer("/\\*\\*\\s*(\\w+)\\s*\\*/\\s*").append(Pattern.quote(name)).toString());

		String tmp = source.substring(start, end);//search the function parameters list " function(.......)"
		Matcher m = p.matcher(tmp);
		if (m.find())
		{
			return m.group(1);
		}

		//searching for a doc comment right before the function, like this
		/*
		 * @param {String} color * @param {String} mess function ChpLogger(color, mess) {}
		 */
		try
		{
			int fline = document.getLineOfOffset(start); // line where is the 'function' word
			int sline = document.getLineOffset(fline); // first char offset of this line
			while (sline > 1 && Character.isWhitespace(document.getChar(sline - 1)))
				sline--; //go back spaces
			if (sline > 1 && document.getChar(sline - 1) == '/' && document.getChar(sline - 2) == '*')
			{//compare */ and find the matching /**
				end = sline;
				sline = document.get().lastIndexOf("/**", sline);
				if (sline < 0)
					return null;
			}
			else
				return null; //no doc comment before the function

			p = Pattern.compile(new StringBuffer("@param\\s*\\{(\\w+)\\}\\s*").append(Pattern.quote(name)).toString());
			tmp = document.get().substring(sline, end);
			m = p.matcher(tmp);
			if (m.find())
				return m.group(1);
		}
		catch (BadLocationException e)
		{}

		return null;// not found
	}

	private static String getClassName(IDocument document, int offset, String objName)
	{
		String className = null;

		String newClassPattern = new StringBuffer("\\b").append(Pattern.quote(objName)) //
			.append("\\s*=\\s*new\\s+([\\w\\.]+)") //
			.toString();

		String assignObjectPattern = new StringBuffer("\\b").append(Pattern.quote(objName)) //
			.append("\\s*=\\s*([\\w\\.]+)") // look candidate variable names
			.toString();

		className = searchForPattern(document, offset, newClassPattern);
		if (className == null)
			className = searchForPattern(document, offset, assignObjectPattern);

		return className;
	}

	private static String searchForPattern(IDocument document, int offset, String classNamePatternStr)
	{
		String className = null;
		String source = document.get();

		Pattern p = Pattern.compile(classNamePatternStr);
		Matcher m = p.matcher(source);

		while (m.find())
		{
			// Matches inside strings or comments are ignored.
			if (!TextUtilities.isPartition(document, m.start(1), IDocument.DEFAULT_CONTENT_TYPE))
				continue;
			// correct place found
			if (m.start(1) < offset)
				className = m.group(1);
			else if (className == null)
			{
				className = m.group(1);
				break;//the first match after 'offset'
			}
		}
		return className;

	}

	/**
	 * Only literals made of word characters and spaces are recognised, and the offset is not taken
	 * into account.
	 */
	private static boolean isString(String source, int offset, String objName)
	{
		//Doing my best to find a String candidate variable into the source!!!
		Pattern p = Pattern.compile(new StringBuffer("\\b").append(Pattern.quote(objName)) //
			.append("\\s*=\\s*['\"][\\w\\s]*['\"]") //
			.toString());

		Matcher m = p.matcher(source);
		return m.find();
	}
}
