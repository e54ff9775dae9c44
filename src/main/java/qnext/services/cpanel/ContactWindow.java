/*
 * Runs one skinned contact-panel window for a uid, whose tab container holds components that each
 * map to a ContactPane. addTab records the pane and replays every stored window property to it,
 * and putProperty later pushes new values to all panes. Skin actions and tab-selection changes are
 * routed to the panes, while context actions maximize or restore the frame. dispose tears down in
 * order: hide, stop tab flashing, dispose each pane, dispose the frame, then drop the window from
 * the client's registry. Most methods that touch the GUI first call Skin.validateThread, so they
 * expect the skin's GUI thread.
 */
package qnext.services.cpanel;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceImage;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTab;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinApplication;
import com.zalrelix.skin.SkinFrame;
import com.zalrelix.skin.StatusControl;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import qnext.client.server.QnextServer;
import qnext.services.api.BaseAPI;

/**
 * A skinned window holding a tab of ContactPanes for a contact.
 *
 */

public final class ContactWindow implements com.zalrelix.skin.ApplicationCallback, java.awt.event.ActionListener, javax.swing.event.ChangeListener
{
	/**
	 * Values read by setLockImage; any other value leaves the lock image as it is.
	 */
	public static final int DISPLAY_STATUS_NONE	= 0;
	public static final int DISPLAY_STATUS_LOCKED	= 1;
	public static final int DISPLAY_STATUS_UNLOCKED = 2;

	private SkinApplication skinApplication		= null;
	/**
	 * Given by the creator; dispose uses it to remove this window from the client's contact-window
	 * registry.
	 */
	private int uid								= 0;

	/**
	 * Wraps the skin's "Status" label; identity 2 is registered with the error colour and is used
	 * by setTimedError.
	 */
	private StatusControl statusControl			= null;

	private QnextServer client				= null;
	private InstanceImage lockImage			= null;
	private InstanceButton optionsButton		= null;
	private InstanceTab tabContainer			= null;

	/**
	 * Maps each tab's component to the ContactPane that owns it, and also serves as the lock for
	 * walking the panes.
	 */
	private final Hashtable tabPanes							= new Hashtable();
	/**
	 * Maps a tab component to its running TabFlasher, so a component has at most one flasher.
	 */
	private final Hashtable tabFlashers							= new Hashtable();
	/**
	 * Window-wide properties, replayed to each pane in addTab and pushed to existing panes by
	 * putProperty.
	 */
	private final Hashtable properties							= new Hashtable();

	/**
	 * Native handle found in initializeWindow from the frame title; showMinimized passes it to the
	 * native link.
	 */
	private int windowHandle 				= 0;

	protected ContactWindow(QnextServer client, int uid)
	{
		Skin.validateThread();
		this.client			= client;
		this.uid							= uid;
		// Exceptions while building the window are printed and swallowed, so construction still
		// completes and any field not yet assigned stays null.
		try {
			initializeWindow();
		} catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public SkinApplication getSkinFrame()
	{
		return skinApplication;
	}

	public int getUID()
	{
		return uid;
	}

	/** All action events must be invoked by the GUI thread. */
	public void actionPerformed(java.awt.event.ActionEvent ae)
	{
		Skin.validateThread();
		switch(ae.getID())
		{
			case			BaseAPI.ID_CONTEXT_MAXIMIZED:
				if(skinApplication.getWindowState() != SkinFrame.WINDOW_MAXIMIZE)
					skinApplication.setWindowState(SkinFrame.WINDOW_MAXIMIZE);
				break;

			case			BaseAPI.ID_CONTEXT_RESTORE:
				if(skinApplication.getWindowState() != SkinFrame.WINDOW_NORMAL)
					skinApplication.setWindowState(SkinFrame.WINDOW_NORMAL);
				break;
		}
	}

	/** All action skins must be triggered by the GUI thread. */
	public void parseAction(InstanceQuery query, String[] actions, int actionOffs)
	{
		Skin.validateThread();
		//The basic built in skin actions
		if(actionOffs > 2 && actions[1].equals("CPANEL"))
		{
			if(actions[2].equals("options"))
			{
				ContactPane cp = getSelectedPane();
				if(cp != null)
					cp.displayOptions();
				return;
			}
		}

		// A null subscriber returns every pane, so all other actions, including other CPANEL ones,
		// go to each pane that implements ApplicationCallback.
		ContactPane pn[] = getTabContactPanes(null);
		for(int i = 0; i < pn.length; i++)
		{
			if(pn[i] instanceof ApplicationCallback)
				((ApplicationCallback) pn[i]).parseAction(query, actions, actionOffs);
		}
	}

	public void showMinimized(boolean minimized)
	{
		Skin.validateThread();

		// Restore path: make the frame visible, de-iconify it if needed, then raise it above other
		// windows.
		if(!minimized)
		{
			skinApplication.setVisible(true);

			//bring the window into view
			if(skinApplication.getWindowState() == java.awt.Frame.ICONIFIED)
				skinApplication.setWindowState(SkinFrame.WINDOW_NORMAL);

			skinApplication.toFront();
		}

		else {
			// Minimized path: the native link shows the window minimized by its handle before the
			// Swing frame is made visible.
			client.nativeLink.showAndMinimizeWindow(windowHandle);
			skinApplication.setVisible(true);
		}
	}

	/** This function is synchronous. */
	public void startTabFlash(JComponent tab)
	{
		synchronized(tabFlashers)
		{
			// Skips components that are already flashing or are not in the tab container, so
			// repeated calls never start a second flasher.
			if(!tabFlashers.containsKey(tab) && tabContainer.indexOfComponent(tab) >= 0)
			{
				TabFlasher flasher = new TabFlasher(tabContainer, tab);
				flasher.startFlashing();
				tabFlashers.put(tab, flasher);
			}
		}
	}

	/** This function is synchronous. */
	public void endTabFlash(JComponent tab)
	{
		synchronized(tabFlashers)
		{
			TabFlasher flasher = (TabFlasher) tabFlashers.get(tab);
			if(flasher != null)
			{
				flasher.stopFlashing();
				tabFlashers.remove(tab);
			}
		}
	}

	public boolean isVisible()
	{
		return skinApplication.isVisible() ? true : false;
	}

	public void show()
	{
		showMinimized(false);
	}

	public void hide()
	{
		Skin.validateThread();
		skinApplication.setVisible(false);
	}

	public void dispose()
	{
		hide();

		// Clears the title after hiding.
		skinApplication.getSkinContentPane().setTitle("");

		//cancel all the tab flashing
		synchronized(tabFlashers)
		{
			// The keys are copied into a list first because endTabFlash removes entries from
			// tabFlashers while the loop runs; the nested lock on the same table is re-entrant for
			// this thread.
			ArrayList list = new ArrayList();
			Enumeration enumer = tabFlashers.keys();
			while(enumer.hasMoreElements())
				list.add((JComponent) enumer.nextElement());

			for(int i = 0; i < list.size(); i++)
				endTabFlash((JComponent) list.get(i));
		}

		//kill any remaining contact panes
		synchronized(tabPanes)
		{
			// Panes are copied into a list, then each is disposed.
			ArrayList list = new ArrayList();
			Enumeration enumer = tabPanes.elements();
			while(enumer.hasMoreElements())
				list.add((ContactPane) enumer.nextElement());

			for(int i = 0; i < list.size(); i++)
				((ContactPane) list.get(i)).dispose();
		}

		//dispose of the skin frame and unassociate with the object
		skinApplication.dispose();

		// Last step: the window removes itself from the client's registry by its uid.
		client.getContactWindows().removeWindow(getUID());
	}

	public void setTitle(String title)
	{
		skinApplication.getSkinContentPane().setTitle(title);
	}

	public void setMessage(String message)
	{
		statusControl.setStatus(message);
	}

	public void setTimedMessage(String message)
	{
		// Clears the persistent status, then shows a timed message under identity 0; setTimedError
		// does the same under identity 2.
		statusControl.setStatus("");
		statusControl.setTimedStatus(0, message);
	}

	public void setTimedError(String message)
	{
		statusControl.setStatus("");
		statusControl.setTimedStatus(2, message);
	}

	public void setOptionsButton(boolean avail)
	{
		Skin.validateThread();
		if(optionsButton != null)
			optionsButton.setEnabled(avail);
	}

	public void setLockImage(int state)
	{
		Skin.validateThread();
		if(lockImage != null)
		{
			switch(state)
			{
				case DISPLAY_STATUS_NONE:
					lockImage.setVisible(false);
					break;

				case DISPLAY_STATUS_LOCKED:
					lockImage.setIcon(Skin.findImage("Image.Lock"));
					// Tooltip text comes from the skin's string table, so it follows the skin's
					// language.
					lockImage.setToolTipText(client.skin.findStringTableEntry("cpanel.lock"));
					lockImage.setVisible(true);
					break;

				case DISPLAY_STATUS_UNLOCKED:
					lockImage.setIcon(Skin.findImage("Image.Unlock"));
					lockImage.setToolTipText(client.skin.findStringTableEntry("cpanel.unlock"));
					lockImage.setVisible(true);
					break;
			}
		}
	}

	private ContactPane getSelectedPane()
	{
		// Returns null when no tab is selected or when the selected component was not added
		// through addTab.
		JComponent comp = (JComponent) tabContainer.getSelectedComponent();
		if(comp != null)
			return (ContactPane) tabPanes.get(comp);
		return null;
	}

	public boolean isComponentSelected(JComponent comp)
	{
		Skin.validateThread();
		return tabContainer.getSelectedComponent() == comp;
	}

	public int addTab(ContactPane cp, JComponent comp, Icon icon, String label, String tooltip)
	{
		Skin.validateThread();
		synchronized(tabPanes)
		{
			// The pane is recorded before the tab is added, so stateChanged can already find it if
			// adding the tab changes the selection.
			tabPanes.put(comp, cp);
			tabContainer.addTab(label, icon, comp, tooltip);
			// Replays every stored property so a new pane starts with the same values as panes
			// added earlier; the method returns the new tab's index.
			synchronized(properties)
			{
				Enumeration enumer = properties.keys();
				while(enumer.hasMoreElements())
				{
					String key = (String) enumer.nextElement();
					cp.propertyChange(key, properties.get(key));
				}
			}
			return tabContainer.indexOfComponent(comp);
		}
	}

	public void setActiveComponent(JComponent comp)
	{
		Skin.validateThread();
		int index = tabContainer.indexOfComponent(comp);
		// Components not in the container or on a disabled tab are ignored and the selection is
		// left unchanged.
		if(index < 0)
			return;
		if(!tabContainer.isEnabledAt(index))
			return;

		tabContainer.setSelectedComponent(comp);
	}

	/** This function is synchronous. */
	public ContactPane[] getTabContactPanes(ContactSubscriber sub)
	{
		synchronized(tabPanes)
		{
			ArrayList list = new ArrayList();
			Enumeration enumer = tabPanes.elements();
			while(enumer.hasMoreElements())
			{
				ContactPane pn = (ContactPane) enumer.nextElement();
				// A null sub matches every pane; otherwise the pane's subscriber is compared by
				// identity.
				if(pn.getContactSubscriber() == sub || sub == null)
					list.add(pn);
			}

			ContactPane[] panes = new ContactPane[list.size()];
			list.toArray(panes);
			return panes;
		}
	}

	/** This function is synchronous. */
	public JComponent[] getTabComponents(ContactSubscriber sub)
	{
		synchronized(tabPanes)
		{
			ArrayList list = new ArrayList();
			Enumeration enumer = tabPanes.keys();
			while(enumer.hasMoreElements())
			{
				JComponent pn = (JComponent) enumer.nextElement();
				// Same filter as getTabContactPanes, but it returns the tab components, the keys,
				// instead of the panes.
				if(((ContactPane) tabPanes.get(pn)).getContactSubscriber() == sub || sub == null)
					list.add(pn);
			}

			JComponent[] comps = new JComponent[list.size()];
			list.toArray(comps);
			return comps;
		}
	}

	public void setTabIcon(JComponent comp, Icon icon)
	{
		Skin.validateThread();
		int index = tabContainer.indexOfComponent(comp);
		if(index >= 0)
			tabContainer.setIconAt(index, icon);
	}

	public void setTabDisabledIcon(JComponent comp, Icon icon)
	{
		Skin.validateThread();
		int index = tabContainer.indexOfComponent(comp);
		if(index >= 0)
			tabContainer.setDisabledIconAt(index, icon);
	}

	public void setTabLabel(JComponent comp, String label)
	{
		Skin.validateThread();
		int index = tabContainer.indexOfComponent(comp);
		if(index >= 0)
			tabContainer.setTitleAt(index, label);
	}

	public void setTabState(JComponent comp, boolean enabled)
	{
		Skin.validateThread();
		int index = tabContainer.indexOfComponent(comp);
		if(index >= 0)
			tabContainer.setEnabledAt(index, enabled);
	}

	public void setTabTooltip(JComponent comp, String tooltip)
	{
		Skin.validateThread();
		int index = tabContainer.indexOfComponent(comp);
		if(index >= 0)
			tabContainer.setToolTipTextAt(index, tooltip);
	}

	/** Called by the tab container when the selected tab changes. */
	public void stateChanged(ChangeEvent ce)
	{
		JComponent comp = (JComponent) tabContainer.getSelectedComponent();

		//notify the ContactPane of the activation set
		ContactPane cp = (ContactPane) tabPanes.get(comp);
		// Tells the newly selected pane it is active, passing this window and the tab component.
		if(cp != null)
			cp.activateContactPane(this, comp);
	}

	/** This function is synchronous. */
	public void putProperty(String key, Object value)
	{
		// Stored first, then pushed to every existing pane; panes added later get it through
		// addTab.
		properties.put(key, value);
		synchronized(tabPanes)
		{
			Enumeration enumer = tabPanes.elements();
			while(enumer.hasMoreElements())
				((ContactPane) enumer.nextElement()).propertyChange(key, value);
		}
	}

	/** This function is asynchronous. */
	public void removeProperty(String key)
	{
		// Only drops the stored value: existing panes are not notified, and panes added later will
		// not receive it.
		properties.remove(key);
	}

	public Object getProperty(String key)
	{
		return properties.get(key);
	}

	/** Builds the skinned window and looks up its components. */
	private void initializeWindow() throws Exception
	{
		//Create the skin handler
		skinApplication = new SkinApplication();
		// Builds the frame from the client's skin under the "CPANEL" section, with this object as
		// the action callback.
		skinApplication.initializeSkin(client.skin, this, "CPANEL", true, true);
		skinApplication.setIconImage(Skin.findImage("Image.IM.Window").getImage());

		// The native handle is looked up by the frame title, so this must follow skin
		// initialisation; the context callback registered next drives actionPerformed.
		windowHandle = client.nativeLink.getWindowHandle(skinApplication.getTitle());

		client.nativeLink.setControlMenu(windowHandle, true, true);
		client.nativeLink.addContextCallback(this, windowHandle);

		//Create a status control
		InstanceLabel status = (InstanceLabel) skinApplication.getSkinContentPane().findComponent("Status", InstanceLabel.class);
		statusControl = new StatusControl(status);
		// (128, 0, 0) is passed as the default colour; registering it as identity 2 is what makes
		// setTimedError show in that colour.
		java.awt.Color error = client.skin.resolveColor("Status.Error.Color", new java.awt.Color(128, 0, 0));
		statusControl.registerIdentity(2, "error", error);

		//get the handles to the various components in the skin
		lockImage 								= (InstanceImage) skinApplication.getSkinContentPane().findComponent("CPANEL.lock", InstanceImage.class);
		optionsButton 							= (InstanceButton) skinApplication.getSkinContentPane().findComponent("CPANEL.options", InstanceButton.class);
		tabContainer 							= (InstanceTab) skinApplication.getSkinContentPane().findComponent("CPANEL.container", InstanceTab.class);

		//special actions
		tabContainer.addChangeListener(this);
	}
}
