/*
 * Embeds the skin's "ADD_CONTACT" form in a panel of the main window and animates that panel open
 * or closed. loadForm builds a temporary SkinDialog from the form, moves its container into
 * contactPanel and disposes the dialog. adjustPanelHeight then takes the form height from the
 * delimiter's y position. actionPerformed reacts to the toggle by animating the panel to that
 * height, or to 0, while animationPerformed copies each step's height into the panel's skin
 * bounds. contactContainer, delimiter and panelHeight are the state these methods share.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.AnimateComponentEvent;
import com.zalrelix.skin.AnimateComponentListener;
import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceToggleIcon;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinWindow;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import qnext.client.server.QnextServer;

/**
 * Serves as skin callback for the temporary dialog, action listener for the toggle and listener
 * for the height animation.
 */
public class AddContactController implements ApplicationCallback,
		ActionListener, AnimateComponentListener {
	private QnextServer client;
	private SkinWindow window;
	private InstancePanel contactPanel;
	private InstanceToggleIcon toggleIcon;
	/**
	 * Form container moved out of the dialog; while null, setEditable and adjustPanelHeight do
	 * nothing.
	 */
	private InstancePanel contactContainer = null;
	/**
	 * Marker component inside the form whose y position is taken as the form height.
	 */
	private InstanceQuery delimiter = null;
	/**
	 * Height the panel is animated to; 0 means collapsed.
	 */
	private int panelHeight = 0;

	public AddContactController(QnextServer client, SkinWindow window) {
		this.client = client;
		this.window = window;

		/*
		 * Section: Find the main contact panel.
		 ******************************************************************/
		contactPanel = (InstancePanel) window.findComponent(
				"MAIN.contact.add.contents", InstancePanel.class);
	}

	/**
	 * Writes each animation step's height into the skin bounds as a string, so the skin layout
	 * uses it, then repaints the user tree splitter.
	 */
	public boolean animationPerformed(AnimateComponentEvent e) {
		contactPanel.getComponentBounds().setHeight("" + e.getBounds().height);

		client.qnextApp.getUserTree().repaintSplitter();
		return false;
	}

	public void adjustPanelHeight(boolean initialLoad) {
		if (contactContainer == null || delimiter == null) {
			return;
		}
		// Lays out the panel first so the delimiter's y reflects the newly loaded form.
		window.resizeComponents(contactPanel);

		panelHeight = delimiter.getBaseComponent().getY();
		// With initialLoad false, as from loadForm, only panelHeight changes and the visible
		// height is left to the animation.
		if (initialLoad && contactPanel.isVisible()) {
			contactPanel.getComponentBounds().setHeight("" + panelHeight);
		}
	}

	private void loadForm(String formName) {
		// Clears the old form and state first, so a failed load leaves both fields null and
		// adjustPanelHeight a no-op.
		contactPanel.removeAll();
		contactContainer = null;
		delimiter = null;

		try {
			SkinDialog dialog = new SkinDialog(client.skin, this, client
					.getMainFrame(), formName, false, null);
			contactContainer = (InstancePanel) dialog.getSkinContentPane()
					.findComponent("ADD_CONTACT.container", InstancePanel.class);
			delimiter = dialog.getSkinContentPane().findComponent(
					"ADD_CONTACT.delimiter");

			/*
			 * Reparent the contactContainer to the main window.
			 ******************************************************************/
			dialog.getSkinContentPane().remove(contactContainer);
			// Only the container survives; the dialog that instantiated it is disposed right
			// after.
			contactPanel.add(contactContainer);
			dialog.dispose();

			adjustPanelHeight(false);
		} catch (Exception e) {
			// Failures are only printed; panelHeight keeps its previous value.
			e.printStackTrace();
		}
	}

	/**
	 * Example: toggle selected and delimiter at y=120 gives panelHeight 120, so the panel is shown
	 * and animated from its current bounds to height 120; unselected gives 0, so it animates to 0
	 * and is hidden.
	 */
	public void actionPerformed(ActionEvent e) {
		if (toggleIcon.isSelected()) {
			loadForm("ADD_CONTACT");
		} else {
			panelHeight = 0;
		}
		if (contactPanel.isVisible() == false) {
			contactPanel.setVisible(true);
		}

		Rectangle bounds = new Rectangle(contactPanel.getBaseComponent()
				.getBounds());
		// Only the height changes; x, y and width stay as they are.
		bounds.height = panelHeight;

		client.skin.utility.animateComponentBounds(this, contactPanel, bounds,
				60, 6);

		/*
		 * Set the final height of the panel.
		 ******************************************************************/
		contactPanel.getComponentBounds().setHeight("" + panelHeight);

		if (panelHeight == 0) {
			contactPanel.setVisible(false);
		}
	}

	/**
	 * Enables or disables every field of the loaded add-contact form.
	 */
	public void setEditable(boolean editable) {
		if (contactContainer != null) {
			setEnabled(contactContainer.getBaseComponent(), editable);
		}
	}

	/**
	 * Recursively sets the enabled flag on the component and every descendant, depth first.
	 */
	private static void setEnabled(Component component, boolean enabled) {
		component.setEnabled(enabled);
		if (component instanceof Container) {
			Component[] children = ((Container) component).getComponents();
			for (int i = 0; i < children.length; i++) {
				setEnabled(children[i], enabled);
			}
		}
	}

	public void parseAction(InstanceQuery source,
			String[] arguments, int modifiers) {
		Skin.validateThread();
	}
}
