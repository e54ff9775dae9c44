/*
 * Exposes a tag's name, tag name and nesting depth to the element handlers.
 */
package qnext.xml.message;

import java.util.NoSuchElementException;

public interface TagInfo
{
	public String getName() throws NoSuchElementException;

	public String getTagName();

	public int getDepth();
}
