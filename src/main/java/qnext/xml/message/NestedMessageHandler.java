/*
 * Handles a message whose data element wraps exactly one nested message, both when reading and
 * when writing. During SAX reading, events under the data tag go to a child handler from
 * createChildHandler(true, ...), and the child's message goes to onChildComplete once the child is
 * filled. writeTo and encodeElement write this message's attributes or element content and then
 * let a child handler from createChildHandler(false, ...) write the nested message. decodeElement
 * is the DOM counterpart for reading: it reads the attributes and then decodes one matching child
 * element.
 */
package qnext.xml.message;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import qnext.xml.redirect.core.ProtocolElement;

/**
 * Message handler whose data element wraps one nested message, read and written by a child handler.
 */
abstract class NestedMessageHandler extends MessageHolder
{
   /**
    * Child handler for the nested message; created at the first data-tag start while reading and
    * reused for that element's later events.
    */
   private MessageHolder handler = null;
   /**
    * Index into the tag definitions of the data tag that wraps the nested message.
    */
   private final int tagIndex;

   private boolean traceEnabled = true;

   protected NestedMessageHandler (String[][] tagDefs, int version, int mainTagUid, int index, ProtocolElement message)
   {
      super( tagDefs, mainTagUid, version, message );
      this.tagIndex = index;
   }

   private void traceWarning ( String s, TagInfo iTagInfo )
   {
      if (traceEnabled)
         XmlUtil.traceWarningSax( s, iTagInfo );
   }

   public void handleStart ( TagInfo tagInfo, Attributes atts )
   throws ParseException2,SAXException
   {
      if (isFilled())
      {
         XmlUtil.traceWarningSax( " is already filled", tagInfo );
         return;
      }

      // verify the tag
      String tag = tagInfo.current();
      if (matchesMainTag(tag))
      {
         // remaining()==1 means the main tag itself is starting, so only its attributes are read.
         if (tagInfo.remaining()==1)
         {  // Msg
             readSaxAttributes( atts );
         }
         else  //  qnext child element
         {
            // The cursor is not moved past the data tag, so the child handler receives the event
            // with the data tag as its current tag.
            if ( tagInfo.next().equals( getTag(tagIndex)) )
            {
               if (tagInfo.remaining() >= 1)  // collect the message
               {

                  // true marks the child as created for reading; writeTo and encodeElement pass
                  // false.
                  if ( null == handler )
                     handler = createChildHandler(true, getVersion());
               }
               else if ( null==handler )
               {
                  throw new ParseException2( "Data without message: " + tagInfo );
               }

               handler.handleStart( tagInfo, atts );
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

   protected abstract void readDomAttributes(NamedNodeMap nodeMap) throws ParseException2;

   protected abstract void writeSaxAttributes( AttributesImpl atts)
   throws WriteException,SAXException;

   /** Populate the message from SAX attributes. */
   protected abstract void readSaxAttributes(Attributes atts) throws ParseException2;

   protected abstract void readElement(Element element) throws WriteException;
   protected abstract MessageHolder createChildHandler(boolean inCollector, int version);
   protected abstract void onChildComplete(ProtocolElement child);

   public void handleValue ( TagInfo tagInfo, String s)
   throws ParseException2,SAXException
   {
      // verify the tag
      String tag = tagInfo.current();
      // Text is forwarded to the child only when the current tag is the data tag; other text is
      // dropped without a warning.
      if (getTag(tagIndex).equals(tag))
      {
        handler.handleValue( tagInfo, s );
      }
   }


   public void handleEnd ( TagInfo tagInfo )
   throws ParseException2,SAXException
   {
      // verify the tag
      String tag = tagInfo.current();
      if ( isFilled() )
      {
         if (traceEnabled) traceWarning( "Message already filled: " + handler, tagInfo );
         return;
      }
      if ( matchesMainTag(tag) )
      {
         if (tagInfo.remaining()==1)
         {
            // The main tag's end completes this message; the isFilled check above then ignores
            // later events.
            markFilled( true );
         }
         else  //  qnext element
         {
            String localName = tagInfo.next();
            if ( getTag(tagIndex).equals(localName) )
            {
               if ( null==handler )
                  throw new ParseException2( "Internal handler was not created: " + tagInfo );

               handler.handleEnd( tagInfo );

               // Once the child reports itself filled, its message is handed to onChildComplete.
               if (handler.isFilled())
                  onChildComplete( handler.createMessage() );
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

   /**
    * Writes the main tag with attributes from writeSaxAttributes, then the nested message through
    * the child handler; when createChildHandler returns null there is nothing nested, and an empty
    * element is written instead.
    */
   public final void writeTo(XmlWriter dest)
      throws WriteException,SAXException
   {
      AttributesImpl atts = new AttributesImpl();
      // The attributes are filled before anything is written because startElement and emptyElement
      // take them along.
      writeSaxAttributes( atts );

      MessageHolder childHandler = createChildHandler(false, getVersion());
      if (null != childHandler)
      {
         dest.startElement( getMainTag(), atts);
         childHandler.writeTo( dest );
         dest.endElement( getMainTag() );
      }
      else
      {
         dest.emptyElement( getMainTag(), atts);
      }
   }

   public final void decodeElement(Element element) throws ParseException2
   {
       NamedNodeMap nodeMap = element.getAttributes();
       readDomAttributes(nodeMap);

       MessageHolder childHandler = createChildHandler(true, getVersion());
       // getElementsByTagName searches all descendants, not only direct children, matching on the
       // child's main tag name.
       NodeList nodeList = element.getElementsByTagName(childHandler.getMainTag());
       // Only a single match is decoded; with zero or several matches the child is skipped and
       // onChildComplete is not called.
       if (nodeList.getLength() == 1) {
           Node node = nodeList.item(0);
           if (node instanceof Element) {
               Element child = (Element) node;
               childHandler.decode(child);

               onChildComplete(childHandler.createMessage());
           }
       }
   }

   /**
    * DOM form of writeTo: readElement is applied to the element first, then, when a child handler
    * exists, a child element named after its main tag is appended and encoded.
    */
   public final void  encodeElement(Element element) throws WriteException
   {
       readElement(element);

       MessageHolder childHandler = createChildHandler(false, getVersion());
       if (null != childHandler)
       {
           Element child = DomUtils.appendElement(element, childHandler.getMainTag());
           childHandler.encode(child);
       }
   }
}
