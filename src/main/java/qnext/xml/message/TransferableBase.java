package qnext.xml.message;

import qnext.xml.redirect.core.Element2;

/**
 * Base for handlers bound to one domain object; that object is never null.
 */
abstract class TransferableBase extends TagSchema
{
  /**
   *  Transferable object 
   */
  private final Element2 transferable;

  protected TransferableBase(String[][] table, int mainTagIndex, int version,
                               Element2 transferable)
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
  public final Element2 get()
  {
    // Always the same instance passed to the constructor.
    return transferable;
  }

  // The transferable object under the names the handlers call it by.

  public final Element2 getTarget()
  {
    return transferable;
  }

  public final Element2 getObject()
  {
    return transferable;
  }

  public final Element2 getTransferBean()
  {
    return transferable;
  }

  public final Element2 getMessage()
  {
    return transferable;
  }

  public final Element2 getRequest()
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
