/*
 * Connects a LocateResourceResponse to the shared transferable-handler machinery. A two-row tag
 * table names DATA as the main element and USRS as the item list, and the response's user list is
 * the collection that is read and written. Each user entry gets its own UserHandler, built at this
 * handler's version.
 */
package qnext.xml.message;

import java.util.Collection;

import qnext.xml.redirect.core.ProtocolElement;
import qnext.xml.redirect.core.util.CollectionConverter;
import qnext.a.a.b.e.UserTo;
import qnext.protocol.response.LocateResourceResponse;

/**
 *  Users element handler
 */
final class LocateResourceResponseHandler extends TransferableHandler
{
  /**
   * Tag table
   */
  private static final String[][] TAG_TABLE =
  {
    { "DATA", "DATA" },
    { "USRS", "USRS" }
  };

  /**
   *  Data element index
   */
  private static final int DATA_INDEX =0;

  /**
   *  Users list index
   */
  private static final int USRS_INDEX =1;

  /**
   * Creates new from locate resource message
   */
  public LocateResourceResponseHandler(int version)
  {
    this(new LocateResourceResponse(), version);
  }

  /**
   * Creates new from locate resource message
   */
  public LocateResourceResponseHandler(LocateResourceResponse lrr, int version)
  {
    // DATA_INDEX and USRS_INDEX are row positions in TAG_TABLE, so reordering the table without
    // updating them breaks the tag lookup.
    super(TAG_TABLE, version, DATA_INDEX, USRS_INDEX,  lrr);
  }
  
  /**
   * Creates Item handler
   * @return Item handler
   */
  protected TransferableBase createItemHandler()
  {
    return new UserHandler(getVersion());
  }

  protected TransferableBase createUserHandler(UserTo user)
  {
    return new UserHandler(user, getVersion());
  }

  /**
   * The incoming collection is converted to a list through CollectionConverter before it is set as
   * the response's users.
   */
  @Override
  protected void storeItems(Collection items)
  {
    ((LocateResourceResponse)get()).setUsers(CollectionConverter.toList(items));
  }

  @Override
  protected Collection getItems()
  {
    return ((LocateResourceResponse)get()).getUsers();
  }

  @Override
  protected TransferableBase createItemHandler(ProtocolElement element)
  {
    // The cast throws ClassCastException when the element is not a UserTo.
    return createUserHandler((UserTo)element);
  }
}
