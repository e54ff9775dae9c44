/*
 * Maps a SendFeedbackRequest onto one DATA element that carries every field as an attribute.
 * writeAttributes and readAttributes use the same tag indices, so each field is written and read
 * back under the same attribute name. The debug info goes through one of two XmlHelper encodings,
 * chosen by the static debugInfoPlain switch.
 */
package qnext.xml.message;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import qnext.a.a.b.request.SendFeedbackRequest;

final class FeedbackHandler extends BaseElement
{
    // Data
    private static final int DATA_TAG   = 0;
    
    /**
     * Each constant is a row position in fieldMappings, so reordering the rows without renumbering
     * makes tagName return the wrong names.
     */
    private static final int OEM_TAG            = 1;    
    private static final int UID_TAG            = 2;    
    private static final int SESSION_ID_TAG     = 3;   
    private static final int PRIVATE_ID_TAG     = 4;   
    private static final int FEEDBACK_TAG       = 5;   
    private static final int FEEDBACK_TYPE_TAG  = 6;
    private static final int ENVIRONMENT_TAG    = 7;
    private static final int DEBUG_INFO_TAG     = 8;
    private static final int DEBUG_INFO_BASE64_TAG = 9;
    
    /**
     * Every row pairs a long name with a short one for the same field; DATA comes first because
     * DATA_TAG is row 0 and is passed as the main tag.
     */
    private final static String[][] fieldMappings= 
        new String[][] 
            {
                {"DATA", "DATA"}, 
                
                {"OEM", "OEM"}, 
                {"UID", "UID"}, 
                {"SESSION_ID", "SID"},
                {"PRIVATE_ID", "PID"},
                {"FEEDBACK", "FB"},
                {"FEEDBACK_TYPE", "FBT"}, 
                {"ENVIRONMENT", "ENV"},
                {"DEBUG_INFO", "DI"},  
                {"DEBUG_INFO_BASE64", "DI64"}                              
            };
        
    //
    // Constructors
    //
    
    public FeedbackHandler(int version)
    {
        // Starts from an empty request, which readAttributes fills during parsing.
        this(new SendFeedbackRequest(), version);
    }
    
    public FeedbackHandler(SendFeedbackRequest request, int version)
    { 
        super(fieldMappings, version, DATA_TAG, request);        
    }
    
    //
    // Struct <-> XML
    //
    
    @Override
    protected void writeAttributes(final AttributesImpl attributes) 
    throws XmlFormatException
    {
        XmlHelper.addIntegerAttribute(attributes, tagName(OEM_TAG), ((SendFeedbackRequest) getTarget()).getOem());
        XmlHelper.addIntegerAttribute(attributes, tagName(UID_TAG), ((SendFeedbackRequest) getTarget()).getUid());
        XmlHelper.addIntegerAttribute(attributes, tagName(SESSION_ID_TAG), ((SendFeedbackRequest) getTarget()).getSessionId());
        XmlHelper.addIntegerAttribute(attributes, tagName(PRIVATE_ID_TAG), ((SendFeedbackRequest) getTarget()).getPrivateId());
        
        XmlHelper.addStringAttribute(
            attributes, 
            tagName(FEEDBACK_TAG), 
            ((SendFeedbackRequest) getTarget()).getFeedback());
        
        XmlHelper.addIntegerAttribute(attributes, tagName(FEEDBACK_TYPE_TAG), ((SendFeedbackRequest) getTarget()).getFeedbackType());
        XmlHelper.addStringAttribute(attributes, tagName(ENVIRONMENT_TAG), ((SendFeedbackRequest) getTarget()).getEnvironment());
        
        // Debug info is written under the DEBUG_INFO_BASE64_TAG row whichever encoding is chosen.
        writeDebugInfo(attributes);
    }
    
    @Override
    protected void readAttributes(final Attributes attributes) 
    throws XmlParseException
    {
        ((SendFeedbackRequest) getTarget()).setOem(XmlHelper.getInteger(attributes, tagName(OEM_TAG)));
        ((SendFeedbackRequest) getTarget()).setUid(XmlHelper.getInteger(attributes, tagName(UID_TAG)));
        ((SendFeedbackRequest) getTarget()).setSessionId(XmlHelper.getInteger(attributes, tagName(SESSION_ID_TAG)));
        ((SendFeedbackRequest) getTarget()).setPrivateId(XmlHelper.getInteger(attributes, tagName(PRIVATE_ID_TAG)));
        ((SendFeedbackRequest) getTarget()).setFeedback(XmlHelper.getAttribute(attributes, tagName(FEEDBACK_TAG)));
        ((SendFeedbackRequest) getTarget()).setFeedbackType(XmlHelper.getInteger(attributes, tagName(FEEDBACK_TYPE_TAG)));
        ((SendFeedbackRequest) getTarget()).setEnvironment(XmlHelper.getAttribute(attributes, tagName(ENVIRONMENT_TAG)));
        
        // Must take the same branch that writeDebugInfo took, which holds only while
        // debugInfoPlain is unchanged between writing and reading.
        readDebugInfo(attributes);
    }
    
    //
    // Internals
    //
    
    private void writeDebugInfo(final AttributesImpl attributes)
    {
        // debugInfoPlain is static, so one setting governs every instance for both directions.
        // When true, the bytes go through addBinaryAttribute, otherwise through
        // addEncodedAttribute. Both forms use the same attribute name, so the reader tells them
        // apart only by the same flag.
        if(debugInfoPlain)
        {
            XmlHelper.addBinaryAttribute(
               attributes, tagName(DEBUG_INFO_BASE64_TAG), ((SendFeedbackRequest) getTarget()).getDebugInfo());
        }
        else
        {
            XmlHelper.addEncodedAttribute(
                attributes, tagName(DEBUG_INFO_BASE64_TAG), ((SendFeedbackRequest) getTarget()).getDebugInfo());
        }
    }
    
    private void readDebugInfo(final Attributes attributes)
    throws XmlParseException
    {
        if(debugInfoPlain)
        {
            ((SendFeedbackRequest) getTarget()).setDebugInfo(XmlHelper.getBinary(attributes, tagName(DEBUG_INFO_BASE64_TAG)));
        }
        else
        {
            ((SendFeedbackRequest) getTarget()).setDebugInfo(XmlHelper.getEncoded(attributes, tagName(DEBUG_INFO_BASE64_TAG)));
        }
    }
    
    // Debug
    
    private static boolean debugInfoPlain = Boolean.TRUE;
}
