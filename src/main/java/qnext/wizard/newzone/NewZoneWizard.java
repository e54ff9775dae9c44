/*
 * Runs a multi-page dialog that collects a zone's name, description, tags, search flags and
 * services, then builds, lays out and saves the zone. The constructor picks the first page: a
 * confirmation that can abort, then the given service's own configuration page, the details pane,
 * or service selection. The panes share this object's state, and the current page number selects
 * which data slot getData and setData touch: slot 0 for the selected service, slot i + 1 for the
 * supporting service at list index i. performNext, performBack and showServicePage move between
 * pages, and createZone runs layoutServices, clampToLayout and addCurrentService in that order
 * over the shared layoutBounds.
 */
package qnext.wizard.newzone;

import com.zalrelix.skin.InstanceImage;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinWindow;
import com.zalrelix.skin.Wizard;
import com.zalrelix.utility.Toolbox;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

import qnext.client.dialog.AlertDialog;
import qnext.client.events.LocalZoneEvent;
import qnext.client.implement.PeerClient;
import qnext.client.implement.PeerConfiguration;
import qnext.client.implement.PeerService;
import qnext.client.server.ClientRegistry;
import qnext.client.server.QnextServer;
import qnext.client.user.Account;
import qnext.client.user.PeerZone;
import qnext.client.user.ServiceNode;
import qnext.client.zone.ZoneExtension;
import qnext.services.proxy.ConfigurationProxyCalls;
import qnext.services.proxy.ServerServiceMessenger;

/**
 * This wizard guides users through the process of creating or editing their
 * qzone documents. The selected service is rendered centrally and other
 * related items are distributed on the cardinal points of the compass.
 */
public final class NewZoneWizard extends Wizard implements CreateWizard {
  
     /**
      * Size of both data arrays: slot 0 belongs to the selected service and slots 1 to 39 to
      * supporting services, by list position plus one.
      */
     private static final int MAX_SLOTS = 40;
  
     /**
      * Side codes chosen by layoutServices for a service whose client needs a component; they are
      * only compared in a switch, so they just need to be distinct.
      */
     private static final int LAYOUT_LEFT = 0;
     private static final int LAYOUT_TOP = 1;
     private static final int LAYOUT_RIGHT = 2;
     private static final int LAYOUT_BOTTOM = 3;
  
     private QnextServer server;
     private InstanceImage headerIcon = null;
     private InstanceLabel headerLabel = null;
     private String zoneName = "";
     private String description = "";
     private String tags = "";
     /**
      * The main service, placed in the free centre area; null until it is chosen, loaded from a
      * zone or found by the constructor's service id.
      */
     private PeerService selectedService = null;
     /**
      * Both search flags start on for a new zone and are overwritten by loadFromZone when editing.
      */
     private boolean searchActive = true;
     private boolean searchContent = true;
     /**
      * Supporting services in the order they were added; addService rejects duplicates, and the
      * list position decides both the data slot and the local id (position plus one).
      */
     private final List selectedServices = Collections.synchronizedList(new ArrayList());
     /**
      * Per-page service data indexed by page number, read through getData and written through
      * setData for whichever page is current.
      */
     private String[] firstData = new String[MAX_SLOTS];
     /**
      * Parallel to firstData, holding the server data string for the same slot.
      */
     private String[] firstServerData = new String[MAX_SLOTS];
     private PeerZone zone;
     /**
      * Set when the user declines to edit a zone the wizard did not make; show then displays
      * nothing.
      */
     private boolean aborted = false;
     /**
      * 0 means the selected service's page; n > 0 means the supporting service at list index n -
      * 1.
      */
     private int currentPage = 0;
     /**
      * Free area in a 100 by 100 space; layoutServices shrinks it as side components claim edges,
      * and the selected service is finally given what is left.
      */
     private Rectangle layoutBounds = new Rectangle(0, 0, 100, 100);
     /**
      * Stays null unless createZone completes, which is how showDialog reports a cancel.
      */
     private PeerZone createdZone = null;
  
     /**
      * Initializes the dialog.
      *
      * @param server the app to display the dialog for.
      * @param skin the skin to display the dialog with.
      * @param frame the frame that hosts this dialog.
      * @param zone the zone to load from.
      * @param serviceId the service to use.
      */
     public NewZoneWizard(QnextServer server, Skin skin, JFrame frame, PeerZone zone,
          String serviceId) {
          super(skin, "CREATE_WIZARD", frame, skin.findStringTableEntry("qcast.wizard.create.title"), null,
               true);
          Skin.validateThread();
     
          this.server = server;
          this.zone = zone;
     
          // The cast is needed because the frame is positioned on screen below.
          SkinDialog s = (SkinDialog)getSkinFrame();
          // If finding the header controls fails, the exception is printed and construction
          // continues with the header fields still null.
          try {
               findControls();
          } catch (Exception e) {
               e.printStackTrace();
          }
     
          // If we are editing an existing zone, load from it.
          if (zone != null) {
               // Let user confirm we will not lose non-wizard data.
               if (!zone.isWizard()) {
                    // Declining returns with aborted set and no page prepared, so show will not
                    // display the dialog.
                    if (!confirmProceed(zone.getName())) {
                         aborted = true;
                         return;
                    }
               }
         
               // Loading happens before a page is chosen so that any configuration page shown
               // below sees the zone's stored data.
               loadFromZone();
          }
     
          // Center this on the screen.
          Dimension pref = Toolkit.getDefaultToolkit().getScreenSize();
          // Centred horizontally; vertically at one third of the spare height plus 20. For
          // example, a 1080-pixel screen and a 480-pixel dialog give y = 600 / 3 + 20 = 220.
          s.setLocation((pref.width - s.getSize().width) / 2,
               (pref.height - s.getSize().height) / 3 + 20);
     
          // If a service id was provided, use it.
          if (serviceId != null) {
               // Locate the service in the local list.
               selectedService = (PeerService)server.getHostServices().lookup(serviceId);
          
               // An id that is not among the host services falls through to service selection
               // below.
               if (selectedService != null) {
                    // Now check the service to see what page we should show.
                    PeerConfiguration c = (PeerConfiguration)server.getHostConfigurations()
                         .lookup(getSelectedService().getConfigurationIdentification());
  
  
                    // Page 0 makes getData and setData use slot 0, the selected service's data,
                    // while its configuration page is open.
                    setCurrentPage(0);
  
                    // With no configuration, or one that shows no page, the wizard skips straight
                    // to the details pane.
                    if (c == null || !c.showWizardConfiguration(this, this)) {
                         new ZoneDetailsPane(this).initialize();
                    }
                    return;
               }
          }
     
          // OK, start with service selection.
          new ServiceWizardPane(this).initialize();
     }
  
     /**
      * Gets user confirmation to proceed with the dialog.
      *
      * @param name the name of the zone that will be edited if confirmation
      * succeeds.
      *
      * @return true if the edit should proceed.
      */
     private boolean confirmProceed(String name) {
          Skin.validateThread();
     
          String[] buttons = new String[] {
               server.skin.findStringTableEntry("continue"),
               server.skin.findStringTableEntry("cancel")
          };
     
          String message = Toolbox.replaceAll(
               server.skin.findStringTableEntry("qcast.wizard.confirm.message"),
               "%1", name);
     
          // Button 0 is Continue, so only that result returns true; any other result counts as a
          // refusal.
          return AlertDialog.doAlert(server, Skin.findImage("Common.Warning"), "notify", server
               .getMainFrame(), message, server.skin.findStringTableEntry(
                    "qcast.wizard.confirm.title"), buttons, 0) == 0;
     }
  
     /**
      * Sets the title above the current page; ZoneDetailsPane calls this from its initialize.
      */
     public void setHeader(String title) {
          Skin.validateThread();
          headerLabel.setText(title);
     }
  
     public void setHeaderIcon(ImageIcon icon) {
          Skin.validateThread();
          headerIcon.setIcon(icon);
          SkinWindow.updateSizedWindow(dialogWindow, false, false);
     }
  
     /**
      * Loads data from the zone into the dialog's content.
      */
     private void loadFromZone() {
          Skin.validateThread();

          // Copy data from the zone.
          zoneName = zone.getName();
     
          description = zone.getInfo().getDescription();
          tags = zone.getInfo().getTags();
          searchActive = zone.getInfo().isSearchActive();
          searchContent = zone.getInfo().isSearchContent();
     
          // If no active service is found, slot 0 and selectedService are left unchanged; a
          // service id given to the constructor is looked up afterwards and replaces
          // selectedService.
          ServiceNode n = zone.findActiveService(getClientContext(), true);
          
          if (n != null) {
               // This lookup yields null when the service is not among the host services.
               selectedService = (PeerService)server.getHostServices().lookup(n.getName());
               
               firstData[0] = n.getData();
               firstServerData[0] = n.getServerData();
          }
          
          Object[] node = zone.getServiceArray();
          
          // Every other locally known service whose configuration marks it as supporting is added;
          // unknown services and the selected one are skipped.
          for (int i = 0; i < node.length; i++) {
               ServiceNode sn = (ServiceNode)node[i];
               PeerService ps = (PeerService)getClientContext().getHostServices()
                    .lookup(sn.getName());
               
               if (ps != null) {
                    PeerConfiguration pc = (PeerConfiguration)getClientContext()
                         .getHostConfigurations().lookup(ServerServiceMessenger.getConfigurationId(ps));
                    
                    if (pc != null && pc.isSupportingService() && ps != selectedService) {
                         // The slot index follows the service's position in the selected
                         // services list, offset by one.
                         addService(ps);
                         int slot = selectedServices.indexOf(ps) + 1;
                         // If the zone lists the same service twice, addService keeps one entry
                         // and the later node's data overwrites that slot.
                         firstData[slot] = sn.getData();
                         firstServerData[slot] = sn.getServerData();
                    }
               }
          }
     } 
  
     /**
      * Finds and saves the controls contained in the dialog.
      *
      * @throws Exception on error
      */
     private void findControls() throws Exception {
          // Both lookups search the dialog's content pane by skin component name and expected
          // class.
          headerIcon = (InstanceImage)getSkinFrame().getSkinContentPane()
               .findComponent("header.icon", InstanceImage.class);
          headerLabel = (InstanceLabel)getSkinFrame().getSkinContentPane()
               .findComponent("header", InstanceLabel.class);
     }
  
     /**
      * Cleans up wizard resources.
      */
     public void dispose() {
          Skin.validateThread();
         
          // Clearing the services and the edited zone happens before the base dispose runs.
          selectedServices.clear();
          selectedService = null;
          zone = null; 
          super.dispose(); 
     }

     /**
      * Shows the N-Zone wizard and returns the created zone, or null if it was
      * cancelled.
      * @return the new or edited zone.
      */
     public PeerZone showDialog() {
          // createdZone is read after show returns, so the result is null when the dialog was
          // aborted or left without createZone running.
          Skin.validateThread();
          show();
          return createdZone;
     }
     
     public void show() {
          Skin.validateThread();
          
          if (!aborted) {
               super.show();
               // Disposing right after the base show returns clears the selected services and the
               // edited zone after each showing; an aborted wizard is never disposed here.
               dispose();
          }
     }
  
     protected QnextServer getClientContext() {
          return server;
     }

     protected PeerZone getZone() {
          return zone;
     }

     public boolean hasZone() {
          return zone != null;
     }

     protected String getZoneName() {
          return zoneName;
     }

     protected void setZoneName(String name) {
          zoneName = name;
     }

     protected void addService(PeerService service) {
          if (!selectedServices.contains(service)) {
               selectedServices.add(service);
          }
     }

     protected boolean containsService(PeerService svcL) {
          return selectedServices.contains(svcL);
     }

     protected void removeService(PeerService svcL) {
          if (selectedServices.contains(svcL)) {
               selectedServices.remove(svcL);
          }
     }

     /**
      * Any failure, such as an index outside the list, yields null instead of an exception.
      */
     protected PeerService getService(int index) {
          try {
               return(PeerService)selectedServices.get(index);
          } catch (Exception e) {
               return null;
          }
     }

     protected int getServiceCount() {
          return selectedServices.size();
     }

     protected PeerService getSelectedService() {
          return selectedService;
     }

     protected void setSelectedService(PeerService s) {
          selectedService = s;
     }

     protected String getDescription() {
          return description;
     }

     protected void setDescription(String description_) {
          description = description_;
     }

     protected String getTags() {
          return tags;
     }

     protected void setTags(String tags_) {
          tags = tags_;
     }

     protected boolean isSearchActive() {
          return searchActive;
     }

     protected void setSearchActive(boolean searchActive_) {
          searchActive = searchActive_;
     }

     protected boolean isSearchContent() {
          return searchContent;
     }

     protected void setSearchContent(boolean searchContent_) {
          searchContent = searchContent_;
     }

     /**
      * Clears only slot 0, the selected service's data.
      */
     protected void clearFirstData() {
          firstData[0] = null;
          firstServerData[0] = null;
     }
     
     /**
      * Clears slots 1 to the end, all supporting-service data, and leaves slot 0 untouched.
      */
     protected void clearExtraData() {
          for(int i = 1; i < firstData.length; i++) {
               firstData[i] = null;  
          }
          
          for(int i = 1; i < firstServerData.length; i++) {
               firstServerData[i] = null;  
          }
        
     }
     /**
      * Utility to return a non-null value.
      */
     private String emptyIfNull(String value) {
          return value != null ? value : "";
     }

    /**
     * Reads the current page's slot; an unset slot reads as an empty string.
     */
    public String getData() {
          return emptyIfNull(firstData[currentPage]);
     }

    /**
     * Writes the current page's slot, so setCurrentPage must already point at the page being
     * edited.
     */
    public void setData(String data) {
          firstData[currentPage] = data;
     }

    public String getServerData() {
          return emptyIfNull(firstServerData[currentPage]);
     }

    public void setServerData(String data) {
          firstServerData[currentPage] = data;
     }

    /**
     * From page 0 this goes straight to the details pane. From page n it searches forward from
     * list index n, which is page n + 1, for the next service that shows a configuration page, and
     * falls back to the details pane. For example, on page 2 the search starts at index 2, page 3.
     */
    public void performNext() {
          Skin.validateThread();
          // The page switch runs in a privileged block, so the code it calls is checked against
          // this class's permissions rather than those of its callers.
          AccessController.doPrivileged(new PrivilegedAction() {
               public Object run() {
                    switch(currentPage) {
               case 0:
                    new ZoneDetailsPane(NewZoneWizard.this).initialize();
                    break;
               default:
                    if (!showServicePage(currentPage, 1)) {
                         new ZoneDetailsPane(NewZoneWizard.this).initialize();
                    }
                    break;
                    }
                    return null;
               }
          });
     }

    /**
     * Page 0 returns to service selection. From page n the search runs backward from list index n
     * - 2, the page before; from page 1 that index is -1, the loop never runs, and the details
     * pane is shown.
     */
    public void performBack() {
          Skin.validateThread();
          switch(currentPage) {
          case 0:
               new ServiceWizardPane(this).initialize();
               break;
          default:
               if (!showServicePage(currentPage - 2, -1)) {
                    new ZoneDetailsPane(this).initialize();
               }
               break;
          }
     }
  
     protected void setCurrentPage(int page) {
          currentPage = page;
     }
  
     /**
      * Show a service page.
      */
     protected boolean showServicePage(int page, int direction) {
          // Walks the list from index page in steps of direction (1 or -1) while it stays in
          // bounds. Before each attempt it sets the current page to i + 1 so the configuration
          // page reads and writes the right slot. It returns true at the first configuration that
          // shows a page; otherwise it returns false with currentPage left at the last page tried.
          for(int i = page; i < getServiceCount() && i >= 0; i += direction) {
               PeerService ps = getService(i);
               PeerConfiguration pc = (PeerConfiguration)getClientContext()
                    .getHostConfigurations().lookup(ps.getConfigurationIdentification());
            
               setCurrentPage(i + 1);
            
               if (pc != null && pc.showWizardConfiguration(this, this)) {
                    return true;
               }
          }
            
          return false;
     }

     /**
      * Builds the zone's URL from the active account id and the zone name; createZone shows it in
      * the status text.
      */
     protected String getZoneLabel() {
          return ZoneExtension.buildZoneUrl(server.getActiveAccountId(), getZoneName());
     }
  
     /**
      * Adds a node to z for each supporting service. When a service's client needs a component, it
      * picks the half of the 100 by 100 space that the service's anchor covers most and trims
      * layoutBounds so the centre area stays clear of it. Left and right nodes are collected in
      * serviceList for clampToLayout; top and bottom nodes are not.
      */
     private void layoutServices(PeerZone z, ArrayList serviceList) {
          // Layout pass to determine the main layout area.
          synchronized(selectedServices) {
               for (int i = 0; i < selectedServices.size(); i++) {
                    PeerService service = ((PeerService)selectedServices.get(i));
                    PeerClient client = (PeerClient)getClientContext().getHostClients()
                         .lookup(ServerServiceMessenger.getClientName(service));
                    PeerConfiguration config = (PeerConfiguration)getClientContext()
                         .getHostConfigurations().lookup(ServerServiceMessenger.getConfigurationId(service));
                    ServiceNode node = new ServiceNode(server, z);
                    
                    node.setName(ServerServiceMessenger.getServiceName(service));
                    node.setClientName(ServerServiceMessenger.getClientName(service));
                    node.setClientVersion(ServerServiceMessenger.getClientVersion(service));
                    // Supporting services get local ids 1 to n in list order; addCurrentService
                    // later gives the selected service n + 1.
                    node.setLocalId(i + 1);
                    // Data for list index i lives in slot i + 1, matching the page numbering.
                    node.setData(emptyIfNull(firstData[i + 1]));
                    node.setServerData(emptyIfNull(firstServerData[i + 1]));
                    
                    // The anchor here is used by the layout process. The anchor
                    // becomes obsolete after this time so we can overwrite it
                    // with broad strokes later.
                    Insets inset = ConfigurationProxyCalls.getDefaultLocation(config);
                    // The default location's insets are read as x, y, width and height rather than
                    // as margins.
                    Rectangle anchor = new Rectangle(inset.left, inset.top, inset.right,
                         inset.bottom);
                    
                    ServiceNode.clampAnchor(anchor);
                          
                    // For now, set anchor to the default location.
                    node.setAnchor(anchor);
                    node.setPeerService(server.createService(service.getIdentification()));
                    z.addService(node);
            
                    if (client.requiresComponent()) {
                         int maxSize;
                         int side = LAYOUT_TOP;
            
                         // Check top area.
                         Rectangle area = new Rectangle(0, 0, 100, 50).intersection(anchor);
            
                         int size = area.width * area.height;
            
                         maxSize = size;
            
                         // Check bottom area.
                         area = new Rectangle(0, 50, 100, 50).intersection(anchor);
            
                         size = area.width * area.height;
            
                         if (size > maxSize) { maxSize = size; side = LAYOUT_BOTTOM; }
            
                         // Check left area.
                         area = new Rectangle(0, 0, 50, 100).intersection(anchor);
                         size = area.width * area.height;
            
                         if (size > maxSize) { maxSize = size; side = LAYOUT_LEFT; }
            
                         // Check right area.
                         area = new Rectangle(50, 0, 50, 100).intersection(anchor);
                         size = area.width * area.height;
            
                         if (size > maxSize) { maxSize = size; side = LAYOUT_RIGHT; }
            
                         // We've got the best area. Now we can alter the layout area
                         // so another component won't overlap this component.
                         switch (side) {
                         case LAYOUT_LEFT:
                              // Left: the free area's left edge moves to the anchor's right edge
                              // while its right edge stays put. With the anchor above, x becomes
                              // 20 and width becomes 100 - 20 = 80.
                              int r = layoutBounds.x + layoutBounds.width;
                              layoutBounds.x = Math.max(layoutBounds.x, anchor.x + anchor.width);
                              layoutBounds.width = r - layoutBounds.x;
                              serviceList.add(node);
                              break;
                         case LAYOUT_RIGHT:
                              // Right: the free area ends where the anchor begins. For example,
                              // anchor x = 70 with bounds x = 20 and width 80 gives width min(80,
                              // 50) = 50.
                              layoutBounds.width = Math.min(layoutBounds.width, anchor.x
                                 - layoutBounds.x);
                              serviceList.add(node);
                              break;
                         case LAYOUT_TOP:
                              // Top: the free area's top edge moves down to the anchor's bottom
                              // edge while its bottom edge stays put. Anchor (0, 0, 100, 25) gives
                              // y = 25 and height = 75.
                              int b = layoutBounds.y + layoutBounds.height;
                              layoutBounds.y = Math.max(layoutBounds.y, anchor.y + anchor.height);
                              layoutBounds.height = b - layoutBounds.y;
                              // Top and bottom nodes are not added to serviceList, so
                              // clampToLayout leaves their anchors alone.
                              break;
                         case LAYOUT_BOTTOM:
                              // Bottom: the free area ends at the anchor's top edge.
                              layoutBounds.height = Math.min(layoutBounds.height, anchor.y
                                 - layoutBounds.y);
                              break;
                         }
                    }
               }
          }
     }
  
     /**
      * Trims the anchor of each left or right node to the vertical extent of the free area, so
      * side components stay clear of the rows claimed at the top and bottom.
      */
     private void clampToLayout(ArrayList list) {
          // This must run after layoutServices has finished, so that layoutBounds already reflects
          // the top and bottom claims. For bounds y = 25, height = 75 and anchor (0,0,20,100), the
          // result is y = 25, height = min(100, 100) - 25 = 75.
          for (int i = 0; i < list.size(); ++i) {
               ServiceNode n = (ServiceNode)list.get(i);
               Rectangle a = n.getAnchor();
               int bottom = a.y + a.height;
               a.y = Math.max(layoutBounds.y, a.y);
               int b = layoutBounds.y + layoutBounds.height;
               // The height is kept at 1 or more even when the anchor lies wholly outside the free
               // area.
               a.height = Math.max(Math.min(bottom, b) - a.y, 1);
               n.setAnchor(a);
          }
     }

     /**
      * Adds the selected service last, with local id one past the supporting services, its slot 0
      * data, and the remaining free area as its anchor. The selected service must have a
      * registered configuration, since its fixed size is read without a null check.
      */
     private void addCurrentService(PeerZone z) {
          // The current service is always in the middle.
          PeerService service = getSelectedService();
          PeerConfiguration config = (PeerConfiguration)getClientContext().getHostConfigurations()
               .lookup(ServerServiceMessenger.getConfigurationId(service));
          ServiceNode node = new ServiceNode(server, z);
     
          node.setName(ServerServiceMessenger.getServiceName(service));
          node.setClientName(ServerServiceMessenger.getClientName(service));
          node.setClientVersion(ServerServiceMessenger.getClientVersion(service));
          node.setLocalId(selectedServices.size() + 1);
          node.setData(emptyIfNull(firstData[0]));
          node.setServerData(emptyIfNull(firstServerData[0]));
          // By now clampToLayout has run, so layoutBounds is final; it is clamped like every other
          // anchor before use.
          ServiceNode.clampAnchor(layoutBounds);
          node.setAnchor(layoutBounds);

          Point size = config.getFixedSize();
  
          // Width and height come from the configuration's fixed size, separate from the anchor.
          node.setWidth(size.x);
          node.setHeight(size.y);
        
          node.setPeerService(server.createService(service.getIdentification()));
          z.addService(node);
     }
  
     /**
      * Gather up data and services and construct the zone.
      */
     protected void createZone() {
          Skin.validateThread();
     
          // Create the new zone and add it to the database.
          setStatus(Toolbox.replaceAll(skin.findStringTableEntry("qcast.wizard.create"), "%1",
               getZoneLabel()));
      
          // A new zone object is built even when editing; the old zone supplies its uid, hash,
          // sharing and web-share flag, and its contact is then removed.
          PeerZone z = new PeerZone(server);
      
          z.setWizard(true);
          z.setName(getZoneName());
      
          if (zone != null) {
               z.setUid(zone.getUid());
               z.setHash(zone.getHash());
               z.moveSharingFrom(zone);
               z.setWebShare(zone.isWebShare());
          
               // Get rid of the old contact.
               server.getContactList().removeContactAsync(zone, false, false, false);
          } else {
               // Generate a uid for the zone.
               z.setUid(server.getAccountManager().getActiveAccount().getZoneManager().generateUid());      
          }
          
          // Be sure the client is registered.
          ClientRegistry clients = server.connectionManager.getTreeModel();
          
          // An entry is added only when none exists for this uid, so editing a zone does not
          // register it twice.
          if (clients.findById(z.getUid()) == null) {
               clients.addClient(z.getName(), z.getUid());
          }
          
          // Copy the info object extension data.
          z.getInfo().setDescription(description);
          z.getInfo().setTags(tags);
          z.getInfo().setSearchActive(searchActive);
          z.getInfo().setSearchContent(searchContent);
      
          // Distribute services around the main layout area.
          ArrayList list = new ArrayList();
          
          // Order matters: layoutServices shrinks layoutBounds, clampToLayout reads the final
          // bounds, and addCurrentService takes what remains.
          layoutServices(z, list);
          clampToLayout(list);
          addCurrentService(z);
              
          // Save the zone. 
          server.getAccountManager().getActiveAccount().getZoneManager().saveZone(z);
          
          // The hash is refreshed after saving, and then listeners are told that a local zone was
          // added.
          z.refreshHash();
          server.peerEvents.postEvent(new LocalZoneEvent(z.getUid(), LocalZoneEvent.LOCAL_ZONE_ADDED));
        
          // Add the account which now owns this zone, to the owned hash.
          Account account = server.getAccountManager().getActiveAccount();
          (account.getPeerTree().findNode(account.getUid())).zones.addZone(z.getUid(), false);
          
          // Update the zone connections.
          server.updateZoneConnections(server.getAccountManager().getActiveAccount().getPeerTree().getRootNode(),
               z, true, false, true);
        
          server.saveConfig();

          // The zone is recorded before the dialog is hidden, so showDialog can return it.
          createdZone = z;

          super.hide();
     }
}
