package com.zalrelix.skin;

import java.awt.Insets;

import javax.swing.JToggleButton;

/**
 * Tool icon that toggles on each click and shows the pushed frame while selected.
 */
public class InstanceToggleIcon extends InstanceToolIcon {

	public InstanceToggleIcon(SkinFrame frame, ComponentToolIcon template, FrameButton component, Insets insets) {
		super(frame, template, component, insets);
		setModel(new JToggleButton.ToggleButtonModel());
		// The new model starts without the mnemonic the icon was given.
		component.getMnemonic().apply(this);
	}

	protected boolean isPushed() {
		return super.isPushed() || isSelected();
	}
}
