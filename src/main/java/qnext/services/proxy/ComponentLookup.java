package qnext.services.proxy;

import java.awt.Container;
import java.util.Hashtable;

import javax.swing.JComponent;

import qnext.client.implement.LiveZonePanel;
import qnext.services.api.LiveExtensionAPI;

/**
 * Calls to a live panel, a zone included, made on the caller's thread
 * 
 */
public final class ComponentLookup {

    public static String getIdentification(LiveZonePanel panel) {
        return panel.getIdentification();
    }

    public static String getPanelName(LiveZonePanel panel) {
        return panel.getName();
    }

    public static String getTitle(LiveZonePanel panel) {
        return panel.getTitle();
    }

    public static String getUrl(LiveZonePanel panel) {
        return panel.getURL();
    }

    public static boolean isSearchEnabled(LiveZonePanel panel) {
        return panel.getSearchEnabled();
    }

    public static boolean isVoiceEnabled(LiveZonePanel panel) {
        return panel.getVoiceChat();
    }

    /**
     * Create call to initialize the panel API
     * @param panel The panel to be called
     * @param api The assigned live extension API
     */
    public static void setAPI(LiveZonePanel panel, LiveExtensionAPI api) {
        panel.setAPI(api);
    }

    /**
     * Get the component that shows the panel, as held in the tabs of the live window
     * @param panel The panel to be called
     * @return The panel component
     */
    public static JComponent getComponent(LiveZonePanel panel) {
        return panel.getZonePanel();
    }

    public static JComponent getZoneComponent(LiveZonePanel zone) {
        return zone.getZonePanel();
    }

    public static JComponent findComponent(LiveZonePanel zone) {
        return zone.getZonePanel();
    }

    /**
     * Get the container that holds the client panels of a zone
     * @param zone The zone to be called
     * @return The zone's container
     */
    public static Container getContainer(LiveZonePanel zone) {
        return zone.getZonePanel();
    }

    /**
     * Create call to initialize the panel
     * @param panel The panel to be called
     * @param initial True when the panel is created, false when it is initialized again
     * @param params Session data, or null
     */
    public static void initializePanel(LiveZonePanel panel, boolean initial, Hashtable params) {
        panel.initialize(initial, params);
    }

    public static void disposePanel(LiveZonePanel panel) {
        panel.close();
    }

    /**
     * Tell the panel it was selected or deselected in the live window
     * @param panel The panel to be called
     * @param active True when it was selected
     */
    public static void setPanelActive(LiveZonePanel panel, boolean active) {
        panel.sendActivateMessage(active);
    }

    /**
     * Pass search criteria to the panel
     * @param panel The panel to be called
     * @param criteria The search criteria
     */
    public static void search(LiveZonePanel panel, Hashtable criteria) {
        panel.setNewSearchCriteria(criteria);
    }

    /**
     * Pass the parameters a panel shown again was opened with, if any
     * @param panel The panel to be called
     * @param params The parameters, or null
     */
    public static void showPanel(LiveZonePanel panel, Hashtable params) {
        if (params != null) {
            panel.setNewSearchCriteria(params);
        }
    }

    /**
     * Let the panel add its entries to a menu
     * @param panel The panel to be called
     * @param menu The menu
     */
    public static void addLiveZoneMenu(LiveZonePanel panel, JComponent menu) {
        panel.createMenu(menu);
    }
}
