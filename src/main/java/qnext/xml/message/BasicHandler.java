/*
 * Binds a SendStockMessageResponse to the data element handler, and creates an empty response when
 * no response is supplied.
 */
package qnext.xml.message;

import qnext.protocol.response.SendStockMessageResponse;

/**
 * Basic data handler
 */
final class BasicHandler extends AbstractDataElement
{
  /**
   * Creates new handler
   */
  public BasicHandler(int version)
  {
    this(new SendStockMessageResponse(), version);
  }

  public BasicHandler(SendStockMessageResponse basic, int version)
  {
    super(version, basic);
  }
}
