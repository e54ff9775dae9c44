package com.zalrelix.sax;

/**
 * Text helpers for the XML the client writes and reads.
 */
public final class Utility
    {
    private Utility()
        {
        }

    /**
     * Escapes the five XML special characters; null stays null.
     */
    public static String xmlEncode(
        String        text)
        {
        if (text == null)
            {
            return (null);
            }

        StringBuffer result = new StringBuffer(text.length() + 16);
        for (int i = 0; i < text.length(); i++)
            {
            char c = text.charAt(i);
            switch (c)
                {
                case '&':  result.append("&amp;");  break;
                case '<':  result.append("&lt;");   break;
                case '>':  result.append("&gt;");   break;
                case '"':  result.append("&quot;"); break;
                case '\'': result.append("&apos;"); break;
                default:   result.append(c);
                }
            }
        return (result.toString());
        }

    /**
     * Reverses xmlEncode, and also reads numeric references such as "&#65;" and "&#x41;". An unknown
     * or unterminated reference is kept as it is; null stays null.
     */
    public static String xmlDecode(
        String        text)
        {
        if (text == null)
            {
            return (null);
            }

        StringBuffer result = new StringBuffer(text.length());
        int i = 0;
        while (i < text.length())
            {
            char c = text.charAt(i);
            int end = (c == '&') ? text.indexOf(';', i) : -1;
            String entity = (end > i) ? decodeEntity(text.substring(i + 1, end)) : null;
            if (entity == null)
                {
                result.append(c);
                i++;
                }
            else
                {
                result.append(entity);
                i = end + 1;
                }
            }
        return (result.toString());
        }

    private static String decodeEntity(
        String        name)
        {
        if (name.equals("amp"))  return ("&");
        if (name.equals("lt"))   return ("<");
        if (name.equals("gt"))   return (">");
        if (name.equals("quot")) return ("\"");
        if (name.equals("apos")) return ("'");
        try
            {
            if (name.startsWith("#x") || name.startsWith("#X"))
                {
                return (new String(Character.toChars(Integer.parseInt(name.substring(2), 16))));
                }
            if (name.startsWith("#"))
                {
                return (new String(Character.toChars(Integer.parseInt(name.substring(1)))));
                }
            }
        catch (IllegalArgumentException e)
            {
            // not a valid character reference: kept as text
            }
        return (null);
        }

    /**
     * Removes leading and trailing white space (spaces, tabs and line breaks).
     */
    public static String trimWhiteSpace(
        String        text)
        {
        int start = 0;
        int end = text.length();
        while (start < end && Character.isWhitespace(text.charAt(start)))
            {
            start++;
            }
        while (end > start && Character.isWhitespace(text.charAt(end - 1)))
            {
            end--;
            }
        return (text.substring(start, end));
        }
    }
