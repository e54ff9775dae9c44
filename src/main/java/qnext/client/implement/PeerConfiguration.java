package qnext.client.implement;

import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.Wizard;

import java.awt.Insets;
import java.awt.Point;

import javax.swing.tree.DefaultMutableTreeNode;

import qnext.services.api.ConfigurationAPI;
import qnext.wizard.newzone.CreateWizard;

/**
 * Describes a configurable service to the creation wizard, and the instance and content-share
 * hooks it takes part in.
 */
public interface PeerConfiguration {
    // Peer Service identification constants
    public static final int SERVER_INDEX = 0;
    /**
     * Index values that tell the server side of a peer service from the client side.
     */
    public static final int CLIENT_INDEX = 1;

    // Common service data access
    public DefaultMutableTreeNode getNode();
    /**
     * Redeclared so every implementation supplies its own display text.
     */
    public String toString ( );
    public String getName ( );

    // These are mandatory
    public String getIdentification ( );
    public String getVersion ( );

    // This allows your configuration object to have internal state if you like.
    public void setAPI ( ConfigurationAPI applicationToUse );
    /**
     * Counterpart of setAPI.
     */
    public ConfigurationAPI getAPI ( );

    // Get a fixed screen size for the configuration
    public Point getFixedSize ();

    // Preferred location for new instances
    public Insets getDefaultLocation ( );

    // Returns true if this configurable service only works with APIs.
    public boolean requiresComponent ( );

    // True if only single instance can exist on the user computer
    public boolean isExclusive ( );

    // Configuration shown inside the creation wizard
    public boolean showWizardConfiguration ( Wizard wizard, CreateWizard createWizard );

    // If this service can be deployed as an instance
    public boolean isInstancedService ( );

    // True if this is a main content service.
    public boolean isMainService ( );

    // True if this is a supporting service.
    public boolean isSupportingService ( );

    // If this service can be deployed as an content driven instance instance
    public boolean isInstancedContentService ( );

    // Category under which this service exists
    public String getInstancedCategory();

    // Called when the instance gets created.
    public void initializeContentShare ( InstancePanel component );

    // Called when the instance is shutdown.
    public void closeContentShare ( boolean exitCode );

    // Returns any data that came specified for this content.
    public String [] getContentShareData ( );

    // Returns the most appropriate tooltip for the taskbar.
    public String getContentTooltip ( );

    // Data used to show descriptions when services are selected
    public String getShortDescription ( );
    /**
     * Shown when the service is selected, alongside getShortDescription.
     */
    public String getLongDescription ( );

}
