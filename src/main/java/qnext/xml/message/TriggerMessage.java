/*
 * Parses and writes a trigger request whose root element holds scalar attributes, a recipients
 * collection of text items and a sub map of key/value entries. Each SAX callback gets a ParseEvent
 * whose cursor starts at the root; every getTagName call advances it, so getDepth shrinks as the
 * code looks deeper. One state field, changed only through setState, records the parse position
 * and decides what parseDataElement reads. Collections build up in fields and reach the request on
 * their closing tag, and writeTo emits the same shape from the request.
 */
package qnext.xml.message;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import qnext.a.a.b.request.SendStockMessageRequest;

/**
 * SAX handler and writer of a trigger message with root attributes,
 * a recipients collection and a sub map of key/value entries
 */
final class TriggerMessage extends AbstractTableMessage {
	private static final boolean flagEnabled = true;
	// attribute names: tags and keys
	private final static String[][] attributeMap = new String[][] {
		{"DATA", "DATA"},
		{"OEM", "OEM"},
		{"UID", "UID"},
		{"SESSION_ID", "SID"},
		{"PRIVATE_ID", "PID"},
		{"TRIGGER_KEY", "TK"},
		{"OVERRIDE_FROM_NAME", "OFN"},
		{"OVERRIDE_FROM_EMAIL", "OFE"},
		{"OVERRIDE_REPLY_TO", "ORT"},
		{"RECIPIENTS", "RTS"},
		{"RECIPIENT", "RT"},
		{"SUB_MAP", "SMAP"},
		{"SUB", "SUB"},
		{"KEY", "KEY"},
		{"VALUE", "VAL"},
	};
	// auxiliary: 
	private static final int dataIndex = 0;
	private static final int oemIndex = 1;
	private static final int uidIndex = 2;
	private static final int sessionIdIndex = 3;
	private static final int privateIdIndex = 4;
	private static final int triggerKeyIndex = 5;
	private static final int overrideFromNameIndex = 6;
	private static final int overrideFromEmailIndex = 7;
	private static final int overrideReplyToIndex = 8;
	private static final int recipientsIndex = 9;
	private static final int recipientIndex = 10;
	private static final int subMapIndex = 11;
	private static final int subIndex = 12;
	private static final int keyIndex = 13;
	private static final int valueIndex = 14;
	/**
	 * The state field starts at 0, which is stateStart, so a fresh instance accepts the root start
	 * with no earlier transition.
	 */
	private static final int stateStart = 0;
	private static final int stateRoot = 1;
	private static final int stateRecipients = 2;
	private static final int stateRecipientsEnd = 3;
	private static final int stateRecipient = 4;
	private static final int stateRecipientDone = 5;
	private static final int stateSubMap = 6;
	private static final int stateSubMapEnd = 7;
	private static final int stateSubEntry = 8;
	private static final int stateSubEntryDone = 9;
	// parse state and collections
	private int state;
	/**
	 * Created on the recipients start and given to the request on its end; a LinkedList keeps
	 * input order.
	 */
	private Collection recipients;
	private HashMap subMap;
	// checks
	private boolean recipientsFilled = false;
	private boolean subMapFilled = false;
	/**
	 * creates element with a new request
	 */
	public TriggerMessage (int paramIndex) {
		this(new SendStockMessageRequest(), paramIndex);
	}
	/**
	 * 
	 * @param triggerRequest request to fill or write
	 * @param paramIndex passed on as data index
	 */
	public TriggerMessage (SendStockMessageRequest triggerRequest, int paramIndex) {
		super(attributeMap, paramIndex, 0, triggerRequest);
	}
	
	private boolean isState(int candidate) {
		return (state == candidate);
	}
	/**
	 * Every case but stateStart refuses from stateRoot, and stateStart is accepted only while the
	 * state is still stateStart, so after the root closes nothing moves. stateRecipientDone only
	 * follows stateRecipient, and stateRecipient cannot follow itself or stateRecipientsEnd, so
	 * each recipient needs one start and one text; sub entries work the same way.
	 */
	private boolean isValidState (int candidate) {
		boolean result;
		switch (candidate) {
		case stateStart: 
			result = stateStart == state;
			break;
		case stateRoot: 
			result = state != stateRoot;
			break;
		case stateRecipients: 
			result = state != stateRoot && 
			state != stateRecipients;
			break;
		case stateRecipientsEnd: 
			result = state != stateRoot && 
			state != stateRecipientsEnd;
			break;
		case stateRecipient: 
			result =    state != stateRoot && 
			state != stateRecipientsEnd &&
			state != stateRecipient;
			break;
		case stateRecipientDone: 
			result =    state != stateRoot && 
			state != stateRecipientsEnd &&
			state == stateRecipient;
			break;
		case stateSubMap: 
			result = state != stateRoot && 
			state != stateSubMap &&
			state != stateSubMapEnd;
			break;
		case stateSubMapEnd: 
			result = state != stateRoot && 
			state != stateSubMapEnd;
			break;
		case stateSubEntry: 
			result =    state != stateRoot && 
			state != stateSubMapEnd &&
			state != stateSubEntry;
			break;
		case stateSubEntryDone: 
			result =    state != stateRoot && 
			state != stateSubMapEnd &&
			state == stateSubEntry;
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	/**
	 * A refused move is only logged, with no event, and does not throw; the old state stays and
	 * parsing goes on. Example: a recipient item closed without text leaves state 4, so the next
	 * recipient start asks for 4 from 4, is refused and logged.
	 */
	private void setState(int newState) throws IllegalStateException {
		if (isValidState(newState)) {
			state = newState;
		} else {
			String message = "Illegal stack state old state : " + state + " new state : " + newState;
			XmlUtil.traceWarningSax(message, (ParseEvent) null);
		}
	}
	/**
	 * parses attributes and moves the parse state on element start
	 * @param stack - current element
	 * @param attrs - element attributes
	 * @throws XmlParseException
	 * @throws SAXException for unknown main tag
	 */
	public final void startElement(ParseEvent stack, Attributes attrs) throws XmlParseException, SAXException {
		String rootTagName = stack.getName();
		String tagName;
		if (isFilled()) {
			traceError(" is already filled", stack);
		} else if (isMainTag(rootTagName)) {
			if (1 == stack.getDepth()) {
				setState(stateStart);
				parseDataElement (attrs, stack);
			} else {
				// Moves the cursor to the second entry; getDepth now counts from there, so 1 means
				// the collection element itself is innermost and 2 or more means an item is inside
				// it. Example: for root, recipients, recipient the depth is 3 before this call and
				// 2 after.
				tagName = stack.getTagName();
				if (matchesTag(tagName, recipientsIndex)) {
					if (recipientsFilled) {
						traceError("Collection is already filled: ", stack);
					} else 	if (1 == stack.getDepth()) {
						if (null == recipients) {
							recipients = new LinkedList ();
						}
						setState(stateRecipients);
					} else if (2 <= stack.getDepth()) {
						if (null == recipients) {
							// An item with no collection start before it is thrown as an error
							// instead of being logged.
							throw new XmlParseException ("Collection element without collection tag: " + stack);
						} 
						// Advances to the item entry; a child that is not a recipient tag changes
						// nothing and logs nothing.
						tagName = stack.getTagName();
						if (matchesTag(tagName, recipientIndex)) {
							setState(stateRecipient);
						}
					}
				} else if (matchesTag(tagName, subMapIndex)) {
					if (1 == stack.getDepth()) {
						if (null == subMap) {
							subMap = new HashMap ();
						}
						setState(stateSubMap);
					} else if (2 <= stack.getDepth()) {
						if (null == subMap) {
							throw new XmlParseException ("Collection element without collection tag: " + stack);
						}
						tagName = stack.getTagName();
						if (matchesTag(tagName, subIndex)) {
							setState(stateSubEntry);
							parseDataElement (attrs, stack);
						} else {
							traceError("Unknown start tag", stack);
						}
					}
				} else {
					traceError("Unknown start tag", stack);
				}
			}
		} else {
			throw new SAXException ("Unknown main tag: " + rootTagName);
		}
	}

	/**
	 * Reads attributes according to the state. At stateStart the root's integer, string and
	 * boolean fields go into the request. At stateSubEntry one key/value pair goes into subMap,
	 * where a repeated key replaces the earlier value. Any other state only logs, which is also
	 * what root attributes get once the state has left stateStart.
	 */
	protected void parseDataElement (Attributes attrs, ParseEvent stack) throws XmlParseException, SAXException {
		if (isFilled()) {
			traceError(" is already filled", stack);
		} else if (this.isState (stateSubEntry)) {
			String key = XmlUtil.getAttribute(attrs, getTag(keyIndex));
			String value = XmlUtil.getAttribute(attrs, getTag(valueIndex));
			subMap.put(key, value);
		} else if (this.isState(stateStart)) {
			((SendStockMessageRequest)getRequest()).setOem(XmlUtil.getInteger(attrs, getTag(oemIndex)));
			((SendStockMessageRequest)getRequest()).setUid(XmlUtil.getInteger(attrs, getTag(uidIndex)));
			((SendStockMessageRequest)getRequest()).setSessionId(XmlUtil.getInteger(attrs, getTag(sessionIdIndex)));
			((SendStockMessageRequest)getRequest()).setPrivateId(XmlUtil.getInteger(attrs, getTag(privateIdIndex)));
			
			((SendStockMessageRequest)getRequest()).setTriggerKey(XmlUtil.getAttribute(attrs, getTag(triggerKeyIndex)));
			
			((SendStockMessageRequest)getRequest()).setOverrideFromName(XmlUtil.getBoolean(attrs, getTag(overrideFromNameIndex)));
			((SendStockMessageRequest)getRequest()).setOverrideFromEmail(XmlUtil.getBoolean(attrs, getTag(overrideFromEmailIndex)));
			((SendStockMessageRequest)getRequest()).setOverrideReplyTo(XmlUtil.getBoolean(attrs, getTag(overrideReplyToIndex)));
		} else {
			traceError("Unknown data element ", stack);
		}
	}

	/**
	 * adds recipient text to the recipients collection
	 * @param stack - current element
	 * @param text - element text
	 * @throws XmlParseException -
	 * @throws SAXException -
	 */
	public void handleText(ParseEvent stack, String text) throws XmlParseException, SAXException {
		// Text is taken only for a recipient item: the state must be stateRecipient and the stack
		// exactly three deep. The two getTagName calls reach the second and third entries, so
		// rootName holds the collection tag, not the root.
		String tagName;
		if (recipientsFilled) {
			traceError("Collection is already filled: ", stack);
		} else if (isState(stateRecipient) && 3 == stack.getDepth()) {
			String rootName = stack.getTagName();
			tagName = stack.getTagName();

			if (matchesTag(rootName, recipientsIndex) && matchesTag(tagName, recipientIndex)) {
				// Moving to stateRecipientDone lets the next recipient start pass setState; a
				// second text for the same item then finds the wrong state and is only logged.
				recipients.add(text);
				setState(stateRecipientDone);
			} else {
				traceError("Illegal stac state: ", stack);
			}
		} else {
			traceError("Illegal stac state: ", stack);
		}
	}

	/**
	 * Handle state transitions, data element and collections on element end
	 * @param stack - current element
	 * @throws XmlParseException -
	 * @throws SAXException -	
	 */
	public final void endElement(ParseEvent stack) throws XmlParseException, SAXException {
		String rootTagName = stack.getName();
		String tagName;
		if (isFilled()) {
			traceError("Message already filled: ", stack);
		} else if (isMainTag(rootTagName)) {
			// Closing the root marks the message filled and enters stateRoot, after which setState
			// refuses every move and later events are only logged.
			if (1 == stack.getDepth()) {
				this.markFilled(true);
				setState(stateRoot);

			} else {
				tagName = stack.getTagName();
				if (matchesTag(tagName, recipientsIndex)) {
					if (recipientsFilled) {
						traceError("Collection is already filled: ", stack);
					} else 	if (1 == stack.getDepth()) {
						// The request receives the list only on this end tag, once all items are
						// in; the flag then blocks further recipient starts, text and ends.
						recipientsFilled = true;
						setState(stateRecipientsEnd);
						((SendStockMessageRequest)getRequest()).setRecipients(recipients);
					} else if (2 <= stack.getDepth()) {
						if (null == recipients) {
							throw new XmlParseException ("Collection element without collection tag: " + stack);
						} else {
							tagName = stack.getTagName();
						}
					} else {
						traceError("Unknown tag ", stack);
					}
				} else if (matchesTag(tagName, subMapIndex)) {
					if (1 == stack.getDepth()) {
						if (subMapFilled) {
							traceError("Sub Nap is already filled: ", stack);
							return;
						}
						// subMap exists whenever its start was seen, so the map, empty if it had
						// no entries, goes to the request here.
						if (null != subMap) {
							((SendStockMessageRequest)getRequest()).setSubMap(subMap);
							setState(stateSubMapEnd);
						} else if (this.isState(stateSubMap)) {
							setState(stateSubMapEnd);
						} else {
							traceError("Unknown tag ", stack);
						}
					} else if (2 <= stack.getDepth()) {
						if (null == subMap) {
							throw new XmlParseException ("Collection element without collection tag: " + stack);
						} else {
							tagName = stack.getTagName();
							if (matchesTag(tagName, subIndex)) {
								setState(stateSubEntryDone);
							} else {
								traceError("Unknown tag ", stack);
							}
						}
					}
				} else {
					traceError("Unknown tag ", stack);
				}
			}
		} else {
			throw new SAXException ("Unknown root tag: " + rootTagName);
		}
	}
	/**
	 * Writes the root start with its scalar attributes, then recipients, then the sub map, then
	 * the root end; null fields and collections are left out rather than written empty. The parser
	 * takes the two collections in either order, since each start state is allowed after the
	 * other's end state.
	 */
	public void writeTo (XmlWriter writer) throws XmlFormatException, SAXException {
		String rootTag = getMainTag ();
		String collectionTag, itemTag;
		// root attributes
		AttributesImpl attrs = new AttributesImpl();
		XmlUtil.addIntegerAttribute (attrs, getTag(oemIndex), ((SendStockMessageRequest)getRequest()).getOem());
		XmlUtil.addIntegerAttribute (attrs, getTag(uidIndex), ((SendStockMessageRequest)getRequest()).getUid());
		XmlUtil.addIntegerAttribute (attrs, getTag(sessionIdIndex), ((SendStockMessageRequest)getRequest()).getSessionId());
		XmlUtil.addIntegerAttribute (attrs, getTag(privateIdIndex), ((SendStockMessageRequest)getRequest()).getPrivateId());
		XmlUtil.addStringAttribute (attrs, getTag(triggerKeyIndex), ((SendStockMessageRequest)getRequest()).getTriggerKey());
		XmlUtil.addBooleanAttribute (attrs, getTag(overrideFromNameIndex), ((SendStockMessageRequest)getRequest()).getOverrideFromName());
		XmlUtil.addBooleanAttribute (attrs, getTag(overrideFromEmailIndex), ((SendStockMessageRequest)getRequest()).getOverrideFromEmail());
		XmlUtil.addBooleanAttribute (attrs, getTag(overrideReplyToIndex), ((SendStockMessageRequest)getRequest()).getOverrideReplyTo());
		writer.startElement(rootTag, (Attributes) attrs);
		// write collection
		{
			collectionTag = getTag(recipientsIndex);
			itemTag = getTag(recipientIndex);
			// Each non-null recipient becomes one item element with its toString() text; a null
			// list writes no collection element.
			XmlUtil.writeCollectionItems(writer, collectionTag, itemTag, ((SendStockMessageRequest)getRequest()).getRecipients());
		}
		// write sub map
		{
			collectionTag = getTag(subMapIndex);
			itemTag = getTag(subIndex);
			// Entries come out in HashMap iteration order, which need not match the order they
			// were parsed in.
			HashMap subMap = ((SendStockMessageRequest)getRequest()).getSubMap();
			if (null != subMap) {
				writer.startElement(collectionTag);

				for (Map.Entry entry: (Set<Map.Entry>)subMap.entrySet()) {
					if (null != entry) {
						AttributesImpl entrAttrs = new AttributesImpl();
						// Keys and values are cast to String, so a map holding other types throws
						// ClassCastException here; a null key or value only omits that attribute.
						XmlUtil.addStringAttribute(entrAttrs, getTag(keyIndex), (String)entry.getKey());
						XmlUtil.addStringAttribute(entrAttrs, getTag(valueIndex), (String)entry.getValue());
						writer.writeElement(itemTag, entrAttrs);
					}
				} 
				writer.endElement(collectionTag);
			}
		}
		writer.endElement(rootTag);
	}
	/**
	 * trace parse warning
	 * @param message message
	 * @param stack stack
	 */
	private void traceError (String message, ParseEvent stack) {
		// Only logs, and only when the SAX handler log category is enabled; nothing is thrown, so
		// parsing continues after every call.
		XmlUtil.traceWarningSax(message, stack);
	}
}
