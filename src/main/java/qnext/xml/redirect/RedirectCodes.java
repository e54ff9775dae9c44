/*
 * Declares the numeric result codes as int constants whose names carry the value, an M before the
 * digits marking it negative, so CODE_M2038 is -2038; only CODE_1 is positive. HandlerRegistry
 * uses them as map keys to pick a handler class. Because they are compile-time constants, the
 * compiler copies the values into each class that reads them, so a changed value reaches other
 * classes only when those are recompiled.
 */
package qnext.xml.redirect;

/**
 * Numeric result codes.
 */
public class RedirectCodes {
    /**
     * The one positive code; HandlerRegistry stores it with a null handler, so it resolves to the
     * same default class as an unknown code.
     */
    public static final int CODE_1= 1;
    /**
     * -2 is one of the codes HandlerRegistry maps to ClientException.
     */
    public static final int CODE_M2= -2;
    public static final int CODE_M4= -4;
    public static final int CODE_M100= -100;
    public static final int CODE_M1001= -1001;
    public static final int CODE_M1002= -1002;
    public static final int CODE_M1003= -1003;
    public static final int CODE_M1004= -1004;
    public static final int CODE_M1006= -1006;
    public static final int CODE_M1007= -1007;
    /**
     * The -2000 series runs to -2072 with no -2008 constant.
     */
    public static final int CODE_M2000= -2000;
    public static final int CODE_M2001= -2001;
    public static final int CODE_M2002= -2002;
    public static final int CODE_M2003= -2003;
    public static final int CODE_M2004= -2004;
    public static final int CODE_M2005= -2005;
    public static final int CODE_M2006= -2006;
    public static final int CODE_M2007= -2007;
    public static final int CODE_M2009= -2009;
    public static final int CODE_M2010= -2010;
    public static final int CODE_M2011= -2011;
    public static final int CODE_M2012= -2012;
    public static final int CODE_M2013= -2013;
    public static final int CODE_M2014= -2014;
    public static final int CODE_M2015= -2015;
    public static final int CODE_M2016= -2016;
    public static final int CODE_M2017= -2017;
    public static final int CODE_M2018= -2018;
    public static final int CODE_M2019= -2019;
    public static final int CODE_M2020= -2020;
    public static final int CODE_M2021= -2021;
    public static final int CODE_M2022= -2022;
    public static final int CODE_M2023= -2023;
    public static final int CODE_M2024= -2024;
    /**
     * Declared but not registered in HandlerRegistry, so a lookup of -2025 falls back to
     * BaseRedirectException.class.
     */
    public static final int CODE_M2025= -2025;
    public static final int CODE_M2026= -2026;
    public static final int CODE_M2027= -2027;
    public static final int CODE_M2028= -2028;
    public static final int CODE_M2029= -2029;
    public static final int CODE_M2030= -2030;
    public static final int CODE_M2031= -2031;
    public static final int CODE_M2032= -2032;
    // two names share this value
    public static final int CODE_M2033_A= -2033;
    /**
     * Because both names equal -2033, they cannot be two case labels of one switch, which would
     * not compile, and a map keyed by them keeps one entry; code holding -2033 cannot tell which
     * name was meant.
     */
    public static final int CODE_M2033_B= -2033;
    public static final int CODE_M2034= -2034;
    public static final int CODE_M2035= -2035;
    public static final int CODE_M2036= -2036;
    public static final int CODE_M2037= -2037;
    public static final int CODE_M2038= -2038;
    public static final int CODE_M2039= -2039;
    public static final int CODE_M2040= -2040;
    public static final int CODE_M2041= -2041;
    public static final int CODE_M2042= -2042;
    public static final int CODE_M2043= -2043;
    public static final int CODE_M2044= -2044;
    public static final int CODE_M2045= -2045;
    public static final int CODE_M2046= -2046;
    public static final int CODE_M2047= -2047;
    public static final int CODE_M2048= -2048;
    public static final int CODE_M2049= -2049;
    public static final int CODE_M2050= -2050;
    public static final int CODE_M2051= -2051;
    public static final int CODE_M2052= -2052;
    public static final int CODE_M2053= -2053;
    public static final int CODE_M2054= -2054;
    public static final int CODE_M2055= -2055;
    public static final int CODE_M2056= -2056;
    public static final int CODE_M2057= -2057;
    public static final int CODE_M2058= -2058;
    public static final int CODE_M2059= -2059;
    public static final int CODE_M2060= -2060;
    public static final int CODE_M2061= -2061;
    public static final int CODE_M2062= -2062;
    public static final int CODE_M2063= -2063;
    public static final int CODE_M2064= -2064;
    public static final int CODE_M2065= -2065;
    public static final int CODE_M2066= -2066;
    public static final int CODE_M2067= -2067;
    public static final int CODE_M2068= -2068;
    public static final int CODE_M2069= -2069;
    public static final int CODE_M2070= -2070;
    public static final int CODE_M2071= -2071;
    public static final int CODE_M2072= -2072;
    /**
     * The -3000 series holds only -3001 and -3002, and both map to ActionHandler in
     * HandlerRegistry.
     */
    public static final int CODE_M3001= -3001;
    public static final int CODE_M3002= -3002;
}
