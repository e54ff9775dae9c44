/*
 * Base class for parse consumers: every callback is empty and is overridden as needed. The Handler
 * supplies itself through initialize so the element path can be queried, and static helpers
 * convert text values.
 */
package com.zalrelix.sax;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Class for handling a SAX parsing tree
 *
 */
public class SAXHandler
{
	private Handler handler = null;

	/**
	 * Called by the Handler's constructor.
	 */
	protected final	void initialize(
			Handler p) throws SAXException {
		this.handler = p;
	}

	public void	startDocument() throws SAXException {
	}

	public void	endDocument() throws SAXException {
	}

	public void	startElement(
			int		token) throws SAXException {
	}

	/**
	 * The Handler calls this before the token form of startElement for each element.
	 */
	public void	startElement(
			String          uri,
			String          localName,
			String          qName,
			Attributes      attributes) throws SAXException {
	}

	public void	endElement(
			int		token) throws SAXException {
	}

	public void	endElement(
			String          uri,
			String          localName,
			String          qName) throws SAXException {
	}

	/**
	 * Receives an element's gathered text once, before its endElement calls, and only when it
	 * holds non-whitespace.
	 */
	public void characters(
			String		text) throws SAXException {
	}

	/**
	 * Requires initialize to have run, unlike tokenPath, which returns false until then.
	 */
	public int[] getTokenPath() {
		return handler.getTokenPath();
	}

	public final	boolean	tokenPath(
			int[]	path) {
		return (handler != null) && handler.tokenPath(path);
	}

	// Static class methods

	public static boolean parseBoolean(
			String text) {
		// ' TRUE ' gives true; any other text, such as 'yes', gives false.
		return text.trim().compareToIgnoreCase("true") == 0;
	}

	public static Color parseEncodedColor(
			String      encoded) throws SAXException {
		// Expects exactly three comma-separated integers; for example, '255, 128,0' gives
		// Color(255,128,0).
		StringTokenizer     tok = new StringTokenizer(encoded, ",");

		if (tok.countTokens() != 3)
		{
			throw new SAXException("Invalid color data: " + encoded);
		}

		int r = new Integer(tok.nextToken().trim());
		int g = new Integer(tok.nextToken().trim());
		int b = new Integer(tok.nextToken().trim());

		return new Color(r, g, b);
	}

	public static int parseVKey(
			String     name) {
		try
		{
			// Reads a public static field of KeyEvent by name, such as VK_ENTER; an unknown name
			// prints the exception and gives 0.
			return KeyEvent.class.getField(name).getInt(null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return 0;
		}
	}

	public static int parseVModifier(
			String		name) {
		try
		{
			return ActionEvent.class.getField(name).getInt(null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return 0;
		}
	}
}
