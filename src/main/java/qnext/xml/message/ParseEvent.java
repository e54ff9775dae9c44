package qnext.xml.message;

import java.util.NoSuchElementException;

/**
 * Current position of a SAX parse: element name, tag name and depth
 */
interface ParseEvent {
	/**
	 * 
	 * @return element name for SAX
	 */
	public String getName () throws NoSuchElementException;
	/**
	 * @return tag name
	 */
	public String getTagName ();
	/**
	 * @return depth
	 */
	public int getDepth ();
}
