package com.zalrelix.skin;

import java.awt.Rectangle;
import java.util.EventObject;

import javax.swing.JComponent;

/**
 * One step of SkinUtility.animateComponentBounds: the component and the bounds it was just given.
 */
public class AnimateComponentEvent extends EventObject {
	private Rectangle bounds;

	public AnimateComponentEvent(JComponent component, Rectangle bounds) {
		super(component);
		this.bounds = bounds;
	}

	public Rectangle getBounds() {
		return bounds;
	}
}
