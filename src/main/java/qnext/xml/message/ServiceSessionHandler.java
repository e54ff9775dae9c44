/*
 * Binds a RegisterResourceRequest to XML: the record carries OEM, UID, session id, private id and
 * service name as attributes. The RLIST collection holds the local resources, each handled by a
 * ResultItemHandler. Reading and writing use the same index constants, so each attribute
 * round-trips under one name. Parsed items pass through CollectionConverter.toList before being
 * stored, while getItems returns the stored list as it is.
 */
package qnext.xml.message;

import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import qnext.xml.redirect.core.ProtocolElement;
import qnext.a.a.b.request.RegisterResourceRequest;
import qnext.a.a.b.e.ResourceItemTo;
import qnext.xml.redirect.core.util.CollectionConverter;

final class ServiceSessionHandler extends TransferableHandler 
{
    /**
     * Each index is a row in fieldMappings: DATA and RLIST come first as the main and collection
     * tags, then the attribute rows, so the numbering must match the row order.
     */
    private static final int DATA_INDEX = 0;
    private static final int RES_LIST_INDEX = 1;
    
    private static final int OEM_INDEX = 2;    
    private static final int UID_INDEX = 3;    
    private static final int SESSION_ID_INDEX = 4;    
    private static final int PRIVATE_ID_INDEX = 5;
    private static final int SERVICE_NAME_INDEX = 6;
    
    private final static String[][] fieldMappings= 
        new String [][] 
            {
                {"DATA", "DATA"}, {"RES_LIST", "RLIST"},
                
                {"OEM", "OEM"}, 
                {"UID", "UID"}, 
                {"SESSION_ID", "SID"},
                {"PRIVATE_ID", "PID"},
                {"SERVICE_NAME", "SRN"}
            };    
    
    //
    // Constructors
    //
    
    public ServiceSessionHandler(int version)
    {
        this(new RegisterResourceRequest(), version);
    }
    
    public ServiceSessionHandler(RegisterResourceRequest target, int version)
    {
        super(fieldMappings, version, DATA_INDEX, RES_LIST_INDEX, target);        
    }
    
    
    @Override
    protected void writeRecordAttributes(final AttributesImpl attributes)
    throws XmlFormatException
    {    
        // Four integer attributes and one string attribute. readRecordAttributes reads the same
        // names with the matching getInteger or getAttribute call, so a type change must be made
        // on both sides.
        XmlHelper.addIntegerAttribute(attributes, tagName(OEM_INDEX), ((RegisterResourceRequest) getTarget()).getOem());
        XmlHelper.addIntegerAttribute(attributes, tagName(UID_INDEX), ((RegisterResourceRequest) getTarget()).getUid());
        XmlHelper.addIntegerAttribute(attributes, tagName(SESSION_ID_INDEX), ((RegisterResourceRequest) getTarget()).getSessionId());
        XmlHelper.addIntegerAttribute(attributes, tagName(PRIVATE_ID_INDEX), ((RegisterResourceRequest) getTarget()).getPrivateId());
        XmlHelper.addStringAttribute(attributes, tagName(SERVICE_NAME_INDEX), ((RegisterResourceRequest) getTarget()).getServiceName());
    }
    
    @Override
    protected void readRecordAttributes(final Attributes attributes)
    throws XmlParseException 
    {
        ((RegisterResourceRequest) getTarget()).setOem(XmlHelper.getInteger(attributes, tagName(OEM_INDEX)));
        ((RegisterResourceRequest) getTarget()).setUid(XmlHelper.getInteger(attributes, tagName(UID_INDEX)));
        ((RegisterResourceRequest) getTarget()).setSessionId(XmlHelper.getInteger(attributes, tagName(SESSION_ID_INDEX)));
        ((RegisterResourceRequest) getTarget()).setPrivateId(XmlHelper.getInteger(attributes, tagName(PRIVATE_ID_INDEX)));
        ((RegisterResourceRequest) getTarget()).setServiceName(XmlHelper.getAttribute(attributes, tagName(SERVICE_NAME_INDEX)));
    }
    
    @Override
    protected TransferableBase createItemHandler()
    {
        return new ResultItemHandler(getProtocolVersion());
    }
    
    /**
     * Wraps an existing ResourceItemTo, unlike the no-argument form, which starts from an empty
     * item.
     */
    protected TransferableBase createItemHandler(ResourceItemTo item)
    {
        return new ResultItemHandler(item, getProtocolVersion());        
    }
    
    
    @Override
    protected void storeItems(Collection items)
    {
        ((RegisterResourceRequest) getTarget()).setLocalResourceList(CollectionConverter.toList(items));
    }
    
    @Override
    protected Collection getItems()
    {
        return ((RegisterResourceRequest) getTarget()).getLocalResourceList();
    }
    
    @Override
    protected TransferableBase createItemHandler(ProtocolElement item)
    {
        // Casts to ResourceItemTo, so any other element type raises ClassCastException.
        return createItemHandler((ResourceItemTo)item);
    }
}
