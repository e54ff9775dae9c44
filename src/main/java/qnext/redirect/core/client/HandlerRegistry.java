/*
 * Maps each numeric result code from RedirectCodes to the class that handles it, one of
 * ClientException, ActionHandler or BaseRedirectException, and answers lookups by code. The
 * private constructor fills the table once. getInstance builds that single instance on its first
 * call and returns the same one to every later caller, so code in this package reaches
 * findHandlerClass only through it. After construction the table is only read, and a code with no
 * entry, or with a null entry, resolves to BaseRedirectException.class.
 */
package qnext.redirect.core.client;

import java.util.HashMap;

import qnext.xml.redirect.ActionHandler;
import qnext.xml.redirect.BaseRedirectException;
import qnext.xml.redirect.RedirectCodes;

/**
 * This is an internal class.
 */
public class HandlerRegistry {
	/**
	 * Table from boxed code to handler Class, filled only in the constructor; it is raw-typed, so
	 * every get needs a cast.
	 */
	private HashMap handlerMap = null;
	/**
	 * The single shared registry, null until the first getInstance call builds it.
	 */
	private static HandlerRegistry instance = null;
	
	/**
	 * Private, so the only way to obtain a registry is getInstance, which keeps the table built
	 * once per class loader rather than once per caller.
	 */
	private HandlerRegistry() {
		handlerMap = new HashMap();
		int i = -2;
		// Code 1 is stored with a null value, so findHandlerClass cannot tell it from a missing
		// code and returns BaseRedirectException.class for it too, though containsKey would still
		// report it present.
		handlerMap.put(new Integer(RedirectCodes.CODE_1), null);
		// Only -2, -1002, -1003, -1004 and -1006 map to ClientException, and only -100 maps to
		// BaseRedirectException; every other non-null entry is ActionHandler.
		handlerMap.put(new Integer(RedirectCodes.CODE_M2), ClientException.class);
		handlerMap.put(new Integer(RedirectCodes.CODE_M4), ActionHandler.class);
        // Registering -100 as BaseRedirectException gives the same lookup result as leaving it
        // out, since that class is also the fallback.
        handlerMap.put(new Integer(RedirectCodes.CODE_M100), BaseRedirectException.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M1001), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M1002), ClientException.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M1003), ClientException.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M1004), ClientException.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M1006), ClientException.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M1007), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2000), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2001), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2002), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2003), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2004), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2005), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2006), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2007), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2009), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2010), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2011), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2012), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2013), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2014), ActionHandler.class);
        // HashMap.put replaces the value for an equal key, so when one code is put twice the later
        // line wins; -2038 is put here and again further down, both times with ActionHandler,
        // leaving a single entry.
        handlerMap.put(new Integer(RedirectCodes.CODE_M2038), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2015), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2016), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2017), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2018), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2019), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2020), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2021), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2022), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2023), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2024), ActionHandler.class);
        // No put exists for -2025, which RedirectCodes declares, so findHandlerClass(-2025) gets
        // null back and returns BaseRedirectException.class.
        handlerMap.put(new Integer(RedirectCodes.CODE_M2026), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2027), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2028), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2029), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2030), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2031), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2032), ActionHandler.class);
        // CODE_M2033_A and CODE_M2033_B are both -2033, so these two puts target one key and the
        // map holds one entry for them.
        handlerMap.put(new Integer(RedirectCodes.CODE_M2033_A), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2033_B), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2034), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2035), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2036), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2037), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2038), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2039), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2040), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2041), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2042), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2043), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2044), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2045), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2046), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2047), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2048), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2049), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2050), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2051), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2052), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2053), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2054), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2055), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2056), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2057), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2058), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2059), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2060), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2061), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2062), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2063), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2064), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2065), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2066), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2067), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2068), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2069), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2070), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2071), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M2072), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M3001), ActionHandler.class);
        handlerMap.put(new Integer(RedirectCodes.CODE_M3002), ActionHandler.class);

	}

	/**
	 * Synchronized on the class, so the null check and the assignment run as one step and two
	 * threads calling at once cannot each build a registry; the table is complete before instance
	 * is assigned. Every call takes the lock, even after the instance exists.
	 */
	protected final static synchronized HandlerRegistry getInstance() {
	    if(instance == null)
	    {
	        instance = new HandlerRegistry();
	    }
		return instance;
	}
	
	/**
     * This is an internal method.
     * <p>
	 * Returns BaseRedirectException.class for codes that are not registered.
	 */
	Class findHandlerClass(int code) {
		// The int is boxed to an Integer key; Integer compares and hashes by value, so a fresh
		// Integer finds the entry the constructor stored. For example, code -2 yields
		// ClientException.class.
		Class handlerClass = (Class) handlerMap.get(new Integer(code));
		// Null here covers both a code never put and code 1, whose stored value is null; both fall
		// back to the general exception class.
		if (handlerClass == null) {
            return BaseRedirectException.class;
        } else {
            return handlerClass;
        }
	}
}
