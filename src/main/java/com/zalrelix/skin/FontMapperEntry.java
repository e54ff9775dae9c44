package com.zalrelix.skin;

/**
 * One font substitution: the font "from" is replaced by "to" for a country, language and OS.
 * "*" in any of these matches everything.
 */
public class FontMapperEntry
{
	private String fontFrom;
	private String fontTo;
	private String country = "*";
	private String language = "*";
	private String os = "*";

	public FontMapperEntry(String fontFrom, String fontTo)
	{
		this.fontFrom = fontFrom;
		this.fontTo = fontTo;
	}

	public String getFontFrom()
	{
		return fontFrom;
	}

	public String getFontTo()
	{
		return fontTo;
	}

	public String getCountry()
	{
		return country;
	}

	protected void setCountry(String country)
	{
		this.country = country;
	}

	public String getLanguage()
	{
		return language;
	}

	protected void setLanguage(String language)
	{
		this.language = language;
	}

	public String getOS()
	{
		return os;
	}

	protected void setOS(String os)
	{
		this.os = os;
	}
}
