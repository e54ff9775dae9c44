/*
 * Maps a WebSessionValidateRequest onto the attributes of a single DATA element and back. All five
 * fields are integers: OEM, user id, session id, private id and web session code. They are written
 * and read in the same order, under names chosen from fieldMappings by the protocol version.
 */
package qnext.xml.message;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import qnext.a.a.b.request.WebSessionValidateRequest;

final class WebSessionHandler extends BaseElement
{
    // Data
    private static final int DATA_TAG = 0;    
    private static final int OEM_TAG = 1;    
    private static final int UID_TAG = 2;    
    private static final int SESSION_ID_TAG = 3;   
    private static final int PRIVATE_ID_TAG = 4;   
    private static final int WEB_SESSION_CODE_TAG = 5;
    
    /**
     * Row indexes match the *_TAG constants. Version 0 uses the long names and version 1 the short
     * ones, so the code attribute is WEB_SESSION_CODE or WSC.
     */
    private final static String[][] fieldMappings= 
        new String[][] 
            {
                {"DATA", "DATA"}, 
                
                {"OEM", "OEM"}, 
                {"UID", "UID"}, 
                {"SESSION_ID", "SID"},
                {"PRIVATE_ID", "PID"},
                {"WEB_SESSION_CODE", "WSC"}                                        
            };
        
    //
    // Constructors
    //
    
    public WebSessionHandler(int version)
    {
        this(new WebSessionValidateRequest(), version);
    }
    
    public WebSessionHandler(WebSessionValidateRequest request, int version)
    { 
        // Both constructors supply a WebSessionValidateRequest target, which the casts in the
        // attribute methods depend on.
        super(fieldMappings, version, DATA_TAG, request);        
    }
    
    //
    // Struct <-> XML
    //
    
    @Override
    protected void writeAttributes(final AttributesImpl attributes) 
    throws XmlFormatException
    {
        XmlHelper.addIntegerAttribute(
            attributes, tagName(OEM_TAG), ((WebSessionValidateRequest) getTarget()).getOem());
        
        XmlHelper.addIntegerAttribute(
            attributes, tagName(UID_TAG), ((WebSessionValidateRequest) getTarget()).getUid());
        
        XmlHelper.addIntegerAttribute(
            attributes, tagName(SESSION_ID_TAG), ((WebSessionValidateRequest) getTarget()).getSessionId());
        
        XmlHelper.addIntegerAttribute(
            attributes, tagName(PRIVATE_ID_TAG), ((WebSessionValidateRequest) getTarget()).getPrivateId());
        
        // The web session code uses the integer helper like the ids, and it is read back with
        // getInteger to match.
        XmlHelper.addIntegerAttribute(
            attributes, tagName(WEB_SESSION_CODE_TAG), ((WebSessionValidateRequest) getTarget()).getWebSessionCode());        
    }
    
    /**
     * Each setter runs as soon as its attribute is parsed, so an XmlParseException partway through
     * leaves the earlier fields updated on the target.
     */
    @Override
    protected void readAttributes(final Attributes attributes) 
    throws XmlParseException
    {
        ((WebSessionValidateRequest) getTarget()).setOem(
            XmlHelper.getInteger(attributes, tagName(OEM_TAG)));
        
        ((WebSessionValidateRequest) getTarget()).setUid(
            XmlHelper.getInteger(attributes, tagName(UID_TAG)));
        
        ((WebSessionValidateRequest) getTarget()).setSessionId(
            XmlHelper.getInteger(attributes, tagName(SESSION_ID_TAG)));
        
        ((WebSessionValidateRequest) getTarget()).setPrivateId(
            XmlHelper.getInteger(attributes, tagName(PRIVATE_ID_TAG)));
        
        ((WebSessionValidateRequest) getTarget()).setWebSessionCode(
            XmlHelper.getInteger(attributes, tagName(WEB_SESSION_CODE_TAG)));
    }
}
