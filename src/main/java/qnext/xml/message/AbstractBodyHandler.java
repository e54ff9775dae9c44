/*
 * Base for collection handlers whose items are plain text values. When parsing, each item tag gets
 * a fresh SimpleElement.TextElement built from the same tag table and protocol version. When
 * writing, getItems() is passed with the collection and item tag names to
 * XmlHelper.writeCollectionItems.
 */
package qnext.xml.message;

import org.xml.sax.SAXException;

import qnext.xml.redirect.core.ProtocolElement;

//
// Template container
//

abstract class AbstractBodyHandler 
extends 
    SimpleCollectionHandler
{  
  
    /**
     * The same table handed to the superclass, kept here so item elements resolve tag names
     * exactly as this handler does.
     */
    private final String[][] tagNames;
    
    //
    // Constructor
    // 
    
    protected AbstractBodyHandler(
        String[][] tagNames, 
        int version, 
        int mainTagUid, 
        int itemTagUid, 
        int collectionTagUid, 
        ProtocolElement target)
    {
        super(tagNames, version, mainTagUid, itemTagUid, collectionTagUid, target);
        this.tagNames = tagNames;
    }
    
    @Override
    protected final void writeContent(XmlWriter writer)
    throws SAXException
    {
        XmlHelper.writeCollectionItems(
             writer, 
             tagName(collectionTagIndex), 
             tagName(itemTagIndex),
             getItems());
    }
    
    @Override
    protected final SimpleElement createItemHandler()
    {
        return new SimpleElement.TextElement(
            this.tagNames, getProtocolVersion(), itemTagIndex);
    }
}
