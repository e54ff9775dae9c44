package qnext.services.proxy;

import java.awt.Insets;
import java.awt.Point;

import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.implement.PeerConfiguration;
import qnext.services.api.ConfigurationAPI;

/**
 * Proxy calls to a configuration within a peer space
 * 
 */
public class ConfigurationProxyCalls {

    /**
     * Times in milliseconds: 20000 is 20 seconds and 10000 is 10 seconds.
     */
    private static final int CONFIG_LONG_TIMEOUT = 20000;
    private static final int CONFIG_INIT_TIMEOUT = 20000; // 20 seconds
    private static final int CONFIG_SHORT_TIMEOUT = 10000; // 10 seconds

    /**
     * Create call to get node
     * @param configuration The configuration to be called
     * @return The tree node
     */
    public static DefaultMutableTreeNode getTreeNode(PeerConfiguration configuration) {
        // Every call in this class goes straight to the configuration on the caller's thread, with
        // no worker thread and no timeout. A call that blocks holds up the caller, and a null
        // configuration throws NullPointerException.
        return configuration.getNode();
    }

    /**
     * Create call to get configuration human readable name string
     * @param configuration The configuration to be called
     * @return Human readable name string
     */
    public static String getConfigurationString(PeerConfiguration configuration) {
        return configuration.toString();
    }

    /**
     * Create call to get configuration human readable name string
     * @param configuration The configuration to be called
     * @return Human readable name string
     */
    public static String getName(PeerConfiguration configuration) {
        return configuration.getName();
    }

    /**
         * Create call to get peer configuration identification string
     * @param configuration The configuration to be called
         * @return Unique configuration identification string
     */
    public static String getIdentification(PeerConfiguration configuration) {
        return configuration.getIdentification();
    }

    /**
     * Create call to get version string
     * @param configuration The configuration to be called
     * @return The configuration version
     */
    public static String getVersion(PeerConfiguration configuration) {
        return configuration.getVersion();
    }

    /**
     * Create call to initialize the configuration API
     * @param configuration The configuration to be called
     * @param api The assigned configuration API
     */
    public static void setAPI(PeerConfiguration configuration, ConfigurationAPI api) {
        configuration.setAPI(api);
    }

    /**
     * Create call to get the configuration API
     * @param configuration The configuration to be called
     * @return The assigned configuration API
     */
    public static ConfigurationAPI getAPI(PeerConfiguration configuration) {
        return configuration.getAPI();
    }

    /**
     * Get the fixed size of the component
     * @param configuration The configuration to be called
     * @return The fixed component size or null if not fixed size
     */
    public static Point getFixedSize(PeerConfiguration configuration) {
        // Null means the component has no fixed size, so callers must check before using it.
        return configuration.getFixedSize();
    }

    /**
     * Get the default display location
     * @param configuration The configuration to be called
     * @return The default location or null if no default specified
     */
    public static Insets getDefaultLocation(PeerConfiguration configuration) {
	// Null means no default location was specified.
	return configuration.getDefaultLocation();
    }

    /**
     * Find out whether configuration requires a visual component in order to operate
     * @param configuration The configuration to be called
     * @return True if requires a visual component
     */
    public static boolean requiresComponent(PeerConfiguration configuration) {
        return configuration.requiresComponent();
    }

    /**
     * Find out whether configuration should be an exclusive configuration
     * @param configuration The configuration to be called
     * @return True if should be exclusive configuration
     */
    public static boolean isExclusive(PeerConfiguration configuration) {
        return configuration.isExclusive();
    }

    /**
     * Indicate whether configuration represents a main service, such as a search service
     * @param configuration The configuration to be called
     * @return True if a main service
     */
    public static boolean isMainService(PeerConfiguration configuration) {
	return configuration.isMainService();
    }

    /**
     * Indicate whether configuration represents a supporting service, such as user tracker
     * @param configuration The configuration to be called
     * @return True if a support service
     */
    public static boolean isSupportingService(PeerConfiguration configuration) {
        return configuration.isSupportingService();
    }
}
