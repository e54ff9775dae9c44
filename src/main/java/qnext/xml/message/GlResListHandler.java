/*
 * Reads and writes an UnregisterResourceRequest as XML. The DATA element carries the OEM, UID,
 * session id, private id and service name as attributes, and nested GL_RESLIST and GL_RES elements
 * carry the global resource list. The superclass drives parsing and writing and calls back into
 * the attribute and item methods here. In those methods the transfer bean is always cast to
 * UnregisterResourceRequest.
 */
package qnext.xml.message;

import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import qnext.a.a.b.request.UnregisterResourceRequest;
import qnext.xml.redirect.core.util.CollectionConverter;

final class GlResListHandler extends AbstractWideTableMessage   
{
    /**
     * Each row pairs a full tag name with its short form. Rows are addressed through the index
     * constants below, so reordering rows requires renumbering those constants.
     */
    private static final String[][] tagNames =
    {
        {"DATA","DATA"},
        {"GL_RESLIST","GRL"},
        {"GL_RES","GR"},
        {"OEM","OEM"},
        {"UID","UID"},
        {"SESSION_ID","SID"},
        {"PRIVATE_ID","PID"},
        {"SERVICE_NAME","SN"}                       
    };
    
    
    private final static int DATA_INDEX = 0;
    private final static int GL_RESLIST_INDEX = 1;
    private final static int GL_RES_INDEX = 2;
    private final static int OEM_INDEX = 3;
    private final static int UID_INDEX = 4;
    private final static int SESSION_ID_INDEX = 5;
    private final static int PRIVATE_ID_INDEX = 6;
    private final static int SERVICE_NAME_INDEX = 7;
    

    public GlResListHandler(int version)
    {
        this( new UnregisterResourceRequest(), version );
    }
    
    public GlResListHandler( UnregisterResourceRequest unregisterResourceRequest, int version)
    {
        // DATA is passed as the main tag, GL_RESLIST as the list container and GL_RES as the tag
        // of each item.
        super( tagNames, version, DATA_INDEX, GL_RESLIST_INDEX, GL_RES_INDEX, unregisterResourceRequest);
    }
    
    
    @Override
    protected  void writeAttributes( AttributesImpl attrs ) throws XmlFormatException
    {
        // Attribute names are looked up through getTagName rather than hard-coded, so they follow
        // the tagNames table.
        XmlHelper.addAttribute( attrs, getTagName(OEM_INDEX), ((UnregisterResourceRequest)getTransferBean()).getOem() );    
        XmlHelper.addAttribute( attrs, getTagName(UID_INDEX), ((UnregisterResourceRequest)getTransferBean()).getUid() );    
        XmlHelper.addAttribute( attrs, getTagName(SESSION_ID_INDEX), ((UnregisterResourceRequest)getTransferBean()).getSessionId() );
        XmlHelper.addAttribute( attrs, getTagName(PRIVATE_ID_INDEX), ((UnregisterResourceRequest)getTransferBean()).getPrivateId() );
        XmlHelper.addAttribute( attrs, getTagName(SERVICE_NAME_INDEX), ((UnregisterResourceRequest)getTransferBean()).getServiceName() );
    }
    
    /**
     * Reads the four id attributes as integers and the service name as a string, covering the same
     * attributes that writeAttributes emits.
     */
    @Override
    protected  void readAttributes( Attributes attrs )
         throws XmlParseException
    {
        ((UnregisterResourceRequest)getTransferBean()).setOem( XmlHelper.getInteger( attrs, getTagName(OEM_INDEX) ));
        ((UnregisterResourceRequest)getTransferBean()).setUid( XmlHelper.getInteger( attrs, getTagName(UID_INDEX) ));
        ((UnregisterResourceRequest)getTransferBean()).setSessionId( XmlHelper.getInteger( attrs, getTagName(SESSION_ID_INDEX) ) );
        ((UnregisterResourceRequest)getTransferBean()).setPrivateId( XmlHelper.getInteger( attrs, getTagName(PRIVATE_ID_INDEX) ));
        ((UnregisterResourceRequest)getTransferBean()).setServiceName( XmlHelper.getString( attrs, getTagName(SERVICE_NAME_INDEX) ));
    }
    
    /**
     * Parsed items arrive as a generic Collection and are converted to a list before being stored
     * on the request.
     */
    @Override
    protected void setItems( Collection items )
    {
        ((UnregisterResourceRequest)getTransferBean()).setGlobalResourceList( CollectionConverter.toList( items ));
    }
    
    @Override
    protected Collection getItems()
    {
        // Returns the list stored on the request, which the superclass uses when writing the
        // items.
        return ((UnregisterResourceRequest)getTransferBean()).getGlobalResourceList();
    }

    
}
