/*
 * Turns text into a lower-case hexadecimal digest string by hashing its UTF-8 bytes with a
 * MessageDigest algorithm chosen by name.
 */
package com.elnevik.core.text;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils
{
  /**
   * Lower-case hex digest of the text's UTF-8 bytes with the given algorithm (e.g. "MD5").
   */
  public static String getHashText(String text, String algorithm) throws NoSuchAlgorithmException
  {
    MessageDigest md = MessageDigest.getInstance(algorithm);
    byte[] bytes;
    try
    {
      bytes = text.getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      bytes = text.getBytes();
    }
    byte[] digest = md.digest(bytes);
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < digest.length; i++)
    {
      // The mask turns the signed byte into 0 to 255, so a negative byte gives two digits rather
      // than eight; a value below 16 gives one digit and gets a leading '0', so 0x0a becomes "0a"
      // and each byte always takes two characters.
      String hex = Integer.toHexString(digest[i] & 0xff);
      if (hex.length() == 1)
        sb.append('0');
      sb.append(hex);
    }
    return sb.toString();
  }
}
