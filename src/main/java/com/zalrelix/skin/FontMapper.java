package com.zalrelix.skin;

import com.zalrelix.utility.Toolbox;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Locale;

/**
* Track font mapping information.
*/
public class FontMapper
{
	/** The list of font mapping definitions. */
	private ArrayList entries = new ArrayList();
	/** The singleton instance. */
	private static FontMapper instance = new FontMapper();

	/**
	* Constructor
	* Private so that only the singleton instance is created.
	*/
	private FontMapper()
	{
	}

	/**
	* Static method to obtain the instance variable.
	*/
	public static FontMapper getInstance()
	{
		// The single instance is created eagerly when the class loads, so every caller shares one
		// list of mappings.
		return instance;
	}

	/**
	* Add a font mapping.
	* Allow for the addition of font overrides based on locale.
	*/
	public void addFontMapping(FontMapperEntry fme)
	{
		// Duplicates are allowed. Because lookup stops at the first match, entries added earlier
		// win over later ones for the same font.
		entries.add(fme);
	}

	/**
	* Remove a previously registered font mapping.
	* Allow for the removal of font overrides.
	*/
	public void removeFontMapping(FontMapperEntry fme)
	{
		// This removes only the first entry equal to fme. It does nothing if no such entry exists.
		entries.remove(fme);
	}

	/**
	* Does the value match the pattern.
	* In this case the value '*' matches everything.
	* @param value The value to check.
	* @param pattern The pattern to match to.
	* @return True if the value matches the pattern.
	*/
	private boolean matches(String value, String pattern) 
	{
		// Only an exact "*" is treated as a wildcard. Any other pattern is compared
		// case-insensitively, so the pattern must be non-null.
		return pattern.equals("*") ? true : value.equalsIgnoreCase(pattern);
	}

	/**
	* Find the appropriate font mapping for the current locale.
	* @return The appropriate font mapping entry, or null if none matches.
	*/
	private FontMapperEntry findMapping(String from)
	{
		int index;
		// Loop over all entries to find first match.
		for (index = 0; index < entries.size(); index++)
		{
			// Entries are scanned in registration order, and the first entry matching on all four
			// fields is used.
			FontMapperEntry fme = (FontMapperEntry) entries.get(index);
			// Check for font name match.
			if (fme.getFontFrom().equalsIgnoreCase(from))
			{
				// Check for country, language & OS match.
				String country = Locale.getDefault().getCountry();
				// The default locale and OS are read at call time, so a change to the default
				// locale affects later lookups.
				String language = Locale.getDefault().getLanguage();
				String os = Toolbox.getOSString();
				if (matches(country, fme.getCountry()) == true &&
				    matches(language, fme.getLanguage()) == true &&
				    matches(os, fme.getOS()) == true)
				{
					// The mapping is valid.
					return fme;
				}
			}
		}
		// No mapping found.
		return null;
	}

	/**
	* Map the font 'from' type into the proper 'to' type.
	* @param from The font name to map.
	* Return the mapped font name.
	*/
	private String resolveFontName(String from)
	{
		// Get the proper font mapper entry. Use original name if no map entry found.
		FontMapperEntry fme = findMapping(from);
		// A name with no matching entry is used unchanged, so unmapped fonts pass through as
		// requested.
		return fme == null ? from : fme.getFontTo();
	}

	/**
	* Create a Font with the specified name, style and size.
	* The name is first mapped according to the registered font mappings.
	*/
	public Font createFont(String name, int style, int size)
	{
		// A new Font is built on each call, and no result is cached.
		return new Font(resolveFontName(name), style, size);
	}
}
