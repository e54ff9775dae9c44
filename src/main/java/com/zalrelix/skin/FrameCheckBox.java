package com.zalrelix.skin;

import javax.swing.JComponent;

/**
* A class in the skin file which describes a check box.
* This class defines a check box on the frame, including its justification, as well as
* associated template ID.
*/
public class FrameCheckBox extends FrameComponent
{
	/**
	 * This decides in realize whether a radio-button instance or a check-box instance is built.
	 */
	private boolean radioButton = false;
	/** Text justification. */
	private int justification = 0;

	/** Mnemonic description. */
	private Mnemonic mnemonic = new Mnemonic();

	/**
	* Get text justification.
	*/
	public int getJustification()
	{
		return (justification);
	}

	/**
	* Set text justification.
	*/
	public void setJustification(int justification)
	{
		this.justification = justification;
	}

	/**
	* Report current state to terminal.
	* Write the attributes for this object to the terminal.
	*/
	@Override
	public void output()
	{
		super.output();
		System.out.println("\t\tRadio Button: " + radioButton);
		System.out.println("\t\tJustification: " + justification);
		System.out.println("");
	}

	/**
	* Create realized component from this FrameComponent object.
	* @param frame The SkinFrame being realized.
	* @param parent The parent JComponent.
	*/
	@Override
	protected void realize(SkinFrame frame, JComponent parent) throws SkinException
	{
		// Lookup referenced template object.
		ComponentTemplate object  =  frame.getSkin().findTemplate(getTemplate());
		// The template ID must resolve in the frame's skin, or realize fails.
		if (object == null)
		{
			throw new SkinException("Unknown template ID: " + getTemplate());
		}

		// Ensure proper object type.
		if ( !(object instanceof ComponentCheckBox))
		{
			// The type is checked before casting, so a mismatch gives a SkinException rather than
			// a ClassCastException.
			throw new SkinException("ComponentCheckBox expected: found " + object.getClass());
		}

		// Instantiate the instance query object.
		InstanceQuery iq = null;
		// Read only at realize time. Changing it later has no effect on an instance that already
		// exists.
		if (radioButton == true)
		{
			iq = new InstanceRadioButton(frame, (ComponentCheckBox) object, this, getBorderInsets(frame.getSkin(), object));
		}
		else
		{
			iq = new InstanceCheckBox(frame, (ComponentCheckBox) object, this, getBorderInsets(frame.getSkin(), object));
		}

		// Mark this object as skin bounded.
		setSkinBounded(true);

		// Add the instance to the parent.
		realizeParent(parent, iq);

		// Bind this instance to the specified panel.
		realizeComponent(frame.getSkin(), iq, object);
	}

	/**
	* Get the object's mnemonic.
	*/
	public Mnemonic getMnemonic()
	{
		return mnemonic;
	}

	/**
	* Get whether this is a radio button.
	*/
	public boolean getRadioButton()
	{
		return radioButton;
	}

	/**
	* Set whether this is a radio button.
	*/
	public void setRadioButton(boolean radioButton)
	{
		this.radioButton = radioButton;
	}
}
