package qnext.client.user;

import com.zalrelix.sax.Utility;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import qnext.client.server.QnextServer;

/**
 * This class implements the user's emoticon set, which is a collection of
 * themed emoticon sets.
 */
public final class EmoticonSet {
  // collection of emoticon set names
  private ArrayList emoticons = new ArrayList();
  // indicates if defaults are loaded
  private boolean loaded = false;

  /**
   * Indicates that the default emoticon set is already set.
   */
  public void setLoaded() {
    // Once set, loadDefaults no longer adds the default set, so a list restored from storage is
    // not extended with it.
    loaded = true;
  }
  
  /**
   * Adds an emoticon set (theme) by its resource filename, unless it is
   * already known. The known filenames are written out by writeXml.
   *
   * @param themedFileName
   * 			themed emoticon filename
   */
  public synchronized void addEmoticon(String themedFileName) {
    // Duplicate names are ignored, so each file appears at most once in the list and in the
    // written XML.
    if (!emoticons.contains(themedFileName))
      emoticons.add(themedFileName);
  }

  /**
   * Registers the named emoticon set.
   * 
   * @param server
   *          the client core instance
   * @param name
   *          the name of an installed emoticon set
   */
  public synchronized void registerEmoticon(QnextServer server, String name) {
    // Only names already in the list reach the emoticon manager; any other name is ignored. The
    // path is the install dir followed by "resources/emoticons/" and the name.
    if (emoticons.contains(name))
      server.getEmoticonManager().add(server.getInstallDir() + "resources/emoticons/" + name);
  }

  /**
   * Unregisters the named emoticon set.
   * 
   * @param server
   *          the client core instance
   * @param name
   *          the name of an installed emoticon set
   */
  public synchronized void unregisterEmoticon(QnextServer server, String name) {
    if (emoticons.contains(name)) {
      // Dropping the name first means a later registerAll or writeXml no longer includes this set.
      emoticons.remove(name);
      
      server.getEmoticonManager().remove(server.getInstallDir() + "resources/emoticons/" + name);
    }
  }

  /**
   * Set defaults for the Emoticon Set.
   */
  private void loadDefaults() {
    // set values for the emoticon set when they are never loaded
    if (!loaded) {
      // The flag is set before the add, so the default set is added at most once per instance,
      // even if it is later unregistered.
      loaded = true;
      
      addEmoticon("emoticon.jar");
    }
  }

  /**
   * Registers all emoticon sets needed for operation.
   * 
   * @param server
   *          the client core instance
   */
  protected synchronized void registerAll(QnextServer server) {
    // Setup basic values.
    loadDefaults();

    // Register each set.
    for (int i = 0; i < emoticons.size(); i++)
      registerEmoticon(server, (String) emoticons.get(i));
  }

  /**
   * Writes the list of emoticon sets.
   * 
   * @param server
   *          the client core instance
   * @param streamWriter
   *          the writer to use
   * @param indent
   *          the indent level (>= 0)
   * @throws IOException
   *           i/o error
   */
  public synchronized void writeXml(QnextServer server, OutputStreamWriter streamWriter, int indent) throws IOException {
    // Setup basic values.
    loadDefaults();

    // Write the emoticon Set.
    server.writeIndentedLine(streamWriter, indent++, "<emoticons>");
    for (int i = 0; i < emoticons.size(); i++) {
      String themedFileName = (String) emoticons.get(i);
      server.writeIndentedLine(streamWriter, indent, "<file>" + Utility.xmlEncode(themedFileName) + "</file>");
    }
    // The opening tag used the post-increment, so this restores the starting level. For indent 2,
    // the outer tags are at 2 and each file line is at 3.
    indent--;
    server.writeIndentedLine(streamWriter, indent, "</emoticons>");
  }

  // The names callers use for the members above.
  public void reset() { setLoaded(); }
  public void setFile(String themedFileName) { addEmoticon(themedFileName); }
}
