/*
 * Moves the resource list of a SearchResourceResponse between XML and objects: the RESS collection
 * tag holds RES children, each parsed or written by a ResFieldHandler. The response stores a List
 * of ResourceFieldTo arrays, while the collection machinery works on Collections. getCollections
 * and setCollections therefore convert each array to and from a Collection with
 * CollectionConverter.
 */
package qnext.xml.message;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import qnext.xml.redirect.core.ProtocolElement;
import qnext.protocol.response.SearchResourceResponse;
import qnext.a.a.b.e.ResourceFieldTo;
import qnext.xml.redirect.core.util.CollectionConverter;

final class ResourceListHandler 
extends 
    CollectionElement
implements
    CodecMarker 
{ 
    private static final int DATA_TAG   = 0;    
    private static final int RESS_TAG   = 1;
    private static final int RES_TAG    = 2;
    
    
    private final static String[][] fieldMappings= 
        new String [][] 
            {   
                //
                // Message header mapping
                // Main tag goes first!
                //
                {"DATA", "DATA"}, 
                
                //
                // Message data
                //
                {"RESS", "RESS"},
                {"RES", "RES"}
            };    
    
    
    //
    // Constructors
    //
    
    public ResourceListHandler(int version)
    {
        this(new SearchResourceResponse(), version);
    }
    
    public ResourceListHandler(SearchResourceResponse target, int version)
    {
        super(fieldMappings, version, DATA_TAG, RESS_TAG, RES_TAG, target);        
    }           
    
    /**
     * Both attribute hooks are empty, so no attributes are read or written at this level and all
     * data lives in the nested elements.
     */
    @Override
    protected void readChildAttributes(Attributes attributes)
    throws XmlParseException
    { }
        
    @Override
    protected void buildAttributes(final AttributesImpl attributes) 
    throws XmlFormatException
    { }  
    
    /**
     * A fresh handler with no item, unlike createHandlerWith, which wraps an existing
     * ResourceFieldTo.
     */
    @Override
    protected TransferableBase createChild()
    {
        return new ResFieldHandler(getProtocolVersion());        
    }
    
    protected TransferableBase createHandlerWith(ResourceFieldTo item)
    {
         return new ResFieldHandler(item, getProtocolVersion());        
    }    
        
    @Override
    protected void setCollections(Collection items)
    { 
        final List transport = 
            convertFromItems(items);
        
        ((SearchResourceResponse) getTarget()).setResources(transport);
    }
     
    @Override
    protected Collection getCollections()
    { 
        return convertToItems(((SearchResourceResponse) getTarget()).getResources());
    }
    
    /**
     * Keeps positions: a list of two arrays yields a LinkedList of two collections in the same
     * order, and a null list gives null rather than an empty collection.
     */
    private static Collection convertToItems(final List transport)
    {
        final LinkedList items;
        
        if(null != transport)
        {
            items = new LinkedList();        
            for(int i = 0; i < transport.size(); i++)
            {
                items.add(
                    i, 
                    CollectionConverter.asCollection((ResourceFieldTo[])transport.get(i)));
            }
        }
        else
        {
            items = null;
        }
        
        return items;
    }
    
    private static List convertFromItems(final Collection items)
    {
        final List transport;
        
        if(null != items)
        {
            // Adding at a counter that starts at 0 and grows by one each pass appends, so order is
            // preserved; toArray turns each collection back into a ResourceFieldTo[].
            transport = new LinkedList();
            
            Collection resources = null;
            int index = 0;
            for(Iterator i = items.iterator(); i.hasNext(); )
            {
                resources = (Collection)i.next();
                transport.add(
                    index, 
                    CollectionConverter.toArray(resources, ResourceFieldTo.class));
                index++;
            }
        }
        else
        {
            transport = null;
        }
        
        return transport;
    }    
    
    @Override
    protected TransferableBase createItemElement(ProtocolElement element)
    {
        // Casts to ResourceFieldTo, so an element of any other type raises ClassCastException.
        return createHandlerWith((ResourceFieldTo)element);
    }
        
}
