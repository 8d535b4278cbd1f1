/*
 * Fixed list of eighteen XML library file names, held as an interface constant so classes can
 * share one copy.
 */
package com.elnevik.jseclipse.library;

public interface StaticLibrarys {
	
	static final String[] XML = {
		"array.xml",
		"boolean.xml",
		"date.xml",
		"document.xml",
		"element.xml",
		"error.xml",
		"function.xml",
		"history.xml",		
		"location.xml",
		"math.xml",		
		"navigator.xml",		
		"number.xml",
		"object.xml",
		"regexp.xml",
		"screen.xml",
		"string.xml",
		"style.xml",
		"window.xml"
	};
}
