package qnext.xml.message;

import java.util.Collection;
import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import qnext.xml.redirect.core.ProtocolElement;

/**
 * Streaming handler for a main element that holds one collection. Each item is parsed by a fresh
 * handler from createItemHandler and is appended only once that handler reports it is filled.
 */
abstract class SimpleCollectionHandler extends TransferableBase
{
  /**
   * Gates only warnings routed through logWarning; other trace calls ignore it.
   */
  private static boolean enableLogging =true;

  private static void logWarning(String text, ParseEvent event)
  {    
    if(enableLogging)
    {
      XmlHelper.traceWarningSax(text, event);
    }
  }

  /**
   *  Collection accumulator
   */
  private Collection items;

  /**
   *  Collection filled status
   */
  private boolean itemsComplete =false;

  /**
   * Collection tag index
   */
  protected final int collectionTagIndex;

  /**
   *  Item tag index
   */
  protected final int itemTagIndex;

  /**
   *  Handler of the collection element
   */
  private SimpleElement itemHandler;

  /**
   * Both indexes refer to rows of the same tag table as mainTagIndex; a null transferable is
   * rejected by TransferableBase.
   */
  protected SimpleCollectionHandler(String[][] table, int mainTagIndex, int version,
                               int collectionTagIndex, int itemTagIndex,
                               ProtocolElement transferable)
  {
    super(table, mainTagIndex, version, transferable);

    this.collectionTagIndex =collectionTagIndex;
    this.itemTagIndex =itemTagIndex;
  }

  /**
   *  Creates new handler to deal with item
   */
  protected abstract SimpleElement createItemHandler();

  /**
   *  Performs Attributes conversion
   *  @param attributes Attribute set
   */
  protected abstract void readAttributes(Attributes attributes) throws XmlParseException;

  /**
   *  Stores collection to domain object
   */
  protected abstract void setItems(Collection items);

  /**
   *  Save Attributes
   */
  protected abstract void writeAttributes(AttributesImpl attributes) throws XmlFormatException;

  /**
   *  Save child elements
   */
  protected abstract void writeContent(XmlWriter writer) throws SAXException;

  /**
   *  Retrieves items from the domain ProtocolElement object
   */
  protected abstract Collection getItems();

  /**
   * Processes incoming tag
   * @param event Parse event
   * @param attributes Attributes
   */
  public final void startElement(ParseEvent event, Attributes attributes) throws XmlParseException, SAXException
  {
    // Once filled, further start tags are ignored with a warning instead of failing the parse.
    if(this.isFilled())
    {
      XmlHelper.traceWarningSax(" is already filled", event);
      return;
    }

    // Every tag must fall inside the main tag; anything else throws a SAXException rather than
    // XmlParseException.
    String current =event.current();

    if(true ==isMainTag(current))
    {
      // Main element handler level
      if(event.getDepth() ==1)
      {
        // Store Attributes
        readAttributes(attributes);
      }
      else
      {
        // Check collection element
        if(true ==event.next().equals(getTag(collectionTagIndex)))
        {
          if(event.getDepth() ==1)
          {
            // Reset collection
            if(null ==items)
            {
              items =new LinkedList();
            }
          }
          else if(event.getDepth() >=2)
          {
            // Retrieve incoming element representing by value handler
            if(null ==items)
            {
              // Item content seen before any collection list exists is a parse error, not a
              // warning.
              throw new XmlParseException("Collection element without collection tag: " +event);
            }

            // One item handler is kept until its item is filled, so nested tags of the same item
            // all reach the same handler.
            if(null ==itemHandler)
            {
              // Create new handler to deal with item
              itemHandler =createItemHandler();
            }

            String tag =event.next();
            // Delegate to internal item handler
            itemHandler.startElement(event, attributes);
          }
        }
        else
        {
          // Unknown children of the main element are logged and skipped so extra elements do not
          // abort parsing.
          logWarning("Unknown start tag", event);
        }
      }
    }
    else
    {
      throw new SAXException("Unknown main tag: " +current);
    }
  }

  /**
   * A text event is handled exactly like an end tag carrying content. At depth 1 it marks the
   * handler filled; inside an item it also ends that item's element.
   */
  public final void handleText(ParseEvent event, String text) throws XmlParseException, SAXException
  {
    handleEndTag(event, text);
  }

  /**
   * Processes end of element
   * @param event Parse event
   */
  public final void endElement(ParseEvent event) throws XmlParseException, SAXException
  {
    // Null content means no text is passed to the item handler.
    handleEndTag(event, null);
  }

  /**
   * Processes end of element with attached content
   * @param event Parse event
   * @param content Content or null
   */
  private void handleEndTag(ParseEvent event, String content) throws XmlParseException, SAXException
  {
    String current =event.current();

    // After the main element has ended, later end and text events are ignored.
    if(this.isFilled())
    {
      logWarning("Message already filled: ", event);
      return;
    }

    if(true ==isMainTag(current))
    {
      // Finish when end of main element reached
      if(event.getDepth() ==1)
      {
        // Ending the main element finishes the handler whether or not the collection was
        // completed.
        markFilled(true);
      }
      else
      {
        String tag =event.next();

        if(true ==getTag(collectionTagIndex).equals(tag))
        {
          // Check already filled
          if(true ==itemsComplete)
          {
            // After the collection is stored, further collection events are ignored, so setItems
            // runs at most once.
            logWarning("Collection is already filled: ", event);
            return;
          }

          // Passes the accumulated list as is; it is null if no list was ever created.
          if(1 ==event.getDepth())
          {
            // Mark collection as complete
            itemsComplete =true;

            // Store collection in owning object
            setItems(items);
          }
          else if(event.getDepth() >=2)
          {
            // An item end without a matching item start is a parse error.
            if(null ==itemHandler)
            {
              throw new XmlParseException("Internal handler was not created: " +event);
            }

            // Retrieve incoming element representing by value handler
            if(null ==items)
            {
              throw new XmlParseException("Collection element without collection tag: " +event);
            }

            // Check item tag
            String itemTag =event.next();

            // Content must reach the item handler before endElement so the item sees its text
            // before it closes.
            if(null !=content)
            {
              itemHandler.handleText(event, content);
            }

            // Delegate to internal item handler
            itemHandler.endElement(event);

            // Only completed items are added. Clearing the handler makes the next item start
            // create a new one; an unfinished item keeps its handler for later nested end events.
            if(true ==itemHandler.isFilled())
            {
              items.add(itemHandler.get());

              // Reset internal handler
              itemHandler =null;
            }
          }
          else
          {
            logWarning("Unknown tag ", event);
          }
        }
        else
        {
          logWarning("Unknown tag ", event);
        }
      }
    }
    else
    {
      throw new SAXException("Unknown root tag: " +current);
    }
  }

  /**
   * Writes ProtocolElement to stream
   * @param writer XML Writer
   */
  public final void writeTo(XmlWriter writer) throws XmlFormatException, SAXException
  {
    // Attributes are gathered first because startTag takes the full attribute set at once.
    AttributesImpl attributes =new AttributesImpl();

    // Format message Attributes
    writeAttributes(attributes);

    // Write main start tag
    writer.startTag(getMainTag(), attributes);

    // Write content
    writeContent(writer);

    // Write main end tag
    writer.endTag(getMainTag());
  }
}
