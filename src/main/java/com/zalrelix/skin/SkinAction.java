package com.zalrelix.skin;

import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**
 * Runs the action strings of a skin window (see SKIN-FORMAT.md). An action is split at ':' into
 * tokens; the first names what acts:
 * <ul>
 * <li>callback:&lt;name&gt;:&lt;word&gt;... goes to the window's ApplicationCallback (or that of the
 * child panel holding the component) as parseAction(query, tokens, count).</li>
 * <li>query:&lt;area&gt;:... goes to ApplicationBridge.handleInstanceQuery.</li>
 * <li>application:close, :restart, :browser:&lt;url&gt;, :resource:&lt;path&gt; go to the bridge.</li>
 * <li>window:close, :minimize, :maximize, :restore, :move (drag with the mouse), :flash, :nudge,
 * :size:&lt;minimum|maximum|set|grow&gt;:&lt;width|height&gt;:&lt;pixels&gt;.</li>
 * <li>state:&lt;Name=value&gt; sets a state of this window, global:&lt;Name=value&gt; a global one;
 * both run the state triggers that match.</li>
 * <li>component:{id}:&lt;enable|disable|show|hide|focus|select|deselect|click|text:...&gt;, where
 * {this} is the component that acted.</li>
 * </ul>
 */
public class SkinAction
{
	private SkinFrame frame;
	private MouseEvent mouseEvent = null;

	/** Screen point and window location when a window drag began. */
	private Point dragStart = null;
	private Point windowStart = null;

	public SkinAction(SkinFrame frame)
	{
		this.frame = frame;
	}

	/**
	 * The mouse event behind the next action, or null.
	 */
	public void setMouseEvent(MouseEvent event)
	{
		mouseEvent = event;
	}

	/**
	 * Runs one action for a component of the window.
	 *
	 * @param animate repaint the window at once after a component was shown, hidden or changed.
	 */
	public void parseAction(InstanceQuery query, String action, boolean animate)
	{
		Skin skin = frame.getSkin();
		if (skin.getDebugAction())
			System.out.println("ACTION: " + action);

		String[] tokens = action.trim().split(":", -1);
		String verb = tokens[0];

		if (verb.equalsIgnoreCase("callback"))
		{
			ApplicationCallback callback = frame.getSkinContentPane().findInstanceCallback(query);
			if (callback == null)
				callback = frame.getSkinContentPane().parent;
			if (callback != null)
				callback.parseAction(query, tokens, tokens.length);
		}
		else if (verb.equalsIgnoreCase("query"))
		{
			skin.getBridge().handleInstanceQuery(query, tokens, tokens.length);
		}
		else if (verb.equalsIgnoreCase("application") && tokens.length > 1)
		{
			applicationAction(skin.getBridge(), tokens);
		}
		else if (verb.equalsIgnoreCase("window") && tokens.length > 1)
		{
			windowAction(skin, tokens);
		}
		else if (verb.equalsIgnoreCase("state"))
		{
			skin.performStateAction(frame, join(tokens, 1));
		}
		else if (verb.equalsIgnoreCase("global"))
		{
			skin.performStateAction(join(tokens, 1));
		}
		else if (verb.equalsIgnoreCase("component") && tokens.length > 2)
		{
			if (componentAction(query, tokens))
				SkinWindow.updateSizedWindow(frame, false, animate);
		}
		else
		{
			System.err.println("Unknown skin action: " + action);
		}
	}

	private void applicationAction(ApplicationBridge bridge, String[] tokens)
	{
		String command = tokens[1];
		if (command.equalsIgnoreCase("close"))
			bridge.applicationClose();
		else if (command.equalsIgnoreCase("restart"))
			bridge.applicationRestart();
		else if (command.equalsIgnoreCase("browser"))
			bridge.applicationBrowser(tokens, tokens.length);
		else if (command.equalsIgnoreCase("resource"))
			bridge.applicationResource(tokens, tokens.length);
		else
			System.err.println("Unknown application action: " + command);
	}

	private void windowAction(Skin skin, String[] tokens)
	{
		String command = tokens[1];
		if (command.equalsIgnoreCase("close"))
			frame.setWindowState(SkinFrame.WINDOW_CLOSE);
		else if (command.equalsIgnoreCase("minimize"))
			frame.setWindowState(SkinFrame.WINDOW_MINIMIZE);
		else if (command.equalsIgnoreCase("maximize"))
			frame.setWindowState(SkinFrame.WINDOW_MAXIMIZE);
		else if (command.equalsIgnoreCase("restore"))
			frame.setWindowState(SkinFrame.WINDOW_NORMAL);
		else if (command.equalsIgnoreCase("move"))
			moveWindow();
		else if (command.equalsIgnoreCase("flash"))
			skin.getBridge().flashWindow(frame.getSkinContentPane(), true);
		else if (command.equalsIgnoreCase("nudge"))
			skin.getThemeManager().nudge(frame, false);
		else if (command.equalsIgnoreCase("size") && tokens.length > 4)
			frame.getSkinContentPane().setInstanceSize(tokens[2], tokens[4], tokens[3].equalsIgnoreCase("width"));
		else
			System.err.println("Unknown window action: " + command);
	}

	/**
	 * A press starts a drag of the window; each drag event then moves it with the mouse.
	 */
	private void moveWindow()
	{
		if (mouseEvent == null)
			return;

		Window window = frame.getWindow();
		Point point = mouseEvent.getLocationOnScreen();
		if (mouseEvent.getID() == MouseEvent.MOUSE_PRESSED)
		{
			dragStart = point;
			windowStart = window.getLocation();
		}
		else if (mouseEvent.getID() == MouseEvent.MOUSE_DRAGGED && dragStart != null)
		{
			window.setLocation(windowStart.x + point.x - dragStart.x, windowStart.y + point.y - dragStart.y);
		}
	}

	/**
	 * Returns true when the window layout may have changed.
	 */
	private boolean componentAction(InstanceQuery query, String[] tokens)
	{
		String id = tokens[1].trim();
		if (id.startsWith("{") && id.endsWith("}"))
			id = id.substring(1, id.length() - 1).trim();

		InstanceQuery target = id.equalsIgnoreCase("this") ? query : frame.getSkinContentPane().findComponent(id);
		if (target == null)
		{
			System.err.println("Skin action: component not found: " + id);
			return false;
		}

		JComponent c = target.getBaseComponent();
		String command = tokens[2];
		if (command.equalsIgnoreCase("enable") || command.equalsIgnoreCase("disable"))
		{
			c.setEnabled(command.equalsIgnoreCase("enable"));
			c.repaint();
			return false;
		}
		if (command.equalsIgnoreCase("show") || command.equalsIgnoreCase("hide"))
		{
			c.setVisible(command.equalsIgnoreCase("show"));
			return true;
		}
		if (command.equalsIgnoreCase("focus"))
		{
			c.requestFocusInWindow();
			return false;
		}
		if (c instanceof AbstractButton)
		{
			AbstractButton button = (AbstractButton)c;
			if (command.equalsIgnoreCase("select") || command.equalsIgnoreCase("deselect"))
			{
				button.setSelected(command.equalsIgnoreCase("select"));
				return false;
			}
			if (command.equalsIgnoreCase("click"))
			{
				button.doClick();
				return false;
			}
		}
		if (command.equalsIgnoreCase("text"))
		{
			String text = join(tokens, 3);
			if (c instanceof InstanceLabel)
				((InstanceLabel)c).setText(text);
			else if (c instanceof AbstractButton)
				((AbstractButton)c).setText(text);
			else if (c instanceof JTextComponent)
				((JTextComponent)c).setText(text);
			return true;
		}

		System.err.println("Unknown component action: " + command);
		return false;
	}

	/**
	 * Tokens from index start on, joined again with ':'.
	 */
	private static String join(String[] tokens, int start)
	{
		StringBuffer buffer = new StringBuffer();
		for (int i = start; i < tokens.length; i++)
		{
			if (i > start)
				buffer.append(':');
			buffer.append(tokens[i]);
		}
		return buffer.toString();
	}
}
