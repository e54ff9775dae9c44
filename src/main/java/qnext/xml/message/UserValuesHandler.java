/*
 * Maps a SetUserValuesRequest onto the transferable-handler machinery. DATA is the main element,
 * and its four integer attributes (OEM, UID, session id, private id) are read into and written
 * from the request. The user-values list is the item collection. Each list entry is handled by a
 * UserValueElement at this handler's version, either fresh or wrapping an existing UserValueTo.
 */
package qnext.xml.message;

import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import qnext.xml.redirect.core.ProtocolElement;
import qnext.a.a.b.e.UserValueTo;
import qnext.a.a.b.request.SetUserValuesRequest;

final class UserValuesHandler extends TransferableHandler
{
  /**
   * Tag table
   */
  private static final String[][] TAG_TABLE =
  {
    { "DATA", "DATA" },
    { "USER_VALUES", "UVALS" },
    { "OEM", "OEM" },
    { "UID", "UID" },
    { "SESSION_ID", "SID" },
    { "PRIVATE_ID", "PID" }
  };

  /**
   *  Data element index
   */  
  private static final int DATA_INDEX =0;

  /**
   *  User value list index
   */
  private static final int USER_VALUES_INDEX =1;

  /**
   * Oem index
   */
  private static final int OEM_INDEX =2;

  /**
   * Uid index
   */
  private static final int UID_INDEX =3;

  /**
   * Session id index
   */
  private static final int SESSION_INDEX =4;

  /**
   * Private id index
   */
  private static final int PRIVATE_INDEX =5;

  /**
   * Creates new from message object
   */
  public UserValuesHandler(int version)
  {
    // Starts from a new, empty SetUserValuesRequest that this handler holds.
    this(new SetUserValuesRequest(), version);
  }

  /**
   * Creates new from message object
   */
  public UserValuesHandler(SetUserValuesRequest suvr, int version)
  {
    // TAG_TABLE rows 0 and 1 serve as the main and list tags; rows 2 to 5 are used only by the
    // attribute read and write methods below.
    super(TAG_TABLE, version, DATA_INDEX, USER_VALUES_INDEX, suvr);
  }

  /**
   * Saves Attributes
   */
  protected void writeRecordAttributes(AttributesImpl attributes) throws XmlFormatException
  {
    // Attribute names come from getTag on the same indices that readRecordAttributes uses, which
    // keeps writing and reading in step. For example, SESSION_INDEX 4 selects the row
    // {"SESSION_ID", "SID"}, so changing a row or an index constant changes both directions at
    // once.
    XmlHelper.addIntegerAttribute(attributes, getTag(OEM_INDEX), ((SetUserValuesRequest)get()).getOem());
    XmlHelper.addIntegerAttribute(attributes, getTag(UID_INDEX), ((SetUserValuesRequest)get()).getUid());
    XmlHelper.addIntegerAttribute(attributes, getTag(SESSION_INDEX), ((SetUserValuesRequest)get()).getSessionId());
    XmlHelper.addIntegerAttribute(attributes, getTag(PRIVATE_INDEX), ((SetUserValuesRequest)get()).getPrivateId());
  }
  
  /**
   *  Reads Attributes
   */
  protected void readRecordAttributes(Attributes attributes) throws XmlParseException
  {
    // OEM
    ((SetUserValuesRequest)get()).setOem(XmlHelper.getInteger(attributes, getTag(OEM_INDEX)));

    // Uid
    ((SetUserValuesRequest)get()).setUid(XmlHelper.getInteger(attributes, getTag(UID_INDEX)));

    // Session Id
    ((SetUserValuesRequest)get()).setSessionId(XmlHelper.getInteger(attributes,
      getTag(SESSION_INDEX)));

    // Private id
    ((SetUserValuesRequest)get()).setPrivateId(XmlHelper.getInteger(attributes,
      getTag(PRIVATE_INDEX)));
  }

  /**
   * Creates item handler
   * @return Item handler
   */
  protected TransferableBase createItemHandler()
  {
    return new UserValueElement(getVersion());
  }

  /**
   * Wraps an existing UserValueTo so its handler shares this handler's version.
   */
  protected TransferableBase createUserValueHandler(UserValueTo userValue)
  {
    return new UserValueElement(userValue, getVersion());
  }

  /**
   * The collection is passed to setUserValues as given, with no conversion to a list, unlike the
   * users handler.
   */
  @Override
  protected void storeItems(Collection items)
  {
    ((SetUserValuesRequest)get()).setUserValues(items);
  }

  @Override
  protected Collection getItems()
  {
    return ((SetUserValuesRequest)get()).getUserValues();
  }

  @Override
  protected TransferableBase createItemHandler(ProtocolElement element)
  {
    // The cast throws ClassCastException if the element is not a UserValueTo.
    return createUserValueHandler((UserValueTo)element);
  }
}
