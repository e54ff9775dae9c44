/*
 * Maps a RegisterResourceResponse to a DATA element whose RLIST child lists ResourceMapItemTo
 * entries, each handled by a ResourceIdXmlHandler. It defines no record attribute hooks of its
 * own. The list hooks read and replace the response's resource map.
 */
package qnext.xml.message;

import java.util.Collection;

import qnext.xml.redirect.core.ProtocolElement;
import qnext.protocol.response.RegisterResourceResponse;
import qnext.a.a.b.e.ResourceMapItemTo;
import qnext.xml.redirect.core.util.CollectionConverter;

/**
 * Handles resource list items. <p/>
 * <p/>
 * Converts resource map collection to and from an XML document {@link org.w3c.dom.Element}.
 */
final class ResourceListRequest extends TransferableHandler {

	/**
	 * The rows are addressed by dataIndex and resListIndex below, so their order must stay in step
	 * with those constants.
	 */
	private static final String[][] columnNames = {
			{"DATA", "DATA"},
			{"RES_LIST", "RLIST"},
	};

	private static final int dataIndex = 0;
	private static final int resListIndex = 1;

	/**
	 * The no-argument form starts from an empty RegisterResourceResponse as the parse target.
	 */
	public ResourceListRequest(int codecVersion) {
		this(new RegisterResourceResponse(), codecVersion);
	}

	public ResourceListRequest(RegisterResourceResponse values, int codecVersion) {
		super(columnNames, codecVersion, dataIndex, resListIndex, values);
	}

	@Override
	protected TransferableBase createItemHandler() {
		return new ResourceIdXmlHandler(getVersion());
	}

    @SuppressWarnings({"unchecked"})
    protected TransferableBase createResourceHandler(ResourceMapItemTo e) {
      return new ResourceIdXmlHandler(e, getVersion());
   }

	/**
	 * The parsed collection is converted to a typed list through CollectionConverter before it
	 * replaces the resource map.
	 */
	@SuppressWarnings({"unchecked"})
	@Override
	protected void storeItems(Collection items) {
		((RegisterResourceResponse) get()).setResourceMap(CollectionConverter.<ResourceMapItemTo>toList(items));
	}

	@SuppressWarnings({"unchecked"})
	@Override
	protected Collection<ResourceMapItemTo> getItems() {
		return ((RegisterResourceResponse) get()).getResourceMap();
	}

	@Override
	protected TransferableBase createItemHandler(ProtocolElement toBeWritten) {
		// An item that is not a ResourceMapItemTo fails here with a ClassCastException.
		return createResourceHandler((ResourceMapItemTo) toBeWritten);
	}

}
