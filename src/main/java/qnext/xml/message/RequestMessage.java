/*
 * Maps an EntryTarget to an RQT element and back. The element's attributes hold the target's RND,
 * STF, MR and TF fields, and its RQCTS child lists ResourceQueryCriteriaTo items, each parsed and
 * written by a RequestHandler. It plugs into AbstractCollectionMessage through the attribute
 * hooks, the item handler factories, and storeItems/getItems on the target's criteria.
 */
package qnext.xml.message;

import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import qnext.xml.redirect.core.ProtocolElement;
import qnext.a.a.b.e.EntryTarget;
import qnext.a.a.b.e.ResourceQueryCriteriaTo;
import qnext.xml.redirect.core.util.CollectionConverter;

/**
 * Converts {@link ResourceQueryCriteriaTo} collection to and from an XML document {@link org.w3c.dom.Element}.
 */
final class RequestMessage extends AbstractCollectionMessage {

	/**
	 * Package-visible, and also used as row 0 of the table below, so requestIndex refers to it.
	 */
	static final String[] requestNames = new String[]{"RQT", "RQT"};

	private static final String[][] columnNames = {
			requestNames,
			{"RQCTS", "RQCTS"},
			{"RND", "RND"},
			{"STF", "STF"},
			{"MR", "MR"},
			{"TF", "TF"}
	};

	private static final int requestIndex = 0;
	private static final int rqctsIndex = 1;
	private static final int rndIndex = 2;
	private static final int stfIndex = 3;
	private static final int mrIndex = 4;
	private static final int tfIndex = 5;

	public RequestMessage(int codecVersion) {
		this(new EntryTarget(), codecVersion);
	}

	public RequestMessage(EntryTarget target, int codecVersion) {
		super(columnNames, codecVersion, requestIndex, rqctsIndex, target);
	}

	/**
	 * RND is read as a boolean, STF and MR as integers, and TF as a plain string attribute.
	 */
	@Override
	protected void readRecordAttributes(Attributes attrs) throws XmlParseException {
		((EntryTarget) get()).setRnd(XmlHelper.getBoolean(attrs, getTag(rndIndex)));
		((EntryTarget) get()).setStf(XmlHelper.getInteger(attrs, getTag(stfIndex)));
		((EntryTarget) get()).setMr(XmlHelper.getInteger(attrs, getTag(mrIndex)));
		((EntryTarget) get()).setTf(XmlHelper.getAttribute(attrs, getTag(tfIndex)));
	}

	@Override
	protected void writeRecordAttributes(AttributesImpl attrs) throws XmlFormatException {
		XmlHelper.addAttribute(attrs, getTag(rndIndex), ((EntryTarget) get()).getRnd());
		XmlHelper.addAttribute(attrs, getTag(stfIndex), ((EntryTarget) get()).getStf());
		XmlHelper.addAttribute(attrs, getTag(mrIndex), ((EntryTarget) get()).getMr());
		XmlHelper.addAttribute(attrs, getTag(tfIndex), ((EntryTarget) get()).getTf());
	}

	@Override
	protected TransferableBase createItemHandler() {
		return new RequestHandler(getVersion());
	}

	@SuppressWarnings({"unchecked"})
	protected TransferableBase createRequestHandler(ResourceQueryCriteriaTo e) {
		return new RequestHandler(e, getVersion());
	}

	/**
	 * Items arrive as the LinkedList built during parsing and are converted to a typed list before
	 * being set as the criteria.
	 */
	@SuppressWarnings( {"unchecked"})
	@Override
	protected void storeItems(Collection items) {
		((EntryTarget) get()).setCriteria(CollectionConverter.<ResourceQueryCriteriaTo>toList(items));
	}

	/**
	 * Returning null here makes writeTo skip the RQCTS element.
	 */
	@Override
	protected Collection<ResourceQueryCriteriaTo> getItems() {
		return ((EntryTarget) get()).getCriteria();
	}

	/**
	 * Each non-null criterion gets a fresh RequestHandler bound to it for writing.
	 */
	@Override
	protected TransferableBase createItemHandler(ProtocolElement toBeWritten) {
		return createRequestHandler(((ResourceQueryCriteriaTo) toBeWritten));
	}

}
