/*
 * Builds a key-to-string table for one language by parsing XML files under the language directory.
 * The default file is applied first, then the partial-token file, then the full-token file, so
 * later files override earlier keys. A string comes either from a string element with tag and
 * value children, or from a key=value line inside skin/stringtable/entry.
 */
package com.zalrelix.skin;

import com.zalrelix.sax.Parser;
import com.zalrelix.sax.SAXHandler;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import org.xml.sax.SAXException;

public class SkinLanguage extends SAXHandler
{
	private static final int		TAG_SKIN				= 0;
	private static final int		TAG_STRINGTABLE	= 1;
	private static final int		TAG_ENTRY			= 2;
	private static final int		TAG_STRING			= 3;
	private static final int		TAG_TAG				= 4;
	private static final int		TAG_VALUE			= 5;
	private Hashtable					strings				= new Hashtable();
	private String						currentKey			= null;
	private String						currentValue		= null;

	private String[] elementNames = new String []
	{
		"skin", "stringtable", "entry", "string", "tag", "value"
	};

	public Hashtable loadLanguage(String language)
	{
		String tokens[] = new String []
		{
			"default", Skin.getPartialLanguageToken (), Skin.getFullLanguageToken ()
		};
		// A file that is missing or fails to parse is skipped without notice; strings stored
		// before a failure stay in the table.
		for (int c = 0; c < tokens.length; c ++)
		{
			try
			{
				parseFile (language + "." + tokens [c] + ".xml");
			}
			catch (Throwable t)
			{
			}
		}
		return strings;
	}

	private void parseFile (String languageFilePath) throws SAXException
	{
		File file = new File ("language/" + languageFilePath);
		
		try
		{
			Parser parser = new Parser (this, elementNames);
			parser.parse(file);
		}
		catch (IOException e)
		{
			throw new SAXException (e);
		}
	}

	public void startElement(int tag) throws SAXException
	{
		switch (tag)
		{
			case TAG_STRING:
				// Reset at each new string, so a tag or value from the previous string cannot
				// carry over.
				currentKey = null;
				currentValue = null;
				break;
		}
	}

	private void putString (String key, String value)
	{
		strings.put (key, value);
	}

	public void endElement (int tag) throws SAXException
	{
		switch (tag)
		{
			case TAG_STRING:
				if (currentKey != null)
				{
					// A string without a value maps to the empty string; one without a tag ends
					// the parse of that file, which loadLanguage then ignores.
					putString (currentKey, (currentValue == null) ? "" : currentValue);
				}
				else throw new SAXException ("Invalid string declaration");
				break;
		}
	}

	private void parseLine (String line)
	{
		int separator = line.indexOf ("=");
		// separator > 0 skips lines with no '=' and lines that start with '=', so keys are never
		// empty. Only the first '=' splits, so "a=b=c" maps a to "b=c".
		if (separator > 0)
		{
			putString (line.substring (0, separator), line.substring (separator + 1));
		}
	}

	public void characters (String characters) throws SAXException
	{
		if (tokenPath (new int [] { TAG_STRING, TAG_TAG }))
		{
			currentKey = characters;
		}
		else if (tokenPath (new int [] { TAG_STRING, TAG_VALUE }))
		{
			currentValue = characters;
		}
		else if (tokenPath (new int [] { TAG_SKIN, TAG_STRINGTABLE, TAG_ENTRY }))
		{
			parseLine (characters);
		}
	}
}
