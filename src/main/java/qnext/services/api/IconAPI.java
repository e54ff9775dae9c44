/*
 * Resolves an icon for a file path. getFileIcon first checks a per-instance cache, the large one
 * when fForceLoad is set and the small one otherwise. On a miss, loadFileIcon asks the server's
 * native link for the icon of an existing file and stores the result under the filename. If that
 * yields nothing, it falls back to generic skin icons held in static fields, which every instance
 * shares.
 */
package qnext.services.api;

import com.zalrelix.skin.Skin;

import java.awt.Image;
import java.io.File;
import java.util.Hashtable;

import javax.swing.ImageIcon;

import qnext.client.server.QnextServer;

public final class IconAPI {
  private QnextServer server;

  /**
   * Generic fallback icons are looked up from the skin the first time they are needed and then
   * reused.
   */
  private static ImageIcon smallFileIcon = null;
  private static ImageIcon largeFileIcon = null;

  private static ImageIcon smallFolderIcon = null;
  private static ImageIcon largeFolderIcon = null;

  /**
   * Keyed by the filename string, so two different spellings of the same path get separate
   * entries.
   */
  private Hashtable smallIconCache = new Hashtable();
  private Hashtable largeIconCache = new Hashtable();

  public IconAPI(QnextServer server) {
    this.server = server;
  }

  public ImageIcon getFileIcon(String filename, boolean fForceLoad, boolean directory) {
    ImageIcon icon;

    if (fForceLoad) {
      icon = (ImageIcon)this.largeIconCache.get(filename);
    } else {
      icon = (ImageIcon)this.smallIconCache.get(filename);
    }
    if (icon == null) {
      icon = loadFileIcon(filename, fForceLoad, directory);
    }
    return icon;
  }

  private ImageIcon loadFileIcon(String filename, boolean fForceLoad, boolean directory) {
    if (filename != null) {
      File file = new File(filename);
      // Only paths that exist on disk are passed to the native link. If the native link returns
      // null, the generic icon is returned and nothing is cached for that filename, so the next
      // call tries again.
      if (file.exists()) {
        Image image = this.server.nativeLink.getFileIcon(filename, fForceLoad);
        if (image != null) {
          ImageIcon icon = new ImageIcon(image);
          if (fForceLoad) {
            this.largeIconCache.put(filename, icon);
          } else {
            this.smallIconCache.put(filename, icon);
          }
          return icon;
        }
      }
    }

    // The two flags pick one of four generic icons, for example fForceLoad false with directory
    // true gives the small folder image.
    if (fForceLoad == false) {
      if (directory == false) {
        if (this.smallFileIcon == null) {
          this.smallFileIcon = Skin.findImage("Image.Generic.File.Small");
        }
        return this.smallFileIcon;
      }
      if (this.smallFolderIcon == null) {
        this.smallFolderIcon = Skin.findImage("Image.Generic.Folder.Small");
      }
      return this.smallFolderIcon;
    }

    if (directory == false) {
      if (this.largeFileIcon == null) {
        this.largeFileIcon = Skin.findImage("Image.Generic.File.Large");
      }
      return this.largeFileIcon;
    }
    if (this.largeFolderIcon == null) {
      this.largeFolderIcon = Skin.findImage("Image.Generic.Folder.Large");
    }
    return this.largeFolderIcon;
  }
} // end IconAPI
