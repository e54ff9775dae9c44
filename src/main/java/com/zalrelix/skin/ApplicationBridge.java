package com.zalrelix.skin;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.border.Border;

/**
 * Hooks from the skin engine into the application: the registry of frame files, window
 * registration and regions, state synchronization, and the application-level actions of the
 * action language (SkinAction).
 */
public interface ApplicationBridge
{
	public void applicationClose();
	public void applicationRestart();

	/**
	 * "application:browser:&lt;url&gt;": tokens from index 2 on are joined with ':' into the URL.
	 */
	public void applicationBrowser(String[] elements, int count);

	/**
	 * "application:resource:&lt;path&gt;": tokens from index 2 on are joined with ':'.
	 */
	public void applicationResource(String[] elements, int count);

	public void setWindowRegion(SkinWindow window, int[][] region);
	public void flashWindow(SkinWindow window, boolean start);
	public boolean getMaximizeRect(Rectangle r);
	public void unregisterWindow(Component source, SkinWindow window);
	public void registerWindow(Component source, SkinWindow window);
	public void initializeRegistry(SkinRegistry registry);
	public void synchronizeState(SkinFrame frame, ArrayList stateList);
	public JFrame getApplicationFrame();

	/**
	 * "query:&lt;area&gt;:...": the whole action, split at ':'.
	 */
	public void handleInstanceQuery(InstanceQuery iq, String[] parts, int count);

	/**
	 * Value of a bound-expression name the skin does not know, or null.
	 */
	public Double evaluateExpressionToken(String function, JComponent component, Border border);
}
