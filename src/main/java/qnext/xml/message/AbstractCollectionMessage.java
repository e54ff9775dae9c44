/*
 * Parses and writes a message whose main element carries record attributes and wraps one
 * collection element of repeated item elements. Start and end events arrive with a ParseEvent
 * path. Events on the main tag itself read the attributes or mark the message filled. Events on
 * the collection tag create or store the item list. Deeper events go to a per-item handler from
 * createItemHandler(). When that handler reports itself filled, its value is appended and the
 * handler is dropped, so each item gets a fresh one. Writing runs the other way, through
 * writeRecordAttributes, getItems and createItemHandler(item).
 */
package qnext.xml.message;

import java.util.Collection;
import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import qnext.xml.redirect.core.ProtocolElement;

/**
 * Abstract message that adapts a collection of items to collection message format. The field values of target
 * should be stored in attributes of the main tag; text data elements are not supported.
 */
abstract class AbstractCollectionMessage extends TransferableBase {

	/**
	 * Stays null until the collection start tag is seen, so item events that arrive before it are
	 * rejected with an XmlParseException.
	 */
	private Collection items;
	/**
	 * Set on the collection end tag, so storeItems runs at most once per message.
	 */
	private boolean collectionFilled = false;
	private final int collectionTagIndex;
	/**
	 * Handler for the item being parsed. It is reused for every nested event of that item and
	 * cleared once it is filled.
	 */
	private TransferableBase itemHandler;
	private static boolean debugLogging = true;

	protected AbstractCollectionMessage(String[][] tags, int codecVersion, int mainTagIndex, int itemsTagIndex, ProtocolElement target) {
		super(tags, codecVersion, mainTagIndex, target);
		collectionTagIndex = itemsTagIndex;
	}

	private static void logDebug(String message, ParseEvent tagStack) {
		if (debugLogging) {
			XmlHelper.traceWarningSax(message, tagStack);
		}
	}

	public final void startElement(ParseEvent stack, Attributes attributes) throws XmlParseException, SAXException {
		String uri = stack.current();
		if (isFilled()) {
			XmlHelper.traceWarningSax(" is already filled", stack);
		} else if (isMainTag(uri)) {
			// Only the main tag is left on the path, so these attributes belong to the record
			// itself.
			if (stack.remaining() == 1) {
				readRecordAttributes(attributes);
			} else {
				uri = stack.next();
				if (uri.equals(getTag(collectionTagIndex))) {
					if (stack.remaining() == 1) {
						// A repeated collection start tag keeps the list gathered so far instead
						// of replacing it.
						if (items == null) {
							items = new LinkedList();
						}
					} else if (stack.remaining() >= 2) {
						if (null == items) {
							throw new XmlParseException("Collection element without collection tag: " + stack);
						}
						if (null == itemHandler) {
							itemHandler = createItemHandler();
						}
						// Advances past the collection tag so the item handler sees its own
						// element as current. For example, a path main/collection/item arrives
						// with the item tag current.
						stack.next();
						itemHandler.startElement(stack, attributes);
					}
				} else {
					logDebug("Unknown start tag", stack);
				}
			}
		} else {
			throw new SAXException("Unknown main tag: " + uri);
		}
	}

	public final void handleText(ParseEvent stack, String text) throws XmlParseException, SAXException {
		XmlHelper.traceWarningSax("Unknown data element " + text, stack);
	}

	public final void endElement(ParseEvent stack) throws XmlParseException, SAXException {

		// Matching end and start
		String uri = stack.current();

		if (isFilled()) {
			logDebug("Message already filled: ", stack);
		} else if (isMainTag(uri)) {
			if (stack.remaining() == 1) {
				markFilled(true);
			} else {
				String nextUri = stack.next();
				if (getTag(collectionTagIndex).equals(nextUri)) {
					if (collectionFilled) {
						logDebug("Collection is already filled: ", stack);
					} else if (stack.remaining() == 1) {
						collectionFilled = true;
						storeItems(items);
					} else if (stack.remaining() >= 2) {
						if (null == itemHandler) {
							throw new XmlParseException("Internal handler was not created: " + stack);
						}
						if (null == items) {
							throw new XmlParseException("Collection element without collection tag: " + stack);
						}
						stack.next();
						itemHandler.endElement(stack);
						// Appending and then nulling the handler means the next item start builds
						// a new handler rather than feeding a filled one.
						if (itemHandler.isFilled()) {
							items.add(itemHandler.get());
							itemHandler = null;
						}
					} else {
						logDebug("Unknown tag ", stack);
					}
				} else {
					logDebug("Unknown tag ", stack);
				}
			}
		} else {
			throw new SAXException("Unknown root tag: " + uri);
		}
	}

	public final void writeTo(XmlWriter writer) throws XmlFormatException, SAXException {
		final AttributesImpl attrs = new AttributesImpl();
		writeRecordAttributes(attrs);
		writer.startElement(getMainTag(), (Attributes) attrs);
		// A null collection leaves out the collection element entirely, while an empty one writes
		// it with no children. Null entries are skipped.
		Collection<? extends ProtocolElement> items = getItems();
		if (null != items) {
			final String nestedTag =
					getTag(collectionTagIndex);
			writer.startCollection(nestedTag);
			for (ProtocolElement item : items) {
				if (null != item) {
					TransferableBase ihandler = createItemHandler(item);
					ihandler.writeTo(writer);
				}
			}
			writer.endElement(nestedTag);
		}
		writer.endElement(getMainTag());
	}

	protected void readRecordAttributes(Attributes attrs) throws XmlParseException {
	}

	protected abstract TransferableBase createItemHandler();

	protected abstract TransferableBase createItemHandler(ProtocolElement toBeWritten);

	protected abstract void storeItems(Collection items);

	protected void writeRecordAttributes(AttributesImpl attrs) throws XmlFormatException {
	}

	protected abstract Collection getItems();
}
