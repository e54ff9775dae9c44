package com.zalrelix.skin;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Skinned multi-page dialog. The wizard frame template (by default "WIZARD") holds the buttons
 * "wizard.cancel", "wizard.back", "wizard.next" and "wizard.finish", whose actions are
 * "callback:WIZARD:cancel" and so on, a panel "wizard.container" that shows the current page, and
 * optionally a status label "wizard.status". Each page is its own frame template, realized into
 * the container as child CHILD_INDEX, so its component IDs are found through
 * convertComponentForChild.
 */
public class Wizard implements ApplicationCallback {
	private static final int CHILD_INDEX = 0;
	private static final String[] CONTROLS = { "wizard.cancel", "wizard.back", "wizard.next", "wizard.finish" };

	public Skin skin;
	protected SkinDialog dialogWindow;

	private SkinWindow skinWindow;
	private JPanel container = null;
	private StatusControl statusControl = null;
	private WizardPane currentPane = null;
	private boolean[] controlStates = { true, false, false, false };

	public Wizard(Skin skin, JFrame frame, String title, Dimension size) {
		this(skin, "WIZARD", frame, title, size, true);
	}

	/**
	 * A wizard whose window is the frame template templateID. A size of null takes the
	 * template's.
	 */
	public Wizard(Skin skin, String templateID, JFrame frame, String title, Dimension size, boolean modal) {
		Skin.validateThread();
		this.skin = skin;
		try {
			dialogWindow = new SkinDialog(skin, this, frame, templateID, modal, size);
		} catch (SkinException e) {
			throw new IllegalStateException("Wizard window " + templateID + " cannot be built: " + e.getMessage(), e);
		}
		skinWindow = dialogWindow.getSkinContentPane();
		if (title != null)
			skinWindow.setTitle(title);

		InstanceQuery panel = skinWindow.findComponent("wizard.container");
		if (panel != null && panel.getBaseComponent() instanceof JPanel)
			container = (JPanel)panel.getBaseComponent();
		InstanceQuery status = skinWindow.findComponent("wizard.status", InstanceLabel.class);
		if (status != null) {
			statusControl = new StatusControl((InstanceLabel)status);
			statusControl.registerIdentity(StatusControl.ERROR_ID, StatusControl.SOUND_ERROR,
				skin.resolveColor("Status.Error.Color", new Color(0x80, 0, 0)));
		}

		// Every way of closing the window asks processClose first.
		dialogWindow.addSkinFrameListener(new SkinFrameAdapter() {
			public boolean windowHide() {
				return processClose();
			}
		});
	}

	/**
	 * The ID a page component has once realized in the wizard.
	 */
	public static String convertComponentForChild(String id) {
		return id + "." + CHILD_INDEX;
	}

	public SkinFrame getSkinFrame() {
		return dialogWindow;
	}

	/**
	 * Replaces the page shown with the frame template templateID, whose callback actions go to
	 * pane.
	 */
	public void setWizardPane(String templateID, WizardPane pane) {
		Skin.validateThread();
		if (container == null)
			throw new IllegalStateException("The wizard window has no wizard.container panel");
		if (currentPane != null) {
			currentPane.deactivate();
			skinWindow.removeChild(container, false, false);
		}
		currentPane = pane;
		try {
			skinWindow.addChild(templateID, pane, container, CHILD_INDEX);
		} catch (SkinException e) {
			e.printStackTrace();
		}
		container.repaint();
	}

	/**
	 * Enables the Cancel, Back, Next and Finish buttons.
	 */
	public void setControlStates(boolean cancel, boolean back, boolean next, boolean finish) {
		Skin.validateThread();
		controlStates = new boolean[] { cancel, back, next, finish };
		applyControlStates(controlStates);
	}

	private void applyControlStates(boolean[] states) {
		for (int i = 0; i < CONTROLS.length; i++) {
			InstanceQuery button = skinWindow.findComponent(CONTROLS[i]);
			if (button != null)
				button.getBaseComponent().setEnabled(states[i]);
		}
	}

	public void setStatus(String text) {
		if (statusControl != null)
			statusControl.setStatus(text);
	}

	/**
	 * Shows the text as a flashing error in the status line.
	 */
	public void setError(String text) {
		if (statusControl != null)
			statusControl.setTimedStatus(StatusControl.ERROR_ID, text);
	}

	/**
	 * Whether the window may close now; the wizard always allows it.
	 */
	public boolean processClose() {
		return true;
	}

	/**
	 * Shows the wizard; a modal one returns when it is hidden.
	 */
	public void show() {
		Skin.validateThread();
		dialogWindow.setVisible(true);
	}

	public void setAlwaysOnTop(boolean alwaysOnTop) {
		dialogWindow.setAlwaysOnTop(alwaysOnTop);
	}

	public void hide() {
		Skin.validateThread();
		dialogWindow.setVisible(false);
	}

	public void dispose() {
		Skin.validateThread();
		dialogWindow.dispose();
	}

	public void performNext() {
		if (currentPane != null)
			currentPane.processNext();
	}

	public void performBack() {
		if (currentPane != null)
			currentPane.processBack();
	}

	/**
	 * The wizard buttons: cancel hides the wizard, back, next and finish go to the page itself
	 * (not through performBack and performNext, which NewZoneWizard overrides to step through
	 * its services' pages). Other words are the page's.
	 */
	public void parseAction(InstanceQuery query, String[] tokens, int count) {
		Skin.validateThread();
		if (count <= 2)
			return;
		String word = tokens[2];
		if (word.equalsIgnoreCase("cancel"))
			hide();
		else if (currentPane == null)
			return;
		else if (word.equalsIgnoreCase("back"))
			currentPane.processBack();
		else if (word.equalsIgnoreCase("next"))
			currentPane.processNext();
		else if (word.equalsIgnoreCase("finish"))
			currentPane.processFinish();
		else
			currentPane.parseAction(query, tokens, count);
	}
}
