package com.zalrelix.skin;

import java.awt.Font;

/**
 * Defaults shared by the skin classes.
 */
public final class SkinConstants
{
	/** Font used by a component template that sets none. */
	public static Font font = new Font("SansSerif", Font.PLAIN, 11);

	private SkinConstants()
	{
	}
}
