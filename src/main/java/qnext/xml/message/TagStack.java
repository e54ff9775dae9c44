/*
 * Tracks the path of open tag names, outermost first, with a cursor that handlers move inward as
 * they match each level. push and popMatching change the path, current, next and remaining read
 * from the cursor, and reset puts the cursor back at the outermost tag.
 */
package qnext.xml.message;

import java.util.ArrayList;
import java.util.NoSuchElementException;

final class TagStack implements ParseEvent {

	private final ArrayList entries;
	private int position = 0;

	protected TagStack() {
		entries = new ArrayList();
	}

	private String getEntry(int probablePosition) throws NoSuchElementException {
		if (probablePosition >= entries.size() || probablePosition < 0) {
			throw new NoSuchElementException("Invalid position " + probablePosition + "; size=" + entries.size());
		}
		return (String) (entries.get(probablePosition));
	}

	public String current() throws NoSuchElementException {
		return getEntry(position);
	}

	/**
	 * Moves the cursor before reading, so with A|B at position 0 it returns B. At the end it
	 * throws NoSuchElementException with the cursor already moved.
	 */
	public String next() {
		position++;
		return current();
	}

	/**
	 * Returns 0 rather than throwing when the cursor is out of range; otherwise it counts the
	 * cursor's own entry, so A|B|C at position 2 gives 1.
	 */
	public int remaining() {
		if (position >= entries.size() || position < 0) {
			return 0;
		}
		return entries.size() - position;
	}

	final int size() {
		return entries.size();
	}

	final void push(String name)
			throws IllegalArgumentException {
		if (null == name || 0 >= name.length()) {
			throw new IllegalArgumentException("startElement: " + name);
		}
		entries.add(name);
	}

	/**
	 * Removes the last entry only if it equals name; a different name throws XmlParseException and
	 * keeps the entry.
	 */
	final void popMatching(String name) throws XmlParseException {

		// Matching end and start
		int lastElement = entries.size() - 1;
		String match = (String) (entries.get(lastElement));
		if (false == match.equals(name)) {
			throw new XmlParseException("Do not match current last element: " + match + "/" + name);
		}
		entries.remove(lastElement);
	}

	final void reset() {
		position = 0;
	}

	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append('[').append(position).append("/");
		result.append(entries.size()).append("] ");
		for (int n = 0; n < entries.size(); n++) {
			result.append((String) entries.get(n));
			if (n < entries.size() - 1) {
				result.append("|");
			}
		}
		return result.toString();
	}

}
