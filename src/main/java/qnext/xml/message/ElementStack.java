/*
 * Records the names of open elements in order, outermost first, with a read position for walking
 * that path. push and popMatching grow and shrink the path, getName, getTagName and getDepth read
 * from the position, and reset returns it to the outermost entry.
 */
package qnext.xml.message;

import java.util.ArrayList;
import java.util.NoSuchElementException;

final class ElementStack implements TagInfo {

   private final ArrayList entries;
   private int position = 0;

   protected ElementStack() {
      entries = new ArrayList();
   }

   private String getEntry(int probablePosition) throws NoSuchElementException {
      if (probablePosition >= entries.size() || probablePosition < 0) {
         throw new NoSuchElementException("Invalid position " + probablePosition + "; size=" + entries.size());
      }
      return (String) (entries.get(probablePosition));
   }

	public String getName() throws NoSuchElementException {
      return getEntry(position);
   }

	/**
	 * Advances first, then reads: with entries A|B at position 0 it returns B and leaves the
	 * position at 1. Past the end it throws, and the position stays advanced.
	 */
	public String getTagName() {
      position++;
      return getName();
   }

	/**
	 * Counts the entries from the position to the end, or returns 0 when the position is out of
	 * range; for A|B|C at position 1 the result is 2.
	 */
	public int getDepth() {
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
    * Only the last entry can be removed, and only by its own name. A mismatch throws and leaves
    * the stack unchanged.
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
      for(int n = 0; n < entries.size(); n++) {
         result.append((String)entries.get(n));
         if (n < entries.size() - 1) {
            result.append("|");
         }
      }
      return result.toString();
   }

}
