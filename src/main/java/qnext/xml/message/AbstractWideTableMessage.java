/*
 * Adds only the CodecMarker type to AbstractListBodyHandler, forwarding the tag table, codec
 * version, the main, items and item tag indexes, and the request unchanged.
 */
package qnext.xml.message;

import qnext.xml.redirect.core.Request;

abstract class AbstractWideTableMessage extends AbstractListBodyHandler implements CodecMarker {

	protected AbstractWideTableMessage(String[][] tags, int codecVersion, int mainTagIndex, int itemsTagIndex, int itemTagIndex, Request request) {
		super(tags, codecVersion, mainTagIndex, itemsTagIndex, itemTagIndex, request);
	}

}
