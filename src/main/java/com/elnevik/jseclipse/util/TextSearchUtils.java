package com.elnevik.jseclipse.util;

public class TextSearchUtils
{
  /**
   * Where the run of identifier characters and dots that ends at offset begins (offset itself
   * when the run is empty), or -1 when offset lies outside the text.
   */
  public static int getStart(String text, int offset)
  {
    if (text == null || offset < 0 || offset > text.length())
      return -1;
    int i = offset;
    // For "x = a.b" at offset 7 this gives 4, the start of "a.b". Characters such as '$' and '_'
    // also count as identifier parts.
    while (i > 0)
    {
      char c = text.charAt(i - 1);
      if (c != '.' && !Character.isJavaIdentifierPart(c))
        break;
      i--;
    }
    return i;
  }
}
