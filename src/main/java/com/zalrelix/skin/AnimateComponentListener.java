package com.zalrelix.skin;

/**
 * Told of each step of SkinUtility.animateComponentBounds.
 */
public interface AnimateComponentListener {
	/**
	 * Returns true to stop the animation after this step.
	 */
	public boolean animationPerformed(AnimateComponentEvent e);
}
