package com.elnevik.core.fileutils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;

/**
 * Static file helpers: reading text, saving text, copying and unpacking archives.
 */
public class FileTools
{
  /**
   * Unpacks a zip archive into folder, creating folders as needed. The stream is closed.
   */
  public static void inflate(InputStream zip, String folder) throws IOException
  {
    // Closing this stream also closes zip, so callers must not read zip again.
    ZipInputStream in = new ZipInputStream(zip);
    try
    {
      ZipEntry entry;
      // getNextEntry positions the stream at that entry's data, and reads then stop at the entry's
      // end. Each Files.copy below therefore writes exactly one entry.
      while ((entry = in.getNextEntry()) != null)
      {
        File f = new File(folder, entry.getName());
        if (entry.isDirectory())
        {
          f.mkdirs();
          continue;
        }
        // File entries can come before their folder entries, or have none, so the parents are
        // created here as well.
        f.getParentFile().mkdirs();
        // Without REPLACE_EXISTING, unpacking a second time would throw FileAlreadyExistsException
        // on the first file already there.
        Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    }
    finally
    {
      in.close();
    }
  }

  /**
   * Replaces dest when it exists.
   */
  public static void copy(File src, File dest) throws IOException
  {
    Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  /**
   * Text of a class-path resource, or null when it is not there.
   */
  public static String getResourceText(String name)
  {
    // A name without a leading '/' is resolved against the package of FileTools, not the
    // class-path root.
    InputStream in = FileTools.class.getResourceAsStream(name);
    if (in == null)
      return null;
    try
    {
      return readText(in, "UTF-8");
    }
    catch (IOException e)
    {
      // A read failure is reported like a missing resource.
      return null;
    }
  }

  /**
   * Text of a workspace file in its own charset, or null when it can't be read.
   */
  public static String getFileText(IFile file)
  {
    try
    {
      // The true flag reads the file even when the workspace is out of sync with the disk.
      // Catching Exception also covers CoreException.
      return readText(file.getContents(true), file.getCharset());
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Text of a file of the file system, or null when it can't be read.
   */
  public static String getFileText(String path)
  {
    try
    {
      // A missing file raises FileNotFoundException, an IOException, so it also yields null.
      return readText(new FileInputStream(path), "UTF-8");
    }
    catch (IOException e)
    {
      return null;
    }
  }

  /**
   * Saves text as folder/name, creating the folder.
   */
  public static void saveToFile(String folder, String name, String text)
  {
    File dir = new File(folder);
    if (!dir.exists())
      dir.mkdirs();
    saveToFile(new File(dir, name), text);
  }

  public static void saveToFile(File file, String text)
  {
    try
    {
      // Always UTF-8, matching getFileText(String). An existing file is overwritten.
      Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
      try
      {
        w.write(text);
      }
      finally
      {
        w.close();
      }
    }
    catch (IOException e)
    {
      // Failures are only printed, and the caller gets no sign of them.
      e.printStackTrace();
    }
  }

  /**
   * A document holding the file's text, or null when the file can't be read.
   */
  public static IDocument getFakeDocument(IFile file)
  {
    String text = getFileText(file);
    if (text == null)
      return null;
    return new Document(text);
  }

  /**
   * Closes in in every case, including when the charset name is unknown and the reader is never
   * built.
   */
  private static String readText(InputStream in, String charset) throws IOException
  {
    try
    {
      BufferedReader r = new BufferedReader(new InputStreamReader(in, charset));
      StringBuffer sb = new StringBuffer();
      char[] buf = new char[4096];
      int n;
      while ((n = r.read(buf)) != -1)
        sb.append(buf, 0, n);
      return sb.toString();
    }
    finally
    {
      in.close();
    }
  }
}
