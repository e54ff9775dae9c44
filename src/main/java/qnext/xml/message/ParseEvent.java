package qnext.xml.message;

import java.util.NoSuchElementException;

/**
 * Current position of a SAX parse: the cursor over the open elements that TagStack drives,
 * outermost first. The handlers read it under several names: getName and getRootTag give the
 * entry at the cursor, getTagName, nextTag and getCurrentTag advance first, getDepth counts the
 * entries left.
 */
interface ParseEvent {
	/**
	 * @return the entry at the cursor
	 */
	public String current() throws NoSuchElementException;
	/**
	 * @return the next entry, after moving the cursor one inward
	 */
	public String next() throws NoSuchElementException;
	/**
	 * @return entries from the cursor to the innermost one, inclusive
	 */
	public int remaining();

	/**
	 * 
	 * @return element name for SAX
	 */
	public default String getName () throws NoSuchElementException {
		return current();
	}
	/**
	 * @return tag name
	 */
	public default String getTagName () {
		return next();
	}
	/**
	 * @return depth
	 */
	public default int getDepth () {
		return remaining();
	}

	public default String getRootTag() {
		return current();
	}

	public default String nextTag() {
		return next();
	}

	public default String getCurrentTag() {
		return next();
	}
}
