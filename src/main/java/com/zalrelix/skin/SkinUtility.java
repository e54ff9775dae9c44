package com.zalrelix.skin;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

/**
 * Builds skinned widgets outside any frame, from component templates named in the skin, and the
 * generic template dialogs of the extension API.
 */
public class SkinUtility
{
	/** Templates used when the caller names none. */
	public static final String DEFAULT_LABEL = "Default.Label";
	public static final String DEFAULT_CHECKBOX = "Default.CheckBox";
	public static final String DEFAULT_TEXTEDIT = "Default.TextEdit";
	public static final String DEFAULT_SCROLLPANE = "Default.ScrollPane";

	private Skin skin;

	public SkinUtility(Skin skin)
	{
		this.skin = skin;
	}

	/**
	 * The named template when it has the wanted class; otherwise the fallback, after a report.
	 */
	private ComponentTemplate findTemplate(String name, Class type, ComponentTemplate fallback)
	{
		ComponentTemplate template = skin.findTemplate(name);
		if (template != null && type.isInstance(template))
			return template;
		System.err.println("Template not found: " + name + " (" + type.getName() + ")");
		return fallback;
	}

	public InstanceLabel createTemplateLabel()
	{
		return createTemplateLabel(DEFAULT_LABEL);
	}

	/**
	 * A label drawn with the named template.
	 */
	public InstanceLabel createTemplateLabel(String name)
	{
		ComponentTemplate template = findTemplate(name, ComponentTemplate.class, new ComponentTemplate());
		FrameLabel component = new FrameLabel();
		component.setTemplate(template.getName());
		return new InstanceLabel(skin, template, component, component.getBorderInsets(skin, template));
	}

	public InstanceCheckBox createTemplateCheckBox()
	{
		ComponentCheckBox template = (ComponentCheckBox)findTemplate(DEFAULT_CHECKBOX, ComponentCheckBox.class, new ComponentCheckBox());
		FrameCheckBox component = new FrameCheckBox();
		component.setTemplate(template.getName());
		return new InstanceCheckBox(skin, template, component, component.getBorderInsets(skin, template));
	}

	/**
	 * A button drawn with the named ComponentButton template, or null when the skin has none.
	 */
	public InstanceButton createTemplateButton(String name)
	{
		ComponentButton template = (ComponentButton)findTemplate(name, ComponentButton.class, null);
		if (template == null)
			return null;
		FrameButton component = new FrameButton();
		component.setTemplate(name);
		return new InstanceButton(skin, template, component, component.getBorderInsets(skin, template));
	}

	/**
	 * A multi-line text edit (a styled text pane when textPane is set) with the default text
	 * template, wrapped in a default scroll pane when scrollPane is set.
	 *
	 * @return the InstanceScrollPane, or the InstanceTextPane or InstanceTextEdit itself.
	 */
	public InstanceQuery createTemplateTextEdit(boolean scrollPane, boolean textPane)
	{
		ComponentTextEdit template = (ComponentTextEdit)findTemplate(DEFAULT_TEXTEDIT, ComponentTextEdit.class, new ComponentTextEdit());
		FrameTextEdit component = new FrameTextEdit();
		component.setTemplate(template.getName());
		component.setTextPane(textPane);
		component.setWrap(true);
		Insets insets = component.getBorderInsets(skin, template);

		InstanceQuery edit;
		if (textPane)
			edit = new InstanceTextPane(skin, template, component, insets);
		else
			edit = new InstanceTextEdit(skin, template, component, insets);

		if (!scrollPane)
			return edit;
		return wrapInScrollPane(edit.getBaseComponent(), DEFAULT_SCROLLPANE);
	}

	/**
	 * An empty scroll pane with the named ComponentScrollPane template, or null when it cannot be
	 * built.
	 *
	 * @param applyBorder put the template's border and margins on the viewport.
	 */
	public InstanceScrollPane createTemplateScrollPane(String name, boolean applyBorder)
	{
		ComponentScrollPane template = (ComponentScrollPane)findTemplate(name, ComponentScrollPane.class, null);
		if (template == null)
			return null;

		FrameScrollPane component = new FrameScrollPane();
		component.setTemplate(name);
		try
		{
			InstanceScrollPane pane = new InstanceScrollPane(skin, null, template, component, template.getAttributes().getMargins());
			if (applyBorder)
				component.realizeComponent(skin, (JScrollPane)pane, template);
			return pane;
		}
		catch (SkinException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The component inside a new scroll pane with the named template, or null.
	 */
	public InstanceScrollPane wrapInScrollPane(JComponent component, String name)
	{
		InstanceScrollPane pane = createTemplateScrollPane(name, true);
		if (pane != null)
			pane.setViewportView(component);
		return pane;
	}

	/**
	 * Moves and sizes the component to bounds in steps over time milliseconds, waiting for each
	 * step. The listener is told of every step and stops the animation by returning true.
	 */
	public void animateComponentBounds(AnimateComponentListener listener, JComponent component, Rectangle bounds, int time, int steps)
	{
		Skin.validateThread();
		Rectangle start = component.getBounds();
		steps = Math.max(1, steps);

		for (int i = 1; i <= steps; i++)
		{
			Rectangle step = new Rectangle(
				start.x + (bounds.x - start.x) * i / steps,
				start.y + (bounds.y - start.y) * i / steps,
				start.width + (bounds.width - start.width) * i / steps,
				start.height + (bounds.height - start.height) * i / steps);
			component.setBounds(step);

			boolean stop = (listener != null) && listener.animationPerformed(new AnimateComponentEvent(component, step));
			if (component.getParent() instanceof JComponent)
			{
				JComponent parent = (JComponent)component.getParent();
				parent.paintImmediately(0, 0, parent.getWidth(), parent.getHeight());
			}
			if (stop)
				break;

			if (i < steps)
			{
				try
				{
					Thread.sleep(time / steps);
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
		}
	}

	/**
	 * A modal dialog of the frame template contentName under the title template titleName. A
	 * button with the ID contentName + ".cancel" is hidden for an OK-only dialog.
	 */
	public SkinDialog createTemplateSkinFrame(String titleName, String contentName, boolean isOkDialog, Dimension defaultSize, JFrame ownerFrame)
	{
		try
		{
			SkinDialog dialog = new SkinDialog(skin, null, ownerFrame, contentName, titleName, true, defaultSize);
			if (isOkDialog)
			{
				InstanceQuery cancel = dialog.getSkinContentPane().findComponent(contentName + ".cancel");
				if (cancel != null)
					cancel.getBaseComponent().setVisible(false);
			}
			return dialog;
		}
		catch (SkinException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * As above, with the body placed in the panel with the ID contentName + ".body".
	 */
	public SkinDialog createTemplateSkinFrame(String titleName, String contentName, boolean isOkDialog, JComponent bodyPanel, JFrame ownerFrame)
	{
		SkinDialog dialog = createTemplateSkinFrame(titleName, contentName, isOkDialog, (Dimension)null, ownerFrame);
		if (dialog != null && bodyPanel != null)
		{
			InstanceQuery body = dialog.getSkinContentPane().findComponent(contentName + ".body");
			if (body == null)
			{
				System.err.println("Component not found: " + contentName + ".body");
			}
			else
			{
				body.getBaseComponent().setLayout(new BorderLayout());
				body.getBaseComponent().add(bodyPanel, BorderLayout.CENTER);
				dialog.getSkinContentPane().resizeComponents();
			}
		}
		return dialog;
	}
}
