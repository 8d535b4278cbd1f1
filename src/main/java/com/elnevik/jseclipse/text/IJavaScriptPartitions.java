/*
 * String constants naming the JavaScript partitioning and its content types: single-line and
 * multi-line comments, doc comments, strings, characters and regular expressions.
 */
package com.elnevik.jseclipse.text;

/**
 * JavaScript document partitions definitions
 * 
 */
public interface IJavaScriptPartitions {

  public static final String JAVASCRIPT_PARTITIONING = "___javascript_partitioning";

  public static final String JAVASCRIPT_SINGLE_LINE_COMMENT = "__javascript_singleline_comment";

  public static final String JAVASCRIPT_MULTI_LINE_COMMENT = "__javascript_multiline_comment";

  public final static String JAVA_DOC = "__java_javadoc";

  public static final String JAVASCRIPT_STRING = "__javascript_string";

  public static final String JAVASCRIPT_CHARACTER = "__javascript_character";

  public static final String JAVASCRIPT_REGEXP = "__javascript_regexp";

}
