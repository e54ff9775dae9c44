/*
 * Receives SAX-style events for one document and turns them into one decoded request. The expected
 * layout is a QNEXT root with an optional VER attribute, a MSG_NAME element whose text names the
 * message, and a DATA element whose subtree is forwarded to a CodecMarker made by the codec for
 * that name and version. A TagStack holds the open element path; each event rewinds its cursor to
 * the root and walks down with next() to decide which level is being handled. Text is buffered
 * across character calls and taken at element ends. MSG_NAME must close before DATA opens, and
 * getDecodedMessage works only after the root has closed.
 */
package qnext.xml.message;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import qnext.xml.redirect.core.Request;
import qnext.xml.redirect.core.util.LogFormat;
import qnext.logging.ProtocolLogger;
import qnext.logging.ProtocolLogger.LogCategory;

/**
 * SAX handler that builds a message from start/end element events.
 */
final class SaxMessageHandler extends DefaultHandler
{
   /**
    * Fixed when the class is initialised; the trace calls check it before building their strings.
    */
   private static final boolean traceEnabled =
      ProtocolLogger.isEnabled( LogCategory.HANDLER_SAX);

   // XML definitions
   private static final String[][] tagNames =
   {
      {"QNEXT","QNEXT"},        // any protocol
      { "MSG_NAME", "MSG_NAME" },  // all versions
      {"DATA","DATA"},          // all versions
   };

   /**
    * Row indexes into tagNames; the columns are protocol versions, so matchesTag reads
    * tagNames[index][version], and both columns hold the same names.
    */
   private static final int ROOT_TAG_INDEX = 0;
   private static final int MSG_NAME_TAG_INDEX = 1;
   private static final int DATA_TAG_INDEX = 2;

   /**
    * Codec asked to create the message object once the id and version are known.
    */
   private final XmlMessageCodec messageFactory;
   /**
    * Created at the DATA start and then fed the start, end and text events inside DATA.
    */
   private CodecMarker message = null;
   /** Must be set before receiving data tag. */
   private String messageId = null;

   /**
    * Text gathered since the last takeText; null when nothing is buffered.
    */
   private StringBuilder textBuffer = null;
   /** Local stack to check structure. */
   private TagStack stack;

   // protocol version read from the root tag
   private int version = 0;
   /**
    * Set when the root closes; after that, start events and child end events are skipped.
    */
   private boolean messageFinished = false;
   /**
    * True after a start and false after an end, so at an end it is still true only when the
    * closing element had no child elements.
    */
   private boolean inElement;

    /** Create new instance. */
    public SaxMessageHandler(XmlMessageCodec messageFactory)
    {
        this.messageFactory = messageFactory;
    }

    /**
     * Read by the decoder after parsing; 0 when VER was absent.
     */
    final int getProtocolVersion() { return version; }

   @Override
   public void warning ( SAXParseException se ) throws SAXException
   {
      traceException( se );
   }

   @Override
   public void error ( SAXParseException se ) throws SAXException
   {
      // Recoverable parse errors are rethrown so they abort decoding, while warnings are only
      // logged.
      throw se;
   }

   @Override
   public void startDocument () throws SAXException
   {
      if (traceEnabled)
        traceMessage( "-> Doc", getDepth() );

      // A stack left from an earlier document means the handler is being reused; one handler
      // decodes one document.
      if ( null!=stack )
         throw new SAXException( "Invalid start stack: " + stack );

      stack = new TagStack();
      textBuffer = null;
   }

   @Override
   public void endDocument () throws SAXException
   {
      if (traceEnabled)
        traceMessage( "<- Doc", getDepth() );

      // Every started element must have been popped for the document to count as complete.
      if ( null!=stack && stack.size()==0 )
      {  // stack is balanced
      }
      else
         throw new SAXException( "Invalid end stack: " + stack );
   }

   @Override
   public void startElement (String namespaceURI, String localName, String qName, Attributes atts)
   throws SAXException
   {
      try
      {
         String s = qName;
         if (traceEnabled) {
            traceMessage( "-> Elem " + s + " att=" + atts.getLength(), getDepth() );
         

          if (traceEnabled)
          {
           for (int ii=0;  ii<atts.getLength();ii++)
            traceMessage( "   Att " + ii + ' ' + atts.getLocalName(ii) + '=' + atts.getValue(ii), getDepth() );
          }
         }

         if (traceEnabled &&  null!=textBuffer)
         {
            String skippedData = takeText();
            if ( null!=skippedData && skippedData.length() > 0 )
                traceSkip( "Skip data element '" + skippedData + "'" );
         }

         // push and apply the message
            stack.push( s );

            // The element is pushed first so the path includes it, then the cursor is rewound to
            // the root for handleAttributes to walk down.
            stack.reset();
            handleAttributes( atts );
      }
      catch (XmlParseException e)
      {
        if (traceEnabled) ProtocolLogger.getInstance().error(LogCategory.HANDLER_SAX,e);
        // Decoder errors are wrapped so they travel through the SAX interface as SAXException.
        throw new SAXException( e );
      }

        inElement = true;
    }

   private void handleAttributes(Attributes atts) throws XmlParseException, SAXException
   {
      if ( messageFinished )
      {
         if (traceEnabled) traceSkip( "Message already filled: " + message );
         return;
      }

      String tag = stack.current();
      if ( matchesTag(ROOT_TAG_INDEX, tag) )   // < QNEXT >
      {
         // The stack holds only the root, so this is the root start, where the version is read.
         if (stack.remaining()==1)  // Msg
         {
            Integer intAtt = XmlUtil.getInteger( atts, "VER" );
            // The version must index a column of tagNames: with two columns, VER="0" and VER="1"
            // pass, while VER="2" or VER="-1" fail the parse.
            if (null != intAtt && (intAtt.intValue() < 0 || intAtt.intValue() >= tagNames[ROOT_TAG_INDEX].length))
                throw new XmlParseException( "Unsupported version: " + intAtt );
            // A missing VER means version 0; the version then selects the column that every later
            // matchesTag call uses.
            if (null != intAtt)
                version = intAtt.intValue();
            else
                version = 0;
         }
         else  //  qnext child element
         {
            String tagName = stack.next();
            if ( matchesTag(DATA_TAG_INDEX, tagName) )
            {
               // The DATA element itself; a second DATA element after the message exists is
               // skipped.
               if ( stack.remaining()==1 )  // collect the message
               {  if (null!=message)
                  {
                      if (traceEnabled) traceSkip( "Already decoded data: " + message );
                     return;
                  }

                  // The id is set at MSG_NAME's end, so DATA opening before MSG_NAME has closed
                  // fails here.
                  if ( null==messageId )
                     throw new XmlParseException(  "Unknown message UID" + stack );

                  message = messageFactory.createPacket(messageId, version);
               }
               else if ( null==message )
               {
              // A deeper element under DATA with no message means the DATA start itself never
              // created one.
              throw new XmlParseException( "Data without message: " + stack );
               }

               // Both the DATA start and its descendants go to the message, with the stack cursor
               // left on DATA.
               message.startElement( stack, atts );
            }
            else if (matchesTag(MSG_NAME_TAG_INDEX, tagName))
            {
               // The id is taken from the text at MSG_NAME's end; here a repeated MSG_NAME is only
               // logged.
               if (null != messageId)
               {
                   // log error, but don't propagate
                   if (traceEnabled) traceSkip( "Msg id is already set: " + messageId );
               }
            }
            // log error, but don't propagate
            else if (traceEnabled) traceSkip( "Unknown start tag" );
         }
      }
      else
      {
         throw new SAXException( "Unknown root tag: " + tag);
      }
   }

   /**
    * String form of characters: text at root level or outside any element is dropped, and deeper
    * text is appended to the buffer.
    */
   public void appendText (String s) throws SAXException
   {
      if ( null==stack )
         throw new SAXException( "Invalid state" );

      if ( stack.size() <= 1 )
      {
        // log error, but don't propagate
        if (traceEnabled)
        {
            s = s.trim();
            if ( s.length() > 0 )
                traceSkip( "Unused data element: " + s );
        }
      }
      else
      {
      // just buffer - can be called multiple times
      if ( null == textBuffer )
         textBuffer = new StringBuilder( s.length()*2 );

      textBuffer.append( s );
      if (traceEnabled) traceMessage( "Text '" + textBuffer + "'", getDepth() );
      }
   }

   @Override
   public void endElement (String namespaceURI,
                    String localName,
                    String qName)
      throws SAXException
   {
      try
      {

         String s =qName;
         if (traceEnabled) traceMessage( "<- Elem " + s, getDepth()-1 );

         // verify
         if ( null==stack || stack.size() <= 0 )
            throw new SAXException( "Invalid state: " + stack );

         // Handling runs before the pop, so the path seen by handleEndElement still ends with the
         // closing element.
         stack.reset();
         handleEndElement();
         stack.popMatching(s);
      }
      catch (XmlParseException e)
      {
          throw new SAXException( e );
      }

     inElement = false;
   }

   private void handleEndElement() throws SAXException, XmlParseException
   {
      String tag = stack.current();
      if ( matchesTag(ROOT_TAG_INDEX, tag) )   // < QNEXT >
      {
         if (stack.remaining()==1)  // Msg
         {
            if (traceEnabled)
            {
             String skippedData = takeText();
            if ( null!=skippedData && skippedData.length() > 0 )
            {  skippedData = skippedData.trim();
                if ( skippedData.length() > 0 )
                    traceSkip( "Skip data element: '" + skippedData + "'" );
            }
            }
            // From here the message counts as complete, and getDecodedMessage may return it.
            messageFinished = true;
         }
         else  //  qnext child
         {
            if (messageFinished)
            {
                if (traceEnabled) traceSkip( "Message already filled: " + message );
                return;
            }

            String tagName = stack.next();
            if ( matchesTag(DATA_TAG_INDEX, tagName) )
            {
               if ( null==message )
                  throw new XmlParseException( "Data without message: " + stack );
               // Text goes to the message only for an element with no child elements. When that
               // text is non-empty, it is passed through handleText and endElement is not called
               // for that element.
               if (inElement && null!=textBuffer)
               {
                  String skippedData = takeText();
                  if ( skippedData.length() > 0 )
                     message.handleText( stack , skippedData);
               else
                  message.endElement( stack );
               }
               else
                  message.endElement( stack );
            }
            else if (matchesTag(MSG_NAME_TAG_INDEX, tagName))
            {
               // Trimmed text of MSG_NAME; null when the element had no text, which leaves
               // messageId unset and makes a later DATA start fail.
               String tagValue = takeText();

               // The first MSG_NAME wins; later ones are logged and ignored.
               if (null != this.messageId)
               {
                    // log error, but don't propagate
                    if (traceEnabled) traceSkip( "Msg id is already set: " + messageId + " new: " + tagValue );
               }
               else
                  this.messageId = tagValue;
            }
            // log error, but don't propagate
            else if (traceEnabled) traceSkip( "Unknown tag " );
         }
      }
      else
      {
         throw new SAXException( "Unknown root tag: " + tag);
      }
   }

   /**
    * Returns the buffered text trimmed and clears the buffer so it cannot carry over into the next
    * element; returns null when nothing was buffered.
    */
   private String takeText ()
   {
      if ( null==textBuffer )
            return null;

      // return and free buffer
      String  s = textBuffer.toString().trim();
      textBuffer = null;
      return s;
   }

   @Override
   public void characters (char[] ch, int start, int length)
      throws SAXException
   {
      if ( null==stack )
         throw new SAXException( "Invalid state" );

      // Size 1 is text directly under the root and size 0 is text outside it; neither reaches the
      // buffer.
      if ( stack.size() <= 1 )
      {
        // log error, but don't propagate
        if (traceEnabled)
        {
            String s = new String( ch, start, length ).trim();
            if ( s.length() > 0 )
                traceSkip( "Unused data element: " + s );
        }
      }
      else
      {
      if ( null == textBuffer )
        textBuffer = new StringBuilder( length*2 );
      textBuffer.append( ch, start, length );
      if (traceEnabled) traceMessage( "Text '" + textBuffer + "'", getDepth() );
      }
   }

   /**
    * Valid only after the DATA start created the message and the root end set messageFinished;
    * otherwise the parse fails with the id or message in the error text.
    */
   Request getDecodedMessage()  throws XmlParseException
   {
      if ( null==message )
      throw new XmlParseException(  "Access message without start parsing. Msg=" + messageId );

      if ( !messageFinished)
      throw new XmlParseException( "Access message without finish parsing: " + message );

        return (Request)message.get();
   }

   /**
    * Compares against the name for the current protocol version, so the result depends on the VER
    * read at the root start.
    */
   private boolean matchesTag(int tagIndex, String xmlTag) {
        return tagNames[tagIndex][version].equals(xmlTag);
    }

   /**
    * Depth used to indent trace output; 0 before startDocument creates the stack.
    */
   private int getDepth ()
   {  return null!=stack ? stack.size() : 0;
   }

   private void traceMessage ( String s, int depth )
    {
        StringBuilder h = new StringBuilder("Message: ");
        h.append(s).append("; stack=").append(stack);
        ProtocolLogger.getInstance().info(LogCategory.HANDLER_SAX,LogFormat.indent(depth) + h.toString());
    }

   private void traceSkip ( String s )
    {
        XmlUtil.traceWarningSax(s, stack);
    }

   private void traceException ( Exception e )
    {
        ProtocolLogger.getInstance().warn(LogCategory.HANDLER_SAX, e);
    }

}
