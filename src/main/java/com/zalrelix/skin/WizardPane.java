package com.zalrelix.skin;

/**
 * One page of a Wizard. initialize() shows the page (Wizard.setWizardPane with the page's frame
 * template, then Wizard.setControlStates); the wizard's Back, Next and Finish buttons call
 * processBack, processNext and processFinish, and the page's own components' callback actions
 * come to parseAction. The pages do nothing for the calls they do not override.
 */
public abstract class WizardPane implements ApplicationCallback {
	/** The wizard the page belongs to. */
	protected Wizard parentWizard;

	public WizardPane(Wizard wizard) {
		this.parentWizard = wizard;
	}

	public void initialize() {
	}

	public void processNext() {
	}

	public void processBack() {
	}

	public void processFinish() {
	}

	/**
	 * Called when another page replaces this one.
	 */
	public void deactivate() {
	}

	public void parseAction(InstanceQuery query, String[] tokens, int count) {
	}
}
