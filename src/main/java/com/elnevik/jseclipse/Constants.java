/*
 * Holds the logger name and the reference archive names to extract.
 */
package com.elnevik.jseclipse;

public interface Constants
{
  public static final String LOG = "com.elnevik.jseditor.log";
  public static final String[] REFERENCES =  new String[] { "CoreReferenceJS15.zip"};
}
