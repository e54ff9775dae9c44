package com.zalrelix.utility;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
	* Regular expression search over content text, for services.
	*/
public final class ContentSearch {
    private ContentSearch() {
    }

	/**
		* The text of every match of <code>pattern</code> in <code>source</code>, in order; an empty array when nothing
		* matches, null for a null source or an invalid pattern.
		*/
    public static Object[] performContentSearch(String source, String pattern) {
        try {
            Matcher matcher = Pattern.compile(pattern).matcher(source);
            ArrayList found = new ArrayList();

            while (matcher.find()) {
                found.add(matcher.group());
            }	// while
            return found.toArray();
        } catch (Exception e) {
            return null;
        }		// catch
    }			// performContentSearch

	/**
		* Whether the whole of <code>source</code> matches <code>pattern</code>; false for a null source or an invalid
		* pattern.
		*/
    public static boolean performContentComparison(String source, String pattern) {
        try {
            return Pattern.compile(pattern).matcher(source).matches();
        } catch (Exception e) {
            return false;
        }		// catch
    }			// performContentComparison
}				// ContentSearch
