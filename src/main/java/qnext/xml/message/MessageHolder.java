package qnext.xml.message;

import qnext.xml.redirect.core.ProtocolElement;

/**
 * Holds the message object for a tag set; the message is never null.
 */
abstract class MessageHolder extends AbstractTagSet
{
  /**
   *  Message object
   */
  private final ProtocolElement message;
  
  /**
   * Message filled state indicator
   */
  private boolean filled2 =false;

  protected MessageHolder(String[][] table, int mainTagIndex, int version,
                               ProtocolElement message)
  {
    super(table, mainTagIndex, version);
    
    this.message =message;
    
    // The field is assigned before the check, but the exception aborts construction, so no
    // instance keeps a null message.
    if(null ==message)
    {
      throw new NullPointerException("Message");
    }
  }

  

  /**
   * Retrieves message object from handler
   */
  public final ProtocolElement createMessage()
  {
    // Returns the same instance on every call; nothing new is created.
    return message;
  }

  /**
   * Generates string representation of object
   * @return String
   * @see Object#toString()
   */
  public String toString()
  {
    return super.toString() +"; Message: " +message;
  }
}
