/*
 * Maps a GetUserNamesRequest onto a DATA element that carries an OEM attribute and a UIDS list of
 * UID items. The tag table pairs each name with the tag string used for it, and the handler looks
 * tags up by index.
 */
package qnext.xml.message;

import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import qnext.a.a.b.request.GetUserNamesRequest;

final class UidListHandler extends AbstractWideTableMessage
{
  /**
   * Tag table
   */
  private static final String[][] TAG_TABLE =
  {
    { "DATA", "DATA" },
    { "UID_LIST", "UIDS" },
    { "UID", "UID" },
    { "OEM", "OEM" }
  };

  /**
   *  Data element index
   */  
  private static final int DATA_INDEX =0;

  /**
   *  Uid list index
   */
  private static final int UID_LIST_INDEX =1;

  /**
   * Uid index
   */
  private static final int UID_INDEX =2;

  /**
   * Oem index
   */
  private static final int OEM_INDEX =3;

  /**
   * Creates new from message object
   */
  public UidListHandler(int version)
  {
    // The no-argument form starts from an empty request for the handler to fill.
    this(new GetUserNamesRequest(), version);
  }

  /**
   * Creates new from message object
   */
  public UidListHandler(GetUserNamesRequest ugnr, int version)
  {
    // Indexes 0, 1 and 2 select the DATA, UIDS and UID rows of TAG_TABLE as the main, list and
    // item tags.
    super(TAG_TABLE, version, DATA_INDEX, UID_LIST_INDEX, UID_INDEX, ugnr);
  }

  /**
   * Saves Attributes
   */
  protected void writeAttributes(AttributesImpl attributes) throws XmlFormatException
  {
    // Only OEM is written here as an attribute; readAttributes reads the same tag back, so the two
    // must stay in step.
    XmlHelper.addIntegerAttribute(attributes, getTag(OEM_INDEX), ((GetUserNamesRequest)get()).getOem());
  }
  
  /**
   *  Reads Attributes
   */
  
  protected void readAttributes(Attributes attributes) throws XmlParseException
  {
    // OEM
    ((GetUserNamesRequest)get()).setOem(XmlHelper.getInteger(attributes, getTag(OEM_INDEX)));
  }

  /**
   * The whole collected UID collection is handed to the request in one call.
   */
  @Override
  protected void setItems(Collection items)
  {
    ((GetUserNamesRequest)get()).setUidList(items);
  }

  protected Collection getItems()
  {
    return ((GetUserNamesRequest)get()).getUidList();
  }
}
