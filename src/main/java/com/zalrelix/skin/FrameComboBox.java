package com.zalrelix.skin;

import java.util.ArrayList;

import javax.swing.JComponent;

/**
* A class in the skin file which describes a combo box.
* This class defines a combobox on the frame, including its list of items.
*/
public class FrameComboBox extends FrameComponent
{
	/**
	 * This list is created lazily by addFrameItem. Null means no items were defined.
	 */
	private ArrayList frameItems = null;
	private boolean editable = false;

	/**
	* Report current state to terminal.
	* Write the attributes for this object to the terminal.
	*/
	@Override
	public void output()
	{
		// No combo-specific fields are printed.
		super.output();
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
		if ( !(object instanceof ComponentComboBox))
		{
			// The type is checked before the cast so that a mismatch raises a SkinException.
			throw new SkinException("ComponentComboBox expected: found " + object.getClass());
		}

		// Instantiate the instance query object.
		InstanceComboBox cbi = null;

		cbi = new InstanceComboBox(frame, (ComponentComboBox) object, this, getBorderInsets(frame.getSkin(), object));

		// Mark this object as skin bounded.
		setSkinBounded(true);

		// Add the instance to the parent.
		realizeParent(parent, cbi);

		// Bind this instance to the specified panel.
		realizeComponent(frame.getSkin(), cbi, object);

		// Add any initial items to the combo box.
		if (frameItems != null)
		{
			// Items are added only after the instance is created, parented and bound. Items added
			// to this list after realize are not copied into the combo box.
			for (int index = 0; index < frameItems.size(); index++)
			{
				cbi.addItem(frameItems.get(index));
			}
		}

	}

	/**
	* Indicate whether this component is editable.
	* @return A boolean value.
	*/
	public boolean getEditable()
	{
		return editable;
	}

	/**
	* Set whether this component is editable.
	* @param value Whether the component should be editable.
	*/
	protected void setEditable(boolean value)
	{
		editable = value;
	}

	/**
	* Add a new frame item to the list.
	* @param fi A new frame item.
	*/
	public void addFrameItem(FrameItem fi)
	{
		// The list is created on first use, so a combo box with no items never allocates one.
		if (frameItems == null)
		{
			frameItems = new ArrayList();
		}
		frameItems.add(fi);
	}

	/**
	* Get the number of frame items.
	* @return The number of items currently in list.
	*/
	public int getFrameItemCount()
	{
		// A list that was never created counts as zero items.
		if (frameItems == null)
		{
			return 0;
		}
		return frameItems.size();
	}

	/**
	* Get a frame item at the specified index.
	* @param index The index of the desired frame item.
	* @return The frame item at the indicated index or null if invalid index supplied.
	*/
	public FrameItem getFrameItem(int index)
	{
		if (frameItems == null)
		{
			return null;
		}

		// An out-of-range index returns null instead of throwing.
		if (index < 0 || index >= frameItems.size())
		{
			return null;
		}

		return (FrameItem) frameItems.get(index);
	}
}
