/*
 * Shows a skinned dialog that lists the services of one peer zone as a table (server id, client
 * skin, remote version, local version), with a description, a help line and two link labels. show
 * stores the node and zone, clears the view and calls refresh. For the signed-in user's own zone,
 * refresh builds the zone XML and parses it on the spot. For any other node, it sends a request on
 * the node's active peer thread, and handleResult applies the reply only when its uid and index
 * match. applyProperties fills the table model first and then queues PropertiesRefresher to
 * rewrite the labels and URLs. While registered, peer events keep the view current, and the
 * listener is dropped when the dialog hides.
 */
package qnext.client.properties;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceScrollPane;
import com.zalrelix.skin.InstanceTable;
import com.zalrelix.skin.InstanceToolIcon;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinFrameAdapter;
import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import qnext.client.events.FriendEvent;
import qnext.client.events.PeerEvent;
import qnext.client.events.PeerEventListener;
import qnext.client.events.ZoneEvent;
import qnext.client.implement.PeerClient;
import qnext.client.implement.PeerService;
import qnext.client.server.PeerThread;
import qnext.client.server.PeerWrapper;
import qnext.client.server.QnextServer;
import qnext.client.url.QNURL;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerNodeEntry;
import qnext.client.user.PeerZone;
import qnext.client.user.ServiceNode;
import qnext.client.zone.ZoneParser;
import qnext.client.zone.ZoneMessageParser;

public class ZonePropertiesDialog implements ApplicationCallback, PeerEventListener {
	/**
	 * Used only as the pixel thickness of the cell border built in LabelCellRenderer.
	 */
	private static final int MIN_COLUMNS = 2;

	private PeerNodeClient node = null;
	private PeerNodeEntry zone = null;
	private InstanceLabel statusLabel = null;
	private InstanceQuery okButton = null;
	private InstanceLabel urlLabel = null;
	private InstanceLabel qnextUrlLabel = null;
	private InstanceLabel helpLabel = null;
	private InstanceLabel descriptionLabel = null;
	private InstanceTable propertiesTable = null;
	private InstanceToolIcon copyUrlIcon = null;
	private ImageIcon noServiceIcon = null;
	/**
	 * True while a remote request is outstanding, which stops refresh from sending another;
	 * cleared by handleResult and by each show.
	 */
	private boolean requesting = false;
	private QnextServer context;
	private SkinDialog dialog = null;
	/**
	 * One icon per table row, filled by ZonePropertiesModel.loadData and read by the renderer for
	 * column 0; null when no zone data is loaded.
	 */
	private Icon[] contactIcons = null;
	/**
	 * Help text with %1 and %2 placeholders, captured before any substitution so each refresh
	 * starts from the template.
	 */
	private String helpTemplate = "";
	/**
	 * Last URLs put into the link labels; an empty value makes the matching copy command do
	 * nothing.
	 */
	private String url = "";
	private String qnextUrl = "";
	private ZonePropertiesModel model = null;
	private Window parentWindow;
	
	public ZonePropertiesDialog(QnextServer context) {
		Skin.validateThread();
		this.context = context;
		model = new ZonePropertiesModel();
		noServiceIcon = Skin.findImage("Image.No.Service");

		// If building fails, the exception is only printed and the hide listener is never
		// attached.
		try {
			buildDialog();

			dialog.addSkinFrameListener(new SkinFrameAdapter() {
				public void windowHidden() {
					if ((parentWindow != null) && parentWindow.isVisible()) {
						parentWindow.toFront();
					} // if
				} // windowHidden() 

				// Unregistering here means a hidden dialog receives no peer events until show is
				// called again with register true.
				public boolean windowHide() {
					context.peerEvents.removeListener(ZonePropertiesDialog.this);
					return true;
				} // windowHide()									
			});

		} // try
		catch(Exception ex) {
			ex.printStackTrace();
		} // catch
		
	} // ZonePropertiesDialog constructor

	public synchronized void show(Window parentWindow, PeerNodeClient node, PeerNodeEntry zone, boolean register) {

		Skin.validateThread();
		this.node = node;
		this.zone = zone;
		// Clearing the flag and the old content first lets refresh issue a fresh request and keeps
		// the previous zone's rows from showing.
		requesting = false;	
		applyProperties(null);
		refresh();
		
		// The parent is only captured when the dialog is not already open, so reopening it for
		// another zone keeps the original parent.
		if (!dialog.isVisible()) {
			this.parentWindow = parentWindow;
		} // if
		
		// register is false when updateEvent reloads after ZONE_ADDED, which refreshes the content
		// without adding the listener twice.
		if (register) {
			context.peerEvents.addListener(this);		
			dialog.setVisible(true);
		} // if
	} // show()
	
	private synchronized void refresh() {
		Skin.validateThread();
		// When the node is the signed-in account, its own zone is built and parsed synchronously
		// with no network round trip. A failed parse calls handleResult(0,0,null), which changes
		// anything only if both the node UID and zone index are 0.
		if ((node != null) && (node.getUID() == context.getAccountManager().getUserUID())) {
			String buffer = ZoneMessageParser.buildZoneXml(context,zone.getIndex(),true);
			ZoneParser parser = new ZoneParser();
			PeerZone zoneInfo = new PeerZone(context);
			if (parser.parseZone(buffer, zoneInfo) == false) {
				handleResult(0,0,null);
			} else {
				handleResult(node.getUID(),zone.getIndex(),zoneInfo);
			} // else
		} else {
			// Remote path: at most one request at a time. On a successful send, OK stays disabled
			// and the status names the node until handleResult runs.
			if (!requesting) {
				if (node != null) {
					if (requestZoneProperties()) {
						requesting = true;
						okButton.getBaseComponent().setEnabled(false);
						setStatus(context.skin.findStringTableEntry("zoneProp.Request") + node.getName());
					} // if
				} // if
			} // if
		} // else
	} // refresh()

	public void hide() {
		Skin.validateThread();
		if (dialog != null) {
			dialog.setVisible(false);
		} // if
	} // hide()

	public void dispose() {
		Skin.validateThread();
		if (dialog != null) {
			dialog.dispose();
		} // if
	} // dispose()
	
	private void copyToClipboard(String value) {
		// Empty values are skipped. The text is param-encoded before being placed on the system
		// clipboard, with the selection acting as its own owner.
		if (value.length() > 0) {
			String safeValue = QNURL.paramEncode(value);
			StringSelection selector = new StringSelection(safeValue);
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selector,selector);
		} // if
	} // copyToClipboard()

	public void parseAction(InstanceQuery query, String[] commands, int startDepth) {
		Skin.validateThread();
		// Only the third command token is inspected, so it needs startDepth above 2; for instance,
		// a third entry of "copy.url" copies url. Unknown commands are ignored.
		if (startDepth > 2) {
			if (commands[2].equalsIgnoreCase("update")) {
				refresh();
			} // if
			else if (commands[2].equalsIgnoreCase("copy.url")) {
				copyToClipboard(url);
			} // else if
			else if (commands[2].equalsIgnoreCase("copy.qnext.url")) {
				copyToClipboard(qnextUrl);
			} // else if
		} // if
	} // parseAction()

	public synchronized void handleResult(int uid, int index, PeerZone zoneInfo) {
		Skin.validateThread();
		// Replies for any other node or zone are dropped, so a late answer after switching zones
		// does not overwrite the view. A null zoneInfo keeps the current rows but still ends the
		// request and re-enables OK.
		if ((node == null) || (zone == null)) {
			return;
		} // if

		if ((node.getUID() == uid) && (zone.getIndex() == index)) {
			if (zoneInfo != null) {
				applyProperties(zoneInfo);
			} // if

			requesting = false;
			setStatus(context.skin.findStringTableEntry("zoneProp.Done"));
			okButton.getBaseComponent().setEnabled(true);
		} // if
	} // handleResult()

	public synchronized void updateEvent(PeerEvent event) {
		Skin.validateThread();
		if ((node == null) || (zone == null) || (model == null)) {
			return;
		} // if
		if (event instanceof FriendEvent) {
			FriendEvent friendEvent = (FriendEvent)event;
			if (friendEvent.getUID() == node.getUID()) {
				// A rename reapplies the same zone data so PropertiesRefresher rebuilds the help
				// text with the new node name.
				if (friendEvent.getReason() == FriendEvent.FRIEND_RENAMED) {
					applyProperties(model.zoneProperties);
				} // if
			} // if
		} // if
		else if (event instanceof ZoneEvent) {
			ZoneEvent zoneEvent = (ZoneEvent)event;
			if ((zoneEvent.getNodeUID() == node.getUID()) && (zoneEvent.getZoneUID() == zone.getIndex())) {
				// Removal clears both the table and the labels.
				if (zoneEvent.getReason() == ZoneEvent.ZONE_REMOVED) {
					model.loadData(null);
					applyProperties(null);
				} // if
				else if (zoneEvent.getReason() == ZoneEvent.ZONE_ADDED) {
					// The node is looked up again by UID from the contact list, and the zone is
					// taken from it by the event's zone UID. If either lookup gives null, the
					// fields stay null and later events return early.
					node = (PeerNodeClient)context.getAccountManager().getContactManager().getNodeList().getNode(node.getUID());
					if (node != null) {
						
						zone = node.getExternalNode(zoneEvent.getZoneUID());
						if (zone != null) {							
							show(parentWindow, node, zone, false);
						} // if
					} // if
				} // else if
			} // if
		} // else if
	} // updateEvent()

	/**
	 * Returns true once the send task has started, not once the request is delivered. Returns
	 * false when there is no active thread, in which case refresh leaves the status and OK button
	 * unchanged.
	 */
	private boolean requestZoneProperties() {
		if (node != null) {
			PeerThread thread = node.threads.getActiveThread();
			if (thread != null) {
				final PeerThread finalThread = thread;
				BackgroundTask task = new BackgroundTask("Zone Property Request", true) {
					public void performTask() {
						// The request is message code 26 carrying the zone index as a string; it
						// is sent from a BackgroundTask so the caller does not wait on sendObject.
						finalThread.sendObject((Object) new PeerWrapper(26,
							Integer.toString(zone.getIndex()), finalThread.sendQueue));
					} // performTask()
				};
				task.start();
				return true;
			} // if
		} // if
		return false;
	} // requestZoneProperties()

	private void setStatus(String text) {
		Skin.validateThread();
		if (statusLabel != null) {
			statusLabel.setText(text);
		} // if
	} // setStatus()
	
	/**
	 * The model is loaded on the calling thread; labels and URLs are updated later via
	 * Toolbox.invokeLater. On an exception it is printed and the content is cleared.
	 */
	private synchronized void applyProperties(PeerZone props) {
		try {
			model.loadData(props);
			Toolbox.invokeLater(new PropertiesRefresher(props));
		} // try
		catch (Exception e) {
			e.printStackTrace();
			model.loadData(null);
			Toolbox.invokeLater(new PropertiesRefresher(null));
		} // catch
	} // applyProperties()

	private void buildDialog() throws Exception {		
		dialog = new SkinDialog(context.skin, this, context.getMainFrame(), "ZONE_PROPERTIES", false, null);
		statusLabel = (InstanceLabel)dialog.getSkinContentPane().findComponent("Status",InstanceLabel.class,true);
		okButton = dialog.getSkinContentPane().findComponent("ok",true);
		helpLabel = (InstanceLabel)dialog.getSkinContentPane().findComponent("ZONE_PROPERTIES.help",InstanceLabel.class,true);
		descriptionLabel = (InstanceLabel)dialog.getSkinContentPane().findComponent("ZONE_PROPERTIES.description",InstanceLabel.class,true);
		propertiesTable = (InstanceTable)dialog.getSkinContentPane().findComponent("ZONE_PROPERTIES.table",InstanceTable.class,true);
		urlLabel = (InstanceLabel)dialog.getSkinContentPane().findComponent("ZONE_PROPERTIES.url",InstanceLabel.class,true);
		qnextUrlLabel = (InstanceLabel)dialog.getSkinContentPane().findComponent("ZONE_PROPERTIES.qnurl",InstanceLabel.class,true);
		copyUrlIcon = (InstanceToolIcon)dialog.getSkinContentPane().findComponent("ZONE_PROPERTIES.copy.url",InstanceToolIcon.class,true);
		
		// Read before any PropertiesRefresher run replaces the placeholders.
		helpTemplate = helpLabel.getText();

		propertiesTable.setModel(model);       
		propertiesTable.setDefaultRenderer(JLabel.class, new LabelCellRenderer());
		// Widths come from the table size at build time; for example, 600 pixels gives 246 for the
		// server column and 198 for the client column.
		int width = propertiesTable.getSize().width;
	   	propertiesTable.getColumn(model.columnNames[model.COL_SERVER]).setPreferredWidth(width * 41 / 100);
	   	propertiesTable.getColumn(model.columnNames[model.COL_CLIENT]).setPreferredWidth(width * 33 / 100);
		// The four extra pixels equal the 2-pixel border the renderer puts above and below each
		// label.
		propertiesTable.setRowHeight(propertiesTable.getRowHeight() + 4);
	    // The description label sits two parents below its scroll pane, which always shows a
	    // vertical bar.
	    InstanceScrollPane scrollPane = (InstanceScrollPane)descriptionLabel.getParent().getParent();
	    scrollPane.setVerticalScrollBarPolicy(InstanceScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
	} // buildDialog()
	
	/**
	 * Forces isSelected and hasFocus to false so cells never show selection styling. The JLabel
	 * stored in the model is styled to match the default component and is returned in its place.
	 */
	public class LabelCellRenderer extends DefaultTableCellRenderer {
		private Color background = Color.BLACK;
		private Border border = BorderFactory.createLineBorder(background);
		
		public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
			
			Component component = super.getTableCellRendererComponent(table, value,false, false, row, column);
			// The background is compared by reference, and the border is rebuilt only when it
			// changes. The initial 1-pixel black border is replaced by a 2-pixel border in the
			// table colour the first time they differ.
			if (table.getBackground() != background) {
				background = table.getBackground();
				border = BorderFactory.createLineBorder(background,MIN_COLUMNS);
			} // if
			
			if (value instanceof JLabel) {
				
				JLabel label = (JLabel)value;
				label.setBorder(border);
				label.setFont(component.getFont());
				label.setBackground(component.getBackground());
				label.setForeground(component.getForeground());
				label.setOpaque(component.isOpaque());
				// Column 0 shows the service's contact icon, indexed by row.
				if (column == 0) {
					if (contactIcons != null) {
						label.setIcon(contactIcons[row]);
					} // if
				} // if
				return label;
			} // if
			else {
			
				// Non-label values, such as the empty string returned when no cells exist, use the
				// default rendering.
				return component;
			} // else
		} // getTableCellRendererComponent()
	} // LabelCellRenderer

	/**
	 * Builds every cell eagerly in loadData, so getValueAt only reads the cached array.
	 */
	private class ZonePropertiesModel extends AbstractTableModel {
		
		public static final int COL_SERVER = 0;
		public static final int COL_CLIENT = 1;
		public static final int COL_REMOTE = 2;		
		public static final int COL_LOCAL  = 3;		

		/**
		 * Names come from the skin string table when the model is built; their order must match
		 * the COL_ constants.
		 */
		protected String[] columnNames = {
			context.skin.findStringTableEntry("zoneProp.Server"),
			context.skin.findStringTableEntry("zoneProp.Client"),
			context.skin.findStringTableEntry("zoneProp.Remote"),			
			context.skin.findStringTableEntry("zoneProp.Local"),			
		}; // columnNames
		
		private PeerZone zoneProperties = null;
		private String[] versions = null;
		private Object cells[][] = null;
		int rowCount = 0;
				
		public ZonePropertiesModel() {
		} // ZonePropertiesModel()
		
		/**
		 * Sets zoneProperties and rowCount before the cell loop because cellValue reads both.
		 * Versions are filled first because COL_LOCAL reads them. Each local version comes from
		 * the host client found by the service's client name, falling back to the
		 * "zoneProp.Unavailable" text. Each icon comes from a created service, falling back to
		 * noServiceIcon.
		 */
		private synchronized void loadData(PeerZone props) {
			zoneProperties = props;
			if (props == null) {
				versions = null;
				cells = null;
				contactIcons = null;
				rowCount = 0;
			} // if
			else {
				rowCount = props.getServiceCount();
				versions = new String[rowCount];
				contactIcons = new Icon[rowCount];
				for (int i = 0; i < rowCount; i++) {
					PeerClient client = (PeerClient)context.getHostClients().findByIdentification(props.getService(i).getClientName());
					if (client == null) {
						versions[i] = context.skin.findStringTableEntry("zoneProp.Unavailable");
					} // if
					else {
						versions[i] = client.getVersion();
					} // else
					PeerService createdService = context.createService(props.getService(i).getServiceName());
					contactIcons[i] = (createdService != null) ? createdService.getContactIcon() : noServiceIcon;
				} // for

				// With three services, for example, this is a 3 by 4 array of JLabels.
				cells = new Object[rowCount][columnNames.length];
				for (int i = 0; i < rowCount; i++) {
					for (int j = 0; j < columnNames.length; j++) {
						cells[i][j] = cellValue(i,j);
					} // for
				} // for
			} // else
		} // loadData()
		
		/**
		 * Returns "" when there is no data, the row is out of range or the service is missing.
		 * Each column shows its value after a leading space, or the unavailable text when the
		 * value is empty. The "???" result is not reached from loadData, since columns 0 to 3 all
		 * have cases.
		 */
		private Object cellValue(int rowIndex, int columnIndex) {
			if (zoneProperties == null) {
				return "";
			} // if
			if ((rowIndex < 0) || (rowIndex >= getRowCount())) {
				return "";
			} // if
			ServiceNode serviceNode = zoneProperties.getService(rowIndex);
			if (serviceNode == null) {
				return "";
			} // if
			JLabel label = new JLabel();
			switch(columnIndex) {
				case COL_SERVER : {
					String value = (serviceNode.getClientId().length() > 0) ? serviceNode.getClientId() :
						context.skin.findStringTableEntry("zoneProp.Unavailable");
					label.setText(" " + value);
					return label;

				} // case
				case COL_CLIENT : {
					String value = (serviceNode.getSkin().length() > 0) ? serviceNode.getSkin() :
						context.skin.findStringTableEntry("zoneProp.Unavailable");
					label.setText(" " + value);
					return label;
				} // case
				case COL_REMOTE : {
					String value = (serviceNode.getClientVersion().length() > 0) ? serviceNode.getClientVersion() :
						context.skin.findStringTableEntry("zoneProp.Unavailable");
					label.setText(" " + value);
					return label;
				} // case
				case COL_LOCAL : {
					label.setText(" " + versions[rowIndex]);
					return label;
					
				} // case

			} // switch
			return "???";
		} // cellValue()
		
		public int getColumnCount() {
			return columnNames.length;
		} // getColumnCount()

	    public Class getColumnClass(int c) {
	        return JLabel.class;
	    } // getColumnClass()

		public int getRowCount() { 
			return rowCount;
		} // getRowCount()

		public String getColumnName(int column) {
			return columnNames[column];
		} // getColumnName()

		/**
		 * There is no bounds check; it relies on the table asking only for rows below getRowCount.
		 */
		public Object getValueAt(int rowIndex, int columnIndex) {
			return (cells == null) ? "" : cells[rowIndex][columnIndex];
		} // getValueAt()
	} // ZonePropertiesModel()
	
	/**
	 * Queued through Toolbox.invokeLater. The zone data is captured at construction, but node and
	 * zone are read when it runs, so it uses the dialog's latest selection.
	 */
	private class PropertiesRefresher implements Runnable {
		private PeerZone props;

		public PropertiesRefresher(PeerZone props) {
			this.props = props;
		}
		public void run() {
			String zoneName = (zone != null) ? zone.getDisplayName() : "---";
			String nodeName = (node != null) ? node.getName() : "---";
			String bufferHelp = Toolbox.replaceAll(helpTemplate, "%1", zoneName);
			bufferHelp = Toolbox.replaceAll(bufferHelp, "%2", nodeName);
			helpLabel.setText(bufferHelp);
			String licenseTemplate = context.skin.findStringTableEntry("zoneProp.open.url");
			boolean success = false;
			// The web URL appears only for supported zones and is built from the node UID and the
			// zone hash. Spaces become %20 in the link target only, so "a b" links to "a%20b" but
			// still displays "a b". The copy icon is shown only when this succeeds.
			if ((props != null) && props.isSupported()) {
				url = PeerZone.buildUrl(node.getUID(), props.getHash());
				String urlAddr = Toolbox.replaceAll(url, " ", "%20");
				urlAddr = Toolbox.replaceAll(licenseTemplate, "%1", "[a=system:browser:" + urlAddr + "]" + url + "[/a]");
				urlLabel.setText(urlAddr);
				success = true;
			} // if
			if (success == false) {
				urlLabel.setText("");
				url = "";
			} // if
			copyUrlIcon.setVisible(success);

			// The qnext URL needs only zone data, whether or not the zone is supported.
			if ((zone != null) && (props != null)) {
				qnextUrl = node.getQnextURL(zone);
				String urlAddr = Toolbox.replaceAll(qnextUrl, " ", "%20");
				urlAddr = Toolbox.replaceAll(licenseTemplate, "%1", "[a=system:browser:" + urlAddr + "]" + qnextUrl + "[/a]");
				qnextUrlLabel.setText(urlAddr);
			} // if
			else {
				qnextUrlLabel.setText("");
				qnextUrl = "";
			} // else
			String value = "";
			if ((zone != null) && (props != null)) {
				value = props.getInfo().getText();
			} // if
			// An empty or single-space description is replaced by the skin's fallback text.
			if (value.equals(" ") || (value.length() == 0)) {
				value = context.skin.findStringTableEntry("zoneProp.no.description");
			} // if
			descriptionLabel.setText(value);
			// Revalidating and clearing the selection after a reload keeps old row selections off
			// new data; resizeComponents refits the changed label text.
			propertiesTable.revalidate();
			propertiesTable.clearSelection();
			
			dialog.getSkinContentPane().resizeComponents();
			dialog.repaint();
		
		} // run()
	} // PropertiesRefresher()
} // ZonePropertiesDialog
