/*
 * Displays the active account's contacts, groups, ban entries and zones in a Swing tree, and
 * handles the popup menus, renaming, moving, copying and removal behind them. The constructor
 * wires the renderer, editor and listeners, builds a flat model and a grouped model, and shows one
 * of them according to defaultViewMode. setTreeModel then attaches the shared GenericTreeModel and
 * requests its lock. Once the lock arrives in lockEstablished, the tree paints and the start
 * methods launch worker threads. Actions arrive either as strings through performAction or as
 * popup items that carry their target under NODE_KEY and GROUP_KEY. Changes to the peer tree go
 * through addFriend and removeNode, which post FriendEvents. The tree also sizes the banner and ad
 * containers next to the main splitter.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.ComponentTree;
import com.zalrelix.skin.FrameTree;
import com.zalrelix.skin.GenericTreeModel;
import com.zalrelix.skin.InstanceMenu;
import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceScrollPane;
import com.zalrelix.skin.InstanceSplitter;
import com.zalrelix.skin.InstanceTextPane;
import com.zalrelix.skin.InstanceTree;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinFrame;
import com.zalrelix.skin.SkinPopupMenu;
import com.zalrelix.utility.FileTools;
import com.zalrelix.utility.GIFIcon;
import com.zalrelix.utility.ImageTools;
import com.zalrelix.utility.Toolbox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.dnd.Autoscroll;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import qnext.client.dialog.AddPeerDialog;
import qnext.client.dialog.AlertDialog;
import qnext.client.events.BanEvent;
import qnext.client.events.FriendEvent;
import qnext.client.implement.PeerNodeMenu;
import qnext.client.live.JavaBrowserPanel;
import qnext.client.properties.ComponentHandler;
import qnext.client.properties.PropertyRegister;
import qnext.client.server.PeerThread;
import qnext.client.server.QnextServer;
import qnext.client.server.ServiceManager;
import qnext.client.user.Account;
import qnext.client.user.EmailContact;
import qnext.client.user.NodeEvent;
import qnext.client.user.PeerHistoryEntry;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerNodeEntry;
import qnext.client.user.PeerTree;
import qnext.client.user.PeerZone;
import qnext.client.user.ExternalPeerNode;
import qnext.client.zone.ZoneExtension;
import qnext.gui.TreeKeyListener;
import qnext.wizard.newzone.NewZoneWizard;

/**
 * Contact tree component. It receives the tree lock as a GenericTreeModel.GenericTreeLock, scrolls
 * during drag and drop through Autoscroll, and repaints when focus changes.
 */
public class ContactTree extends InstanceTree implements ComponentHandler, GenericTreeModel.GenericTreeLock, Autoscroll, FocusListener {
    /**
     * Action codes are handed to the worker threads and used as popup item control ids. They are
     * not contiguous, so compare them by value only. ACTION_RECONNECT covers both reconnect and
     * disconnect.
     */
    public static final int ACTION_NEW = 0;
    public static final int ACTION_REMOVE = 1;
    public static final int ACTION_RENAME = 2;
    public static final int ACTION_PROPERTIES = 3;
    public static final int ACTION_RECONNECT = 4;
    public static final int ACTION_BAN = 5;
    public static final int ACTION_UNBAN = 6;
    public static final int ACTION_MOVE_TO_FRIENDS = 7;
    public static final int ACTION_BAN_PROPERTIES = 8;
    public static final int ACTION_BAN_RENAME = 9;
    public static final int ACTION_RECEIVE = 10;
    public static final int ACTION_ZONE_OPEN = 11;
    public static final int ACTION_MOVE_TO_GROUP = 15;
    public static final int ACTION_COPY_TO_GROUP = 16;
    public static final int ACTION_BAN_MOVE_TO = 17;
    public static final int ACTION_EXTRA_18 = 18;
    public static final int ACTION_EXTRA_19 = 19;
    public static final int ACTION_ZONE_RENAME = 30;
    public static final int ACTION_ZONE_REMOVE = 31;
    public static final int ACTION_ZONE_EDIT = 32;
    public static final int ACTION_EXTERNAL_MESSAGE = 40;
    public static final int ACTION_EXTERNAL_NEW = 41;
    public static final int ACTION_EXTERNAL_REMOVE = 42;
    public static final int ACTION_EXTERNAL_RENAME = 43;
    public static final int ACTION_EXTERNAL_PROPERTIES = 44;
    public static final int ACTION_EXTERNAL_RECEIVE = 45;
    public static final int ACTION_EXTERNAL_MOVE_TO_FRIENDS = 46;
    public static final int ACTION_NODE_PROPERTIES = 60;
    /**
     * Client property key under which each popup item stores the object it acts on, so the action
     * handler can read the target back from the item.
     */
    public static final String NODE_KEY = "node";
    /**
     * Client property key for the target group of a Move To or Copy To item.
     */
    protected static final String GROUP_KEY = "group";
    /**
     * Index 0 holds the flat model and index 1 the grouped model, both filled by the constructor.
     * Until then the array is empty, so loops over it do nothing.
     */
    private ContactTreeModel[] models = new ContactTreeModel[0];
    /**
     * Set by setTreeModel. establishTreeLock and getTreeModel callers depend on setTreeModel
     * having run first.
     */
    private GenericTreeModel treeModel = null;
    private QnextServer client = null;
    private ContactMouseHandler eventHandler = new ContactMouseHandler(this);
    private ContactPopup contactPopup = new ContactPopup();
    private ContactTreeCellRenderer renderer;
    private ContactTreeCellEditor cellEditor;
    private ContactKeyListener keyHandler = new ContactKeyListener(this);
    /**
     * Becomes true when the lock callback arrives. Until then paintComponent draws nothing and the
     * start methods drop every action.
     */
    private boolean lockEstablished = false;
    /**
     * processPendingEvents returns immediately while this is false.
     */
    private boolean eventsEnabled = false;
    /**
     * Read once, in the constructor. "flat" in any letter case selects the flat model, and any
     * other value selects the grouped model.
     */
    public static String defaultViewMode = "group";
    /**
     * Pixel band at each edge of the visible area that triggers autoscroll: 20 at top and bottom,
     * 8 at left and right.
     */
    private static final Insets autoscrollMargin = new Insets(20, 8, 20, 8);
    private AddPeerDialog dialog = null;
    private SkinFrame skinFrame;
    private InstanceQuery bannerContainer;
    private InstanceQuery upperAdQuery;
    private InstanceQuery lowerAdQuery;
    private InstanceQuery accountQuery;
    private InstanceSplitter splitter;
    /**
     * Skin constant, default 0. layoutAds uses it as the banner's x position and width reduction
     * when one side of the splitter has zero width.
     */
    private int expandedOffset = 0;
    /**
     * Set by repaintSplitter so that layoutAds, reached through invalidate during the resize,
     * leaves the layout alone.
     */
    private boolean resizing = false;

    public ContactTree(QnextServer clientStruct, SkinFrame skinFrame, ComponentTree skinProp, FrameTree skinTree, Insets margins) {
        super(skinFrame, skinProp, skinTree, margins);
        // Takes the selection colour from the skin and falls back to the current one when the skin
        // has no entry.
        setSelectionBackground(clientStruct.skin.resolveColor("Contact.Selection", getSelectionBackground()));
        this.skinFrame = skinFrame;
        client = clientStruct;
        // These skin components must exist before loadAdBrowser and layoutAds run, because both
        // use them without null checks.
        bannerContainer = (skinFrame.getSkinContentPane().findComponent("MAIN.banner.container"));
        upperAdQuery = (skinFrame.getSkinContentPane().findComponent("MAIN.contact.upper.ad.container"));
        lowerAdQuery = (skinFrame.getSkinContentPane().findComponent("MAIN.contact.lower.ad.container"));
        accountQuery = (skinFrame.getSkinContentPane().findComponent("MAIN.banner.account"));
        splitter = (InstanceSplitter) skinFrame.getSkinContentPane().findComponent("MAIN.splitter", InstanceSplitter.class);
        // Falls back to 0 when the skin defines no such constant, which puts the banner at x 0
        // even in the collapsed layout.
        expandedOffset = clientStruct.skin.findConstantInteger("MLD.MAIN.CONTACT.SPLITTER.EXPANDED.OFFSET", 0);
        putClientProperty("JTree.lineStyle", "None");
        renderer = new ContactTreeCellRenderer(this);
        cellEditor = new ContactTreeCellEditor(this, renderer);
        disableToggleByClass(PeerNodeClient.class);
        // Single selection keeps the getSelected methods consistent, since each of them reads only
        // the one selection path.
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // The root row is hidden, so its children show as top-level rows, and setShowsRootHandles
        // gives those rows expand handles.
        setRootVisible(false);
        setShowsRootHandles(true);
        setCellRenderer(renderer);
        setCellEditor(cellEditor);
        // When editing is interrupted, for example by a selection change, JTree commits the typed
        // value instead of discarding it.
        setInvokesStopCellEditing(true);
        addMouseMotionListener(eventHandler);
        addMouseListener(eventHandler);
        addTreeSelectionListener(eventHandler);
        // The tree starts read-only. startEditingPath turns editing on just before it opens an
        // editor.
        setEditable(false);
        setConstantWidth(true);
        // install the click handler ahead of the listeners already registered
        MouseListener[] ml = getMouseListeners();
        // getMouseListeners returns an array snapshot, so this loop detaches every listener,
        // including eventHandler and any the UI installed. The loop after the TreeClickHandler
        // re-adds them in their former order.
        for (int i = 0; i < ml.length; i++)
            removeMouseListener(ml[i]);
        addMouseListener(new TreeClickHandler(this));
        for (int i = 0; i < ml.length; i++)
            addMouseListener(ml[i]);
        // Publishes the initial state, "SelectedFriend=none", because nothing is selected yet.
        // client is already set at this point, so the null guard passes.
        publishSelectionState();
        PropertyRegister.add(this, this);
        addKeyListener(new TreeKeyListener(this, keyHandler));
        // Both models are built here, each with its own root, so selectModel switches between
        // existing instances instead of rebuilding them.
        models = new ContactTreeModel[2];
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(new ContactGroupType("Root", 2));
        models[0] = new FlatModel(this, skinFrame, root);
        DefaultMutableTreeNode groupRoot = new DefaultMutableTreeNode(new ContactGroupType("Root", 2));
        models[1] = new GroupModel(this, skinFrame, groupRoot);
        if (defaultViewMode.equalsIgnoreCase("flat"))
            setModel(models[0]);
        else
            setModel(models[1]);
        addFocusListener(this);
        // The ad containers are filled only here, which means their URLs are fetched once, when
        // the tree is constructed.
        loadAdBrowser(upperAdQuery, "URLBT");
        loadAdBrowser(lowerAdQuery, "URLBB");
    }

    /**
     * Builds a text pane inside a borderless scroll pane, replaces the container's layout with a
     * BorderLayout that holds only that pane, and has a browser panel load the URL found under
     * urlKey into the pane. The browser panel is not stored after loading.
     */
    private void loadAdBrowser(InstanceQuery query, String urlKey) {
        InstanceTextPane textPane = (InstanceTextPane) client.skin.utility.createTemplateTextEdit(false, true);
        InstanceScrollPane scrollPane = client.skin.utility.wrapInScrollPane(textPane, "Default.ScrollPane.Borderless");
        scrollPane.setViewportBorder(null);
        JavaBrowserPanel browserPanel = new JavaBrowserPanel(client, client.getCommandParser(), textPane);
        query.getBaseComponent().setLayout(new BorderLayout());
        query.getBaseComponent().add(BorderLayout.CENTER, scrollPane);
        browserPanel.loadURL(client.bandwidthReporter.getUrlOrFallback(urlKey));
    }

    /**
     * Reports a width of 1 so the tree's content width never drives the width of its container,
     * while the height from the superclass is kept. Horizontal scrolling is also switched off in
     * setTreeModel.
     */
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        d.width = 1;
        return d;
    }

    /**
     * Both focus handlers repaint the tree so the rows are redrawn to match the new focus state.
     */
    public void focusGained(FocusEvent e) {
        repaint();
    }

    public void focusLost(FocusEvent e) {
        repaint();
    }

    /**
     * Runs whenever the parent is resized. It stops any cell edit and any status edit in progress,
     * then makes the contact panel editable again. Nothing happens to the panel when the account
     * panel is missing.
     */
    private void refreshAccount() {
        cancelEditing();
        AccountPanel acctPanel = client.qnextApp.getAccountPanel();
        if (acctPanel != null) {
            acctPanel.cancelStatusEdit();
            acctPanel.getContactPanel().setEditable(true);
        }
    }

    public ContactMouseHandler getEventHandler() {
        return eventHandler;
    }

    protected SkinFrame getSkinFrame() {
        return skinFrame;
    }

    /**
     * Swing shows no tooltip for null, so an empty string is turned into null as well.
     */
    public String getToolTipText(MouseEvent event) {
        String text = super.getToolTipText(event);
        if (text == null)
            return null;
        return text.length() == 0 ? null : text;
    }

    /**
     * Uses the same empty-to-null rule as the tooltip, so callers only need to check for null.
     */
    public String getNodeText(Object object) {
        String text = renderer.renderer.getNodeText(object);
        if (text == null)
            return null;
        return text.length() == 0 ? null : text;
    }

    /**
     * A left-button press that is also the platform's popup trigger counts as a popup request, not
     * a left click.
     */
    protected static boolean isLeftClick(MouseEvent event) {
        return !event.isPopupTrigger() && SwingUtilities.isLeftMouseButton(event);
    }

    /**
     * Autoscroll insets are measured from the tree's full bounds, so each one extends to the
     * visible edge plus the margin. Example: tree height 1000, view y 300 and view height 200 give
     * top 320 and bottom 1000-300-200+20=520, so the active bands are y below 320 and y above 480.
     */
    public Insets getAutoscrollInsets() {
        Rectangle viewRect = getVisibleRect();
        Dimension size = getSize();
        return new Insets(viewRect.y + autoscrollMargin.top, viewRect.x + autoscrollMargin.left, size.height - viewRect.y - viewRect.height + autoscrollMargin.bottom, size.width - viewRect.x - viewRect.width + autoscrollMargin.right);
    }

    /**
     * Uses the same bands as getAutoscrollInsets, and moves each axis one unit increment toward
     * the edge the cursor is near. A corner moves both bars in a single call. Without a
     * JScrollPane ancestor nothing scrolls.
     */
    public void autoscroll(Point location) {
        JScrollPane scrollPane = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, this);
        if (scrollPane != null) {
            JScrollBar hBar = scrollPane.getHorizontalScrollBar();
            JScrollBar vBar = scrollPane.getVerticalScrollBar();
            Rectangle viewRect = getVisibleRect();
            if (location.x <= viewRect.x + autoscrollMargin.left) {
                hBar.setValue(hBar.getValue() - hBar.getUnitIncrement(-1));
            }
            if (location.y <= viewRect.y + autoscrollMargin.top) {
                vBar.setValue(vBar.getValue() - vBar.getUnitIncrement(-1));
            }
            if (location.x >= viewRect.x + viewRect.width - autoscrollMargin.right) {
                hBar.setValue(hBar.getValue() + hBar.getUnitIncrement(1));
            }
            if (location.y >= viewRect.y + viewRect.height - autoscrollMargin.bottom) {
                vBar.setValue(vBar.getValue() + vBar.getUnitIncrement(1));
            }
        }
    }

    /**
     * Returns true for any file whose extension names an image type, even when no thumbnail could
     * be built and nothing was saved. It returns false only for other extensions.
     */
    public boolean importImageFile(File imageFile) {
        if (ImageTools.isImageFile(FileTools.getExtension(imageFile))) {
            ImageIcon smallAvatar = null;
            ImageIcon mediumAvatar = null;
            ImageIcon largeAvatar = null;
            GIFIcon animatedGif = null;
            // Reads the whole file into memory so its header can be checked for GIF before any
            // decoding.
            byte[] fileData = FileTools.readFile(imageFile.getAbsolutePath());
            if (GIFIcon.isGIF(fileData)) {
                // The GIF is decoded at the largest size, and the icon is kept only when it is
                // animated. The three stills always come from the first frame.
                GIFIcon gifIcon = new GIFIcon(fileData, 120, 96);
                if (gifIcon.isAnimated())
                    animatedGif = gifIcon;
                Image gifImage = gifIcon.getFirstFrame();
                smallAvatar = ImageTools.createThumbnail(gifImage, 30, 24);
                mediumAvatar = ImageTools.createThumbnail(gifImage, 60, 48);
                largeAvatar = ImageTools.createThumbnail(gifImage, 120, 96);
            } else {
                smallAvatar = ImageTools.createThumbnail(imageFile, 30, 24);
                mediumAvatar = ImageTools.createThumbnail(imageFile, 60, 48);
                largeAvatar = ImageTools.createThumbnail(imageFile, 120, 96);
            }
            // Stores and broadcasts only when all three sizes (30x24, 60x48, 120x96) were built.
            // The images are cached under the local user's uid and saved, and the peers are then
            // told about the new avatar.
            if (smallAvatar != null && mediumAvatar != null && largeAvatar != null) {
                PeerDescriptionCache.setImages(client.getSession().getLocalUid(), smallAvatar, mediumAvatar, largeAvatar, animatedGif);
                PeerDescriptionCache.saveAvatarImage(client);
                // invalidate also re-runs layoutAds while the tree is showing.
                invalidate();
                client.saveAccountAvatar();
                client.getSession().getActiveAccount().broadcastPeers(true);
            }
            return true;
        }
        return false;
    }

    protected QnextServer getServer() {
        return client;
    }

    /**
     * Compares exact classes, so a subclass of the current model's class does not count as the
     * same model. The switch runs later on the event thread. If no model matches modelClass,
     * nothing changes.
     */
    protected void selectModel(final Class modelClass) {
        if (getModel().getClass() == modelClass)
            return;
        Toolbox.invokeLater(new Runnable() {
            public void run() {
                for (int i = 0; i < models.length; i++) {
                    if (models[i].getClass() == modelClass) {
                        setModel(models[i]);
                        // After a switch the new model is fully refreshed, and its label is stored
                        // in the account's display options.
                        models[i].refreshAll();
                        client.getSession().getActiveAccount().displayOptions.setLabel(models[i].getLabel());
                        break;
                    }
                }
            }
        });
    }

    /**
     * Lock callback. Any edit is cancelled first, then the lock is passed to both models so the
     * hidden one also holds it, and only after that is the flag set. It is synchronized on this,
     * like setTreeModel and establishTreeLock.
     */
    public synchronized void lockEstablished(Object treeLock) {
        cancelEditing();
        for (int i = 0; i < models.length; i++)
            models[i].lockEstablished(treeLock);
        lockEstablished = true;
    }

    protected GenericTreeModel getTreeModel() {
        return treeModel;
    }

    public void updateSize() {
        // The painter is built inside the renderer, and it already asks for a new size.
        if (renderer != null)
            renderer.renderer.clearRenderers();
        super.updateSize();
    }

    public void clearShowAlways() {
        // Clears the show-always flag on every node with uid -103, the uid that createGroup and
        // createNamedGroup give new nodes. Both of those methods set the flag to true.
        ArrayList groups = client.getSession().getActiveAccount().getPeerTree().getNodesByUid(-103);
        for (int i = 0; i < groups.size(); i++) {
            PeerNode group = (PeerNode) groups.get(i);
            group.setShowAlways(false);
        }
    }

    /**
     * Asks the current tree model for the lock again, with this tree as the holder. The answer
     * arrives through lockEstablished.
     */
    public void establishTreeLock() {
        synchronized (this) {
            treeModel.establishLock(this, null);
        }
    }

    /**
     * Order matters here: the renderer refreshes against the new model, drag and drop handlers are
     * attached, the lock is requested, and then the parent scroll pane's horizontal bar is turned
     * off. The tree must already sit inside a JScrollPane when this runs.
     */
    public synchronized void setTreeModel(GenericTreeModel modelStruct) {
        treeModel = modelStruct;
        renderer.refreshRenderer();
        setDropTarget(new TreeDropTarget(client, this));
        setTransferHandler(new PeerTransferHandler(this));
        treeModel.establishLock(this, null);
        ((JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, this)).setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        if (getParent() != null) {
            // Every resize of the parent cancels edits through refreshAccount.
            getParent().addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent event) {
                    refreshAccount();
                }
            });
        }
    }

    /**
     * Keeps the ad and banner layout in step with every invalidation, but only while the tree is
     * on screen, so the skin components exist.
     */
    public void invalidate() {
        super.invalidate();
        if (isShowing())
            layoutAds();
    }

    /**
     * Resizes splitter child 1 and paints it synchronously. resizing stays true during the call so
     * invalidations triggered by the resize do not re-run layoutAds.
     */
    protected void repaintSplitter() {
        Container comp = (Container) splitter.getComponent(1);
        resizing = true;
        skinFrame.getSkinContentPane().resizeComponents(comp);
        ((JComponent) comp).paintImmediately(comp.getBounds());
        resizing = false;
    }

    /**
     * Skin bounds are string expressions. With both splitter children visible, the banner starts
     * at "0" with width "parent.width" and the upper ad is "110" wide. Example: with
     * expandedOffset 12 and child 1 at width 0, the banner gets x "12", width "parent.width-12"
     * and an upper ad width of "0".
     */
    protected void layoutAds() {
        if (!resizing) {
            int leftSize = ((Container) splitter.getComponent(1)).getWidth();
            int rightSize = ((Container) splitter.getComponent(2)).getWidth();
            bannerContainer.getComponentBounds().setX(leftSize > 0 ? "0" : Integer.toString(expandedOffset));
            bannerContainer.getComponentBounds().setWidth(leftSize == 0 || rightSize == 0 ? "parent.width-" + expandedOffset : "parent.width");
            if (leftSize > 0 && rightSize > 0) {
                upperAdQuery.getComponentBounds().setWidth("110");
            } else
                upperAdQuery.getComponentBounds().setWidth("0");
            // The account area's width is updated only when child 1 is visible. Otherwise it keeps
            // its last expression.
            if (leftSize > 0)
                accountQuery.getComponentBounds().setWidth(leftSize + "-parent.border.width");
            skinFrame.getSkinContentPane().resizeComponents(accountQuery.getBaseComponent().getParent());
        }
    }

    /**
     * Hands the zone to the displayed model's selectAccountNode. The result depends on which view
     * is shown.
     */
    public void refreshNode(final PeerZone node) {
        final ContactTreeModel model = (ContactTreeModel) getModel();
        model.selectAccountNode(node);
    }

    /**
     * Dispatches at most one event per call: the first unprocessed event of the nodes returned by
     * filterNodes, marked processed before dispatch. When every event is processed, all flags are
     * cleared and the method calls itself once. Example: a peer with e1 and e2 gets e1, then e2,
     * then the flags are cleared and e1 is dispatched again.
     */
    public void processPendingEvents() {
        if (!eventsEnabled)
            return;
        ArrayList peerNodes = client.getSession().getActiveAccount().getPeerTree().filterNodes(true, true, false, false, false, false, false);
        for (int i = 0; i < peerNodes.size(); i++) {
            PeerNodeClient peer = (PeerNodeClient) peerNodes.get(i);
            int count = peer.event.size();
            for (int ii = 0; ii < count; ii++) {
                NodeEvent event = peer.event.get(ii);
                if (event != null) {
                    if (!event.getEventProcessed()) {
                        peer.event.setProcessed(event, true);
                        client.dispatchNodeEvent(peer, event);
                        return;
                    }
                }
            }
        }
        // reset becomes true only if some event exists. That guarantees the recursive call finds
        // an unprocessed event, so the recursion stops after one level.
        boolean reset = false;
        for (int i = 0; i < peerNodes.size(); i++) {
            PeerNodeClient peer = (PeerNodeClient) peerNodes.get(i);
            int count = peer.event.size();
            for (int ii = 0; ii < count; ii++) {
                NodeEvent event = peer.event.get(ii);
                if (event != null) {
                    peer.event.setProcessed(event, false);
                    reset = true;
                }
            }
        }
        if (reset)
            processPendingEvents();
    }

    public boolean isLockEstablished() {
        return lockEstablished;
    }

    /**
     * Nothing is painted until the model lock has been established.
     */
    protected void paintComponent(Graphics g) {
        if (!lockEstablished) {
            return;
        }
        super.paintComponent(g);
    }

    /**
     * Builds the string the skin uses to switch its state. Example: an online known
     * ExternalPeerNode gives "SelectedFriend=online.external". getSelectedNode returns only
     * PeerNodeClient or ExternalPeerNode objects, so a selected zone or a plain group node gives
     * "none".
     */
    public String getSelectionState() {
        String Action = "SelectedFriend=";
        PeerNode node = getSelectedNode();
        PeerHistoryEntry ban = getSelectedBan();
        if (node == null) {
            if (ban == null)
                Action += "none";
            else
                Action += "ban";
        } else {
            if (node.isGroup())
                Action += "group";
            else {
                if (node.isOnline()) {
                    if (node.isKnownPeer())
                        Action += "online";
                    else
                        Action += "visitor";
                } else
                    Action += "offline";
            }
            if (node instanceof ExternalPeerNode)
                Action += ".external";
        }
        return Action;
    }

    /**
     * Guarded because the skin might not exist yet when this is called.
     */
    public void publishSelectionState() {
        if (client != null && client.skin != null) {
            client.skin.performStateAction(getSelectionState());
        }
    }

    /**
     * The component argument is ignored. The properties action runs on whatever is selected.
     */
    public void setContent(Component component) {
        performAction("properties");
    }

    /**
     * True only while a client, a ban entry or a zone is selected. Groups and external nodes give
     * false.
     */
    public boolean canClose(Component component) {
        if (getSelectedClient() != null)
            return true;
        if (getSelectedBan() != null)
            return true;
        if (getSelectedZone() != null)
            return true;
        return false;
    }

    /**
     * Reads every kind of selection up front, then maps the action string to a worker action.
     * Unknown strings are ignored, and before the lock is established the start methods drop the
     * action.
     */
    public void performAction(String action) {
        PeerNodeClient node = getSelectedClient();
        PeerHistoryEntry ban = getSelectedBan();
        PeerNode selNode = getSelectedNode();
        ExternalPeerNode subscriberPeer = null;
        PeerNodeEntry zone = getSelectedZone();
        if (selNode instanceof ExternalPeerNode)
            subscriberPeer = (ExternalPeerNode) selNode;
        if (action.equals("new"))
            startActionThread(null, node, ban, ACTION_NEW);
        else if (action.equals("receive"))
            startActionThread(null, node, ban, ACTION_RECEIVE);
        else if (action.equals("remove"))
            startActionThread(null, node, ban, ACTION_REMOVE);
        else if (action.equals("ban"))
            startActionThread(null, node, ban, ACTION_BAN);
        else if (action.equals("rename"))
            startActionThread(null, node, ban, ACTION_RENAME);
        else if (action.equals("reconnect"))
            startActionThread(null, node, ban, ACTION_RECONNECT);
        else if (action.equals("disconnect"))
            startActionThread(null, node, ban, ACTION_RECONNECT);
        else if (action.equals("unban"))
            startActionThread(null, node, ban, ACTION_UNBAN);
        else if (action.equals("properties")) {
            // A selected zone takes precedence: its properties open through the zone worker.
            if (zone != null)
                startZoneAction(zone, ACTION_PROPERTIES);
            else
                startActionThread(null, node, ban, ACTION_PROPERTIES);
        } else if (action.equals("event"))
            processPendingEvents();
        else if (action.equals("movetofriends")) {
            // With no ban selected, "movetofriends" sends ACTION_REMOVE, the same code the
            // non-editable Move to Friends item in createClientPopup uses.
            if (ban != null)
                startActionThread(null, node, ban, ACTION_MOVE_TO_FRIENDS);
            else
                startActionThread(null, node, ban, ACTION_REMOVE);
        } else if (action.equals("new.external"))
            startExternalAction(null, subscriberPeer, ACTION_EXTERNAL_NEW);
        else if (action.equals("remove.external"))
            startExternalAction(null, subscriberPeer, ACTION_EXTERNAL_REMOVE);
        else if (action.equals("rename.external"))
            startExternalAction(null, subscriberPeer, ACTION_EXTERNAL_RENAME);
        else if (action.equals("message.external"))
            startExternalAction(null, subscriberPeer, ACTION_EXTERNAL_MESSAGE);
        else if (action.equals("properties.external"))
            startExternalAction(null, subscriberPeer, ACTION_EXTERNAL_PROPERTIES);
        else if (action.equals("receive.external"))
            startExternalAction(null, subscriberPeer, ACTION_EXTERNAL_RECEIVE);
        else if (action.equals("movetofriends.external"))
            startExternalAction(null, subscriberPeer, ACTION_EXTERNAL_MOVE_TO_FRIENDS);
    }

    /**
     * Acts only on zone-entry rows that have a parent. The parent row's object is cast to
     * PeerNodeClient, so a zone entry must sit under a client row.
     */
    protected void onNodeMoved(DefaultMutableTreeNode node) {
        if (node == null)
            return;
        if (!(node.getUserObject() instanceof PeerNodeEntry))
            return;
        DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) node.getParent();
        if (parentNode == null)
            return;
        PeerNodeEntry entry = (PeerNodeEntry) node.getUserObject();
        PeerNodeClient parentClient = (PeerNodeClient) parentNode.getUserObject();
        client.showPeerProperties(parentClient, entry, null);
    }

    /**
     * Starts a new worker thread for each action, and does nothing before the lock is established.
     * performAction always passes null as node.
     */
    protected void startActionThread(PeerNode node, PeerNode targetNode, PeerHistoryEntry ban, int action) {
        if (isLockEstablished()) {
            ContactActionWorker thread = new ContactActionWorker(this, node, targetNode, ban, null, action);
            thread.start();
        }
    }

    protected void startZoneAction(PeerNodeEntry zone, int action) {
        if (isLockEstablished()) {
            ContactActionWorker thread = new ContactActionWorker(this, null, null, null, zone, action);
            thread.start();
        }
    }

    protected void startExternalAction(PeerNode node, ExternalPeerNode subscriberPeer, int action) {
        if (isLockEstablished()) {
            ContactMenuWorker thread = new ContactMenuWorker(this, node, subscriberPeer, action);
            thread.start();
        }
    }

    /**
     * Calls JTree's own startEditingAtPath through super, because this class overrides that method
     * to do nothing.
     */
    private void startEditingPath(final TreePath path) {
        setEditable(true);
        super.startEditingAtPath(path);
    }

    /**
     * invokeAndWait means the editor is open, with all its text selected, by the time this returns
     * to the caller.
     */
    public void editPath(final TreePath path, boolean takeFocus) {
        Toolbox.invokeAndWait(new Runnable() {
            public void run() {
                startEditingPath(path);
                ((ContactTreeCellEditor) getCellEditor()).selectAllText();
                repaint();
            }
        });
    }

    /**
     * A null path, a group named like the skin's general contacts entry, a zone and any other
     * object are not editable. Other PeerNodes and ban entries are editable.
     */
    public boolean isNodeEditable(TreePath path) {
        if (path == null)
            return false;
        Object comp = path.getLastPathComponent();
        if (comp instanceof DefaultMutableTreeNode) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) comp;
            if (node.getUserObject() instanceof PeerNode) {
                PeerNode peer = (PeerNode) node.getUserObject();
                if (peer.isGroup()) {
                    if (peer.getName().equals(client.skin.findStringTableEntry("contacts.general")))
                        return false;
                }
                return true;
            } else if (node.getUserObject() instanceof PeerHistoryEntry)
                return true;
        }
        return false;
    }

    /**
     * Blocks editing started by JTree or its UI, so editPath is the only way to open the cell
     * editor.
     */
    public void startEditingAtPath(TreePath path) {
        return;
    }

    /**
     * Runs only while the account is sorted. Each online copy of the uid gets the current time and
     * is re-sorted within the tree model.
     */
    public void refreshOnlineTimes(int uid) {
        if (client.getSession().getActiveAccount().isSorted()) {
            ArrayList nodeList = client.getSession().getActiveAccount().getPeerTree().getNodesByUid(uid);
            for (int i = 0; i < nodeList.size(); i++) {
                PeerNode node = (PeerNode) nodeList.get(i);
                if (node.isOnline()) {
                    node.setLastEventTime(System.currentTimeMillis());
                    getTreeModel().resortNode(node.getNode());
                }
            }
        }
    }

    /**
     * Depth-first search. Returns true if the node itself or any descendant is an online, known
     * peer client.
     */
    private boolean hasOnlineKnownPeer(PeerNode node) {
        int count = node.getChildCount();
        for (int i = 0; i < count; i++)
            if (hasOnlineKnownPeer(node.indexToChild(i)) == true)
                return true;
        return node.isPeerClient() && node.isOnline() && node.isKnownPeer();
    }

    /**
     * Callers proceed only when the result is 0, the index of the continue option. Any other index
     * counts as cancel.
     */
    public static int showSecurityAlert(QnextServer client, String message) {
        String[] options = new String[]{client.skin.findStringTableEntry("alert.continue"), client.skin.findStringTableEntry("alert.cancel")};
        return AlertDialog.doAlert(client, Skin.findImage("Common.Warning"), "notify", client.getMainFrame(), message, client.skin.findStringTableEntry("alert.for.security.reasons"), options, 1);
    }

    protected int showAlert(QnextServer client, String message, String title) {
        String[] options = new String[]{client.skin.findStringTableEntry("alert.continue"), client.skin.findStringTableEntry("alert.cancel")};
        return AlertDialog.doAlert(client, Skin.findImage("Common.Warning"), "notify", client.getMainFrame(), message, title, options, 1);
    }

    /**
     * Clears every cached image for the node's uid by passing nulls, saves, refreshes the row and
     * broadcasts the change to peers.
     */
    public void saveAndRefreshNode(PeerNode node) {
        if (node != null) {
            PeerDescriptionCache.setImages(node.getUID(), null, null, null, null);
            PeerDescriptionCache.saveAvatarImage(client);
            client.saveAccountAvatar();
            client.getSession().getActiveAccount().getPeerTree().getTreeModel().nodeChanged(node.getNode());
            client.getSession().getActiveAccount().broadcastPeers(true);
        }
    }

    public void removeGroup(PeerNode node, boolean savePeers, boolean showConfirm) {
        // The children are taken before any removal, so the loops below are unaffected by nodes
        // leaving the group.
        Object[] children = node.getChildren();
        // With confirmation on, the user answers a normal alert and then, if any online known peer
        // is below the group, a security alert as well.
        if (showConfirm) {
            String message = Toolbox.replaceAll(client.skin.findStringTableEntry("node.removing"), "%1", node.getName());
            if (showAlert(client, message, client.skin.findStringTableEntry("alert.remove.group")) != 0)
                return;
            if (hasOnlineKnownPeer(node)) {
                String message2 = Toolbox.replaceAll(client.skin.findStringTableEntry("node.removing"), "%1", node.getName());
                if (showSecurityAlert(client, message2) != 0)
                    return;
            }
        }
        // endUpdate runs in finally, so the server state is closed even when a removal throws.
        client.getServerState().beginUpdate();
        try {
            for (int i = 0; i < models.length; i++)
                models[i].onNewItem(node);
            // Nested groups are removed first, with no confirmation and no saved events.
            for (int i = 0; i < children.length; i++) {
                PeerNode peerNode = (PeerNode) children[i];
                if (peerNode.isGroup()) {
                    removeGroup(peerNode, false, false);
                }
            }
            // Clients are removed without an automatic reconnect. Their threads are then stopped
            // and the reconnect is started explicitly.
            for (int i = 0; i < children.length; i++) {
                PeerNode peerNode = (PeerNode) children[i];
                if (peerNode instanceof PeerNodeClient) {
                    removeNode(peerNode, savePeers, false, false);
                    peerNode.threads.stopThreads(true, true);
                    client.startReconnect(peerNode);
                }
            }
            // The group itself is removed last and, if savePeers is set, posts GROUP_REMOVED.
            removeNode(node, savePeers, false, true);
        } finally {
            client.getServerState().endUpdate();
        }
    }

    /**
     * Nodes with BLOCKDELETE set are never removed. With removeAll, every known-peer copy
     * of the uid in any group is removed, and the user is asked once, only when copies exist. No
     * FriendEvent is posted on that path. It stops at the first failure, so copies removed before
     * it stay removed.
     */
    public boolean removeContact(PeerNode node, boolean savePeers, boolean removeAll, boolean showConfirm) {
        if (node == null)
            return false;
        if ((node.getAttributes() & PeerNode.BLOCKDELETE) != 0)
            return false;
        if (removeAll) {
            // Example: a contact in two groups shows one confirmation and then both copies are
            // removed, each with startReconnect and without events. Copies that are not known
            // peers are skipped.
            ArrayList nodeList = client.getSession().getActiveAccount().getPeerTree().getNodesByUid(node.getUID());
            if (nodeList.size() > 0) {
                if (showConfirm) {
                    String message = Toolbox.replaceAll(client.skin.findStringTableEntry("node.removing"), "%1", node.getName());
                    if (showAlert(client, message, client.skin.findStringTableEntry("alert.remove.contact")) != 0)
                        return false;
                }
            }
            for (int i = 0; i < nodeList.size(); i++) {
                PeerNode peerNode = (PeerNode) nodeList.get(i);
                if (peerNode.isKnownPeer()) {
                    if (removeNode(peerNode, false, false, true) == false)
                        return false;
                }
            }
            return true;
        } else
            return removeNode(node, savePeers, true, true);
    }

    /**
     * Returns false for a null node, for a node with BLOCKDELETE set and when the user cancels.
     * Otherwise it returns true, even for a node that has no parent.
     */
    private boolean removeNode(PeerNode node, boolean savePeers, boolean showConfirm, boolean startReconnect) {
        if (node == null)
            return false;
        if ((node.getAttributes() & PeerNode.BLOCKDELETE) != 0)
            return false;
        PeerNode group = node.getParent();
        if (showConfirm) {
            String message = Toolbox.replaceAll(client.skin.findStringTableEntry("node.removing"), "%1", node.getName());
            if (showAlert(client, message, client.skin.findStringTableEntry("alert.remove.contact")) != 0)
                return false;
        }
        PeerTree tree = client.getSession().getActiveAccount().getPeerTree();
        if (group != null)
            tree.removeChild(group, node);
        if (node.isPeerClient() && startReconnect)
            client.startReconnect(node);
        // The removed notice is sent only when no copy of the uid is left, so removing one of two
        // copies sends none.
        PeerNode cachedNode = tree.findNodeByUid(node.getUID());
        if (cachedNode == null) {
            client.notifyNodeRemoved(node.getUID());
        }
        if (savePeers) {
            if (node.isGroup())
                client.peerEvents.postEvent(new FriendEvent(node.getName(), node.getUID(), FriendEvent.GROUP_REMOVED));
            else
                client.peerEvents.postEvent(new FriendEvent(node.getUID(), FriendEvent.FRIEND_REMOVED));
        }
        return true;
    }

    public boolean addFriend(PeerNode nodeGroup, String caption, int uid, boolean restart) {
        Account account = client.getSession().getActiveAccount();
        PeerTree tree = account.getPeerTree();
        // When no group is given, the group named after the skin's general contacts entry is used,
        // and failing that the friends node itself.
        if (nodeGroup == null) {
            nodeGroup = tree.getFriendsNode().findGroup(client.skin.findStringTableEntry("contacts.general"));
            if (nodeGroup == null)
                nodeGroup = account.getPeerTree().getFriendsNode();
        }
        // A uid already in the target group returns false without any change.
        if (nodeGroup.findChild(uid) != null)
            return false;
        PeerNode existingNode = tree.findNodeByUid(uid);
        // The return value is true when the uid already existed elsewhere in the tree. For a new
        // non-email uid it is refreshIP's result, and for a new email contact it is false.
        boolean refresh = existingNode != null;
        boolean isEmail = EmailContact.isEmailId(uid);
        PeerNode peerNode = null;
        if (isEmail == false)
            peerNode = tree.createNode(caption, uid, 22, true);
        else
            peerNode = tree.createNode(caption, uid, 4, true);
        peerNode.setKnownPeer(true);
        if (existingNode == null && isEmail == false)
            refresh = ((PeerNodeClient) peerNode).refreshIP(client);
        // FRIEND_ADDED is posted further down whether or not a reconnect or contact request
        // happens.
        account.getPeerTree().addChild(nodeGroup, peerNode);
        client.notifyNodeAdded(uid);
        if (isEmail == false) {
            // findNodeByUid can return an older copy of the uid. With restart set, that copy's
            // threads are stopped before the reconnect.
            PeerNode newNode = client.getSession().getActiveAccount().getPeerTree().findNodeByUid(uid);
            if (restart) {
                if (newNode != null)
                    newNode.threads.stopThreads(true, true);
                client.startReconnect(peerNode);
            } else {
                if (newNode.isKnownPeer()) {
                    PeerThread thread = newNode.threads.getMainThread();
                    if (thread != null) {
                        thread.sendContactRequest(false);
                    }
                }
            }
        }
        client.peerEvents.postEvent(new FriendEvent(peerNode.getUID(), FriendEvent.FRIEND_ADDED));
        return refresh;
    }

    /**
     * Tries the base name from the skin, then base(2), base(3) and so on among the -103 nodes.
     * Example: if G and G(2) exist, it returns G(3).
     */
    private String generateGroupName() {
        Account account = client.getSession().getActiveAccount();
        String name = client.skin.findStringTableEntry("friend.new.group");
        if (account.getPeerTree().findNodeByUidAndName(-103, name) == null)
            return name;
        int count = 2;
        while (true) {
            String newName = name + "(" + count + ")";
            if (account.getPeerTree().findNodeByUidAndName(-103, newName) == null)
                return newName;
            count++;
        }
    }

    public void createGroup() {
        Account account = client.getSession().getActiveAccount();
        PeerNode nodeGroup = account.getPeerTree().getFriendsNode();
        String name = generateGroupName();
        // Placed directly under the friends node and marked show-always, so the new group is
        // displayed even while it is empty.
        PeerNode peerNode = new PeerNode(account.getPeerTree(), name, -103, 6);
        peerNode.setShowAlways(true);
        account.getPeerTree().addChild(nodeGroup, peerNode);
        client.peerEvents.postEvent(new FriendEvent(peerNode.getName(), peerNode.getUID(), FriendEvent.GROUP_ADDED));
    }

    /**
     * Fails with false when a -103 node with that name already exists. Unlike createGroup, the new
     * group is not opened for editing on insert.
     */
    public boolean createNamedGroup(String name) {
        Account account = client.getSession().getActiveAccount();
        if (account.getPeerTree().findNodeByUidAndName(-103, name) != null)
            return false;
        PeerNode nodeGroup = account.getPeerTree().getFriendsNode();
        PeerNode peerNode = new PeerNode(account.getPeerTree(), name, -103, 6);
        peerNode.setShowAlways(true);
        peerNode.setEditOnInsert(false);
        account.getPeerTree().addChild(nodeGroup, peerNode);
        client.peerEvents.postEvent(new FriendEvent(peerNode.getName(), peerNode.getUID(), FriendEvent.GROUP_ADDED));
        return true;
    }

    /**
     * A single dialog is created on first use and reused afterwards. The method is synchronized so
     * only one dialog is ever created.
     */
    public synchronized void showDialog(PeerNode nodeLink, Window window) {
        if (dialog == null)
            dialog = new AddPeerDialog(client);
        dialog.showDialog(window);
    }

    public void banContact(PeerNodeClient contact) {
        if (contact == null)
            return;
        // The last event time is reset before any check, so it stays 0 even when the ban is
        // abandoned.
        contact.setLastEventTime(0L);
        // The ban entry must already be in the ban list, otherwise nothing else happens.
        PeerHistoryEntry entry = client.getSession().getActiveAccount().getBanList().findBan(contact.getName(), contact.getUID());
        if (entry == null)
            return;
        String message = Toolbox.replaceAll(client.skin.findStringTableEntry("node.banning"), "%1", contact.getName());
        if (showAlert(client, message, client.skin.findStringTableEntry("alert.ban.contact")) != 0)
            return;
        // After confirmation the threads stop, every copy of the contact is removed without
        // further prompts, and two events are posted: moved-to-ban and ban-added.
        contact.threads.stopThreads(true, true);
        removeContact(contact, false, true, false);
        client.peerEvents.postEvent(new FriendEvent(contact.getUID(), FriendEvent.FRIEND_MOVED_TO_BAN));
        client.peerEvents.postEvent(new BanEvent(entry, BanEvent.BAN_ADDED));
    }

    /**
     * Each getSelected method reads the last element of the single selection path and returns its
     * user object only when the type matches, otherwise null.
     */
    protected PeerNodeEntry getSelectedZone() {
        Object comp = null;
        PeerNodeEntry zone = null;
        TreePath selection = getSelectionPath();
        if (selection != null)
            comp = selection.getLastPathComponent();
        if (comp != null && comp instanceof DefaultMutableTreeNode) {
            DefaultMutableTreeNode tree = (DefaultMutableTreeNode) comp;
            if (tree.getUserObject() instanceof PeerNodeEntry)
                zone = (PeerNodeEntry) tree.getUserObject();
        }
        return zone;
    }

    public PeerNode getSelectedNode() {
        Object comp = null;
        PeerNode node = null;
        TreePath selection = getSelectionPath();
        if (selection != null)
            comp = selection.getLastPathComponent();
        if (comp != null && comp instanceof DefaultMutableTreeNode) {
            DefaultMutableTreeNode tree = (DefaultMutableTreeNode) comp;
            // Only PeerNodeClient and ExternalPeerNode objects are returned, so plain group nodes
            // give null here. getSelectedPeer(false) does return them.
            if (tree.getUserObject() instanceof PeerNodeClient)
                node = (PeerNode) tree.getUserObject();
            else if (tree.getUserObject() instanceof ExternalPeerNode)
                node = (PeerNode) tree.getUserObject();
        }
        return node;
    }

    public PeerNodeClient getSelectedClient() {
        return (PeerNodeClient) getSelectedPeer(true);
    }

    public PeerNode getSelectedPeer(boolean clientOnly) {
        Object comp = null;
        PeerNode node = null;
        TreePath selection = getSelectionPath();
        if (selection != null)
            comp = selection.getLastPathComponent();
        if (comp != null && comp instanceof DefaultMutableTreeNode) {
            DefaultMutableTreeNode tree = (DefaultMutableTreeNode) comp;
            if (tree.getUserObject() instanceof PeerNode)
                if (tree.getUserObject() instanceof PeerNodeClient || !clientOnly)
                    node = (PeerNode) tree.getUserObject();
        }
        return node;
    }

    public PeerHistoryEntry getSelectedBan() {
        Object comp = null;
        PeerHistoryEntry ban = null;
        TreePath selection = getSelectionPath();
        if (selection != null)
            comp = selection.getLastPathComponent();
        if (comp != null && comp instanceof DefaultMutableTreeNode) {
            DefaultMutableTreeNode tree = (DefaultMutableTreeNode) comp;
            if (tree.getUserObject() instanceof PeerHistoryEntry)
                ban = (PeerHistoryEntry) tree.getUserObject();
        }
        return ban;
    }

    /**
     * Records the group name on the subscriber. A known node is re-sorted into place, while an
     * unknown one is moved to friends by the subscriber's client.
     */
    protected void moveExternalToGroup(ExternalPeerNode subscriberNode, PeerNode group) {
        subscriberNode.getSubscriber().setLocalGroup(group.getName());
        if (subscriberNode.isKnownPeer()) {
            getTreeModel().resortNode(subscriberNode.getNode());
        } else
            subscriberNode.getSubscriber().getClient().moveToFriends(subscriberNode.getUID());
    }

    public void moveOrCopyNode(PeerNode node, PeerNode group, boolean copy, boolean showConfirm) {
        // A null group falls back exactly as in addFriend.
        if (group == null) {
            group = client.getSession().getActiveAccount().getPeerTree().getFriendsNode().findGroup(client.skin.findStringTableEntry("contacts.general"));
            if (group == null)
                group = client.getSession().getActiveAccount().getPeerTree().getFriendsNode();
        }
        boolean isGroup;
        // Email contacts are matched by address, all others by uid. A match already in the target
        // group ends the call with no change.
        if (node.isEmailClient())
            isGroup = group.findEmailContact(((EmailContact) node).getEmail()) != null;
        else
            isGroup = group.findChild(node.getUID()) != null;
        if (isGroup)
            return;
        if (showConfirm) {
            if (hasOnlineKnownPeer(node)) {
                String message;
                if (copy)
                    message = Toolbox.replaceAll(client.skin.findStringTableEntry("node.copy"), "%1", node.getName());
                else
                    message = Toolbox.replaceAll(client.skin.findStringTableEntry("node.move"), "%1", node.getName());
                if (showSecurityAlert(client, message) != 0)
                    return;
            }
        }
        // A node with BLOCKDELETE set is always copied, never moved, because removeNode refuses
        // such nodes. The original stays and its threads are left running.
        if ((node.getAttributes() & PeerNode.BLOCKDELETE) > 0)
            copy = true;
        client.getServerState().beginUpdate();
        try {
            // On a move the node is still in the tree, so addFriend finds its uid and returns
            // true. The original is then removed with a FRIEND_REMOVED event, its threads are
            // stopped and it reconnects. A copy leaves the original untouched.
            if (addFriend(group, node.getName(), node.getUID(), false) && !copy) {
                removeNode(node, true, false, false);
                node.threads.stopThreads(true, true);
                client.startReconnect(node);
            }
        } finally {
            client.getServerState().endUpdate();
        }
    }

    private InstanceMenu createMenu(String skinKey) {
        return client.skin.skinMenu.constructMenu(skinKey, "???");
    }

    /**
     * The control id is the action code that the handler later reads from the item.
     */
    protected InstanceMenuItem createMenuItem(JComponent parent, ActionListener clientEventHandler, String skinKey, int controlId) {
        return client.skin.skinMenu.constructMenuItem(skinKey, "???", clientEventHandler, parent, controlId);
    }

    /**
     * The popup menu for a row's user object, its items sent to the listener. Null when the
     * object has no menu.
     */
    public SkinPopupMenu buildPopupMenu(ActionListener clientEventHandler, Object component) {
        // The order of the checks decides which menu an object gets. A client is tested before
        // email and external nodes, and a group only after those.
        if (component instanceof PeerNodeClient)
            return createClientPopup(clientEventHandler, component, true);
        if (component instanceof EmailContact)
            return createEmailPopup(clientEventHandler, component, true);
        if (component instanceof ExternalPeerNode)
            return createExternalPopup(clientEventHandler, component);
        if (component instanceof PeerNode && ((PeerNode) component).isGroup())
            return createGroupPopup(clientEventHandler, component);
        if (component instanceof PeerHistoryEntry)
            return createBanPopup(clientEventHandler, component);
        if (component instanceof PeerNodeEntry)
            return createZonePopup(clientEventHandler, (PeerNodeEntry) component);
        return null;
    }

    public ContactPopup getContactPopup() {
        return contactPopup;
    }

    /**
     * The popup menu of a contact, shown where a mouse event happened.
     */
    public class ContactPopup {
        /**
         * Shows the popup menu of the contact uid, its items after those of the given menu (which
         * may be null).
         */
        public void show(SkinPopupMenu menu, int uid, MouseEvent event) {
            // The first node found for the uid decides the menu. An unknown uid adds nothing.
            PeerNode node = client.getSession().getActiveAccount().getPeerTree().findNodeByUid(uid);
            SkinPopupMenu contactMenu = (node == null) ? null : buildPopupMenu(eventHandler, node);
            if (menu == null) {
                menu = contactMenu;
            } else if (contactMenu != null) {
                // A separator is added only when the caller's menu already has items. Adding each
                // item to menu also removes it from contactMenu.
                if (menu.getComponentCount() > 0)
                    client.skin.skinMenu.addSeparator(menu);
                Component[] items = contactMenu.getComponents();
                for (int i = 0; i < items.length; i++)
                    menu.add(items[i]);
            }
            // If both menus are null, nothing is shown.
            if (menu != null)
                menu.show(event.getComponent(), event.getX(), event.getY());
        }

        public void show(int uid, MouseEvent event) {
            show(null, uid, event);
        }
    }

    /**
     * Selects and shows the first row of the contact uid in the current view.
     */
    public void selectNode(final int uid) {
        // Runs later on the event thread, so callers on other threads can use it. A uid not found
        // in the current model leaves the selection unchanged.
        Toolbox.invokeLater(new Runnable() {
            public void run() {
                ContactTreeModel model = (ContactTreeModel) getModel();
                DefaultMutableTreeNode node = model.findContactNodeByUid(model.rootNode, uid);
                if (node != null) {
                    TreePath path = new TreePath(node.getPath());
                    setSelectionPath(path);
                    scrollPathToVisible(path);
                }
            }
        });
    }

    /**
     * Opens the zone wizard over the owner window (the main window unless it is a frame): for the
     * zone given, or for a new zone when it is null.
     */
    public PeerZone newZone(PeerZone zone, Window owner) {
        // Owners that are not JFrames, such as dialogs, are replaced by the main frame as parent.
        JFrame frame = (owner instanceof JFrame) ? (JFrame) owner : client.getMainFrame();
        return new NewZoneWizard(client, client.skin, frame, zone, null).showDialog();
    }

    /**
     * A menu with one properties item, tagged with the node.
     */
    protected SkinPopupMenu createNodePopup(ActionListener clientEventHandler, Object component) {
        SkinPopupMenu menu = new SkinPopupMenu();
        client.skin.skinMenu.initializePopup(menu);
        InstanceMenuItem infoMenu = createMenuItem(menu, clientEventHandler, "Menu.PeerNode.Properties", ACTION_NODE_PROPERTIES);
        infoMenu.putClientProperty(NODE_KEY, component);
        return menu;
    }

    /**
     * Returns null for groups with BLOCKDELETE set, so callers must accept a missing menu.
     */
    protected SkinPopupMenu createGroupPopup(ActionListener clientEventHandler, Object component) {
        if ((((PeerNode) component).getAttributes() & PeerNode.BLOCKDELETE) != 0)
            return null;
        SkinPopupMenu menu = new SkinPopupMenu();
        client.skin.skinMenu.initializePopup(menu);
        InstanceMenuItem delMenu = createMenuItem(menu, clientEventHandler, "Menu.Friend.Remove.Group", ACTION_REMOVE);
        delMenu.putClientProperty(NODE_KEY, component);
        InstanceMenuItem renameMenu = createMenuItem(menu, clientEventHandler, "Menu.Friend.Rename.Group", ACTION_RENAME);
        renameMenu.putClientProperty(NODE_KEY, component);
        return menu;
    }

    /**
     * Lists only the -103 nodes directly under the friends node, so nested groups are left out.
     * Arrays.sort needs these nodes to be Comparable. Each item carries both the group and the
     * node it acts on.
     */
    private void addGroupMenuItems(InstanceMenu menu, ActionListener clientEventHandler, int controlId, Object component) {
        PeerNode root = client.getSession().getActiveAccount().getPeerTree().getFriendsNode();
        ArrayList allGroups = client.getSession().getActiveAccount().getPeerTree().getNodesByUid(-103);
        Object[] groups = allGroups.toArray();
        Arrays.sort(groups);
        for (int i = 0; i < groups.length; i++) {
            PeerNode group = (PeerNode) groups[i];
            if (group.getParent() == root) {
                InstanceMenuItem groupItem = createMenuItem(menu, clientEventHandler, "Menu.Friend.Group.Item", controlId);
                groupItem.putClientProperty(GROUP_KEY, group);
                groupItem.putClientProperty(NODE_KEY, component);
                groupItem.setText(group.getName());
            }
        }
    }

    protected SkinPopupMenu createBanPopup(ActionListener clientEventHandler, Object component) {
        PeerHistoryEntry entry = (PeerHistoryEntry) component;
        SkinPopupMenu menu = new SkinPopupMenu();
        client.skin.skinMenu.initializePopup(menu);
        InstanceMenuItem renameMenu = createMenuItem(menu, clientEventHandler, "Menu.Ban.Rename", ACTION_BAN_RENAME);
        renameMenu.putClientProperty(NODE_KEY, entry);
        client.skin.skinMenu.addSeparator(menu);
        InstanceMenuItem unbanMenu = createMenuItem(menu, clientEventHandler, "Menu.Ban.Unban", ACTION_UNBAN);
        unbanMenu.putClientProperty(NODE_KEY, entry);
        // Editable models offer a Move To submenu of groups. Otherwise a single Move to Friends
        // item is shown.
        if (((ContactTreeModel) getModel()).isEditable()) {
            InstanceMenu subMenu = createMenu("Menu.Friend.MoveTo");
            addGroupMenuItems(subMenu, clientEventHandler, ACTION_BAN_MOVE_TO, entry);
            menu.add(subMenu);
        } else {
            InstanceMenuItem addFriendMenu = createMenuItem(menu, clientEventHandler, "Menu.Ban.MoveToFriends", ACTION_MOVE_TO_FRIENDS);
            addFriendMenu.putClientProperty(NODE_KEY, entry);
        }
        client.skin.skinMenu.addSeparator(menu);
        InstanceMenuItem infoMenu = createMenuItem(menu, clientEventHandler, "Menu.Ban.Properties", ACTION_BAN_PROPERTIES);
        infoMenu.putClientProperty(NODE_KEY, entry);
        return menu;
    }

    /**
     * Returns null unless the handler is an ActionListener. bottomEmpty and topEmpty track whether
     * a section got items, so separators are added only after non-empty sections. The local user
     * gets no rename or ban entries. BLOCKDELETE hides Remove and Move but keeps Copy.
     */
    protected SkinPopupMenu createClientPopup(Object handlerObj, Object component, boolean receiveMenu) {
        if (!(handlerObj instanceof ActionListener))
            return null;
        ActionListener clientEventHandler = (ActionListener) handlerObj;
        PeerNodeClient peer = (PeerNodeClient) component;
        SkinPopupMenu menu = new SkinPopupMenu();
        client.skin.skinMenu.initializePopup(menu);
        // The Receive item appears only when the peer has queued events.
        if (receiveMenu) {
            if (peer.event.size() > 0) {
                InstanceMenuItem receiveMenuItem = createMenuItem(menu, clientEventHandler, "Menu.Friend.Receive", ACTION_RECEIVE);
                receiveMenuItem.putClientProperty(NODE_KEY, peer);
            }
        }
        createMenuItem(menu, clientEventHandler, "Menu.Friend.External.Message", ACTION_EXTERNAL_MESSAGE).putClientProperty(NODE_KEY, peer);
        client.skin.skinMenu.addSeparator(menu);
        boolean bottomEmpty = true;
        if (peer.isKnownPeer()) {
            // The games submenu is shown only for online known peers.
            if (peer.isOnline()) {
                InstanceMenu iconMenu = createMenu("Menu.Friend.Instance.Game");
                client.getIzoneRegistry().populateGames(iconMenu, peer.getUID(), "Games");
                menu.add(iconMenu);
                client.skin.skinMenu.addSeparator(menu);
            }
            if ((peer.getAttributes() & PeerNode.BLOCKDELETE) == 0) {
                InstanceMenuItem removeMenuItem = createMenuItem(menu, clientEventHandler, "Menu.Friend.Remove", ACTION_REMOVE);
                removeMenuItem.putClientProperty(NODE_KEY, peer);
                bottomEmpty = false;
            }
            if (peer.getUID() != client.getSession().getLocalUid()) {
                InstanceMenuItem renameMenuItem = createMenuItem(menu, clientEventHandler, "Menu.Friend.Rename", ACTION_RENAME);
                renameMenuItem.putClientProperty(NODE_KEY, peer);
                bottomEmpty = false;
            }
            if (((ContactTreeModel) getModel()).isEditable()) {
                if (!bottomEmpty)
                    client.skin.skinMenu.addSeparator(menu);
                InstanceMenu moveSubMenu = createMenu("Menu.Friend.MoveTo");
                InstanceMenu copySubMenu = createMenu("Menu.Friend.CopyTo");
                addGroupMenuItems(moveSubMenu, clientEventHandler, ACTION_MOVE_TO_GROUP, peer);
                addGroupMenuItems(copySubMenu, clientEventHandler, ACTION_COPY_TO_GROUP, peer);
                if ((peer.getAttributes() & PeerNode.BLOCKDELETE) == 0)
                    menu.add(moveSubMenu);
                menu.add(copySubMenu);
            }
        } else {
            // For peers that are not known, the non-editable model offers Move to Friends through
            // ACTION_REMOVE. bottomEmpty stays true there, so no extra separator is added.
            if (((ContactTreeModel) getModel()).isEditable()) {
                InstanceMenu subMenu = createMenu("Menu.Friend.MoveTo");
                addGroupMenuItems(subMenu, clientEventHandler, ACTION_MOVE_TO_GROUP, peer);
                menu.add(subMenu);
            } else {
                InstanceMenuItem addMenuItem;
                addMenuItem = createMenuItem(menu, clientEventHandler, "Menu.Friend.MoveToFriends", ACTION_REMOVE);
                addMenuItem.putClientProperty(NODE_KEY, peer);
            }
        }
        if (!bottomEmpty)
            client.skin.skinMenu.addSeparator(menu);
        boolean topEmpty = true;
        // Known peers get Reconnect and unknown ones get Disconnect, and both use the same action
        // code.
        if (peer.isOnline()) {
            topEmpty = false;
            if (peer.isKnownPeer())
                createMenuItem(menu, clientEventHandler, "Menu.Friend.Reconnect", ACTION_RECONNECT).putClientProperty(NODE_KEY, peer);
            else
                createMenuItem(menu, clientEventHandler, "Menu.Friend.Disconnect", ACTION_RECONNECT).putClientProperty(NODE_KEY, peer);
        }
        if (peer.getUID() != client.getSession().getLocalUid()) {
            topEmpty = false;
            createMenuItem(menu, clientEventHandler, "Menu.Friend.Ban", ACTION_BAN).putClientProperty(NODE_KEY, peer);
        }
        if (!topEmpty)
            client.skin.skinMenu.addSeparator(menu);
        createMenuItem(menu, clientEventHandler, "Menu.Friend.Properties", ACTION_PROPERTIES).putClientProperty(NODE_KEY, peer);
        return menu;
    }

    /**
     * Email contacts always get Remove and Rename. Move To is hidden only when BLOCKDELETE is set,
     * while Copy To always appears in editable models.
     */
    protected SkinPopupMenu createEmailPopup(Object handlerObj, Object component, boolean receiveMenu) {
        if (!(handlerObj instanceof ActionListener))
            return null;
        ActionListener clientEventHandler = (ActionListener) handlerObj;
        EmailContact peer = (EmailContact) component;
        SkinPopupMenu menu = new SkinPopupMenu();
        client.skin.skinMenu.initializePopup(menu);
        createMenuItem(menu, clientEventHandler, "Menu.Friend.External.Message", ACTION_EXTERNAL_MESSAGE).putClientProperty(NODE_KEY, peer);
        client.skin.skinMenu.addSeparator(menu);
        createMenuItem(menu, clientEventHandler, "Menu.Friend.Remove", ACTION_REMOVE).putClientProperty(NODE_KEY, peer);
        createMenuItem(menu, clientEventHandler, "Menu.Friend.Rename", ACTION_RENAME).putClientProperty(NODE_KEY, peer);
        if (((ContactTreeModel) getModel()).isEditable()) {
            client.skin.skinMenu.addSeparator(menu);
            InstanceMenu moveSubMenu = createMenu("Menu.Friend.MoveTo");
            InstanceMenu copySubMenu = createMenu("Menu.Friend.CopyTo");
            addGroupMenuItems(moveSubMenu, clientEventHandler, ACTION_MOVE_TO_GROUP, peer);
            addGroupMenuItems(copySubMenu, clientEventHandler, ACTION_COPY_TO_GROUP, peer);
            if ((peer.getAttributes() & PeerNode.BLOCKDELETE) == 0)
                menu.add(moveSubMenu);
            menu.add(copySubMenu);
        }
        client.skin.skinMenu.addSeparator(menu);
        createMenuItem(menu, clientEventHandler, "Menu.Friend.Properties", ACTION_PROPERTIES).putClientProperty(NODE_KEY, peer);
        return menu;
    }

    protected SkinPopupMenu createZonePopup(ActionListener clientEventHandler, PeerNodeEntry node) {
        SkinPopupMenu menu = new SkinPopupMenu();
        client.skin.skinMenu.initializePopup(menu);
        InstanceMenuItem joinMenu = createMenuItem(menu, clientEventHandler, "Menu.Zone.Open", ACTION_ZONE_OPEN);
        joinMenu.putClientProperty(NODE_KEY, node);
        // The edit, remove and rename items appear only when the zone belongs to the active
        // account.
        if (node.getPeerNode().getUID() == client.getActiveAccountId()) {
            client.skin.skinMenu.addSeparator(menu);
            InstanceMenuItem editMenu = createMenuItem(menu, clientEventHandler, "Menu.Zone.Edit", ACTION_ZONE_EDIT);
            editMenu.putClientProperty(NODE_KEY, node);
            InstanceMenuItem delMenu = createMenuItem(menu, clientEventHandler, "Menu.Zone.Remove", ACTION_ZONE_REMOVE);
            delMenu.putClientProperty(NODE_KEY, node);
            InstanceMenuItem renameMenu = createMenuItem(menu, clientEventHandler, "Menu.Zone.Rename", ACTION_ZONE_RENAME);
            renameMenu.putClientProperty(NODE_KEY, node);
        }
        client.skin.skinMenu.addSeparator(menu);
        InstanceMenuItem infoMenu = createMenuItem(menu, clientEventHandler, "Menu.Zone.Properties", ACTION_PROPERTIES);
        infoMenu.putClientProperty(NODE_KEY, node);
        return menu;
    }

    protected SkinPopupMenu createExternalPopup(Object handlerObj, Object component) {
        if (!(handlerObj instanceof ActionListener))
            return null;
        ActionListener clientEventHandler = (ActionListener) handlerObj;
        ExternalPeerNode node = (ExternalPeerNode) component;
        SkinPopupMenu menu = new SkinPopupMenu();
        client.skin.skinMenu.initializePopup(menu);
        if (node.event.size() > 0) {
            InstanceMenuItem receiveMenuItem = createMenuItem(menu, clientEventHandler, "Menu.Friend.Receive", ACTION_EXTERNAL_RECEIVE);
            receiveMenuItem.putClientProperty(NODE_KEY, node);
        }
        createMenuItem(menu, clientEventHandler, "Menu.Friend.External.Message", ACTION_EXTERNAL_MESSAGE).putClientProperty(NODE_KEY, node);
        client.skin.skinMenu.addSeparator(menu);
        createMenuItem(menu, clientEventHandler, "Menu.Friend.Remove", ACTION_EXTERNAL_REMOVE).putClientProperty(NODE_KEY, node);
        createMenuItem(menu, clientEventHandler, "Menu.Friend.Rename", ACTION_EXTERNAL_RENAME).putClientProperty(NODE_KEY, node);
        client.skin.skinMenu.addSeparator(menu);
        // Unknown external nodes get Move To in editable models and Move to Friends otherwise.
        // Known ones get Move To only in editable models.
        if (node.isKnownPeer() == false) {
            if (((ContactTreeModel) getModel()).isEditable()) {
                InstanceMenu subMenu = createMenu("Menu.Friend.MoveTo");
                addGroupMenuItems(subMenu, clientEventHandler, ACTION_MOVE_TO_GROUP, node);
                menu.add(subMenu);
            } else {
                InstanceMenuItem addMenuItem;
                addMenuItem = createMenuItem(menu, clientEventHandler, "Menu.Friend.MoveToFriends", ACTION_EXTERNAL_MOVE_TO_FRIENDS);
                addMenuItem.putClientProperty(NODE_KEY, node);
            }
            client.skin.skinMenu.addSeparator(menu);
        } else {
            if (((ContactTreeModel) getModel()).isEditable()) {
                InstanceMenu subMenu = createMenu("Menu.Friend.MoveTo");
                addGroupMenuItems(subMenu, clientEventHandler, ACTION_MOVE_TO_GROUP, node);
                menu.add(subMenu);
                client.skin.skinMenu.addSeparator(menu);
            }
        }
        createMenuItem(menu, clientEventHandler, "Menu.Friend.Properties", ACTION_EXTERNAL_PROPERTIES).putClientProperty(NODE_KEY, node);
        return menu;
    }

    /**
     * text must be non-null because it is trimmed. The status shown is read back from the account
     * afterwards.
     */
    public void setStatusText(String text) {
        Account account = client.getSession().getActiveAccount();
        account.setStatusMessage(text.trim());
        client.qnextApp.setStatus(account.getStatus());
    }

    /**
     * Null or blank names are ignored, and names are trimmed. An unchanged name returns early,
     * before any event is posted. ExternalPeerNode is tested before the general PeerNode branch
     * so it gets its own handling.
     */
    public void renameNode(Object node, String rename) {
        if (rename == null)
            return;
        rename = rename.trim();
        if (rename.length() > 0) {
            if (node instanceof PeerNodeEntry) {
                PeerNodeEntry zone = (PeerNodeEntry) node;
                // A zone entry is resolved to its PeerZone through its index before it is renamed.
                PeerZone peerZone = client.getSession().getActiveAccount().getZones().getZoneByUid(zone.getIndex());
                client.getContactList().renameContact(peerZone, rename);
            } else if (node instanceof PeerZone) {
                client.getContactList().renameContact((PeerZone) node, rename);
            } else if (node instanceof ExternalPeerNode) {
                ExternalPeerNode sp = (ExternalPeerNode) node;
                if (sp.getName().equals(rename))
                    return;
                sp.getSubscriber().setDisplayName(rename);
                client.notifyNodeChanged(sp);
            } else if (node instanceof PeerNode) {
                PeerNode peerNode = (PeerNode) node;
                if (peerNode.isGroup()) {
                    if (peerNode.getName().equals(rename))
                        return;
                    // A name that another group already uses is ignored silently, with no event
                    // posted.
                    if (client.getSession().getActiveAccount().getPeerTree().findNodeByUidAndName(-103, rename) == null) {
                        String oldName = peerNode.getName();
                        peerNode.setName(rename);
                        client.notifyNodeChanged(peerNode);
                        client.peerEvents.postEvent(new FriendEvent(oldName, peerNode.getName(), peerNode.getUID(), FriendEvent.GROUP_RENAMED));
                    }
                } else if (node instanceof PeerNodeClient || node instanceof EmailContact) {
                    PeerNode miniNode = peerNode;
                    if (miniNode.getName().equals(rename))
                        return;
                    // Every copy of the uid is renamed, so the same name appears in all groups.
                    ArrayList nodeList = client.getSession().getActiveAccount().getPeerTree().getNodesByUid(miniNode.getUID());
                    for (int i = 0; i < nodeList.size(); i++) {
                        PeerNode copy = (PeerNode) nodeList.get(i);
                        copy.setName(rename);
                        client.notifyNodeChanged(copy);
                    }
                    // Open zones whose id equals the contact's uid are renamed as well.
                    Object[] browsers = client.getZoneManager().getOpenZones();
                    for (int i = 0; i < browsers.length; i++) {
                        if (browsers[i] instanceof ZoneExtension) {
                            ZoneExtension ext = (ZoneExtension) browsers[i];
                            if (ext.getZoneId() == miniNode.getUID())
                                ext.renameZone(rename, false);
                        }
                    }
                    client.getPeerState().refreshState(true);
                    client.clearProperty(miniNode.getUID(), rename);
                    client.peerEvents.postEvent(new FriendEvent(miniNode.getUID(), FriendEvent.FRIEND_RENAMED));
                }
            } else if (node instanceof PeerHistoryEntry) {
                PeerHistoryEntry banNode = (PeerHistoryEntry) node;
                if (banNode.getName().equals(rename))
                    return;
                banNode.setName(rename);
                client.peerEvents.postEvent(new BanEvent(banNode.getUid(), BanEvent.BAN_RENAMED));
            }
        }
    }

    /**
     * Only type 2 is handled. It dispatches the first unprocessed event and marks it after
     * dispatch. If events exist but all are processed, the flags are cleared once and the call
     * repeats with found set. Example: with two events both processed, both are cleared and the
     * first is dispatched.
     */
    protected void processNodeEvents(PeerNode node, int type, boolean found) {
        if (type == 2) {
            boolean eventPresent = false;
            int count = node.event.size();
            for (int i = 0; i < count; i++) {
                NodeEvent event = node.event.get(i);
                if (event != null) {
                    if (!event.getEventProcessed()) {
                        client.dispatchNodeEvent(node, event);
                        node.event.setProcessed(event, true);
                        eventPresent = true;
                        break;
                    }
                }
            }
            if (count > 0 && eventPresent == false && found == false) {
                for (int i = 0; i < count; i++) {
                    NodeEvent event = node.event.get(i);
                    if (event != null) {
                        node.event.setProcessed(event, false);
                    }
                }
                processNodeEvents(node, type, true);
            }
            // A non-group node with no events instead runs the first default external node menu
            // action, if there is one.
            if (count == 0 && node.isGroup() == false) {
                ServiceManager menus = client.getExternalNodeMenus();
                for (int i = 0; i < menus.size(); i++) {
                    PeerNodeMenu menu = (PeerNodeMenu) menus.get(i);
                    if (menu.isDefault()) {
                        menu.actionPerformed(node.getUID(), "perform");
                        return;
                    }
                }
            }
        }
    }

    protected void joinZone(final PeerNodeEntry zone) {
        // The call blocks until the zone has been opened on the event thread. Nothing happens for
        // a null zone or a zone without a peer node.
        Toolbox.invokeAndWait(new Runnable() {
            public void run() {
                if (zone != null) {
                    PeerNodeClient node = zone.getPeerNode();
                    if (node != null) {
                        client.getZoneManager().openZone(node.getUID(), zone.getIndex(), zone.getDisplayName(), null);
                    }
                }
            }
        });
    }

    /**
     * Only rows whose user object is a zone entry open a zone. Any other row is ignored.
     */
    protected void openZoneNode(DefaultMutableTreeNode zoneNode) {
        if (zoneNode == null)
            return;
        if (!(zoneNode.getUserObject() instanceof PeerNodeEntry))
            return;
        joinZone((PeerNodeEntry) zoneNode.getUserObject());
    }
}
