package qnext.xml.message;

import qnext.xml.redirect.core.Request;

/**
 * Passes the attribute map, both indices and the request unchanged to AbstractSimpleMessage, and
 * adds only the CodecMarker type.
 */
abstract class BaseElement extends AbstractSimpleMessage implements CodecMarker {
	/**
	 * 
	 * @param attrMap attribute tags
	 * @param dataIndex index of the data element tag
	 * @param hashIndex hash index
	 * @param dataElement
	 */
	protected BaseElement (String[][] attrMap, int dataIndex, int hashIndex, Request dataElement) {
		super(attrMap, dataIndex, hashIndex, dataElement);
	}
}
