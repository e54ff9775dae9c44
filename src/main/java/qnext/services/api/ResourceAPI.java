package qnext.services.api;

import com.zalrelix.skin.Skin;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.ImageIcon;

import qnext.client.JarClassLoader;
import qnext.client.zone.ZoneLoader;

/**
 * The resource API interface, used for gaining access to resources in the jar
 * file the service is running out of.
 */
public final class ResourceAPI {
  // ----------------------------------------------------------------
  // Determines which class loader loaded the class
  // ----------------------------------------------------------------

  public static boolean isExternalLoader(Class clazz) {
    // A class from the bootstrap loader has a null loader, which gives false here and in
    // isServiceLoader.
    return (clazz.getClassLoader() instanceof ZoneLoader.ZoneClassLoader);
  }

  public static boolean isServiceLoader(Class clazz) {
    return (clazz.getClassLoader() instanceof JarClassLoader);
  }

  // ----------------------------------------------------------------
  // Function that will allow the client to create an image icon
  // Based off a byte array containing the actual image data.
  // ----------------------------------------------------------------

  private static ImageIcon findImageFromBytes(final byte bytes[]) {
    // doPrivileged lets the image be built with this class's permissions rather than those of the
    // service code further up the stack.
    return (ImageIcon)AccessController.doPrivileged(new PrivilegedAction() {
      public ImageIcon run() {
        return Skin.findImage(bytes);
      }
    });
  }

  // ----------------------------------------------------------------
  // Function that will allow the client to create an image icon
  // Based off a URL pointer to the actual image file.
  // ----------------------------------------------------------------

  private static ImageIcon loadImageFromUrl(final URL url) {
    // This works the same way as above, for images read from a URL.
    return (ImageIcon)AccessController.doPrivileged(new PrivilegedAction() {
      public ImageIcon run() {
        return new ImageIcon(url);
      }
    });
  }

  // ----------------------------------------------------------------
  // Load resources depending on the class loader for the service
  // ----------------------------------------------------------------

  /**
   * Helper function that we can use to load images.
   * 
   * @param clazz
   *          The interface we are getting the image for
   * @param name
   *          The real name of the image
   */
  public static ImageIcon getImageIcon(Class clazz, String name) {
    // Load the data for external images
    if (isExternalLoader(clazz)) {
      // The lookup order is external loader, then service loader, then class path. A step that
      // yields no data falls through to the next, and null comes back only when all three fail.
      byte data[] = getExternalResource(clazz, name);
      if (data != null) {
        return findImageFromBytes(data);
      }
    }

    // Load the data for local images
    if (isServiceLoader(clazz)) {
      byte data[] = getServiceResource(clazz, name);
      if (data != null) {
        return findImageFromBytes(data);
      }
    }

    // If we get here then it's a classpath image.
    URL url = clazz.getResource(name);
    if (url != null) {
      return loadImageFromUrl(url);
    }

    // Return a null icon..
    return null;
  }

  /**
   * Assumes that we are indeed running in a JAR and that we are loading
   * something out of the JAR.
   * 
   * @param clazz
   *          The class which we will use to retrieve the class loader from
   * @param name
   *          The actual name of the resource to load
   * @param classPath
   *          The path appended to the class's package path
   */
  public static byte[] getServiceResource(Class clazz, String name, String classPath) {
    // Classes not loaded by a JarClassLoader always get null.
    if (isServiceLoader(clazz)) {
      // Note that the package path name will always point to
      // the main zone object class. We will therefore have to
      // modify our base class path to make sure the resources
      // directory is searched for all other resources.

      String objName = clazz.getName().replace('.', '/');
      // The path is the class's package path plus classPath plus name. For example, class a.b.Main
      // with "/wwwroot" and "x.png" gives a/b/wwwroot/x.png. A class without a package has no '/',
      // so substring throws here, outside the try.
      objName = objName.substring(0, objName.lastIndexOf('/')) + classPath + "/" + name;

      JarClassLoader loader = (JarClassLoader)clazz.getClassLoader();
      try {
        // Any failure in the loader gives null, the same as a missing resource.
        return loader.getResource(objName, false);
      } catch (Exception ex) {
        // End of routine
      }
    }
    return null;
  }

  /**
   * Assumes that we are indeed running in a JAR and that we are loading
   * something out of the JAR. Defaults the package to the calling package for
   * the class.
   */
  public static byte[] getServiceResource(Class clazz, String name) {
    return getServiceResource(clazz, name, "");
  }

  /**
   * Determines the last modified date of the specified resource. Returns -1 if
   * the date cannot be determined or if the resource does not exist.
   */
  public static long getServiceResourceTime(Class clazz, String name, String classPath) {
    if (isServiceLoader(clazz)) {
      // Note that the package path name will always point to
      // the main zone object class. We will therefore have to
      // modify our base class path to make sure the resources
      // directory is searched for all other resources.

      String objName = clazz.getName().replace('.', '/');
      objName = objName.substring(0, objName.lastIndexOf('/')) + classPath + "/" + name;

      JarClassLoader loader = (JarClassLoader)clazz.getClassLoader();
      try {
        // Any loader failure gives -1, the same as an absent resource.
        return loader.getResourceTime(objName, false);
      } catch (Exception ex) {
      }
    }
    return -1;
  }

  /**
   * Determines the last modified date of the specified resource. Defaults the
   * package to the calling package for the class.
   */
  public static long getServiceResourceTime(Class clazz, String name) {
    return getServiceResourceTime(clazz, name, "");
  }

  /**
   * Loads a resource through the external zone class loader.
   * 
   * @param clazz
   *          The class which we will use to retrieve the class loader from
   * @param name
   *          The actual name of the resource to load
   */
  public static byte[] getExternalResource(Class clazz, String name) {
    if (isExternalLoader(clazz)) {
      // We will retrieve the data from the class loader.
      ZoneLoader.ZoneClassLoader loader = (ZoneLoader.ZoneClassLoader)clazz.getClassLoader();
      try {
        // Loader failures give null, the same as a missing resource.
        return loader.loadResource(name);
      } catch (Exception ex) {
        // End of routine
      }
    }
    return null;
  }

  /**
   * Retrieves the data associated with a given service, using whichever class
   * loader created the calling class.
   * 
   * @param clazz
   *          The calling class, allowing us to check which class loader created
   *          this object
   * @param name
   *          The name of the resource to retrieve
   * @return a byte array containing the data associated with the service
   */
  public static byte[] findServiceResource(Class clazz, String name) {
    // Unlike getImageIcon, there is no class path fallback; classes from other loaders get null.
    if (isExternalLoader(clazz)) {
      return getExternalResource(clazz, name);
    } else if (isServiceLoader(clazz)) {
      return getServiceResource(clazz, name);
    }
    return null;
  }

  /**
   * Reads a resource from the service's wwwroot folder into a string.
   * 
   * @param clazz
   *          The class whose class loader holds the resource
   * @param fileName
   *          The name of the file to read
   * @return a string object containing the entire resource, or NULL if it
   *         cannot be read
   */
  public static String readHTML(Class clazz, String fileName) {
    // Looks in the wwwroot folder under the class's package.
    byte data[] = getServiceResource(clazz, fileName, "/wwwroot");
    if (data != null) {
      try {
        // No charset is given, so the bytes are decoded with the platform default encoding.
        InputStreamReader is = new InputStreamReader(new ByteArrayInputStream(data));
        StringBuffer buffer = new StringBuffer(2048);
        char buf[] = new char[2048];

        while (true) {
          // read returns -1 only at the end of the data. The 2048-char buffer is a chunk size, not
          // a limit.
          int result = is.read(buf);
          if (result < 0) {
            break;
          }
          buffer.append(buf, 0, result);
        }
        is.close();
        return buffer.toString();
      } catch (Exception ex) {
        // Decode failures are printed and null is returned, the same as for a missing file.
        ex.printStackTrace();
      }
    }
    return null;
  }
} // end ResourceAPI
