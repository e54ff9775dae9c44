package com.zalrelix.skin;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JToggleButton;

/**
 * Skinned button that stays down while selected: each click toggles it, and the selected state is
 * painted with the pressed look.
 */
public class InstanceToggleButton extends InstanceButton {

	public InstanceToggleButton(SkinFrame frame, ComponentButton componentTemplate, FrameButton component, Insets contentInsets) {
		super(frame, componentTemplate, component, contentInsets);
		setModel(new JToggleButton.ToggleButtonModel());
		// The new model starts without the mnemonic the button was given.
		component.getMnemonic().apply(this);
	}

	protected void paintButton(Graphics graphics, SkinFrame skinFrame) {
		if (isSelected())
			setStates(isHovered(), true);
		super.paintButton(graphics, skinFrame);
	}
}
