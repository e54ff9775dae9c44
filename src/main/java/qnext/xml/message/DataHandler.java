package qnext.xml.message;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import qnext.xml.redirect.core.Request;

/**
 *  DATA element handler
 *  <p>
 *  Uses as base class for empty data messages
 *  </p>
 */
abstract class DataHandler extends SimpleHandlerBase
{
  /**
   * Tag table
   */
  private static final String[][] DATA_TAGS =
  {
    { "DATA", "DATA" }
  };

  /**
   *  Data tag index
   */
  private final static int dataIndex =0;  
  /**
   *  Creates new handler
   */
  protected DataHandler(int version, Request request)
  {
    // The table has a single row, so index 0 is the DATA main tag.
    super(DATA_TAGS, version, dataIndex, request);    
  }
  
  /**
   * Empty data messages have no attributes or children, so the read methods do nothing.
   */
  protected void readAttributes(Attributes attributes) throws XmlParseException, SAXException
  {
  }
  
  /**
   * Processes child element
   * @param element Element
   */
  public void readElement(Element element) throws XmlParseException
  {
  }
  
  /**
   * Processes child nodes of element
   * @param dataElement Element
   */
  public void readChildren(Element dataElement) throws XmlFormatException
  {
  }

  /**
   * Writes data element to XML stream
   * @param writer XML writer
   */
  public void writeTo(XmlWriter writer) throws XmlFormatException, SAXException
  {
    // Always writes an empty DATA element, with no attributes or content.
    writer.writeEmptyElement(getMainTag());    
  }  
}
