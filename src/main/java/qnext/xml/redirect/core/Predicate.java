/*
 * Tests one object against a caller-defined condition and reports whether it matches.
 */
package qnext.xml.redirect.core;

public interface Predicate {
    boolean
	matches(final Object _testItem);
}
