/*
 * Reads one folder's emoticon list and builds Emoticon objects from it. loadEmoticons records the
 * folder, reads emoticon.txt from it as UTF-8 and hands each line to parseLine, which loads the
 * line's image through loadFile unless an earlier line named the same file and account. The cache
 * is cleared when loading ends.
 */
package qnext.services.emoticon;

import com.zalrelix.utility.FileTools;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Loads emoticon data from a file.
 */
public final class EmoticonLoader
{
  private static final String FILE_NAME = "emoticon.txt";
  /**
   * Every loadEmoticons call on this loader appends to this list, and the same list object is
   * returned.
   */
  private List emoticons = Collections.synchronizedList(new ArrayList());
  private Hashtable cache = new Hashtable();
  private String folder = null;


  ////////////////////////////////////////////////////////////////
  //
  // Control
  //
  ////////////////////////////////////////////////////////////////


  /**
   * Loads the emoticons listed in the folder's emoticon file.
   */
  protected List loadEmoticons(String path)
  {
    this.folder = path;

    FileData data;
    BufferedReader reader;
    String line;

    data = loadFile(FILE_NAME);
    if (data != null)
    {
      try
      {
        reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data.data), "utf-8"));
        for( ; ; )
        {
          line = reader.readLine();
          if (line == null)
            break;
          parseLine(line);
        }
        reader.close();
      }
      catch(Exception e)
      { e.printStackTrace(); }
    }
    cache.clear();
    return(emoticons);
  }

  private String makeKey(String filename, String account)
  {
    // One file under two accounts gives two keys, such as smile.gif?MSN and smile.gif?AIM, so it
    // loads once per account.
    return(filename + "?" + account);
  }

  /**
   * Parses a line of data of the file.
   */
  private void parseLine(String s)
  {
    StringTokenizer st;
    String tag, file, account, key;
    EmoticonImage image;
    boolean duplicate;

    st = new StringTokenizer(s, "\t");
    // Lines need tag, file and account separated by tabs; StringTokenizer merges consecutive tabs,
    // so an empty field is not counted and the line is skipped.
    if(st.countTokens() != 3)
      return;

    try
    {
      tag = st.nextToken();
      file = st.nextToken();
      account = st.nextToken();

      // Already loaded before?
      duplicate = true;
      key = makeKey(file, account);
      image = (EmoticonImage)cache.get(key);
      if(image == null)
      {
        image = loadImage(file);
        // Hashtable rejects null values, so when the image fails to load this throws, the catch
        // below prints it and the line adds nothing.
        cache.put(key, image);
        duplicate = false;
      }
      // Later lines with the same key share the first image and are marked duplicate, which the
      // grid uses to show each image once; the account becomes the protocol.
      if (image != null)
        emoticons.add(
          new Emoticon(
            file, image.getData(), image.getTime(), tag, image.getIcon(),
            duplicate, account
          )
        );
    }
    catch(Exception e)
    { e.printStackTrace(); }
  }

  /**
   * Loads the emoticon file.
   */
  private EmoticonImage loadImage(String name)
  {
    EmoticonImage image;
    FileData data;

    image = null;
    data = loadFile(name);
    if (data != null)
      image = new EmoticonImage(data.data, data.time);
    return(image);
  }

  /**
   * Extracts a file from the folder. If the file cannot be loaded,
   * null is returned.
   */
  private FileData loadFile(String name)
  {
    FileData fd;
    byte[] temp;
    long time;

    fd = null;
    try
    {
      temp = FileTools.extractFile(folder, name);
      // An exception from either read leaves fd null, which is reported and returned.
      time = FileTools.getFileTime(folder, name);
      if(temp != null)
        fd = new FileData(temp, time);
    }
    catch(Exception e)
    { }
    if (fd == null)
      System.err.println("Unable to load emoticon: " + name);
    return(fd);
  }


  ////////////////////////////////////////////////////////////////
  //
  // FileData
  //
  ////////////////////////////////////////////////////////////////


  private class FileData
  {
    private byte[] data;
    private long time;

    private FileData(byte[] b, long l)
    {
      data = b;
      time = l;
    }
  }

}
