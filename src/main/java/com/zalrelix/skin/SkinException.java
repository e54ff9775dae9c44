package com.zalrelix.skin;

/**
 * Thrown when a skin window, template or component cannot be built or found.
 */
public class SkinException extends Exception
{
	public SkinException(String message)
	{
		super(message);
	}
}
