package com.elnevik.core.text;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;

public class LineTracker 
{
  /**
   * Offsets are held as char, so each one is kept modulo 65536.
   */
  private char[] lines = new char[100];
  private int end = 0;

  /**
   * Stores the offset of the start of a line, growing the
   * underlying storage when it is full.
   * 
   * @param line the offset of the line start to be stored.
   */
  
  public void addLineStart(char line) 
  {
    if(end == lines.length)
    {
      growLines();
    }
    
    lines[end] = line;
    end++;
  }
  
  public int size()
  {
    // Returns the capacity of the array, not the count of stored line starts.
    return lines.length; 
  }

  public int getLineOffset(int line)
  {
    return lines[line];
  }
  
  public IRegion getLineForOffset(int offset)
  {
    int i = 0;
    
    // Stops at the first start above offset; starts are assumed to be added in ascending
    // order.
    for (i = 0; i < end; i++) 
    {
      if(offset >= lines[i])
        continue;
      else
        break;
    }
    
    // With starts {0,10,25} and offset 10 or 12, i is 2 and the region is offset 10, length 15;
    // an offset below the first start, or at or past the last, yields null.
    if(i > 0 && i < end)
      return new Region(lines[i-1],lines[i] - lines[i-1]);
    else
      return null;
  }
  
  private void growLines() 
  {
    // Grows by 10 slots each time, e.g. 100 becomes 110.
    char[] tmp = new char[lines.length+10];
    System.arraycopy(lines,0,tmp,0,lines.length);
    lines=tmp;
  }
  
}
