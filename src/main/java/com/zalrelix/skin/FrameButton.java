package com.zalrelix.skin;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
* A class in the skin file which describes a button in the frame.
* This class defines a button on the frame, including whether it's the default button,
* if its a toggle button, as well as any associated icon.
*/
public class FrameButton extends FrameComponent
{
	/** Whether this is the default button. */
	private boolean defaultButton = false;
	/** Whether this button is a toggle button. */
	private boolean toggle = false;

	/** Icon image. */
	private ImageIcon iconImage = null;

	/** Number of image frames within base image. */
	private int iconImageCount = 1;

	/** The index of the normal, rollover, pushed and disabled images */
	private int[] iconImageIndices = { 0, 0, 0, 0 };

	/** Icon overriding transition. */
	private Transition transition = null;

	/** Mnemonic description. */
	private Mnemonic mnemonic = new Mnemonic();

	/**
	* Report current state to terminal.
	* Write the attributes for this object to the terminal.
	*/
	@Override
	public void output()
	{
		super.output();
		System.out.println("\t\tDefault Button: " + defaultButton);
		System.out.println("\t\tToggle Button: " + toggle);

		// Output image properties
		System.out.println("\tIcon Image: " + iconImage);
		if (iconImage != null)
		{
			System.out.println("\tIcon Image width: " + iconImage.getIconWidth());
			System.out.println("\tIcon Image height: " + iconImage.getIconHeight());
			// Frame height is the icon height divided by the frame count, using integer division.
			// For example, 80 pixels over 4 frames gives 20. The count defaults to 1, which means
			// the whole image is one frame.
			System.out.println("\tIcon Frame height: " + iconImage.getIconHeight() / iconImageCount);
		}
		System.out.println("\tIcon Image Frames: " + iconImageCount);
		System.out.println( "\tIcon Image Indices:" + 
			"\n\t\t" + "Normal-" + iconImageIndices[0] + 
			"\n\t\t" + "Rollover-" + iconImageIndices[1] + 
			"\n\t\t" + "Pushed-" + iconImageIndices[2] + 
			"\n\t\t" + "Disabled-" + iconImageIndices[3]);

		System.out.println("");
	}

	/**
	* Get the object's mnemonic.
	*/
	public Mnemonic getMnemonic()
	{
		// This is the field itself and is never null, so callers change the mnemonic in place.
		return mnemonic;
	}

	/**
	* Create realized component from this FrameComponent object.
	* @param frame The SkinFrame being realized.
	* @param parent The parent JComponent.
	* @exception SkinException on any error in the realization process.
	*/
	@Override
	protected void realize(SkinFrame frame, JComponent parent) throws SkinException
	{
		// Lookup referenced template object.
		ComponentTemplate object  =  frame.getSkin().findTemplate(getTemplate());
		// The template ID must name a template registered in the frame's skin, or realize fails.
		if (object == null)
		{
			throw new SkinException("Unknown template ID: " + getTemplate());
		}

		// Ensure proper object type.
		if ( !(object instanceof ComponentButton) && !(object instanceof ComponentToolIcon))
		{
			// The type is checked before the casts below, so a wrong template type gives a
			// SkinException rather than a ClassCastException.
			throw new SkinException("ComponentButton or ComponentToolIcon expected: found " + object.getClass());
		}

		// Instantiate the instance query object.
		InstanceQuery iq = null;
		// The toggle flag is read only here, so it must be set before realize. Changing it
		// afterwards does not alter an instance that already exists.
		if (object instanceof ComponentToolIcon)
		{
			// A tool icon template makes a tool icon, a toggle icon when the button toggles.
			iq = toggle ? new InstanceToggleIcon(frame, (ComponentToolIcon) object, this, getBorderInsets(frame.getSkin(), object))
				: new InstanceToolIcon(frame, (ComponentToolIcon) object, this, getBorderInsets(frame.getSkin(), object));
		}
		else if (toggle == true)
		{
			iq = new InstanceToggleButton(frame, (ComponentButton) object, this, getBorderInsets(frame.getSkin(), object));
		}
		else
		{
			iq = new InstanceButton(frame, (ComponentButton) object, this, getBorderInsets(frame.getSkin(), object));
		}

		// Mark this object as skin bounded.
		setSkinBounded(true);

		// Add the instance to the parent.
		realizeParent(parent, iq);

		// Bind this instance to the specified panel.
		realizeComponent(frame.getSkin(), iq, object);
	}

	/**
	* Get the image's transition.
	* @return The image's transition.
	*/
	public Transition getTransition()
	{
		return transition;
	}

	/**
	* Set the image's transition.
	* @param transition The transition.
	*/
	protected void setTransition(Transition transition)
	{
		this.transition = transition;
	}

	/**
	* Get whether this is the default button.
	* @return true if the button is the default button.
	*/
	public boolean getDefaultButton()
	{
		return defaultButton;
	}

	/**
	* Set whether the button is the default button.
	* @param defaultButton Whether the button is the default button.
	*/
	protected void setDefaultButton(boolean defaultButton)
	{
		this.defaultButton = defaultButton;
	}

	/**
	* Get whether this is a toggle button.
	*/
	public boolean getToggle()
	{
		return toggle;
	}

	/**
	* Set whether this is a toggle button.
	*/
	public void setToggle(boolean toggle)
	{
		this.toggle = toggle;
	}

	/**
	* Return the button's icon image.
	* @return Return the button's icon image.
	*/
	public ImageIcon getIconImage()
	{
		return iconImage;
	}

	/**
	 * This sets the frame count, then copies the indices by position. Entries past the fourth are
	 * dropped, missing positions keep their earlier values, and a null array throws.
	 */
	public void setIcon(int count, int[] indices)
	{
		setIconImageCount(count);

		for (int index = 0; index < indices.length; index++)
		{
			setIconImageIndex(index, indices[index]);
		}
	}

	/**
	* Set the base image for the icon image.
	* @param data The image file data.
	*/
	protected void setIconImage(byte[] data)
	{
		// Null data keeps the current icon image.
		if (data != null)
		{
			iconImage = Skin.findImage(data);
		}
	}

	/**
	* Get the number of frames for the icon image.
	* @return The number of frames for the icon image.
	*/
	public int getIconImageCount()
	{
		return iconImageCount;
	}

	/**
	* Set the number of frames for the icon image.
	* @param count The number of frames for the base image.
	*/
	protected void setIconImageCount(int count)
	{
		iconImageCount = count;
	}

	/**
	* Get the icon image index for the normal, rollover, pushed or disabled image state.
	* @param index The image state: 0 normal, 1 rollover, 2 pushed, 3 disabled.
	* @return The image index, or -1 for an invalid state.
	*/
	public int getIconImageIndex(int index)
	{
		// An out-of-range state returns -1 instead of throwing.
		if (index < 0 || index >= iconImageIndices.length)
		{
			return -1;
		}
		else
		{
			return iconImageIndices[index];
		}
	}

	/**
	* Set the icon image index for the normal, rollover, pushed or disabled image state.
	* @param index The image state: 0 normal, 1 rollover, 2 pushed, 3 disabled.
	* @param value The image index.
	*/
	protected void setIconImageIndex(int index, int value)
	{
		// An out-of-range state is ignored without any error.
		if (index < 0 || index >= iconImageIndices.length)
		{
			return;
		}
		iconImageIndices[index] = value;
	}
}
