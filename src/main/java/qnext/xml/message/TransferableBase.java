package qnext.xml.message;

import qnext.xml.redirect.core.ProtocolElement;

/**
 * Base for handlers bound to one domain object; that object is never null.
 */
abstract class TransferableBase extends TagSchema
{
  /**
   *  Transferable object 
   */
  private final ProtocolElement transferable;

  protected TransferableBase(String[][] table, int mainTagIndex, int version,
                               ProtocolElement transferable)
  {
    super(table, mainTagIndex, version);
    
    this.transferable =transferable;
    
    // The exception aborts construction, so no instance keeps a null transferable.
    if(null ==transferable)
    {
      throw new NullPointerException("Transferable");
    }
  }

  /**
   * Retrieves transferable object from handler
   */
  public final ProtocolElement get()
  {
    // Always the same instance passed to the constructor.
    return transferable;
  }

  // The transferable object under the names the handlers call it by.

  public final ProtocolElement getTarget()
  {
    return transferable;
  }

  public final ProtocolElement getObject()
  {
    return transferable;
  }

  public final ProtocolElement getTransferBean()
  {
    return transferable;
  }

  public final ProtocolElement getMessage()
  {
    return transferable;
  }

  public final ProtocolElement getRequest()
  {
    return transferable;
  }

  /**
   * Generates string representation of object
   * @return String
   * @see Object#toString()
   */
  public String toString()
  {
    return super.toString() +"; Transferable: " +transferable;
  }
}
