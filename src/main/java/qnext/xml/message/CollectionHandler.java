/*
 * Builds a message whose body is a list of items: a main tag with attributes, one collection tag
 * below it, and repeated item elements inside that. handleStart and handleEnd walk the tag path in
 * TagInfo. They read the main tag's attributes, start a list at the collection tag, and hand each
 * item's events to a handler from createItemHandler. When an item handler reports itself filled,
 * its message joins the list. The collection tag's end passes the list to onCollectionComplete,
 * and the main tag's end marks this holder filled, after which later events are only logged.
 */
package qnext.xml.message;

import java.util.Collection;
import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import qnext.xml.redirect.core.ProtocolElement;

/**
 * Implements base message structure containing collection of elements. This class can be used for any tag visitor.
 */
abstract class CollectionHandler extends MessageHolder
{
  /**
   * Set at the collection tag's end, so a second end of that tag only logs a warning and does not
   * call onCollectionComplete again.
   */
  private boolean collectionDone = false;
  /**
   * Index into the tag definitions of the collection tag that sits directly under the main tag.
   */
  private final int tagIndex;
    /**
     * Created at the first start of the collection tag; a repeated collection start keeps the
     * items already collected.
     */
    private Collection collection;
    /**
     * Handler for the item being read; created lazily on the first event of an item and cleared
     * once that item is filled, so each item gets its own handler.
     */
    private MessageHolder itemHandler;

    private boolean traceEnabled = true;

    protected CollectionHandler (String[][] tagDefs, int version, int mainTagUid, int index, ProtocolElement message)
    {
        super(tagDefs, version, mainTagUid, message);
        this.tagIndex = index;
    }

    private void traceWarning (String s, TagInfo iTagInfo)
    {
        if (traceEnabled)
            XmlUtil.traceWarningSax(s, iTagInfo);
    }

    public final void handleStart (TagInfo tagInfo, Attributes atts)
            throws ParseException2, SAXException
    {
        // Once the main tag has ended, any later start event is logged and dropped.
        if (isFilled())
        {
            XmlUtil.traceWarningSax(" is already filled", tagInfo);
            return;
        }

        // verify the tag
        String tag = tagInfo.current();
        if (matchesMainTag(tag))  // <MAIN TAG>
        {
            // remaining()==1 means the main tag itself is the element being started, so only its
            // attributes are read.
            if (tagInfo.remaining()==1)
            {
                readMainAttributes( atts );
            }
            else  //  child element
            {
                if ( tagInfo.next().equals( getTag(tagIndex)) )    // <COLLECTION TAG>
                {
                  // The collection tag itself: only the list is prepared here, and no item handler
                  // yet.
                  if (tagInfo.remaining() == 1)  // collect the message
                  {
                    if (collection==null)
                     collection = new LinkedList();
                  }
                  else if (tagInfo.remaining() >= 2)  // collect the message
                  {
                    // Item events need the list, so an item start that arrives before any
                    // collection start fails the parse.
                    if (null == collection)
                        throw new ParseException2("Collection element without collection tag: " + tagInfo);

                    if (null == itemHandler)
                        itemHandler = createItemHandler();

                    // Moves the cursor past the collection tag; for the path MAIN/COLL/ITEM the
                    // cursor sits on COLL with 2 remaining, and after this call the item handler
                    // sees ITEM as its current tag.
                    tagInfo.next();

                        itemHandler.handleStart(tagInfo, atts);
                  }
                }
                // log error, but don't propagate
                else if (traceEnabled) traceWarning( "Unknown start tag", tagInfo );
            }

        }
        else
        {
            throw new SAXException( "Unknown main tag: " + tag);
        }
    }

    protected abstract void readMainAttributes(Attributes atts) throws ParseException2,SAXException;
    protected abstract MessageHolder createItemHandler ();
    protected abstract void onCollectionComplete(Collection collection);

    /**
     * Text is not part of this message's own structure, so any text routed here is only logged.
     */
    public void handleValue (TagInfo tagInfo, String s)
            throws ParseException2, SAXException
    {
        XmlUtil.traceWarningSax( "Unknown data element " + s, tagInfo );
    }

    public final void handleEnd (TagInfo tagInfo)
            throws ParseException2, SAXException
    {

        // verify the tag
        String tag = tagInfo.current();
        if (isFilled())
        {
            if (traceEnabled) traceWarning( "Message already filled: ", tagInfo );
            return;
        }
        if (matchesMainTag(tag))
        {
            if (tagInfo.remaining()==1)     // <MAIN TAG>
            {
              // Closing the main tag completes the message; the isFilled checks make every later
              // event a no-op.
              markFilled( true );
            }
            else  //  qnext element
            {
                String localName = tagInfo.next();
                if ( getTag(tagIndex).equals(localName) ) // <COLLECTION TAG>
                {
                  if (collectionDone)
                  {
                      if (traceEnabled) traceWarning("Collection is already filled: ", tagInfo );
                      return;
                  }

                  if (tagInfo.remaining()==1)
                  {
                    // The list is handed over when the collection tag closes, before the main tag
                    // closes.
                    collectionDone = true;
                    onCollectionComplete(collection);
                  }
                  else if (tagInfo.remaining() >= 2)
                  {
                    // An item end needs both the handler made at the item's start and the list; if
                    // either is missing, the parse fails.
                    if ( null==itemHandler )
                        throw new ParseException2( "Internal handler was not created: " + tagInfo );
                    if ( null==collection )
                        throw new ParseException2( "Collection element without collection tag: " + tagInfo );

                    tagInfo.next();
                    itemHandler.handleEnd( tagInfo );

                    // The item handler is filled only when its own tag closes; ends of deeper
                    // elements inside the item are just passed on.
                    if (itemHandler.isFilled())
                    {
                        collection.add(itemHandler.createMessage());
                        // Dropping the handler makes the next item start create a new one through
                        // createItemHandler.
                        itemHandler = null;
                    }

                  }
                  else
                  {
                        // log error, but don't propagate
                    if (traceEnabled) traceWarning( "Unknown tag ", tagInfo );
                  }
                }
                // log error, but don't propagate
                else if (traceEnabled) traceWarning( "Unknown tag ", tagInfo );
            }
        }
        else
        {
            throw new SAXException( "Unknown root tag: " + tag);
        }
    }
}
