package qnext.xml.message;

/**
 * Element handler that also exposes the object it parsed or wraps.
 */
interface ResultProvider extends SaxElementHandler
{
  /**
   * Retrieves result from object
   * @return Result
   */
  public Object get();
}
