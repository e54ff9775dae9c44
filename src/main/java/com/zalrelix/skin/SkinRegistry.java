/*
 * Holds the frame descriptions registered for a skin and decides which are parsed at once and
 * which are passed to the skin for later. preload parses each frame that has an empty template
 * name or is marked for preloading, then drops it from the list. resolve goes through the frames
 * whose template the skin does not have yet, parsing some at once and registering the rest with
 * the skin.
 */
package com.zalrelix.skin;

import java.util.ArrayList;

import org.xml.sax.SAXException;

public class SkinRegistry
{
	private ArrayList frames = new ArrayList();
	private Skin skin = null;

	public SkinRegistry (Skin skin)
	{
		this.skin = skin;
	}

	public void add (SkinRegisteredFrame frame)
	{
		frames.add (frame);
	}
	
	public boolean remove (SkinRegisteredFrame frame)
	{
		return frames.remove (frame);
	}
	
	public int size ()
	{
		return frames.size ();
	}
	
	public SkinRegisteredFrame get (int index)
	{
		return (SkinRegisteredFrame) frames.get (index);
	}
	
	public void preload () throws SAXException
	{
		// Loops over a snapshot because frames are removed from the list inside the loop.
		Object items [] = frames.toArray ();
		for (int c = 0; c < items.length; c ++)
		{
			SkinRegisteredFrame frame = (SkinRegisteredFrame) items [c]; 
			if ((frame.templateName.length () == 0) || (frame.preload))
			{
				new SkinParser
					(skin, frame.jarFile, frame.fileName, frame.resourcePath, false, true, false);
				remove (frame);
			}
		}
	}
	
	public void loadLanguage (String languageFile)
	{
		skin.loadLanguage (languageFile);
	}
	
	public void resolve (boolean preloadAll) throws SAXException
	{
		for (int index = 0; index < size (); index ++)
		{
			SkinRegisteredFrame frame = get (index);
			if (!skin.frameExists (frame.templateName))
			{
				// A frame is parsed at once when all frames are requested, when it has a control
				// path and the control-pane flag, or when its template is named "postload";
				// otherwise it is only registered with the skin.
				boolean preload = preloadAll || ((frame.controlPath != null) && frame.controlPane);
				if (frame.templateName.equals ("postload")) preload = true;
				if (preload)
				{
					new SkinParser
						(skin, frame.jarFile, frame.fileName, frame.resourcePath, false, false, false);
				}
				else skin.addRegisteredFrame (frame);
			}
		}
	}
}
