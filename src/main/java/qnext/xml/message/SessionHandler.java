/*
 * Reads and writes a LoginAccountResponse: a DATA element with session id and private id
 * attributes, an optional UVALS element of user values, and a UIDL element listing integer UIDs.
 * Writing is done in one pass by writeTo. Parsing is event driven: startElement, handleText and
 * endElement read the element path from ParseEvent and switch on the tag below DATA. Partial
 * results are kept in the fields until the matching end tag stores them on the response bean. User
 * values are delegated element by element to a UserValueElement, while UIDs are collected here
 * from text. Once the DATA end tag marks the message filled, further start and end tags are only
 * logged.
 */
package qnext.xml.message;

import java.util.Collection;
import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import qnext.protocol.response.LoginAccountResponse;
import qnext.a.a.b.e.UserValueTo;

final class SessionHandler extends AbstractTableMessage
{
    /**
     * Gates logMessage, so ignored or unexpected events are logged only while this is true.
     */
    private static boolean debug = true;

    private static final String[][] tagNames =
    {
        {"DATA","DATA"},
        {"SESSION_ID","SID"},
        {"PRIVATE_ID","PID"},
        {"UID_LIST","UIDL"},
        {"UID","UID"},
        {"USER_VALUES", "UVALS"}
    };

    
    private final static int DATA_INDEX = 0;
    private final static int SESSION_ID_INDEX = 1;
    private final static int PRIVATE_ID_INDEX = 2;
    private final static int UID_LIST_INDEX = 3;
    private final static int UID_INDEX = 4;

    private final static int USER_VALUES_INDEX = 5;
    
    /**
     * Holds the UIDs parsed so far. It is created at the UIDL start tag and handed to the bean at
     * the UIDL end tag.
     */
    private Collection stateCodes;
    /**
     * Set by a UID start tag. handleText stores text only while this is true, then clears
     * it, so each UID element yields one value.
     */
    private boolean expectingStateCode;
    /**
     * Set at the UIDL end tag; any later UIDL start or end tag is then logged and ignored.
     */
    private boolean stateCodesFilled = false;
    
    /**
     * Holds the user value beans collected so far. It is created at the UVALS start tag and stored
     * on the bean at the UVALS end tag.
     */
    private Collection userValues;
    private boolean userValuesFilled = false;
    /**
     * Handler for the user value currently being parsed. It is null between values, so each value
     * starts with a fresh handler.
     */
    private UserValueElement userValueHandler;
    

    public SessionHandler(int version)
    {
        this( new LoginAccountResponse(), version );
    }
   
    public SessionHandler(LoginAccountResponse loginAccountResponse, int version)
    {
        super( tagNames, version, DATA_INDEX, loginAccountResponse);
    }
    
    private UserValueElement createUserValueHandler()
    {
        return new UserValueElement( getVersion() );
    }
    
    private UserValueElement createUserValueHandler( UserValueTo to )
    {
        return new UserValueElement( to, getVersion() );
    }
    
     public void writeTo(XmlWriter xmlWriter)
                 throws XmlFormatException, SAXException {
     
        AttributesImpl attrs = new AttributesImpl();
        XmlHelper.addAttribute( attrs, getTagName(SESSION_ID_INDEX), ((LoginAccountResponse)getTransferBean() ).getSessionId() );
        XmlHelper.addAttribute( attrs, getTagName(PRIVATE_ID_INDEX), ((LoginAccountResponse)getTransferBean() ).getPrivateId() );
        
        // The main element is opened with the id attributes before any children are written, so
        // SID and PID always sit on DATA itself.
        xmlWriter.startElement(getMainTagName(),(Attributes)attrs);
        
        Collection cs = ((LoginAccountResponse)getTransferBean() ).getUserValues();
        
        // With a null collection the UVALS element is omitted entirely, while an empty collection
        // still writes an empty UVALS element.
        if ( null  != cs )
        {
            String tagName = getTagName(USER_VALUES_INDEX);
            xmlWriter.startElement( tagName );            
            for ( UserValueTo value : (Collection<UserValueTo>)cs )
            {
                // Null entries are skipped, so fewer values can be written than the collection
                // holds.
                if ( null != value )
                {
                    UserValueElement userValueElement = createUserValueHandler( value );
                    userValueElement.writeTo( xmlWriter );
                }
            }
            xmlWriter.endElement( tagName );
        }
        
        // The UID list is written after the user values. The parser dispatches on tag names, so it
        // accepts the two in either order.
        XmlHelper.writeCollection( xmlWriter, getTagName(UID_LIST_INDEX), getTagName(UID_INDEX), ((LoginAccountResponse)getTransferBean() ).getUidList() );
        xmlWriter.endElement(getMainTagName());
    }


    public void startElement(ParseEvent event, Attributes attributes)
        throws XmlParseException, SAXException {
        String tagName = event.getRootTag();
    
    
        // Once the DATA end tag has been seen, any further start tag is logged and ignored rather
        // than parsed.
        if ( isFilled() )
        {
            logMessage( " is already filled", event  );
        }
        else if ( isMainTag( tagName ) )
        {
            // The code treats depth as the number of path levels not yet taken with nextTag, so
            // here 1 means the DATA element itself, whose attributes hold the ids.
            if ( event.getDepth() == 1 )
            {
                readSessionIds( attributes );
            }
            else
            {
                String localTag = event.nextTag();
                // After this nextTag call, the depth checks below count from the tag just taken: 1
                // means the UIDL element itself, and 2 or more means an element inside it.
                if ( isTag( localTag, UID_LIST_INDEX ))
                {
                    if ( event.getDepth() == 1  )
                    {
                        // UID list container
                        if ( stateCodesFilled )
                        {
                            logMessage( "Collection is already filled: ", event );
                        }
                        else
                        {
                            // create UID collection
                            if ( stateCodes == null )
                            {
                                // The list is created only once, so a repeated UIDL start tag
                                // before its end tag keeps adding to the same list.
                                stateCodes = new LinkedList();
                            }
                        }
                    }
                    else if ( event.getDepth() >= 2  )
                    {                    
                        // UID list element
                        if ( null == stateCodes )
                        {
                            // A UID start tag that arrives before any UIDL start tag is rejected,
                            // rather than silently creating a list.
                            throw new XmlParseException( "Collection element without collection tag: " + event);
                        }
    
                        String tag = event.nextTag();
                        if ( isTag( tag, UID_INDEX ) )
                        {
                            // Trace for DATA, UIDL and UID elements with text 7: the DATA start
                            // reads the ids and the UIDL start creates the list. This UID start
                            // arms the flag, and handleText then adds 7 and clears it. The UID end
                            // does nothing, the UIDL end stores the list, and the DATA end marks
                            // the message filled.
                            expectingStateCode = true;
                        }
                        
                    }
                    

                    
                }
                else if ( isTag( localTag, USER_VALUES_INDEX ))
                {
                    if ( event.getDepth() == 1  )
                    {
                        if ( userValuesFilled )
                        {
                            logMessage( "User values is already filled: ", event );
                        }
                        else
                        {
                            // create USER VALUES collection
                            if ( userValues == null )
                            {
                                userValues = new LinkedList();
                            }
                        }
                    }
                    else if ( event.getDepth() >= 2 )
                    {
                        if ( null == userValues )
                        {
                            throw new XmlParseException( "Collection element without collection tag: " + event);
                        }
                        
                        // The handler is created on the first start tag of a value and reused for
                        // that value's nested tags until it reports itself filled.
                        if ( null == userValueHandler )
                        {
                            userValueHandler = createUserValueHandler();
                        }
                        
                        // Advances past the UVALS level so the delegate sees the path from its own
                        // element downward.
                        event.nextTag();
                        userValueHandler.startElement( event, attributes );
        
                    }                
                }
                
                else
                {
                    // Tags other than UIDL and UVALS below DATA are logged and skipped, so unknown
                    // child elements do not fail the parse.
                    logMessage( "Unknown start tag", event );
                }
            }
        }
        else
        {
            // A root tag other than DATA fails the parse with a SAXException instead of being
            // logged.
            throw new SAXException( "Unknown main tag: " + tagName);
        }
        
    }

    /**
     * Both ids are read as integers from the attributes of the DATA element.
     */
    private void readSessionIds( Attributes attributes ) throws XmlParseException
    {
        ((LoginAccountResponse)getTransferBean() ).setSessionId( XmlHelper.getInteger( attributes,getTagName(SESSION_ID_INDEX)));
        ((LoginAccountResponse)getTransferBean() ).setPrivateId( XmlHelper.getInteger( attributes, getTagName(PRIVATE_ID_INDEX)) );
    }

    /**
     * Text anywhere other than inside an armed UID, such as whitespace between tags, reaches one
     * of the logging branches and is dropped.
     */
    public void handleText( ParseEvent event, String value )
        throws XmlParseException, SAXException  {
        // expecting a UID inside the UID list
        if ( expectingStateCode )
        {
            // Depth 3 is the full path DATA, UIDL, UID, counted before any nextTag call is made in
            // this method.
            if ( event.getDepth() == 3 )
            {
                String parentTag = event.nextTag();
                String tag = event.nextTag();
                if ( isTag( parentTag, UID_LIST_INDEX )
                   && isTag( tag, UID_INDEX ) )
                {
                    // Integer.parseInt throws NumberFormatException on non-numeric or padded text
                    // such as " 7", and that exception propagates out of this method. Otherwise
                    // the value is boxed into an Integer and appended to the list.
                    stateCodes.add( Integer.parseInt( value ));
                    expectingStateCode = false;
                }
                else
                {
                    logMessage( "Illegal stac state: ", event );
                }
            }
            else
            {
                logMessage( "Illegal stac state: ", event );
            }
        }
        else
        {
            logMessage( "Illegal stac state: ", event );
        }

    }

    public void endElement( ParseEvent event ) throws XmlParseException, SAXException
    {
        String tag = event.getRootTag();

        // After the message is filled, any further end tag is only logged.
        if ( isFilled() )
        {
            logMessage( "Message already filled: ", event );
        }        
        else if ( isMainTag( tag ) )
        {
            if ( event.getDepth() == 1  )
            {
                // The DATA end tag marks the message complete; after this, startElement and
                // endElement only log.
                setFilled( true );
            }
            else
            {
                tag = event.nextTag();
                if ( isTag( tag, UID_LIST_INDEX ))
                {
                    // A second UIDL end tag after the list was stored is logged, so the list
                    // already on the bean is kept.
                    if ( stateCodesFilled )
                    {
                        logMessage( "Collection is already filled: ", event );
                    }
                    else
                    {
                        if  ( event.getDepth() == 1  )
                        {
                            // store UID list
                            stateCodesFilled = true;
                            ((LoginAccountResponse)getTransferBean() ).setUidList( stateCodes );
                        }
                        else if  ( event.getDepth() >= 2  )
                        {
                            if ( null == stateCodes )
                            {
                                throw new XmlParseException( "Collection element without collection tag: " + event);
                            }
                            
                                
                            // A UID end tag needs no work, because its value was already stored in
                            // handleText.
                            tag = event.nextTag();                            
                        }
                        else
                        {
                            logMessage( "Unknown tag ", event );
                        }                        
                    }
                }
                else if ( isTag( tag, USER_VALUES_INDEX ))
                {
                    if  ( event.getDepth() == 1  )
                    {
                        if ( userValuesFilled )
                        {
                            logMessage( "User values is already filled: ", event );
                        }
                        else
                        {                        
                            // store user values collection
                            if ( userValues != null )
                            {
                                ((LoginAccountResponse)getTransferBean() ).setUserValues( userValues );
                            }
                            else
                            {
                                logMessage( "user values is not  created ", event );
                            }
                        }
                    }
                    else if  ( event.getDepth() >= 2  )
                    {
                        if ( null == userValues )
                        {
                            throw new XmlParseException( "Collection element without collection tag: " + event);
                        }
                        
                            
                        tag = event.nextTag();
                        // The delegate sees the path below UVALS, which mirrors the nextTag call
                        // made in startElement.
                        userValueHandler.endElement( event );
                        
                        // A nested end tag inside a value leaves the delegate unfilled and is only
                        // logged here. The value's own end tag fills the delegate, whose bean is
                        // then added, and the handler is dropped so the next value gets a new one.
                        if( userValueHandler.isFilled() )
                        {
                            userValues.add( userValueHandler.getTransferBean() );
                            userValueHandler = null;
                        }
                        else
                        {
                            logMessage( "Unknown tag ", event );
                        }
                    }
                }
                
                else
                {
                    logMessage( "Unknown tag ", event );
                }
            }
            
        }
        else
        {
            throw new SAXException( "Unknown root tag: " + tag);
        }
    }

    /**
     * Passes the message and the event details to XmlHelper.logEvent when debug is set, and does
     * nothing otherwise.
     */
    private  static void logMessage( String message, ParseEvent event )
    {
        if ( debug )
        {
            XmlHelper.logEvent( message, event );
        }
    }
    

}
