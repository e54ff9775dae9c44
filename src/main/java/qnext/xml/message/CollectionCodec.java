/*
 * Parses a message whose root tag holds a list of item lists, driven by SAX-style start and end
 * events. Start events at depth 1 pass root attributes to the subclass through
 * parseCollectionStart. Deeper element tags are forwarded to a child codec from createChildCodec.
 * On end, each child codec that reports itself filled yields a message that is appended to the
 * current inner list. The fields below carry state from one handleStart or handleEnd call to the
 * next, so every start must be followed by its matching end on the same instance. A depth-1 end
 * marks the whole message filled, and later events are then ignored with a warning.
 */
package qnext.xml.message;

import java.util.Collection;
import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import qnext.xml.redirect.core.ProtocolElement;

/**
 * Base class for message parsing 
 */
public abstract class CollectionCodec extends MessageHolder {

    
    /**
     * Outer list that inner lists are added to; it is handed to setCollection when the collection
     * tag ends, and every element start or end throws while it is still null.
     */
    private Collection       collection = null;
    /**
     * Inner list collecting child messages; it is created on the first element start and kept for
     * later elements until it is set back to null.
     */
    private Collection       currentCollection = null;
    /**
     * Set once the collection has been passed to setCollection; after that, further end tags with
     * the collection name are ignored with a warning.
     */
    private boolean          rootFilled = false;
    private boolean          innerFilled = false;
    /**
     * Indexes into the tag table given to the constructor, looked up through getTag.
     */
    private final int        elementIndex;
    private final int        collectionIndex;
    /**
     * Set to a new child codec on an element start and kept until an end makes it filled, so
     * nested start and end tags of one element all reach the same codec.
     */
    private MessageHolder    childCodec = null;
    /**
     * Read only by traceWarning; the warnings that call XmlHelper directly do not check it.
     */
    private boolean          logEnabled = true;
    private boolean          finished = false;

    

    /**
     * nameIndex is stored as collectionIndex; rootIndex and target go to the parent.
     */
    protected CollectionCodec(final String[][] attributes, int VERSION, int rootIndex, int nameIndex, int elementIndex, ProtocolElement target) {
        super(attributes, VERSION, rootIndex, target);
        this.elementIndex  = elementIndex;
        this.collectionIndex = nameIndex;
    }

    
    /**
     * Routes warnings to XmlHelper only while logEnabled is set.
     */
    final private void traceWarning(String message, TagInfo tag) {
       if (logEnabled)  {
          XmlHelper.traceWarningSax(message, tag);
       }
    }
          
        

    /**
     * Overridden from parent to add current state and extract data from
     * response
     * 
     * @throws XmlParseException
     *              In case of parsing errors
     * @throws SAXException
     *              When can't parse XML or when got illegal data
     */
    @Override
    public final void handleStart(TagInfo tag, Attributes attributes) throws XmlParseException, SAXException {
        final  String  name = tag.getName();
        // Once filled, extra start tags are logged and dropped rather than raising an error.
        if (isFilled()) {
           XmlHelper.traceWarningSax(" is already filled", tag);
           return;
        }
        // Tags that do not match the main tag fail the parse with a SAXException, whereas unknown
        // tags inside it only produce warnings.
        if (matchesMainTag(name)) {
            // Depth 1 is the root tag, so its attributes go to the subclass.
            if (tag.getDepth() == 1) {
                parseCollectionStart(attributes);
            } else if (tag.getTagName().equals(getTag(collectionIndex))) {
                if (tag.getDepth() == 1) {
                   if (null == collection) {
                      collection = new LinkedList();
                   } 
                } else if (tag.getDepth() >= 2) {
                   String name1 = tag.getTagName();
                   String name2 = getTag(elementIndex);
                   // An element that arrives before any outer list exists is a parse error.
                   if (null == collection) {
                      throw new XmlParseException("Collection element without collection tag: " + tag);
                   }
                   if (name1.equals(name2)) {
                      if (null == currentCollection) {
                         currentCollection = new LinkedList();
                      } 
                      if (tag.getDepth() >= 2) {          
                          if (null == collection || null == currentCollection) {
                             throw new XmlParseException("Collection element without collection tag: " + tag);
                          }
                          if (tag.getDepth() >= 2) {
                             // One child codec per element: it is created lazily, and the start
                             // event is forwarded so the child can read the element's attributes.
                             if  (null == childCodec) {
                                 childCodec = createChildCodec();
                             } 
                             final String tagName = tag.getTagName();
                             childCodec.handleStart(tag, attributes);
                          }
                      } 
                   } else {
                      traceWarning("Unknown  tag", tag);
                   }
                } 
            } else {
                traceWarning("Unknown start tag", tag);
            }
        } else {
            throw new SAXException("Unknown main tag: " + name);
        }
    }
    

     /**
     * Parses main tag attributes
     * 
     * @param attributes
     *              Tag attributes
     * @throws XmlParseException
     *              In case of parsing errors
     * @throws SAXException
     *              In case of XML errors 
     */
    protected abstract void parseCollectionStart(Attributes attributes) throws XmlParseException, SAXException;

    
    
    /**
     *  Creates child codecs
     *  @return Child codec
     */
    protected abstract MessageHolder createChildCodec();
    
    /**
     *  Stores collection
     *  @param collection Data
     */
    protected abstract void setCollection(Collection collection);
    
    /**
     * Handles character data
     * 
     * @param text
     *              Text
     * @throws XmlParseException
     *              In case of parsing errors
     * @throws SAXException
     *              In case of XML errors 
     */
    public void handleValue(TagInfo tag, String text) throws XmlParseException, SAXException {
        // Text content is not stored; it is only logged with the tag.
        XmlHelper.traceWarningSax("Unknown data element " + text, tag);
    }

    @Override
    public final void handleEnd(TagInfo tag) throws XmlParseException, SAXException {
        final String name = tag.getName();
        // After markFilled, every later end tag is only logged.
        if (!isFilled()) {
            if (matchesMainTag(name)) {
                if (tag.getDepth() == 1) {
                    // Closing the root tag completes the message.
                    markFilled(true);
                } else if (tag.getTagName().equals(getTag(collectionIndex))) {
                    if (rootFilled) {
                        traceWarning("Collection is already filled: ", tag);   
                        return;
                    }
                    if (tag.getDepth() == 1) {
                        rootFilled = true;
                        // Hands the outer list to the subclass, which decides where it is stored.
                        setCollection(collection);
                    } else if (tag.getDepth() >= 2) {
                        String name1 = tag.getTagName();
                        String name2 = getTag(elementIndex);
                        if (null == collection) {
                            throw new XmlParseException("Collection element without collection tag: " + tag);
                        }
                        if (name1.equals(name2)) {
                             if (tag.getDepth() == 1) {
                                if (innerFilled && currentCollection.size() != 0) {
                                    traceWarning("Collection internal is already filled: ", tag);
                                    return;
                                }
                                collection.add(currentCollection);
                                currentCollection = null;
                                innerFilled = true;
                             } else if (tag.getDepth() >= 2) {
                                // innerFilled is reset on every end tag inside an element.
                                innerFilled = false;
                                if  (null == collection || null == currentCollection) {
                                    throw new XmlParseException("Collection element without collection tag: " + tag);
                                }
                                if (tag.getDepth() >= 2) {
                                    final String tagName = tag.getTagName();
                                    // The child codec sees every end tag inside the element and
                                    // reports through isFilled when its own item is complete.
                                    childCodec.handleEnd(tag);
                                    if (childCodec.isFilled()) {
                                        // When the child is filled, its message is appended to the
                                        // inner list and childCodec is cleared, so the next
                                        // element start builds a fresh codec; for example, two
                                        // elements give two codecs and two messages in the list.
                                        currentCollection.add(childCodec.createMessage());
                                        childCodec = null;
                                    }
                                } else {
                                   traceWarning("Unknown  tag", tag);
                                }
                             } else {
                                  traceWarning("Unknown  tag", tag);
                             }
                        } else {
                             traceWarning("Unknown  tag", tag);
                        }
                    } else {
                       traceWarning("Unknown  tag", tag);                         
                    }
                } else {
                    traceWarning("Unknown end tag", tag);
                }
            } else {
                // As in handleStart, a wrong root name is fatal rather than a warning.
                throw new SAXException("Unknown root tag: " + name);
            }
        } else {
            traceWarning("Message already filled: ", tag);
        }
    }
}
