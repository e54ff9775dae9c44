/*
 * Parses and writes an XML element whose body is a collection tag holding groups of item tags,
 * building a Collection of inner Collections of ProtocolElement items. During parsing,
 * startElement and endElement route each event by its depth. Depth 1 is the main tag: its
 * attributes go to readChildAttributes when it opens, and closing it marks the element filled.
 * Deeper events inside a group are forwarded to a child handler from createChild, and each child
 * that reports itself filled adds its message to the current group. writeTo runs the reverse path,
 * reading getCollections and emitting each item through a handler from createItemElement.
 * Subclasses supply the tag indices and these hooks.
 */
package qnext.xml.message;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import qnext.xml.redirect.core.ProtocolElement;

/**
 * This class lets you build a Collection of collections of child elements,
 * each of which is handled by a TransferableBase.
 */
abstract class CollectionElement extends TransferableBase {

    /**
     * We've added all the elements in the collection.
     */
    private boolean collectionFilled = false;
    
    /**
     * Holds one inner Collection per element-tag group, each holding the parsed ProtocolElement items.
     */
    private Collection collections;

    /**
     * Group currently being filled; created lazily on the first start of an item tag at depth 2 or
     * more, and endElement appends each completed child's message to it.
     */
    private Collection currentItems;

    /**
     * Cleared by endElement when an item tag closes at depth 2.
     */
    private boolean inCollectionItem = false;

    /**
     * Row index into the tag table, used with getTag to name each item tag in both parsing and
     * writeTo.
     */
    private final int elementTagIndex;

    /**
     * Row index into the tag table, used with getTag to name the collection tag that wraps all
     * groups.
     */
    private final int collectionTagIndex;

    /**
     * Handler for the item being parsed; created on demand by createChild and dropped once it
     * reports filled, so the next item gets a fresh handler.
     */
    private TransferableBase childElement;

    /**
     * Private and never reassigned in this class, so handleError always logs.
     */
    private boolean reportErrors = true;

    /**
     * Logs errors found when parsing if reportErrors is true.
     * @param comment
     * @param evt
     */
    private void handleError(String comment, ParseEvent evt)  {
    	if (reportErrors)
    		XmlUtil.traceWarningSax(comment, evt);
    }
		
    
    /**
     * tuples, namespace and rootTagIndex go to TransferableBase; colTagIndex and elemTagIndex pick
     * the collection and item tags from the same table.
     */
    protected CollectionElement(String[][] tuples, int namespace, int rootTagIndex, int colTagIndex, int elemTagIndex,
        ProtocolElement message) {
        super(tuples, namespace, rootTagIndex, message);
        this.elementTagIndex = elemTagIndex;
        this.collectionTagIndex = colTagIndex;
        
        // collections is not allocated here, it's allocated during startElement
    }



	public final void startElement(ParseEvent evt, Attributes atts) throws XmlParseException, SAXException {
    	String nameSpace = evt.getName();
    	// Once the element is complete, later start tags are only logged, so they cannot alter
    	// parsed state.
    	if (isFilled()) {
    		XmlUtil.traceWarningSax(" is already filled", evt);
    		return;
    	}
		if (isMainTag(nameSpace)) {
    		// Depth 1 is the main tag itself, so only its attributes are read here.
    		if (evt.getDepth() == 1) {
    			readChildAttributes(atts);
    		}
    		
    		else if (evt.getTagName().equals(getTag(collectionTagIndex))) {
    			if (evt.getDepth() == 1) {
    				if (null == collections) collections = new LinkedList();
    			} else if (evt.getDepth() >= 2) {
    				// Deal with elements
    	            String currTag = evt.getTagName();
    	            String nsTag = getTag(elementTagIndex);
    	            // A group can only be stored into an existing outer Collection, so reaching an
    	            // item without one is a parse error.
    	            if (null == collections)
    	                throw new XmlParseException("Collection element without collection tag: " + evt);
    	            if (currTag.equals(nsTag)) {
    	            	if (null == currentItems) currentItems = new LinkedList();
                        if (evt.getDepth() == 2) {
                            if ((null == collections) || (null == currentItems))
                                throw new XmlParseException("Collection element without collection tag: " + evt);
                            // One child handler is reused across all start events of an item until
                            // endElement finds it filled and clears it.
                            if (evt.getDepth() >= 2) {
                                // Create work Element
                                if (null == childElement) childElement = createChild();
                                currTag = evt.getTagName();
                                // Inner events of a group are forwarded to the item handler, which
                                // builds one ProtocolElement.
                                childElement.startElement(evt, atts);
                            }
                        }
    	            } else {
    	            	// Tags other than the item tag inside the collection are logged but
    	            	// otherwise ignored.
    	            	handleError("Unknown  tag", evt);
    	            }
    			}
    		} else {
    			handleError("Unknown start tag", evt);
    		}
    	} else
    		throw new SAXException("Unknown main tag: "+ nameSpace);
    }
    

	/**
	 * Character data is never stored: any text inside this element is only traced as a warning.
	 */
	public final void handleText(ParseEvent evt, String data) throws XmlParseException, SAXException {
		String comment = "Unknown data element " + data;
		XmlUtil.traceWarningSax(comment, evt);
	}
    

	/**
	 * Mirrors the depth routing of startElement; after the main tag closes at depth 1, every
	 * further end event is logged and ignored.
	 */
	public final void endElement(ParseEvent evt) throws XmlParseException,SAXException {
    	String nameSpace = evt.getName();
    	if (isFilled()) {
    		handleError("Message already filled: ", evt);
    		return;
    	}
		if (isMainTag(nameSpace)) {
			if (evt.getDepth() == 1) {
				markFilled(true);
			} else if (evt.getTagName().equals(getTag(collectionTagIndex))) {
				// Blocks handing the outer Collection to the subclass a second time.
				if (collectionFilled) {
		    		handleError("Collection is already filled: ", evt);
					return;
				}
				if (evt.getDepth() == 1) {
					collectionFilled = true;
					setCollections(collections);
				} else if (evt.getDepth() >= 2) {
					// Deal with elements
	                String currTag = evt.getTagName();
	                String nsTag = getTag(elementTagIndex);
	                if (null == collections)
	                    throw new XmlParseException("Collection element without collection tag: " + evt);
	                if (currTag.equals(nsTag)) {
	                    if (evt.getDepth() == 1) {
                            // Finish up with containing element
                            if (inCollectionItem) {
                                if (currentItems.size() != 0) {
                        			handleError("Collection internal is already filled: ", evt);
                                	return;
                                }
                            }
                            // Insert work collection into collections.
                            collections.add(currentItems);
                            // Prepare for next item
                            currentItems = null;
                            inCollectionItem = true;
	                    } else if (evt.getDepth() == 2) {
	                        inCollectionItem = false;
	                        if ((null == collections) || (null == currentItems))
	                            throw new XmlParseException("Collection element without collection tag: " + evt);
                            if (evt.getDepth() >= 2) {
                                currTag = evt.getTagName();
                                // The end event goes to the child first so that it can decide
                                // whether its item is complete.
                                childElement.endElement(evt);
                                // Only a completed child contributes; its message is appended to
                                // the current group and the handler is discarded so the next item
                                // starts fresh.
                                if (childElement.isFilled()) {
                                    // Filled, so get object
                                    currentItems.add(childElement.getMessage());
                                    childElement = null;
                                }
                            } else
                            	handleError("Unknown  tag", evt);
	                    } else {
	                    	handleError("Unknown  tag", evt);
	                    }
	                } else {
	                	handleError("Unknown  tag", evt);
	                }
				} else {
					handleError("Unknown  tag", evt);
				}
		    } else {
		    	throw new SAXException("Unknown root tag: "+ nameSpace);
		    }
		}
	}
	
	/**
	 * Writes the main tag with attributes from buildAttributes, then the collection tag with one
	 * item tag per group, each holding its serialized items.
	 */
	public final void writeTo(XmlWriter writer) throws XmlFormatException, SAXException {
        // write root tag
        AttributesImpl attrs = new AttributesImpl();
        // buildAttributes fills attrs with all the fields associated with the bean implementing this.
        buildAttributes(attrs);
        writer.startElement(getMainTag(), (Attributes) attrs);
        // A null outer Collection writes only the main tag and its attributes, with no collection
        // tag.
        Collection collections = getCollections();
        if (null != collections) {
            String tagName = getTag(collectionTagIndex);
            writer.startElement(tagName);
            Iterator notifiers = collections.iterator();
            while (notifiers.hasNext()) {
                Collection notifs = (Collection) notifiers.next();
                // Null groups are skipped, but an empty group still writes an empty item tag; e.g.
                // [[a, b], null, []] writes two item tags, the first holding a and b, the second
                // empty.
                if (null != notifs) {
                    String itemTagName = getTag(elementTagIndex);
                    writer.startElement(itemTagName);
                    Iterator lines = notifs.iterator();
                    while (lines.hasNext()) {
                        ProtocolElement objectData = (ProtocolElement) lines.next();
                        // Null items are skipped; every other item gets a fresh handler from
                        // createItemElement.
                        if (null != objectData) {
                            TransferableBase notification = createItemElement(objectData);
                            notification.writeTo(writer);
                        }
                    }
                    writer.endElement(itemTagName);
                }
            }
            writer.endElement(tagName);
        }
        writer.endElement(getMainTag());
    }

	/**
	 * Receives the main tag's attributes when it opens at depth 1.
	 */
	protected abstract void readChildAttributes(Attributes atts) throws XmlParseException;
	
	/**
	 * Supplies the handler for one item while parsing; called again only after the previous item
	 * completes.
	 */
	protected abstract TransferableBase createChild();
    
	/**
	 * Receives the parsed outer Collection of groups.
	 */
	protected abstract void setCollections(Collection collections);
	
	/**
	 * Fills the main tag's attributes before writeTo emits it.
	 */
	protected abstract void buildAttributes(AttributesImpl atts) throws XmlFormatException;
    
	/**
	 * Wraps an existing item so that writeTo can serialize it.
	 */
	protected abstract TransferableBase createItemElement(ProtocolElement objectData);
    
	/**
	 * Source for writeTo; null means no collection tag is written.
	 */
	protected abstract Collection getCollections();

}
