/*
 * Adapts SAX parse events to a SAXHandler by mapping each element's qualified name to an integer
 * token, which is that name's index in the list given at construction. A stack of open element
 * tokens lets callers read or match the current path. Character data is buffered for each element
 * and passed on once, when the element ends. Names are registered before the handler's initialize
 * receives this instance.
 */
package com.zalrelix.sax;

import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class Handler extends DefaultHandler
    {
    /**
     * Tokens of the open elements, root first; tokenDepth counts the used slots.
     */
    private int[] tokenStack = new int[1024];
    private int tokenDepth = 0;
    /**
     * Maps each token name to its index; a duplicate name keeps the later index.
     */
    private Hashtable tokenIds = new Hashtable();
    private StringBuffer text = new StringBuffer(4096);
    /**
     * Set when text ended in the continuation marker, so the next chunk's leading whitespace is
     * dropped.
     */
    private boolean continued = false;
    
    private SAXHandler handler = null;

    protected Handler (
        SAXHandler    handler,
        String[]      tokenNames) throws SAXException
        {
        this.handler = handler;
        setTokenNames(tokenNames);
        
        handler.initialize(this);
        }
        
    private void setTokenNames (
        String[]        names) throws SAXException
        {
        if (names == null)
            {
            throw new SAXException("setTokenNames() called with null list");
            }
            
        if (names.length == 0)
            {
            throw new SAXException("setTokenNames() called with empty list");
            }
        
        for (int i = 0; i < names.length; ++i)
            {
            // Example: names {"a","b"} give a→0 and b→1.
            Integer id = i;
            
            tokenIds.put(names[i], id);
            }
        }
        
    /**
     * Returns a copy, so callers cannot alter the live stack.
     */
    public int[] getTokenPath ()
        {
        int[]   a = new int[tokenDepth];
        
        System.arraycopy(tokenStack, 0, a, 0, tokenDepth);
        
        return a;
        }
        
    /**
     * Tests whether tokens is a suffix of the current path; for path [0,3,5] and tokens [3,5],
     * tokens[0] is compared with stack index 3-2+0=1. An empty array always matches.
     */
    public boolean tokenPath (
        int[]   tokens)
        {
        if (tokenDepth < tokens.length)    return false;
        
        for (int i = 0; i < tokens.length; ++i)
            {
            if (tokens[i] != tokenStack[tokenDepth - tokens.length + i])
                {
                return false;
                }
            }
        
        return true;
        }
        
    public void startDocument() 
        throws SAXException 
        {
        handler.startDocument();
        }
        
    public void endDocument() 
        throws SAXException
        {
        handler.endDocument();
        }
        
    public void startElement(
        String          uri, 
        String          localName, 
        String          qName, 
        Attributes      attributes) 
        throws SAXException
        {
        // Clearing here drops any parent text read before this child starts.
        text.setLength(0);
        continued = false;
        
        Integer token = (Integer)tokenIds.get(qName);
        
        if (token == null)
            {
            // Any element name missing from the list stops the parse.
            throw new SAXException("Unknown configuration token: " + qName);
            }
            
        tokenStack[tokenDepth++] = token;
            
        handler.startElement(uri, localName, qName, attributes);
        handler.startElement(token);
        }
        
    public void endElement(
        String          uri, 
        String          localName, 
        String          qName) 
        throws SAXException
        {
        String contents = text.toString();
        
        // Whitespace-only content is not delivered and stays buffered until the next start element
        // clears it.
        if ((contents.trim().length() > 0) && (contents.length() != 0))
            {        
            handler.characters(contents);
            text.setLength(0);
            }
            
        handler.endElement(uri, localName, qName);
        // The top of the stack is the element closing; popping after both callbacks keeps it in
        // the path they see.
        handler.endElement(tokenStack[tokenDepth - 1]);
        
        --tokenDepth;
        }
        
    public void characters(
        char[] 	    chars, 
        int         start, 
        int         length)
        {
        int     skip = 0;
        
        // A trailing "\\\" joins the next chunk of text, whose leading whitespace is skipped
        if (continued)
            {
            while ((length > skip) && Character.isWhitespace(chars[start + skip])) ++skip;
            
            if (skip >= length)   return;
            }
            
        continued = false;
        
        if (length >= 3)
            {
            continued = (chars[start + length - 1] == '\\') && (chars[start + length - 2] == '\\') && (chars[start + length - 3] == '\\');
            }
        
        if (continued)
            {
            // Example: the chunk "ab" plus three backslashes has length 5 and skip 0, so it
            // appends "ab".
            text.append(chars, start + skip, length - skip - 3);
            }
        else
            {
            text.append(chars, start + skip, length - skip);
        
            int textLength = text.length();
        

            // Catches a marker split across chunks once it is assembled in the buffer, then strips
            // it.
            if ((textLength >= 3) && (text.charAt(textLength - 1) == '\\') && (text.charAt(textLength - 2) == '\\') && (text.charAt(textLength - 3) == '\\'))
                {
                text.setLength(textLength - 3);
                continued = true;
                }
            }
        }
    }
