/*
 * Parses and writes a message made of one main element that carries attributes and wraps a single
 * inner element, which a child handler deals with. Parsing runs through startElement, handleText
 * and endElement in SAX order: the depth-1 start reads the main attributes, the first inner start
 * lazily creates the child with createInnerHandler, and inner events are forwarded to it. Closing
 * the main tag marks this handler complete, and later events are then ignored. Writing builds
 * attributes with writeAttributes and nests whatever createInnerHandler(false, ...) returns. A
 * finished child's target is copied up through setTarget.
 */
package qnext.xml.message;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import qnext.xml.redirect.core.ProtocolElement;

abstract class AbstractTagHandler extends TransferableBase
{
    /**
     * Row index into the tag table, turned into a name by tagName; inner events are recognised by
     * comparing the current tag with that name.
     */
    private final int innerTagUid;
    /**
     * Created once per parse, on the first inner start tag, and reused for every later inner
     * event.
     */
    private TransferableBase innerHandler;
    
    /**
     * Shared by all instances; it gates logWarning only, so the "already filled" trace in
     * startElement is emitted whatever its value.
     */
    private static boolean logEnabled = Boolean.TRUE;
    
    private static void logWarning(final String message, ParseEvent event)
    {
        if(logEnabled)
        {
            XmlHelper.traceWarningSax(message, event);
        }
    }
    
    protected AbstractTagHandler(
        String[][] tags,
        int version, 
        int mainTagUid,
        int innerTagUid,
        ProtocolElement target)
    {
        super(tags, version, mainTagUid, target);
        this.innerTagUid = innerTagUid;
    }
    
    public final void startElement(final ParseEvent event, final Attributes attributes)
    throws XmlParseException, SAXException
    {
        if(isComplete())
        {
            XmlHelper.traceWarningSax(" is already filled", event);
            return;
        }   
        
        final String mainTag = 
            event.getRootTag();            
        if(isMainTag(mainTag))
        {
            if(event.getDepth() == 1)
            {
                readAttributes(attributes);                
            }
            else if(event.getCurrentTag().equals(tagName(innerTagUid)))
            {
                // Depth is not 1 inside this branch, so depth 2 or more creates the child if
                // needed, while depth 0 or below requires a child that already exists.
                if(event.getDepth() >= 1)
                {     
                    if(null == innerHandler)
                    {
                        innerHandler = createInnerHandler(true, getProtocolVersion());
                    }
                }
                else
                {
                    if(null == innerHandler)
                    {
                        throw new XmlParseException("Data without message: " + event);
                    }
                }
                
                innerHandler.startElement(event, attributes);
            }
            else
            {
                logWarning("Unknown start tag", event);
            }
            
            return;
        }
        
        // A root tag other than this handler's main tag is a hard error rather than a logged
        // warning.
        throw new SAXException("Unknown main tag: " + mainTag);
    }
    
    /**
     * Text is forwarded only when the current tag equals the inner tag name; text of the main tag
     * itself is dropped.
     */
    public final void handleText(final ParseEvent event, String text)
    throws XmlParseException, SAXException
    {
        if(event.getDepth() == 1)
        {
            return;
        }
        String tagName = 
            event.getCurrentTag();
        if(tagName(innerTagUid).equals(tagName))
        {
            innerHandler.handleText(event, text);
        }
    }
    
    public final void endElement(final ParseEvent event)
    throws XmlParseException, SAXException
    {
        if(isComplete())
        {
            logWarning("Message already filled: " + innerHandler, event);
            return;
        }
        
        final String mainTag = 
            event.getRootTag();            
        if(isMainTag(mainTag))
        {
            if(event.getDepth() == 1)
            {
                // Once complete, isComplete makes both startElement and endElement return early
                // for the rest of the stream.
                setComplete(true);
            }
            else
            {
                final String tagName = 
                    event.getCurrentTag();                    
                if(tagName(innerTagUid).equals(tagName))
                {
                    if(null == innerHandler)
                    {
                        throw new XmlParseException("Internal handler was not created: " + event);
                    }
                    
                    innerHandler.endElement(event);
                    // Only a finished child publishes its target, so a partly parsed inner element
                    // never replaces this handler's target.
                    if(innerHandler.isComplete())
                    {
                        setTarget(innerHandler.getTarget());
                    }
                }
                else
                {
                    logWarning("Unknown tag ", event);
                }
            }
            return;
        }
        
        throw new SAXException("Unknown root tag: " + mainTag);
    }
    
    // struct -> xml
    
    public final void writeTo(XmlWriter writer)
    throws XmlFormatException, SAXException
    {
        AttributesImpl attributes = 
            new AttributesImpl();
        writeAttributes(attributes);
        
        // Called with false, unlike during parsing; a null result makes the main tag be written as
        // one empty element that carries only the attributes.
        TransferableBase childHandler = createInnerHandler(false, getProtocolVersion());
        
        if(null != childHandler)
        {
            writer.writeStartTag(mainTagName(), attributes);
            childHandler.writeTo(writer);
            writer.writeEndTag(mainTagName());
        }
        else
        {
            writer.writeElement(mainTagName(), attributes);
        }
    }
    
    protected abstract void readAttributes(Attributes attributes)
    throws XmlParseException;
    protected abstract void writeAttributes(AttributesImpl attributes)
    throws XmlFormatException;
    
    protected abstract void setTarget(ProtocolElement target);
    protected abstract TransferableBase createInnerHandler(boolean child, int version);
}
