package qnext.xml.message;

import qnext.xml.redirect.core.Request;

/**
 * Parent element for messages with collections
 */
abstract class AbstractContainerElement extends AbstractBodyHandler implements CodecMarker {
	/**
	 * 
	 * @param attrMap parent attributes
	 * @param dataIndex
	 * @param hashIndex
	 * @param collIndex
	 * @param collDataIndex
	 * @param dataElement
	 */
	protected AbstractContainerElement (String[][] attrMap, int dataIndex, int hashIndex, int collIndex, int collDataIndex, Request dataElement) {
		// Passes the attribute map, all four indices and the request unchanged to
		// AbstractBodyHandler, and adds only the CodecMarker type.
		super(attrMap, dataIndex, hashIndex, collIndex, collDataIndex, dataElement);
	}
}
