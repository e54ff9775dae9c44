/*
 * Base for collection handlers whose items are integers. When parsing, each item tag gets its own
 * SimpleElement.IntegerElement sharing this handler's tag table and protocol version. When
 * writing, getItems() is passed with the collection and item tag names to
 * XmlHelper.writeCollection.
 */
package qnext.xml.message;

import org.xml.sax.SAXException;

import qnext.xml.redirect.core.ProtocolElement;

//
// Template container
//

abstract class AbstractListBodyHandler extends SimpleCollectionHandler
{ 
    /**
     * Kept alongside the superclass copy so createItemHandler can build item elements with the
     * same name table.
     */
    private final String[][] tagNames;
    
    //
    // Constructor
    // 
    
    protected AbstractListBodyHandler(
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
        XmlHelper.writeCollection(
             writer, 
             tagName(collectionTagIndex), 
             tagName(itemTagIndex),
             getItems());
    }
    
    @Override
    protected final SimpleElement createItemHandler()
    {
        return new SimpleElement.IntegerElement(
            this.tagNames, getProtocolVersion(), itemTagIndex);
    }
}
