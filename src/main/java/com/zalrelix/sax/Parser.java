/*
 * Parses XML from a file, stream, path, jar entry or byte array, using a fresh JAXP parser for
 * each call. Every call feeds its events into one Handler, built at construction from the given
 * SAXHandler and token names. That Handler, and with it its token stack and gathered text, is
 * reused across calls. The jar and byte-array inputs drop any bytes before the first '<' and
 * return without parsing when the data holds none.
 */
package com.zalrelix.sax;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class Parser
{
    private Handler    handler = null;

    public Parser(
        SAXHandler    handler,
        String[]      tokenNames) throws SAXException
        {
        // The Handler is built here, so bad token names fail in the constructor rather than on the
        // first parse.
        this.handler = new Handler(handler, tokenNames);
        }

    public void parse(
        File        file) throws SAXException, IOException
        {
        SAXParser parser = createParser();

        parser.parse(file, handler);
        }

    public void parse(
        InputStream        inputStream) throws SAXException, IOException
        {
        SAXParser parser = createParser();

        parser.parse(inputStream, handler);
        }

    public void parse(
        String        uri) throws SAXException, IOException
        {
        try
            {
            // Treats the string as a file-system path and turns it into a file URI before handing
            // it to the parser.
            uri = new File(uri).toURI().toString();
            }
        catch (Exception e)
            {
            throw new SAXException(e);
            }

        SAXParser parser = createParser();

        parser.parse(uri, handler);
        }

    public void parse (
        String      jarPath,
        String      entryPath) throws SAXException, IOException
        {
        // The false argument opens the jar without signature verification.
        JarFile         jar = new JarFile(new File(jarPath), false);
        JarEntry        entry = jar.getJarEntry(entryPath);
        
        if (entry == null)
            {
            throw new SAXException("Jar entry not found: " + entryPath + " in " + jarPath);
            }
            
        InputStream     stream = jar.getInputStream(entry);
        // The whole entry is read into memory, sized by the entry's recorded length.
        byte[]          buffer = new byte[(int)entry.getSize()];
        int             done = 0;
        
        // read may return fewer bytes than asked for, so it loops until the buffer is full.
        while (done != buffer.length)
            {
            done += stream.read(buffer, done, buffer.length - done);
            }
            
        stream.close();
        jar.close();
            
        // Skip anything before the first '<'
        int         start = 0;
        
        // Leading bytes are skipped; with '<' at index 2, the stream starts at byte 2 and holds
        // the length minus 2.
        for (start = 0; start < buffer.length; ++start)
            {
            if (buffer[start] == '<')   break;
            }
            
        if (start == buffer.length)   return;
            
        stream = new ByteArrayInputStream(buffer, start, buffer.length - start);
        
        this.parse(stream);
        
        stream.close();
        }
        
    public void parse (
        byte[]      buffer) throws SAXException, IOException
        {
        // Skip anything before the first '<'
        int         start = 0;
        
        for (start = 0; start < buffer.length; ++start)
            {
            if (buffer[start] == '<')   break;
            }
            
        if (start == buffer.length)   return;
            
        InputStream         stream = new ByteArrayInputStream(buffer, start, buffer.length - start);
        
        this.parse(stream);
        
        stream.close();
        }
        
    private SAXParser createParser() throws SAXException
        {
        SAXParser          parser = null;

        try
            {
            // Looks up the factory inside doPrivileged, so under a security manager the lookup
            // runs with this class's permissions.
            SAXParserFactory     factory = (SAXParserFactory)AccessController.doPrivileged(new PrivilegedAction()
                {
                public SAXParserFactory run() {  return SAXParserFactory.newInstance();  }
                });

            factory.setNamespaceAware(true);
            // Validation is on and external general entities are not included. An unsupported
            // feature name makes setFeature throw a SAXException subclass, which propagates to the
            // caller.
            factory.setValidating(true);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);

            parser = factory.newSAXParser();
            }
        catch (ParserConfigurationException e)
            {
            throw new SAXException(e);
            }

        return parser;
        }
    }
