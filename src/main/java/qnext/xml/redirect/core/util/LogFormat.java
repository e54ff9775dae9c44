/*
 * Builds text for log messages. Multi-line listings of iterators, arrays, maps and int matrices
 * share indent and appendLine, which cut tabs from a fixed string and put an optional title on its
 * own line; items print as "index=value" or "key=value". Short helpers give a size, length or
 * toString as one string, printing "null" for null input, and the many differently named variants
 * delegate to two shared helpers. Byte arrays shrink to their length, secrets to "***", and
 * trimPackage shortens dotted class names.
 */
package qnext.xml.redirect.core.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import qnext.a.a.b.e.ResourceFieldTo;

/**
 * LogFormat.java - Logging utility functions
 */
public final class LogFormat {

    private static final String INDENT_TABS =
	"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t";
    private static String
	NEWLINE	= "\n";

    private static final boolean
	ENABLED	= true;

    /**
     * Returns an indentation stub without a trailing newline for _indentLevel levels of depth.
     */
    public static String indent(int _indentLevel)
    {
	// Level n gives the first n tabs, e.g. 2 gives "\t\t"; a negative level or one longer than
	// INDENT_TABS raises StringIndexOutOfBoundsException.
	return INDENT_TABS.substring(0, _indentLevel);
    }
    /**
     ** Appends an indented line followed by a newline.
     */
    public static void
	appendLine(StringBuilder _sb, String _in, int _level)
    {
	_sb.append(indent(_level));
	_sb.append(_in);
	_sb.append(NEWLINE);
    }
    public static String
	formatIterator(final String _title, final Iterator _iterator, final int _level) {
    	// Title "Users", items a and b, level 1 give "\tUsers\n\t0=a\n\t1=b"; a null item prints
    	// "null", and no newline follows the last item, though an empty iterator leaves the
    	// title's newline.
    	final StringBuilder	result	= new StringBuilder();
    	if (null != _title) {
    	    appendLine(result, _title, _level);
    	}
    	int index	= 0;
    	while (_iterator.hasNext()) {
    	    if (_level > 0) {
    	    	result.append(indent(_level));
    	    }
    	    result.append(index);
    	    result.append("=");
    	    Object next	= _iterator.next();
    	    result.append(next);
    	    if (_iterator.hasNext()) {
    	        result.append(NEWLINE);
    	        // The index advances only when another item follows, which still numbers items 0,
    	        // 1, 2.
    	        index++;
    	    }
    	}
    	return result.toString();
    }
    public static String
	formatArray(final String _title, final Object[] _array, final int _level) {
    	final StringBuilder	result	= new StringBuilder();
    	if (null != _title) {
    	    appendLine(result, _title, _level);
    	}
    	// Same layout as formatIterator with array positions as indexes; a null array raises
    	// NullPointerException.
    	for (int i = 0; i < _array.length; i++) {
    	    Object next	= _array[i];
    	    if (_level > 0) {
    	    	result.append(indent(_level));
    	    }
    	    result.append(i);
    	    result.append("=");
    	    result.append(next);
    	    if (i < _array.length - 1) {
    	        result.append(NEWLINE);
    	    }
    	}
    	return result.toString();
    }
    public static String formatCollection(final String _name, final Collection _c, int _level) {
	String result = null;
	if (null != _c)
	{
	    Iterator iter = _c.iterator();
	    result = formatIterator(_name, iter, _level);
	}
	else
	{
	    // A null collection gives the name joined directly to "null", e.g. "items=" yields
	    // "items=null", with no indent or newline.
	    result = _name + "null";
	}
	return result;
    }
    public static String lengthOf(final byte[] _bytes) {
    	return (null != _bytes) ? String.valueOf(_bytes.length) : "null";
    }
    public static String lengthOf(final Object[] _objs) {
    	return (null != _objs) ? String.valueOf(_objs.length) : "null";
    }
    public static String formatMatrix(String _name, int[][] _m, int _level) {
    	final StringBuilder sb	= new StringBuilder();
    	if (null != _name) {
    		appendLine(sb, _name, _level);
    	}
    	// Every row, the last included, is indented and ends with a newline; values join with
    	// commas and no spaces, so {{1,2},{3}} at level 0 gives "1,2\n3\n".
    	for (int i = 0; i < _m.length; i++) {
    		sb.append(indent(_level));
    		for (int j = 0; j < _m[i].length; j++) {
    			int val	= _m[i][j];
    			sb.append(val);
    			if (j < _m[i].length - 1) {
    				sb.append(',');
    			}
    		}
    		sb.append(NEWLINE);
    	}
    	return sb.toString();
    }
    //Prints a comma delimited list of numbers.
    public static String formatInts(String _name, int[] _a, int _level) {
    	final StringBuilder sb	= new StringBuilder();
    	if (null != _name) {
    		appendLine(sb, _name, _level);
    	}
    	// The result is one indented line without a trailing newline, e.g. {4,5,6} at level 1
    	// gives "\t4,5,6"; an empty array leaves only the indentation.
    	sb.append(indent(_level));
    	for (int i = 0; i < _a.length; i++) {
    		sb.append(_a[i]);
    		if (i < _a.length - 1) {
    			sb.append(',');
    		}
    	}
    	return sb.toString();
    }
    public static String
	formatMap(final String _title, final Map _ht, final int _level)
    {
	final StringBuilder	result	= new StringBuilder();
	if (null != _title) {
    		appendLine(result, _title, _level);
	}
	if (null != _ht) {
		final Set	entries	= _ht.entrySet();
    		for (final Iterator itr = entries.iterator(); itr.hasNext(); ) {
    			final Map.Entry nextEntry	= (Map.Entry) itr.next();
    			// Entries sit one level deeper than the title in the map's iteration order, so
    			// title "Props" with a=1 at level 0 gives "Props\n\ta=1"; a null map appends an
    			// unindented "null".
    			result.append(indent(_level+1));
    			result.append(nextEntry.getKey());
    			result.append("=");
    			result.append(nextEntry.getValue());
    			if (itr.hasNext()) {
    	    			result.append(NEWLINE);
    			}
    		}
	} else {
    		result.append("null");
	}
	return result.toString();
    }
    private static String sizeOfCollection(final Collection _c) {
    	// Every sizeOf, sizeOfX and count variant delegates here and prints the size in decimal.
    	return (null != _c) ? String.valueOf(_c.size()) : "null";
    }
    public static String sizeOfItems(final Collection _c) {
    	return (sizeOfCollection(_c));
    }
    public static String sizeOfElements(final Collection _c) {
    	return (sizeOfCollection(_c));
    }
    public static String sizeOfEntries(final Collection _c) {
    	return (sizeOfCollection(_c));
    }
    public static String sizeOf(final Collection _c) {
    	return (sizeOfCollection(_c));
    }
    public static String sizeOfValues(final Collection _c) {
    	return (sizeOfCollection(_c));
    }
    public static String sizeOfKeys(final Collection _c) {
    	return (sizeOfCollection(_c));
    }
    public static String sizeOfNodes(final Collection _c) {
    	return (sizeOfCollection(_c));
    }
    public static String sizeOfFields(final Collection _c) {
    	return (sizeOfCollection(_c));
    }
    public static String sizeOfRecords(final Collection _c) {
    	return (sizeOfCollection(_c));
    }
    public static String sizeOfResults(final Collection _c) {
    	return (sizeOfCollection(_c));
    }
    public static String sizeOfChildren(final Collection _c) {
    	return (sizeOfCollection(_c));
    }
    public static String lengthOf(final String _s) {
    	return (null != _s) ? String.valueOf(_s.length()) : "null";
    }
    public static String sizeOfMembers(final Collection _c) {
    	return (sizeOfCollection(_c));
    }
    public static String sizeOf(final List _l) {
    	// Chosen at compile time for List-typed arguments; output matches the Collection overload.
    	return sizeOfCollection(_l);
    }
    public static String count(final Collection _c) {
    	return (sizeOfCollection(_c));
    }
    /**
     * One line with every item's toString, e.g. "[1, 2]"; "null" for a null collection.
     */
    public static String formatCollection(final Collection _c) {
    	return (null != _c) ? String.valueOf(_c) : "null";
    }
    public static String formatUsers(final Collection _c) {
    	return formatCollection(_c);
    }
    public static String formatUserValues(final Collection _c) {
    	return formatCollection(_c);
    }
    public static String formatValues(final Collection _c) {
    	return formatCollection(_c);
    }
    public static String formatKeys(final Collection _c) {
    	return formatCollection(_c);
    }
    public static String formatUids(final Collection _c) {
    	return formatCollection(_c);
    }
    public static String formatUidList(final Collection _c) {
    	return formatCollection(_c);
    }
    public static String formatUrlList(final Collection _c) {
    	return formatCollection(_c);
    }
    public static String formatUpdateServers(final Collection _c) {
    	return formatCollection(_c);
    }
    public static String formatJars(final Collection _c) {
    	return formatCollection(_c);
    }
    public static String formatResources(final Collection _c) {
    	return formatCollection(_c);
    }
    public static String formatResourceMap(final Collection _c) {
    	return formatCollection(_c);
    }
    public static String formatProxies(final Collection _c) {
    	return formatCollection(_c);
    }
    /**
     * Only the length of binary data is logged, e.g. "[12 bytes]".
     */
    public static String formatBytes(final byte[] _bytes) {
    	return (null != _bytes) ? "[" + _bytes.length + " bytes]" : "null";
    }
    /**
     * Secrets are never logged: a set value prints as "***".
     */
    public static String mask(final String _secret) {
    	return (null != _secret) ? "***" : "null";
    }
    public static String formatPassword(final String _password) {
    	return mask(_password);
    }
    public static String
	sizeOf(final ResourceFieldTo [] _rfts)
    {
    	// The list wrapper only counts the array, so the result is its length.
    	return (null != _rfts) ? sizeOfCollection(Arrays.asList(_rfts)) : "null";
    }
    public static String
	trimPackage(
		    final String _name,
		    final int _levels)
    {
    	// Keeps the last _levels dot-separated segments: "a.b.C" gives "C" for 1 and "b.C" for 2;
    	// for 3 the dots run out, the loop breaks with dotIndex -1 and the whole name returns, as
    	// it does for 0.
    	if (null != _name) {
    		String result	= _name;
    		int dotIndex	= -1;
    		for (int i = 0; i < _levels; i++) {
	 	   dotIndex	= result.lastIndexOf('.');
 		   // A dot at index 0 stops the chopping, yet the later check still strips it, so ".C"
 		   // gives "C"; a trailing dot as in "a." fails that check and the name returns unchanged.
 		   if (dotIndex > 0 && dotIndex < result.length()) {
 		       result	= result.substring(0, dotIndex);
 		   } else {
 		       break;
 		   }
    		}
    		/* Here, we've stopped chomping
    		 */
    		if (dotIndex >= 0 && dotIndex < _name.length() - 1) {
    		   // dotIndex was found in a prefix of _name, so it marks the same dot in the full
    		   // name.
    		   result	= _name.substring(dotIndex + 1);
    		} else {
    		   result	= _name;
    		}
    		return result;
    	} else {
    		return "null";
    	}
    }
    public static String
	shortName(
		  final Class _c,
		  final int _levels)
    {
    	return trimPackage(_c.getName(), _levels);
    }
    public static String
	simpleName(
		   final Class _c)
    {
    	// Nested classes are named with '$', so "pkg.Outer$Inner" gives "Outer$Inner".
    	return trimPackage(_c.getName(), 1);
    }
}
/*  End Class LogFormat */
