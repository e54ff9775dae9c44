/*
 * Holds one emoticon file's bytes and timestamp and decodes them once, in the constructor: GIF
 * data becomes a GIFIcon, other data goes to Skin.findImage.
 */
package qnext.services.emoticon;

import com.zalrelix.skin.Skin;
import com.zalrelix.utility.GIFIcon;

import javax.swing.Icon;

/**
 * Contains only icon data.
 */
public final class EmoticonImage
{
  private Icon icon = null;
  private byte[] data;
  private long time;

  protected EmoticonImage(byte[] data, long time)
  {
    this.data = data;
    this.time = time;
    icon = GIFIcon.isGIF(data) ? new GIFIcon(data) : Skin.findImage(data);
  }

  public Icon getIcon()
  { return icon; }
  
  public byte[] getData()
  { return data; }

  public long getTime()
  { return time; }
}
