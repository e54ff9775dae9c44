/*
 * Adds only the CodecMarker type to TransferableBase, passing the tag table, version, main tag
 * index and request straight up.
 */
package qnext.xml.message;

import qnext.xml.redirect.core.Request;

abstract class AbstractTableMessage extends TransferableBase implements CodecMarker {

	public AbstractTableMessage(String[][] tags, int codecVersion, int mainTagIndex, Request values) {
		super(tags, codecVersion, mainTagIndex, values);
	}

}
