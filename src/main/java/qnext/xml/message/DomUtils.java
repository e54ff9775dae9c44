package qnext.xml.message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Various XMl DOM utilities
 */
public final class DomUtils
{
  /**
   *  DOM Factory
   */
  private static DocumentBuilderFactory factory;

  /**
   *  XML DocumentBuilder object
   */
  private static DocumentBuilder builder;

  /**
   * Synchronization object
   */
  private static final Object lock =new Object();

  /**
   * Private Ctor
   */
  private DomUtils()
  {
  }
  
  /**
   * Parses XML from byte buffer
   * @param bytes Message
   * @return Document
   */
  public static Document parseDocument(byte[] bytes) throws XmlParseException
  {
    // Byte input defaults to UTF-8, the charset XmlDomCodec also uses for encoding.
    return parseDocument(bytes, "UTF-8");
  }

  /**
   * Parses XML from byte buffer
   * @param bytes Message
   * @param charset Character set
   * @return Document
   */
  public static Document parseDocument(byte[] bytes, String charset) throws XmlParseException
  {
    // Null or empty input is rejected before a reader is created.
    if((null ==bytes) || (0 ==bytes.length))
    {
      throw new XmlParseException("Illegal bytes passed");
    }

    // Create reader for specified code page
    Reader reader =XmlValueCodec.createReader(bytes, charset);

    return parseReader(reader);
  }

  /**
   * Parses XML from string
   * @param xml XML
   * @return Document
   */
  public static Document parseDocument(String xml) throws XmlParseException
  {
    // A null or empty string is rejected before parsing.
    if((null ==xml) || (0 ==xml.length()))
    {
      throw new XmlParseException("Illegal XML string passed");
    }

    // Create reader for specified XML string
    return parseReader(new StringReader(xml));
  }

  /**
   * Parses XML from file
   * @param file Source file
   * @return Document
   */
  public static Document parseFile(File file) throws XmlParseException
  {
    // FileReader decodes with the platform default charset, unlike the byte overload, which
    // defaults to UTF-8.
    try
    {
      // Create reader for the specified file
      return parseReader(new FileReader(file));
    }
    catch(FileNotFoundException e)
    {
      // Only a file that cannot be opened maps here; parse errors come from parseReader.
      throw new XmlParseException("Illegal file passed");
    }
  }

  /**
   * Parses generic reader into document
   * @param reader Reader
   * @return XML DOM
   */
  private static Document parseReader(Reader reader) throws XmlParseException
  {
    try
    {
      DocumentBuilder docBuilder;

      // Configure document builder
      synchronized(lock)
      {
        // The factory is created once, lazily, under the lock and then shared.
        if(null ==factory)
        {
          DocumentBuilderFactory newFactory =DocumentBuilderFactory.newInstance();

          // Do not resolve external entities of parsed documents
          newFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
          newFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

          factory =newFactory;
        }

        // newDocumentBuilder is called under the lock because the factory is shared. Each call
        // gets its own DocumentBuilder, since a builder is not thread-safe.
        docBuilder =factory.newDocumentBuilder();
      }

      // Parsing runs outside the lock so concurrent parses do not block each other.
      return docBuilder.parse(new InputSource(reader));
    }
    catch(Throwable e)
    {
      // Any Throwable, including runtime errors, reaches callers only as XmlParseException.
      throw new XmlParseException(e);
    }
    finally
    {
      try
      {
        // The reader is closed on every path. A close failure is only printed, so it cannot
        // replace the result or the parse exception.
        reader.close();
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
  }


  /**
   *  Creates Document
   *  @param root Root element name
   *  @return Root element of the new document
   */
  public static Element newDocument(String root)
  {
    try
    {
      Document document;

      synchronized(lock)
      {
        if(builder ==null)
        {
          builder =DocumentBuilderFactory.newInstance().newDocumentBuilder();
        }

        // Each call creates a new Document; only the builder is reused.
        document =builder.newDocument();
      }

      Element rootElement =document.createElement(root);
      // The root is attached so the returned element's getOwnerDocument gives the new document.
      document.appendChild(rootElement);

      return rootElement;
    }
    catch(javax.xml.parsers.ParserConfigurationException e)
    {
      e.printStackTrace();
      // Callers get null when the builder cannot be configured.
      return null;
    }
  }

  /**
   * Generates byte buffer for the specified node
   * @param node Node
   * @return Bytes
   */
  public static byte[] serialize(Node node) throws XmlFormatException
  {
    // Defaults to UTF-8 to match parseDocument(byte[]).
    return serialize(node, "UTF-8");
  }

  /**
   * Generates byte buffer for the specified node
   * @param node Node
   * @param charsetName Character set name
   * @return Bytes
   */
  public static byte[] serialize(Node node, String charsetName) throws XmlFormatException
  {
    ByteArrayOutputStream baos =new ByteArrayOutputStream();

    try
    {
      // Retrieve a writer
      OutputStreamWriter writer =null;

      // Create writer for specified character set
      if(null !=charsetName)
      {
        writer =new OutputStreamWriter(baos, charsetName);
      }
      // Create writer for default character set
      else
      {
        // A null charsetName uses the platform default charset.
        writer =new OutputStreamWriter(baos);
      }

      // The static indent flag is read at call time, so setIndent changes every later call.
      transform(node, new StreamResult(writer), indent);

      // Return generated byte buffer
      return baos.toByteArray();
    }
    catch(java.io.UnsupportedEncodingException e)
    {
      // Rethrow as format exception
      e.printStackTrace();
      throw new XmlFormatException(e);
    }
  }

  /**
   * Transforms specified node to result
   * @param node Node
   * @param result Result
   * @param indent Indent turned on
   */
  private static void transform(Node node, StreamResult result, boolean indent) throws XmlFormatException
  {
    try
    {
      // A new factory and transformer are created on every call.
      TransformerFactory tranFactory =TransformerFactory.newInstance();
      Transformer transformer =null;

      // Both settings request 3-space indentation; which one takes effect depends on the
      // TransformerFactory implementation. Indented output keeps the XML declaration.
      if(true ==indent)
      {
        tranFactory.setAttribute("indent-number", new Integer(3));
        transformer =tranFactory.newTransformer();
        transformer.setOutputProperty("indent", "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "3");
      }
      else
      {
        transformer =tranFactory.newTransformer();
        // Compact output omits the XML declaration.
        transformer.setOutputProperty("omit-xml-declaration", "yes");
      }

      // Perform transformation
      transformer.transform(new DOMSource(node), result);
    }
    catch(Exception e)
    {
      // Rethrow as format exception
      e.printStackTrace();
      throw new XmlFormatException(e);
    }
  }

  /**
   * Appends new element to specified parent node
   * @param doc Document for new element
   * @param parent Parent node
   * @param tag Tag name
   * @param value Value
   * @return Setted field
   */
  public static Element appendElement(Document doc,
                                      Node parent,
                                      String tag,
                                      Object value)
  {
    // With doc null, parent must belong to a document. For a Document node, getOwnerDocument
    // returns null, and createElement then throws NullPointerException.
    if(null ==doc)
    {
      doc =parent.getOwnerDocument();
    }

    Element ret =doc.createElement(tag);
    parent.appendChild(ret);

    // A null value gives an empty element; anything else is written as value.toString().
    if(null !=value)
    {
      ret.appendChild(doc.createTextNode(value.toString()));
    }

    return ret;
  }

  /**
   * Appends new element to specified parent node
   * @param parent Parent node
   * @param tag Tag name
   * @param value Value
   * @return Setted field
   */
  public static Element appendElement(Node parent, String tag, Object value)
  {
    return appendElement(null, parent, tag, value);
  }

  /**
   * Appends new empty element to specified parent node
   * @param parent Parent node
   * @param tag Tag name
   * @return Setted field
   */
  public static Element appendElement(Node parent, String tag)
  {
    return appendElement(parent, tag, null);
  }

  /**
   * Sets object attribute
   * @param element Target element
   * @param name Attribute name
   * @param value Attribute value
   */
  private static void setAttributeValue(Element element, String name, Object value)
  {
    // Set string attribute
    if(null !=value)
    {
      // A null value leaves the attribute absent instead of writing the text "null".
      element.setAttribute(name, value.toString());
    }
  }

  /**
   * Adds string attribute
   * @param element Target element
   * @param name Attribute name
   * @param value Attribute value
   */
  public static void setAttribute(Element element, String name, String value)
  {
    setAttributeValue(element, name, value);
  }

  /**
   * Adds boolean attribute
   * @param element Target element
   * @param name Attribute name
   * @param value Attribute value
   */
  public static void setBooleanAttribute(Element element, String name, Boolean value)
  {
    setAttributeValue(element, name, value);
  }

  /**
   * Adds decimal value to attributes set
   * @param element Source element
   * @param name Attribute name
   * @param value Value
   */
  public static void setIntegerAttribute(Element element, String name, Integer value)
  {
    setAttributeValue(element, name, value);
  }

  /**
   * Adds bytes value attribute
   * @param element Source element
   * @param name Attribute name
   * @param value Value
   */
  public static void setBytesAttribute(Element element, String name, byte[] value)
  {
    // Bytes are stored as a hex string; getBytesAttribute reverses this.
    if(null !=value)
    {
      // Set bytes value
      element.setAttribute(name, XmlValueCodec.toHexString(value));
    }
  }

  /**
   * Adds date attribute
   * @param element Source element
   * @param name Attribute name
   * @param value Value
   */
  public static void setDateAttribute(Element element, String name, Date value)
  {
    if(null !=value)
    {
      // Set date value
      element.setAttribute(name, XmlValueCodec.formatDate(value));
    }
  }

  /**
   * Appends text node to the end of specified element
   * @param element Target element
   * @param value Text value
   */
  private static void appendText(Element element, Object value)
  {
    // Check value is not null
    if(null !=value)
    {
      // Append text to specified element
      element.appendChild(element.getOwnerDocument().createTextNode(value.toString()));
    }
  }

  /**
   * Appends text node to the end of specified element
   * @param element Result element
   * @param value Text value
   */
  public static void appendText(Element element, String value)
  {
    appendText(element, (Object)value);
  }

  /**
   * Appends text node to the end of specified element
   * @param element Result element
   * @param value Text value
   */
  public static void appendText(Element element, Boolean value)
  {
    appendText(element, (Object)value);
  }

  /**
   * Appends text node to the end of specified element
   * @param element Result element
   * @param value Text value
   */
  public static void appendText(Element element, Integer value)
  {
    appendText(element, (Object)value);
  }

  /**
   * Retrieves value of an Attribute
   * @param set Attribute set
   * @param name Tag name
   * @return RAW string or null if no item
   */
  public static String getAttributeValue(NamedNodeMap set,
    String name)
  {
    // Retrieve tag
    Node node =set.getNamedItem(name);

    // A missing attribute and a null node value both give null.
    if(null !=node)
    {
      // Return attribute value
      String rawString =node.getNodeValue();

      // Check retrieved value
      if(null !=rawString)
      {
        // Return retrieved value
        return rawString;
      }
    }

    // Return null
    return null;
  }

  /**
   * Retrieves object attribute
   * @param set Attribute set
   * @param name Tag name
   * @return Object or null if no att.
   */
  public static Boolean getBooleanAttribute(NamedNodeMap set, String name) throws XmlParseException
  {
    // Retrieve raw value
    String rawString =getAttributeValue(set, name);

    // Check retrieved value
    if(null !=rawString)
    {
      // Retrieve object
      return XmlValueCodec.parseBoolean(rawString);
    }
    else
    {
      // Return null
      return null;
    }
  }

  /**
   * Retrieves object attribute
   * @param set Attribute set
   * @param name Tag name
   * @return Object or null if no att.
   */
  public static Integer getIntegerAttribute(NamedNodeMap set, String name) throws XmlParseException
  {
    // Retrieve raw value
    String rawString =getAttributeValue(set, name);

    // Check retrieved value
    if(null !=rawString)
    {
      // Retrieve object
      return XmlValueCodec.parseInteger(rawString);
    }
    else
    {
      // Return null
      return null;
    }
  }

  /**
   *  Returns integer value from set
   *  @param node Attributes set
   *  @param name Attribute name
   *  @param defVal Default value
   *  @return Integer value or default value
   */
  public static int getIntAttribute(NamedNodeMap node, String name, int defVal) throws XmlParseException
  {
    // Passes null when the attribute is absent; parseIntOrDefault then decides whether defVal is
    // returned.
    String value =getAttributeValue(node, name);
    return XmlValueCodec.parseIntOrDefault(value, defVal);
  }

  /**
   * Retrieves object attribute
   * @param set Attributes set
   * @param name Tag name
   * @return Object or null if no att.
   */
  public static byte[] getBytesAttribute(NamedNodeMap set, String name)
  {
    // Retrieve raw value
    String rawString =getAttributeValue(set, name);

    // Check retrieved value
    if(null !=rawString)
    {
      // Retrieve object
      return XmlValueCodec.decodeHexString(rawString);
    }
    else
    {
      // Return null
      return null;
    }
  }

  /**
   * Retrieves object attribute
   * @param set Attribute set
   * @param name Tag name
   * @return Object or null if no att.
   */
  public static Date getDateAttribute(NamedNodeMap set, String name) throws XmlParseException
  {
    // Retrieve raw value
    String rawString =getAttributeValue(set, name);

    // Check retrieved value
    if(null !=rawString)
    {
      // Retrieve object
      return XmlValueCodec.parseDate(rawString);
    }
    else
    {
      // Return null
      return null;
    }
  }

  /**
   * Returns text value of element
   * @param element Element
   * @return String or null if there is no text
   */
  public static String getTextContent(Node element)
  {
    // Only the first child is read, and only if it is a text node. For <A><!--x-->5</A> the result
    // is null; text split across several nodes yields only the first part.
    String content =null;

    if(null !=element)
    {
      // Retrieve first child
      Node node =element.getFirstChild();

      // Check node retrieved and this node is text
      if(null !=node)
      {
        if(Node.TEXT_NODE ==node.getNodeType())
        {
          // Check value exists
          content =node.getNodeValue();
        }
      }
    }

    // Return string
    return content;
  }

  /**
   * Retrieves boolean value from specified node
   * @param element Node
   * @return Boolean value or null if no text
   */
  public static Boolean getBooleanValue(Node element) throws XmlParseException
  {
    // Get string content
    String content =DomUtils.getTextContent(element);

    // Check content retrieved
    if(null !=content)
    {
      // Missing text gives null, not false.
      return XmlValueCodec.parseBoolean(content);
    }
    else
    {
      return null;
    }
  }

  /**
   * Retrieves integer value from specified field
   * @param element Parent element
   * @return Integer value or null if no such tag
   */
  public static Integer getIntegerValue(Node element) throws XmlParseException
  {
    // Get string content
    String content =DomUtils.getTextContent(element);

    // Check content retrieved
    if(null !=content)
    {
      // Missing text gives null, not 0.
      return XmlValueCodec.parseInteger(content);
    }
    else
    {
      return null;
    }
  }

  /**
   * Retrieves bytes value from specified field
   * @param element Parent element
   * @return Bytes value or null if no such tag
   */
  public static byte[] getBytesValue(Node element)
  {
    // Get string content
    String content =DomUtils.getTextContent(element);

    // Check content retrieved
    if(null !=content)
    {
      return XmlValueCodec.decodeHexString(content);
    }
    else
    {
      return null;
    }
  }

  /**
   * Retrieves Date value from specified field
   * @param element Parent element
   * @return Date value or null if no such tag
   */
  public static Date getDateValue(Node element) throws XmlParseException
  {
    // Get string content
    String content =DomUtils.getTextContent(element);

    // Check content retrieved
    if(null !=content)
    {
      return XmlValueCodec.parseDate(content);
    }
    else
    {
      return null;
    }
  }

  /**
   * Retrieves string list from specified field
   * @param parent Parent element
   * @param listTag List tag
   * @param itemTag Item tag
   * @return Collection of Strings or null if no such list
   */
  static Collection getStringList(Element parent, String listTag, String itemTag) throws XmlParseException
  {
    // Items are kept as raw strings; items without text are dropped.
    return getList(parent, listTag, itemTag, String.class);
  }

  /**
   * Stores list in XMl attributes
   * @param parent Parent element
   * @param listTag List tag
   * @param itemTag Item tag
   * @param list List
   */
  static void setStringList(Element parent, String listTag, String itemTag, Collection list)
  {
    setList(parent, listTag, itemTag, list);
  }

  /**
   * Retrieves integer list from specified element
   * @param parent Parent element
   * @param listTag List tag
   * @param itemTag Item tag
   * @return Collection of Integers or null if no such list
   */
  static Collection getIntegerList(Element parent, String listTag, String itemTag) throws XmlParseException
  {
    // Item text is parsed to Integer; items without text are dropped.
    return getList(parent, listTag, itemTag, Integer.class);
  }

  /**
   * Stores list in XMl attributes
   * @param parent Parent element
   * @param listTag List tag
   * @param itemTag Item tag
   * @param list List
   */
  static void setIntegerList(Element parent,
    String listTag,
    String itemTag,
    Collection list)
  {
    setList(parent, listTag, itemTag, list);
  }

  /**
   * Returns list of objects from element
   * @param parent Parent element
   * @param listTag List tag name
   * @param itemTag Item tag name
   * @param itemClass Class to be instantiated
   * @return Collection of items
   */
  private static Collection getList(Element parent,
    String listTag,
    String itemTag,
    Class itemClass)
    throws XmlParseException
  {
    // Retruned collection
    Collection collection =null;

    // Retrieve list 
    NodeList list =parent.getElementsByTagName(listTag);

    // Check list tag is present
    if(1 ==list.getLength())
    {
      // Create collection
      collection =new LinkedList();

      // Retrieve item nodes list
      list =((Element)list.item(0)).getElementsByTagName(itemTag);

      // For all items do
      for(int i =0; i <list.getLength(); i++)
      {
        // Get node text content
        Object item =DomUtils.getTextContent(list.item(i));

        // Check we retrieved value
        if(null !=item)
        {
          // Translate if integer
          if(itemClass ==Integer.class)
          {
            // Only Integer gets a conversion. For any other itemClass the raw String must already
            // be an instance, or cast throws ClassCastException.
            item =XmlValueCodec.parseInteger((String)item);
          }

          // Translate returned item to right the type
          item =itemClass.cast(item);

          // Add item to list
          collection.add(item);
        }
      }
    }

    // Null when listTag is absent or appears more than once among all descendants, e.g. two <UIDS>
    // anywhere under parent. Empty when the list tag is present with no text items.
    return collection;
  }

  /**
   *  Stores simple data types lists into xml
   *  @param parent Parent element
   *  @param listTag Container tag
   *  @param itemTag Item tag
   */
  private static void setList(Element parent,
    String listTag, String itemTag,
    Collection coll)
  {
    // A null collection writes nothing, so getList reads it back as null. An empty one writes an
    // empty list tag and reads back as an empty list. Null items are skipped.
    if(null !=coll)
    {
      // Insert List tag
      parent =DomUtils.appendElement(parent, listTag);

      // For all item inserting it
      for(Iterator ltr =coll.iterator(); ltr.hasNext();)
      {
        Object item =ltr.next();

        if(null !=item)
        {
          DomUtils.appendElement(parent, itemTag, item);
        }
      }
    }
  }

  /**
   *  Indent mark
   */
  private static boolean indent =false;

  /**
   *  Turns or turns off pretty print
   *  @param flag Pretty print specifier
   */
  public static void setIndent(boolean flag)
  {
    // Process-wide: affects every later serialize call.
    indent =flag;
  }

  /**
   * Transforms collection to list
   * @param c Collection
   * @return List or null
   */
  public static List toList(Collection c)
  {
    // A List is returned as the same instance, so changes are shared with the caller. Any other
    // collection is copied into a new LinkedList, and null stays null.
    List list;

    // Check collection implements list
    if(c instanceof List)
    {
      // Perform cast
      list =(List)c;
    }
    else
    {
      // Check collection exists
      if(null !=c)
      {
        // Create the same items
        list =new LinkedList(c);
      }
      else
      {
        list =null;
      }
    }

    return list;
  }


}
