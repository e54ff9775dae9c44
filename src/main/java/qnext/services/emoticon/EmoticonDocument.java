package qnext.services.emoticon;

/**
 * Implemented by text documents that limit their length, so that an emoticon is only inserted
 * where its tag still fits.
 */
public interface EmoticonDocument
{
  /**
   * Returns true if text of the given length can still be added to the document.
   */
  public boolean documentHasRoom(int length);
}
