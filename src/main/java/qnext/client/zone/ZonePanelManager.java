package qnext.client.zone;

import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import qnext.client.implement.LiveZonePanel;
import qnext.client.server.QnextServer;
import qnext.client.user.PeerZone;
import qnext.services.proxy.ComponentLookup;

/**
 * stateChanged treats the settings model's selected index as an index into panels, so both must
 * keep the same order.
 */
public class ZonePanelManager implements ChangeListener {
   private QnextServer context = null;
   private final List panels =
         Collections.synchronizedList(new ArrayList());
   private LiveZonePanel selectedPanel = null;
   public ZonePanelManager(QnextServer main) {
      this.context = main;
   }
   public QnextServer getContext() {
      return context;
   }
   public int getPanelCount() {
      return panels.size();
   }
   public void closeAll() {
      while (panels.size() > 0) {
         removePanel(getPanel(0),true);
      }
   }
   /**
    * Returns null for an index that is out of range.
    */
   public LiveZonePanel getPanel(int index) {
      try {
         return (LiveZonePanel) panels.get(index);
      }
      catch (Exception _ex) {
         return null;
      }
   }
   public Object[] toArray() {
      try {
         return panels.toArray();
      }
      catch (Exception _ex) {
         return null;
      }
   }
   /**
    * Iterating a synchronized list needs its lock held. Matches are copied out, so the returned
    * array does not change afterwards.
    */
   public LiveZonePanel[] getPanelsByName(String name) {
      ArrayList items = new ArrayList();
      synchronized (panels) {
         for (int i = 0; i < panels.size(); i++) {
            LiveZonePanel panel = (LiveZonePanel) panels.get(i);
            if (ComponentLookup.getPanelName(panel).equals(name)) {
               items.add(panel);
            }
         }
      }
      LiveZonePanel[] ret = new LiveZonePanel[items.size()];
      for (int i = 0; i < items.size(); i++) {
         ret[i] = (LiveZonePanel) items.get(i);
      }
      return ret;
   }
   /**
    * Returns the first ZoneExtension for this client and zone, or null. Other panel types are
    * skipped.
    */
   public ZoneExtension findPanel(int client, int zoneId) {
      synchronized (panels) {
         for (int i = 0; i < panels.size(); i++) {
            LiveZonePanel panel = (LiveZonePanel) panels.get(i);
            if (panel instanceof ZoneExtension) {
               ZoneExtension ext = (ZoneExtension) panel;
               if (ext.zoneId == client && ext.nodeId == zoneId) {
                  return ext;
               }
            }
         }
      }
      return null;
   }

   private void expandSelectedPanel() {
      Toolbox.invokeAndWait(new Runnable() {
         public void run() {
            if (getContext().qnextApp.isCollapsed()) {
               getContext().qnextApp.toggleCollapse();
            }
         }
      });
   }


   /**
    * The panel is listed before its init thread starts, so findPanel can see it during
    * initialization. A null panel only causes an expand.
    */
   public synchronized void addPanel(LiveZonePanel panel,
                                     Hashtable init,
                                     boolean expand) {
      if (expand) {
         expandSelectedPanel();
      }
      if (panel != null) {
         panels.add(panel);
         new ZoneInitThread(panel, true, init).start();
      }
   }

   /**
    * Reuses an existing panel. A failed panel is reinitialized with initial set to false, and a
    * healthy one is selected only if the settings model holds its component.
    */
   public synchronized void openPanel(final int clientIndex,
                                      int zoneId,
                                      final String activeZone,
                                      final Hashtable params) {
      Skin.validateThread();
      expandSelectedPanel();
      ZoneExtension panel = findPanel(clientIndex, zoneId);
      if (panel != null) {
         if (panel.hasFailed()) {
            // (re)try panel initialization
            new ZoneInitThread(panel, false, params).start();
         }
         else {
            if (getContext().getSettingsModel().indexOfComponent(ComponentLookup.getComponent(panel)) >=
                0) {
               getContext().getSettingsModel().setSelectedComponent(ComponentLookup.getComponent(panel));
               ComponentLookup.showPanel(panel, params);
            }
         }
      }
      else {
         panel = new ZoneExtension(this, clientIndex, zoneId, activeZone);
         panels.add(panel);
         new ZoneInitThread(panel, true, params).start();
      }
   }

   /**
    * Returns at once. The panel opens later, from ZoneAwaiter, once the zone is known.
    */
   public synchronized void openWhenReady(int clientIndex,
                                          int zoneId,
                                          String activeZone,
                                          Hashtable params) {
      new ZoneAwaiter(getContext(),
                      clientIndex,
                      zoneId,
                      activeZone,
                      params).start();
   }

   /**
    * Only a panel of the active account whose zone is archived triggers a contact-list update, and
    * that update runs on the event thread.
    */
   private void refreshPanel(final LiveZonePanel panel) {
      if (panel instanceof ZoneExtension) {
         ZoneExtension ext = (ZoneExtension) panel;
         if (ext.getZoneId() == getContext().getActiveAccountId()) {
            final PeerZone zone = getContext().getAccountManager()
                  .getCurrentItem().getZones()
                  .findZoneByName(ext.getZoneData().getName());
            if (zone != null) {
               if (zone.isArchived()) {
                  Toolbox.invokeLater(
                        new Runnable() {
                           public void run() {
                              getContext().getContactList().removeContactAsync(zone,
                                    false, true, true);
                           }
                        }
                        );
               }
            }
         }
      }
   }


   /**
    * The panel is disposed even if it was not listed. The return value tells whether it was
    * listed, and any exception yields false.
    */
   public boolean removePanel(LiveZonePanel panel, boolean silent) {
      try {
         boolean ret = panels.remove(panel);
         ComponentLookup.disposePanel(panel);
         if (!silent) {
            refreshPanel(panel);
         }
         return ret;
      }
      catch (Exception _ex) {
         return false;
      }
   }

   /**
    * Runs panel initialization off the caller's thread.
    */
   private class ZoneInitThread extends Thread {
      private LiveZonePanel panel;
      private boolean initial = true;
      private Hashtable params;
      public ZoneInitThread(LiveZonePanel panel,
                            boolean initial,
                            Hashtable params) {
         this.setName("Zone initializer worker thread");
         this.panel = panel;
         this.initial = initial;
         this.params = params;
      }
      public void run() {
         ComponentLookup.initializePanel(panel, initial, params);
      }
   }

   /**
    * The previous panel is deactivated before the new one is activated. An out-of-range index
    * means no panel is selected.
    */
   public void stateChanged(ChangeEvent e) {
      LiveZonePanel selected = null;
      int index = getContext().getSettingsModel().getSelectedIndex();
      if (index < panels.size() && index >= 0) {
         selected = (LiveZonePanel) panels.get(index);
      }
      if (selectedPanel != selected) {
         if (selectedPanel != null) {
            ComponentLookup.setPanelActive(selectedPanel, false);
         }
         if (selected != null) {
            ComponentLookup.setPanelActive(selected, true);
         }
         selectedPanel = selected;
      }
   }

   // The names callers use for the members above.
   public void openZone(int clientIndex, int zoneId, String activeZone, Hashtable params) { openPanel(clientIndex, zoneId, activeZone, params); }
   public boolean closeZone(LiveZonePanel panel, boolean silent) { return removePanel(panel, silent); }
   public boolean closeInstance(LiveZonePanel panel, boolean silent) { return removePanel(panel, silent); }
   public void createInstance(LiveZonePanel panel, Hashtable init, boolean expand) { addPanel(panel, init, expand); }
   public LiveZonePanel[] getInstances(String name) { return getPanelsByName(name); }
   public Object[] getOpenZones() { return toArray(); }
   public int getZoneCount() { return getPanelCount(); }
   public LiveZonePanel getZonePanel(int index) { return getPanel(index); }
}
