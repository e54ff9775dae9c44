package qnext.services.emoticon;

import com.zalrelix.skin.Skin;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Tracks emoticons
 */
public final class EmoticonManager implements Comparator
{
  /**
   * Style names are PREFIX, protocol, a dot, then the tag. Example: protocol MSN and tag :) give
   * Emoticon.MSN.:).
   */
  private static final String PREFIX = "Emoticon.";
  /**
   * The one character inserted in place of a selected emoticon. It is displayed as the icon
   * through its style.
   */
  public static final char PLACEHOLDER = '#';
  public static final String STYLE_DYNAMIC = "dynamic";

  /**
   * When this is two characters, each CR in getText() is treated as absent from the document by
   * convertTextToEmoticons.
   */
  public static final String terminator = System.getProperty("line.separator");
  private final List emoticons = new ArrayList();
  private Color focusColor;
  private EmoticonMenu menu = new EmoticonMenu();
  /**
   * Maps each loaded key to its emoticon list. A key present here is not loaded again by add.
   */
  private Hashtable lists = new Hashtable();


  ////////////////////////////////////////////////////////////////
  //
  // Constructor
  //
  ////////////////////////////////////////////////////////////////


  /**
   * Constructor
   */
  public EmoticonManager(Color c)
  { focusColor = c; }


  ////////////////////////////////////////////////////////////////
  //
  // Control
  //
  ////////////////////////////////////////////////////////////////


  /**
   * Loads the emoticons from the given folder unless they are
   * already loaded.
   */
  public void add(String key)
  {
    // A key whose load found nothing still maps to an empty list, so it is not retried.
    if (lists.get(key) != null)
      return;
    List list = (new EmoticonLoader()).loadEmoticons(key);
    synchronized(emoticons)
    {
      lists.put(key, list);
      emoticons.addAll(list);
    }
    // The menu is rebuilt after every change so its grids match the current set.
    menu.refresh(this);
  }
  
  /* 
   * Removes the set of emoticons loaded under the given key
   */
  public void remove(String key)
  {
    Skin.validateThread();
    List list = (List)lists.get(key);
    if(list == null) 
    	return;
    	
    synchronized(emoticons)
    {
      // Emoticon defines no equals, so each removal takes the first entry that is the same object.
      for(int i = 0; i < list.size(); i ++)
		    emoticons.remove(
              list.get(i));
      lists.remove(key);
    }
    
    menu.refresh(this);
  }

  /**
   * Returns the context menu.
   */
  public EmoticonMenu getEmoticonMenu()
  { return menu; }


  ////////////////////////////////////////////////////////////////
  //
  // Access
  //
  ////////////////////////////////////////////////////////////////


  /**
   * Returns the number of emoticons in the manager.
   */
  public int size()
  { return emoticons.size(); }

  /**
   * Returns the focus color used to highlight borders in emoticon grids.
   */
  public Color getFocusColor()
  {
    return focusColor;
  }

  /**
   * Returns the emoticon associated with the specific index.
   */
  public Emoticon get(int i)
  { return (Emoticon)emoticons.get(i); }

  /**
   * Compare two emoticons by their tag lengths.
   */
  public int compare(Emoticon e1, Emoticon e2)
  { return e2.getTag().length() - e1.getTag().length(); }

  /**
   * Returns all of the emoticons as an array.
   */
  public Object[] toArray()
  { return emoticons.toArray(); }

  /**
   * Returns the emoticons filtered by protocol as an array.
   */
  public Emoticon[] toArray(String protocol)
  {
    Emoticon[] dest;
    synchronized(emoticons)
    {
      List temp = new ArrayList();
      for(int i = 0; i < emoticons.size(); i ++)
        if(((Emoticon)emoticons.get(i)).getProtocol().equals(protocol))
          temp.add(emoticons.get(i));
      dest = new Emoticon[temp.size()];
      temp.toArray(dest);
    }
    return(dest);
  }

  /**
   * Returns the non-duplicate emoticons filtered by protocol as an array.
   */
  public Object[] toUniqueArray(String protocol)
  {
    Object[] objects;
    synchronized(emoticons)
    {
      List temp = new ArrayList();
      for(int i = 0; i < emoticons.size(); i ++)
        if(((Emoticon)emoticons.get(i)).getProtocol().equals(protocol)
            && !((Emoticon)emoticons.get(i)).isDuplicate())
          temp.add(emoticons.get(i));
      objects = temp.toArray();
    }
    return(objects);
  }

  /**
   * Replaces emoticon tags from the given position onwards with the
   * protocol's emoticon styles. Only text with a dynamic style is
   * converted.
   */
  public void convertTextToEmoticons(String protocol, JTextPane pane, int pos)
  {
    Skin.validateThread();

    String skip = terminator;
    String data = pane.getText();
    String sub = data.substring(pos);
    // pos indexes getText(), not the document. This counts the CR characters passed so far, and
    // the string index minus this count is the document offset. Example: in "a\r\nb", b is string
    // index 3 but document offset 2.
    int ignoreMe = 0;

    // Account for CR LF terminator pairs
    //
    if (skip.length() == 2)
      for(int i = 0; i < pos; i++)
        if(data.charAt(i) == '\r')
          ignoreMe++;

    // Take pos to the end of the data
    //
    StyledDocument doc = (StyledDocument) pane.getDocument();
    StringBuffer text = new StringBuffer(sub);
    Emoticon[] emotArray;

    emotArray = toArray(protocol);
    // Longest first, so the first tag that matches in the inner loop is the longest one.
    Arrays.sort(emotArray, this);

    // Convert the tags to potential emoticons
    //
    for(int i = 0; i < text.length(); i ++)
    {
      // Check to see if this is the terminator, if it is, skip it
      if((skip.length() == 2) && (text.charAt(i) == '\r'))
      {
        ignoreMe++;
        continue;
      }

      Element elem = doc.getCharacterElement(pos+i-ignoreMe);
      AttributeSet set = elem.getAttributes();
      // Only characters with a style named "dynamic..." are converted. A typed PLACEHOLDER, or
      // text already given an emoticon style, has another name and is left alone.
      String name = (String)set.getAttribute(AttributeSet.NameAttribute);

      // Do not assume it is an emoticon because of PLACEHOLDER character!
      if(!name.startsWith(STYLE_DYNAMIC)) 
        continue;

      for(int j = 0; j < emotArray.length; j ++)
      {
        Emoticon emot = emotArray[j];
        int len = emot.getTag().length();

        // Should we replace with emoticon?
        if((text.length() - i) < len)
          continue;
        // The tag must fit in the rest of the text and match exactly at i.
        if(!text.substring(i, i + len).equals(emot.getTag()))
          continue;
        if(!protocol.equals(emot.getProtocol()))
          continue;

        // Apply the attributes to the text
        //
        doc.setCharacterAttributes(pos + i - ignoreMe, len,
          pane.getStyle(getStyleName(emot)), true);

        // Move i to the end of this tag
        i += (len - 1);
        // With i moved to the tag's last character, scanning resumes just past it, so matches
        // never overlap. Because replace is true, the converted run loses its dynamic name and is
        // not converted again.
        break;
      }
    }
  }

  /**
   * Returns the attribute prefix for the specified protocol.
   */
  public static String getPrefix(String protocol)
  { return PREFIX + protocol + "."; }

  /**
   * Returns the protocol dependent style name.
   */
  protected String getStyleName(Emoticon e)
  { return getPrefix(e.getProtocol()) + e.getTag(); }

  /**
   * Adds the emoticons to the given document as character styles.
   */
  public void initializePaneStyles(String protocol, JTextPane pane)
  {
    Skin.validateThread();

    Style style;
    StyledDocument doc;
    Emoticon[] emotArray;
    Emoticon itr;

    doc = (StyledDocument) pane.getDocument();
    emotArray = toArray(protocol);
    Arrays.sort(emotArray, this);

    synchronized(emoticons)
    {
      for(int i = 0; i < emotArray.length; i ++)
      {
        itr = emotArray[i];
        if(!itr.getProtocol().equals(protocol))
          continue;
        // The icon attribute makes a character in this style display as the emoticon's icon.
        style = doc.addStyle(getStyleName(itr), null);
        StyleConstants.setIcon(style, itr.getIcon());
      }
    }
  }


  ////////////////////////////////////////////////////////////////
  //
  // Comparator
  //
  ////////////////////////////////////////////////////////////////


  public int compare(Object o1, Object o2)
  { return compare((Emoticon)o1, (Emoticon)o2); }

}
