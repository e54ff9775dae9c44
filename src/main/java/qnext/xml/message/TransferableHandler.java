/*
 * Shared base for handlers that hand a tag table, tag indexes and a Request straight to
 * AbstractCollectionMessage.
 */
package qnext.xml.message;

import qnext.xml.redirect.core.Request;

abstract class TransferableHandler extends AbstractCollectionMessage implements CodecMarker
{
  protected TransferableHandler(String[][] table, int mainTagIndex, int dataIndex, int collectionIndex,
  Request transferable)
  {
    super(table, mainTagIndex, dataIndex, collectionIndex, transferable);
  }
}
