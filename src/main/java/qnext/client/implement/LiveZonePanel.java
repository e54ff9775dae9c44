package qnext.client.implement;

import java.util.Hashtable;

import javax.swing.JComponent;

import qnext.services.api.LiveExtensionAPI;

/**
 * A panel shown in a live zone; the zone extension and plug-in live extensions implement it.
 */
public interface LiveZonePanel {
    // Common extension data access
    public String getName ( );
    public String getTitle ( );
    public String getIdentification ( );
    public String getVersion ( );
    public String getURL ( );

    // This allows your class to have internal state if you like.
    public void setAPI ( LiveExtensionAPI api );

    // createType true = startup mode (sessionData holds the old session), false = new session
    public void initialize ( boolean createType, Hashtable sessionData );
    public void close ( );
    public void serverInitialized ( );

    public boolean getVoiceChat ( );
    public boolean getSearchEnabled ( );
    public void setNewSearchCriteria ( Hashtable searchCriteria );
    public void sendActivateMessage ( boolean context );
    public JComponent getZonePanel ( );
    public void createMenu ( JComponent parent );
}
