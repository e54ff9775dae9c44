/*
 * Drives the live content window: it binds skin components around the client's tabbed settings
 * model and keeps a zone combo box, next/previous buttons, URL field and search field in step with
 * the selected zone tab. It turns skin actions and Swing events into tab selection, zone close,
 * search and URL opening. Tab changes, URL errors and explicit requests all go through updateTabs,
 * which queues a TabRefreshTask with Toolbox.invokeLater. That task compares the tab count,
 * selected index and zone panel with the last values it saw, and rebuilds the controls and skin
 * state flags when they differ. Nothing acts until bindComponents has found the required
 * components, which the ready flag records.
 */
package qnext.client.dialog;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceComboBox;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceScrollPane;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.SkinPopupMenu;
import com.zalrelix.skin.SkinWindow;
import com.zalrelix.skin.StatusControl;
import com.zalrelix.utility.Toolbox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Hashtable;

import qnext.client.advert.AdvertisementPane;
import qnext.client.implement.LiveZonePanel;
import qnext.client.server.PopupMenuAttacher;
import qnext.client.server.QnextServer;
import qnext.client.url.QNURL;
import qnext.client.url.URLConnectionManager.URLConnectionListener;
import qnext.client.zone.ZoneExtension;
import qnext.gui.SkinnedTabbedPane.TabChangeListener;
import qnext.gui.contacts.EscapeFocusListener;
import qnext.services.proxy.ComponentLookup;

public final class LiveContentDialog implements ApplicationCallback, TabChangeListener, URLConnectionListener, ActionListener, FocusListener {
	/**
	 * Combo entry whose text is the tab title; toString supplies what the combo box and
	 * buildPopupMenu display.
	 */
	protected static class ZoneComboItem {
		String s;

		public ZoneComboItem(String s) {
			this.s = s;
		}

		@Override public String toString() {
			return s;
		}
	}

	/**
	 * Holds one refresh request. A zone and title are given only when a zone's title changed, and
	 * forceUpdate makes the task rebuild the controls even when the tracked state is unchanged.
	 */
	private class TabRefreshTask implements Runnable {
		private boolean forceUpdate;
		private ZoneExtension zone;
		private String title;

		public TabRefreshTask(boolean forceUpdate, ZoneExtension zone, String title) {
			this.forceUpdate = forceUpdate;
			this.zone = zone;
			this.title = title;
		}

		public void run() {
			// We may not do anything until the rest of the dialog has been constructed.
			if (!ready)
				return;

			// If we are in response to a zone title change, change the tab title here.
			if (zone != null) {
				// The tab is found through the zone's component in the settings model and retitled
				// as "node: title"; for example, node "Music" with title "Charts" gives "Music:
				// Charts".
				int tabNumber = client.getSettingsModel().indexOfComponent(ComponentLookup.getZoneComponent(zone));
				client.getSettingsModel().setTitleAt(tabNumber, zone.getNodeName() + ": " + title);
			}

			// Load up some values we'll need.
			int tabCount = client.getSettingsModel().getTabCount();
			// The selection is clamped to -1..tabCount-1. With 3 tabs a selected index of 5
			// becomes 2, and with no tabs any index becomes -1, so no zone panel is looked up.
			int selectedIndex = Math.max(-1, client.getSettingsModel().getSelectedIndex());
			selectedIndex = Math.min(selectedIndex, tabCount - 1);

			// Find the selected zone panel, if any.
			LiveZonePanel zonePanel = null;
			if (selectedIndex >= 0) {
				zonePanel = client.getZoneManager().getZonePanel(selectedIndex);
			}

			boolean voiceEnabled = false;
			boolean searchEnabled = false;

			// Has the index, zone count or panel changed?  If not, there is nothing
			// to do unless we're forced, and the main menu is left alone.
			boolean stateChanged = true;
			// lastTabCount starts at -1, so the first run past the ready check never matches and
			// counts as a change. A forced run with unchanged state still rebuilds the controls,
			// but with stateChanged false it does not send the skin state actions again.
			if (selectedIndex == lastSelectedIndex && tabCount == lastTabCount && zonePanel == currentZonePanel) {
				if (!forceUpdate)
					return;
				// Simulate an index change.
				stateChanged = false;
			}

			// Update the combobox.
			updatingZones = true;
			zoneComboBox.removeAllItems();
			for (int x = 0; x < tabCount; x++)
				zoneComboBox.addItem(new ZoneComboItem(client.getSettingsModel().getTitleAt(x)));
			zoneComboBox.setSelectedIndex(selectedIndex);
			updatingZones = false;

			// Set default title.
			String title = client.skin.findStringTableEntry("live.content");

			// Set the default URL.
			String url = "qn://";

			// There aren't necessarily any zone connected.
			if (tabCount == 0 || selectedIndex < 0) {
				// With no tabs, a placeholder string is added in place of titles. buildPopupMenu
				// and actionPerformed limit themselves to the tab count, so it is never treated as
				// a tab.
				if (tabCount == 0)
					zoneComboBox.addItem(client.skin.findStringTableEntry("live.no.zone.active"));
			} else if (zonePanel != null) {
				// If we have an zone panel, query it's state.
				title = ComponentLookup.getTitle(zonePanel);
				url = ComponentLookup.getUrl(zonePanel);
				voiceEnabled = ComponentLookup.isVoiceEnabled(zonePanel);
				searchEnabled = ComponentLookup.isSearchEnabled(zonePanel);
			}

			// Update the url text field.
			urlField.setText(url);

			// Update button enabled states.
			zoneComboBox.setEnabled(tabCount > 0);
			// Stepping between zones needs at least two tabs.
			nextButton.getBaseComponent().setEnabled(tabCount > 1);
			previousButton.getBaseComponent().setEnabled(tabCount > 1);
			// The search field is optional, so its enabling and help text depend on it being
			// bound; each refresh also resets it to the help text.
			if (searchField != null) {
				searchField.getBaseComponent().setEnabled(searchEnabled);

				// Show search help.
				showSearchHelp();
			}

			lastTabCount = tabCount;
			lastSelectedIndex = selectedIndex;
			currentZonePanel = zonePanel;

			// We only need to update the main menu when the state actually changes.
			if (stateChanged) {
				// Publishes search, voice and active-zone availability to the skin as state
				// actions, sent only when the tracked state changed.
				client.skin.performStateAction("LiveContentSearchEnabled=" + searchEnabled);
				client.skin.performStateAction("LiveContentVoiceEnabled=" + voiceEnabled);
				client.skin.performStateAction("LiveContentActive=" + (tabCount > 0));
			}
		}
	}

	private QnextServer client = null;
	private InstancePanel advertisementPanel = null;
	private InstanceComboBox zoneComboBox = null;
	private InstanceQuery previousButton = null;
	private InstanceQuery nextButton = null;
	private InstancePanel contentPanel = null;
	private InstanceTextField urlField = null;
	private InstanceLabel statusLabel = null;
	private InstanceTextField searchField = null;

	private StatusControl statusControl = null;

	/**
	 * Set once in the constructor from bindComponents; refresh tasks and parseAction return early
	 * while it is false.
	 */
	private boolean ready = false;

	/**
	 * Last state the refresh task acted on, compared on each run to skip redundant rebuilds.
	 */
	private int lastTabCount = -1;
	private int lastSelectedIndex = -1;
	private LiveZonePanel currentZonePanel = null;
	/**
	 * True only while the refresh task rebuilds the combo box.
	 */
	private boolean updatingZones = false;

	private static final String LIVE_CONTENT_NAME = "LiveContent";
	/**
	 * Normal search text color, taken from the field when it is bound and restored on focus after
	 * the greyed help text.
	 */
	private Color searchForeground = Color.BLACK;
	private SkinWindow window;

	public LiveContentDialog(QnextServer client, SkinWindow window) {
		super();
		this.client = client;
		this.window = window;

		// Find all the named components.
		ready = bindComponents(window);
	}

	public SkinWindow getWindow() {
		return window;
	}

	private void showSearchHelp() {
		// Greys the field with its disabled text color and shows the help string as placeholder
		// text; focusGained clears it and restores searchForeground.
		this.searchField.setForeground(this.searchField.getDisabledTextColor());
		this.searchField.setText(this.client.skin.findStringTableEntry("content.find.help"));
	}

	public void focusGained(FocusEvent e) {
		this.searchField.setForeground(this.searchForeground);
		this.searchField.setText("");
	}

	public void focusLost(FocusEvent e) {
		showSearchHelp();
	}

	public void onStatusChange(QNURL qnURL, int status) {}

	public void onComplete(QNURL qnURL) {}

	/**
	 * A failed open forces a refresh so the controls match the zones still present. It then shows
	 * the error string with %1 replaced by the URL's UID and %2 by its zone.
	 */
	public void onError(QNURL qnURL, int status) {
		requestRefresh(true);
		showErrorStatus(Toolbox.replaceAll(Toolbox.replaceAll(this.client.skin.findStringTableEntry("live.error.connecting"), "%1", Integer.toString(qnURL.getUID())), "%2", qnURL.getZone()));
	}

	/**
	 * Brings the client frame forward, decodes the parameters and hands the URL and the given
	 * callback to the URL handler. Any exception forces a refresh and shows its message as an
	 * error.
	 */
	public void openUrl(String url, URLConnectionListener callback) {
		// Open a URL
		try {
			this.client.getFrame().toFront();
			this.client.urlHandler.open(QNURL.paramDecode(url), callback);
		} catch (Exception e) {
			requestRefresh(true);
			showErrorStatus(e.getMessage());
		}
	}

	public void openUrlHere(String url) {
		openUrl(url, this);
	}

	/**
	 * UrlLoadThread calls openUrl with itself as the callback and retries after each error until a
	 * completion arrives or 30 seconds pass.
	 */
	public void loadUrlInBackground(String url) {
		(new UrlLoadThread(this, url)).start();
	}

	private boolean bindComponents(SkinWindow window) {
		// The settings model gets a skin-defined minimum size (320 by 320 when the skin sets
		// none). It is wrapped in a borderless, transparent, unfocusable scroll pane that goes
		// into the content panel.
		int minimumWidth = this.client.skin.resolveInteger("Content.Live.Minimum.Width", 320);
		int minimumHeight = this.client.skin.resolveInteger("Content.Live.Minimum.Height", 320);
		this.client.getSettingsModel().setMinimumSize(minimumWidth, minimumHeight);
		InstanceScrollPane scrollPane = this.client.skin.utility.createTemplateScrollPane("Default.ScrollPane", true);
		scrollPane.setViewportView(this.client.getSettingsModel());
		scrollPane.setBorder(null);
		scrollPane.setOpaque(false);
		scrollPane.setFocusable(false);

		// Find the advertisement panel.
		this.advertisementPanel = (InstancePanel) window.findComponent("LIVE.advertisement", InstancePanel.class);
		// The advertisement pane is created only when the skin has this panel, and it is also
		// registered as the server layer's advertisement callback.
		if (this.advertisementPanel != null) {
			AdvertisementPane advertisementPane = new AdvertisementPane(this.client, this.client.bandwidthReporter.getUrl("URLSA"));
			this.advertisementPanel.setLayout(new BorderLayout());
			this.advertisementPanel.add(advertisementPane, BorderLayout.CENTER);
			this.client.serverLayer.setAdvertisementCallback(advertisementPane);
		}

		// Find the embedded panel.
		this.contentPanel = (InstancePanel) window.findComponent("LIVE.content", InstancePanel.class);
		if (this.contentPanel != null) {
			this.contentPanel.setLayout(new BorderLayout());
			this.contentPanel.add(scrollPane, BorderLayout.CENTER);
		}

		// Find the zone combobox.
		this.zoneComboBox = (InstanceComboBox) window.findComponent("LIVE.zones", InstanceComboBox.class);
		if (this.zoneComboBox != null) {
			// The tab change listener is set only when the combo box exists, because the refresh
			// it triggers fills that combo box.
			this.client.getSettingsModel().setChangeListener(this);
			this.zoneComboBox.addActionListener(this);
		}

		// Find the status label.
		this.statusLabel = (InstanceLabel) window.findComponent("LIVE.status", InstanceLabel.class);
		if (this.statusLabel != null) {
			// Associate the status label with a status control.
			this.statusControl = new StatusControl(this.statusLabel);
			Color errorColor = this.client.skin.resolveColor("Status.Error.Color", new Color(128, 0, 0));
			// Identity 2 is registered with the error color; showErrorStatus uses it for timed
			// messages.
			this.statusControl.registerIdentity(2, "error", errorColor);
		}

		this.previousButton = window.findComponent("LIVE.previous");
		this.nextButton = window.findComponent("LIVE.next");

		// Find the search field.
		this.searchField = (InstanceTextField) window.findComponent("LIVE.search", InstanceTextField.class);
		// Enter in the search field reaches actionPerformed, focus changes swap the help text, and
		// EscapeFocusListener is added as a key listener.
		if (this.searchField != null) {
			this.searchField.addActionListener(this);
			this.searchField.addFocusListener(this);
			this.searchField.addKeyListener(new EscapeFocusListener());
			this.searchForeground = this.searchField.getForeground();
		}

		// Find the urlfield.
		this.urlField = (InstanceTextField) window.findComponent("LIVE.url", InstanceTextField.class);
		if (this.urlField != null) {
			this.urlField.setText("qn://");
			this.urlField.addActionListener(this);
		}

		this.client.getSettingsModel().setContentInsets(new Insets(0, 0, 0, 0));

		// Only these five components are required. The advertisement, status and search components
		// are optional and are checked before use.
		return this.contentPanel != null && this.urlField != null && this.zoneComboBox != null && this.previousButton != null && this.nextButton != null;
	}

	public void parseAction(InstanceQuery src, String[] tokens, int index) {
		// The verb is tokens[2], so calls with index 2 or less are ignored.
		if (index <= 2)
			return;

		// We must be completely constructed before we can take actions from the live content panel.
		if (!this.ready)
			return;

		if (tokens[2].equalsIgnoreCase("home")) {
			this.client.getHttpWrapper().setURL(this.client, this.client.bandwidthReporter.getUrl("URLWL"), this.client.skin.findStringTableEntry("http.live.welcome.url"), this.client.skin.findStringTableEntry("http.live.welcome.name"), true, true);
		} else if (tokens[2].equalsIgnoreCase("list")) {
			PopupMenuAttacher.attachPopupMenu(this.client, src, 0);
		} else if (tokens[2].equalsIgnoreCase("favorites")) {
			// Not handled here.
		} else if (tokens[2].equalsIgnoreCase("history")) {
			// Not handled here.
		} else if (tokens[2].equalsIgnoreCase("previous")) {
			// Previous and next move the settings model selection by one from its current index.
			this.client.getSettingsModel().setSelectedIndex(this.client.getSettingsModel().getSelectedIndex() - 1);
		} else if (tokens[2].equalsIgnoreCase("next")) {
			this.client.getSettingsModel().setSelectedIndex(this.client.getSettingsModel().getSelectedIndex() + 1);
		} else if (tokens[2].equalsIgnoreCase("close")) {
			// The combo position is used as the tab index, which matches because the combo is
			// rebuilt from the tabs in order.
			int tabIndex = this.zoneComboBox.getSelectedIndex();
			if (tabIndex >= 0 && this.client.getZoneManager().getZoneCount() > 0) {
				LiveZonePanel zonePanel = this.client.getZoneManager().getZonePanel(tabIndex);
				if (zonePanel != null)
					this.client.getZoneManager().closeZone(zonePanel, false);
			}
		}
	}

	public void showErrorStatus(String status) {
		if (this.statusControl != null) {
			// The plain status is cleared first, so only the timed error message drawn with
			// identity 2 remains.
			this.statusControl.setStatus("");
			this.statusControl.setTimedStatus(2, status);
		}
	}

	public void setStatus(String status) {
		if (this.statusControl != null) {
			this.statusControl.setStatus(status);
		}
	}

	public void actionPerformed(ActionEvent event) {
		if (event.getSource() instanceof InstanceMenuItem) {
			// Treat the rest of the menu items as the public zone generated list.
			int zoneIndex = this.client.skin.skinMenu.getMenuItemID((InstanceMenuItem) event.getSource());
			this.client.getSettingsModel().setSelectedIndex(zoneIndex);
		} else if (event.getSource() == this.zoneComboBox) {
			// Select the active zone.
			if (!this.updatingZones) {
				// Positions at or past the tab count, such as the placeholder entry, are ignored.
				if (this.zoneComboBox.getSelectedIndex() < this.client.getSettingsModel().getTabCount())
					this.client.getSettingsModel().setSelectedIndex(this.zoneComboBox.getSelectedIndex());
			}
		} else if (event.getSource() == this.searchField) {
			// Blank or whitespace-only input is not searched, and the field is cleared whether or
			// not a search ran.
			String search = this.searchField.getText().trim();
			if (search.length() > 0) {
				int tabIndex = this.zoneComboBox.getSelectedIndex();
				if (tabIndex >= 0 && this.client.getZoneManager().getZoneCount() > 0) {
					LiveZonePanel zonePanel = this.client.getZoneManager().getZonePanel(tabIndex);
					if (zonePanel != null) {
						Hashtable searchParams = new Hashtable();
						searchParams.put("search", search);
						ComponentLookup.search(zonePanel, searchParams);
					}
				}
			}

			this.searchField.setText("");
		} else if (event.getSource() == this.urlField) {
			openUrlHere(this.urlField.getText());
		}
	}

	/**
	 * Returns null when no zone is listed. Item IDs are combo positions, which actionPerformed
	 * turns back into tab indexes.
	 */
	public SkinPopupMenu buildPopupMenu() {
		SkinPopupMenu list = new SkinPopupMenu();
		this.client.skin.skinMenu.initializePopup(list);

		// Construct a menu item for each active zone.
		int validTabCount = Math.min(this.zoneComboBox.getItemCount(), this.client.getSettingsModel().getTabCount());
		for (int x = 0; x < validTabCount; x++)
			this.client.skin.skinMenu.constructMenuItem(null, this.zoneComboBox.getItemAt(x).toString(), this, list, x);

		return validTabCount == 0 ? null : list;
	}

	public void updateTabs(boolean forceUpdate, ZoneExtension zone, String title) {
		// Perform the action on the swing thread.
		Toolbox.invokeLater(new TabRefreshTask(forceUpdate, zone, title));
	}

	public void requestRefresh(boolean forceUpdate) {
		// Used on the error paths to force a rebuild even when the tab state looks unchanged.
		updateTabs(forceUpdate, null, null);
	}

	public void onTabsChanged() {
		// Tab change notifications run unforced, so one that leaves the count, index and panel the
		// same does nothing.
		updateTabs(false, null, null);
	}
}
