package qnext.services.emoticon;

import javax.swing.Icon;

/**
 * A single emoticon
 */
public final class Emoticon
{
  private String filename;
  private String tag;
  private Icon icon;
  private byte[] data;
  private long time;
  /**
   * Holds the third column of emoticon.txt, which the manager uses to filter emoticons and name
   * styles.
   */
  private String protocol;
  /**
   * True when an earlier line in the same file used the same image file and protocol. The icon and
   * data are then shared with that entry.
   */
  private boolean duplicate;


  ////////////////////////////////////////////////////////////////
  //
  // Constructor
  //
  ////////////////////////////////////////////////////////////////


  /**
   * Constructor.
   */
  protected Emoticon(String filename, byte[] data, long time, String tag,
                     Icon i, boolean duplicate, String protocol)
  {
    this.filename = filename;
    this.data = data;
    this.time = time;
    this.tag = tag;
    icon = i;
    this.duplicate = duplicate;
    this.protocol = protocol;
  }


  ////////////////////////////////////////////////////////////////
  //
  // Access
  //
  ////////////////////////////////////////////////////////////////


  /**
   * Returns the icon's tag.
   */
  public String getTag()
  {
    return tag;
  }

  /**
   * Returns the icon's filename.
   */
  public String getFilename()
  {
    return filename;
  }

  /**
   * Returns the icon's data.
   */
  public byte[] getData()
  {
    // The array is returned as stored and may be the same array that duplicate entries hold.
    return data;
  }

  /**
   * Returns the file's timestamp.
   */
  public long getTime()
  {
    return time;
  }

  /**
   * Returns the icon image.
   */
  public Icon getIcon()
  {
    return icon;
  }

  /**
   * Returns whether the image is shared.
   */
  public boolean isDuplicate()
  {
    return duplicate;
  }

  /**
   * Returns the emoticon's protocol.
   */
  public String getProtocol()
  { return protocol; }

}
