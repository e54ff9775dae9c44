package com.zalrelix.skin;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * Turns a widget's user events into the actions its frame component binds to triggers, run by
 * the widget's skin frame. Triggers:
 * <ul>
 * <li>click: a button is pressed (mouse, keyboard or default button); for other widgets, a single
 * left click</li>
 * <li>doubleclick: a double left click</li>
 * <li>rightclick: the popup-menu click</li>
 * <li>change: a check box, combo box, list, tree, tab or slider selection changes</li>
 * <li>return: Enter in a text field</li>
 * <li>press, drag: the left button goes down, and the mouse moves with it down (window:move)</li>
 * </ul>
 * A mouse press also marks an InstanceFocusTracker widget, so focus listeners know the focus came
 * from the mouse.
 */
public class SkinAdapter {
	private final InstanceQuery query;
	private final FrameComponent component;

	public SkinAdapter(InstanceQuery query, FrameComponent component) {
		this.query = query;
		this.component = component;
		JComponent base = query.getBaseComponent();

		base.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (SkinAdapter.this.query instanceof InstanceFocusTracker)
					((InstanceFocusTracker)SkinAdapter.this.query).setMouseEvent(true);
				if (e.isPopupTrigger())
					fire("rightclick", e);
				else if (SwingUtilities.isLeftMouseButton(e))
					fire("press", e);
			}

			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger())
					fire("rightclick", e);
			}

			public void mouseClicked(MouseEvent e) {
				if (!SwingUtilities.isLeftMouseButton(e) || !e.getComponent().isEnabled())
					return;
				if (e.getClickCount() == 2)
					fire("doubleclick", e);
				else if (e.getClickCount() == 1 && !(e.getComponent() instanceof AbstractButton))
					fire("click", e);
			}
		});

		base.addMouseMotionListener(new MouseAdapter() {
			public void mouseDragged(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e))
					fire("drag", e);
			}
		});

		if (base instanceof AbstractButton) {
			((AbstractButton)base).addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					fire("click", null);
				}
			});
			((AbstractButton)base).addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					fire("change", null);
				}
			});
		} else if (base instanceof JComboBox) {
			((JComboBox)base).addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED)
						fire("change", null);
				}
			});
		} else if (base instanceof JList) {
			((JList)base).addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					if (!e.getValueIsAdjusting())
						fire("change", null);
				}
			});
		} else if (base instanceof JTree) {
			((JTree)base).addTreeSelectionListener(new TreeSelectionListener() {
				public void valueChanged(TreeSelectionEvent e) {
					fire("change", null);
				}
			});
		} else if (base instanceof JTabbedPane || base instanceof JSlider) {
			ChangeListener listener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (!(e.getSource() instanceof JSlider) || !((JSlider)e.getSource()).getValueIsAdjusting())
						fire("change", null);
				}
			};
			if (base instanceof JTabbedPane)
				((JTabbedPane)base).addChangeListener(listener);
			else
				((JSlider)base).addChangeListener(listener);
		} else if (base instanceof JTextField && component.getAction("return") != null) {
			// Only when bound: a field with an action listener keeps Enter from the default button.
			((JTextField)base).addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					fire("return", null);
				}
			});
		}
	}

	/**
	 * Runs the action bound to the trigger, if any, in the widget's skin frame.
	 */
	private void fire(String trigger, MouseEvent event) {
		String action = component.getAction(trigger);
		if (action == null)
			return;
		SkinFrame frame = SkinWindow.getSkinFrame(query.getBaseComponent());
		if (frame != null)
			frame.performAction(query, action, event);
	}
}
