/*
 * Builds a message that wraps one collection from SAX events, keeping per-parse state in the
 * fields below. handleStart, handleValue and handleEnd share one dispatch: a depth 1 event on the
 * main tag concerns the message itself, while deeper events on the collection tag belong to items
 * and are forwarded to a lazily created SimpleObjectMessage. When an item handler reports filled,
 * its payload is appended to the collection. Once markFilled has run, later events only trace a
 * warning. Subclasses supply attribute parsing, the item handler and the collection setter.
 */
package qnext.xml.message;

import java.util.Collection;
import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import qnext.xml.redirect.core.ProtocolElement;

abstract class AbstractCollectionHandler extends MessageHolder
{
	/**
	 * Index into the root name table of the tag that wraps the collection; tag names are compared
	 * against getTag(tagIndex).
	 */
	private final int tagIndex;
	/**
	 * Items gathered so far; any item start or end event throws XmlParseException while this is
	 * null.
	 */
	private Collection collection;
	/**
	 * Handler for the item being parsed now; created on the first item start tag and cleared once
	 * that item is filled, so each item gets a fresh handler.
	 */
	private SimpleObjectMessage itemHandler;
	/**
	 * Once set, later end events for the collection tag only trace a warning.
	 */
	private boolean collectionFilled = false;
	/**
	 * Gates traceWarning only; the already-filled check in handleStart calls XmlHelper directly
	 * and is not silenced by it.
	 */
	private boolean warningsEnabled = true;

	protected AbstractCollectionHandler(String[][] rootNames, int version,
		int rootNameIndex, int tagIndex, ProtocolElement object)
	{
		super(rootNames, version, rootNameIndex, object);

		this.tagIndex = tagIndex;
	}

	private final void traceWarning(String message, TagInfo tag)
	{
		if (this.warningsEnabled)
		{
			XmlHelper.traceWarningSax(message, tag);
		}
	}

	protected abstract void fillAttributes(Attributes attributes)
		throws XmlParseException, SAXException;

	protected abstract SimpleObjectMessage createItemHandler();

	protected abstract void setCollection(Collection collection);

	/**
	 * A depth 1 start of the main tag hands its attributes to fillAttributes, and deeper starts of
	 * the collection tag go to the item handler. Other deeper tags are traced and ignored, and a
	 * main tag name that does not match throws SAXException.
	 */
	public final void handleStart(TagInfo tag, Attributes attributes)
		throws XmlParseException, SAXException
	{
		if (this.isFilled())
		{
			XmlHelper.traceWarningSax(" is already filled", tag);
			return;
		}

		String name = tag.getName();

		if (this.matchesMainTag(name))
		{
			if (tag.getDepth() == 1)
			{
				fillAttributes(attributes);
			}
			else if ((tag.getTagName()).equals(this.getTag(this.tagIndex)))
			{
				// Start of the collection tag or of one of its items.

				if (tag.getDepth() == 1)
				{
					if (collection == null)
					{
						collection = new LinkedList();
					}
				}
				else if (tag.getDepth() >= 2)
				{
					// Items are processed by an inner handler.

					if (null == collection)
					{
						throw new XmlParseException(
							"Collection element without collection tag: "
								+ tag);
					}

					if (null == itemHandler)
					{
						// The handler is reused for every start event until its item completes.
						itemHandler = createItemHandler();
					}

					String innerName = tag.getTagName();

					itemHandler.handleStart(tag, attributes);
				}
			}
			else
			{
				traceWarning("Unknown start tag", tag);
			}
		}
		else
		{
			// Unexpected root tag.
			throw new SAXException("Unknown main tag: " + name);
		}
	}

	/**
	 * Text takes the end-event path, so a value on the depth 1 main tag marks the message filled,
	 * and a value inside an item reaches the item handler as handleValue followed by handleEnd.
	 */
	public void handleValue(TagInfo tag, String value)
		throws XmlParseException, SAXException
	{
		handleEndWithValue(tag, value);
	}

	public final void handleEnd(TagInfo tag) throws XmlParseException,
		SAXException
	{
		handleEndWithValue(tag, null);
	}

	/**
	 * value is null for a plain end event; only a non-null value is forwarded to the item handler
	 * before its end event.
	 */
	private void handleEndWithValue(TagInfo tag, String value)
		throws XmlParseException, SAXException
	{
		String name = tag.getName();

		if (true == this.isFilled())
		{
			traceWarning("Message already filled: ", tag);
			return;
		}

		if (this.matchesMainTag(name))
		{
			// Closing the main tag finishes the message, after which every event only warns.
			if (tag.getDepth() == 1)
			{
				// All message elements have been processed.

				this.markFilled(true);
			}
			else
			{
				String tagName = tag.getTagName();
				if (true == getTag(this.tagIndex).equals(tagName))
				{
					// End of the collection tag or of one of its items.

					if (collectionFilled)
					{
						traceWarning("Collection is already filled: ", tag);
						return;
					}
					if (tag.getDepth() == 1)
					{
						collectionFilled = true;
						setCollection(collection);
					}
					else if (tag.getDepth() >= 2)
					{
						// Items are processed by an inner handler.

						if (null == itemHandler)
						{
							throw new XmlParseException(
								"Internal handler was not created: " + tag);
						}
						else if (null == collection)
						{
							throw new XmlParseException(
								"Collection element without collection tag: "
									+ tag);
						}
						String innerName = tag.getTagName();

						if (null != value)
						{
							itemHandler.handleValue(tag, value);
						}

						itemHandler.handleEnd(tag);

						// As soon as the item is complete, its object is
						// added to the collection.

						if (itemHandler.isFilled())
						{
							// Items are appended in the order they complete, e.g. three items
							// closing in turn give three payloads in document order.
							collection.add(itemHandler.getPayload());
							// Clearing here makes the next item start build a new handler, so no
							// state carries over between items.
							itemHandler = null;
						}
					}
					else
					{
						traceWarning("Unknown tag ", tag);
					}
				}
				else
				{
					traceWarning("Unknown tag ", tag);
				}
			}
		}
		else
		{
			// Unexpected root tag.
			throw new SAXException("Unknown root tag: " + name);
		}
	}
}
