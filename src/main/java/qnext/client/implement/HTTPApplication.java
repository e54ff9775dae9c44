package qnext.client.implement;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

import qnext.client.http.HTTPConnect;
import qnext.services.api.HTTPAPI;

/**
 * An HTTP application loaded from a plug-in jar; it is reached through the embedded HTTP server.
 */
public interface HTTPApplication {
    // Common application data access
    public String getName ( );
    public String getIdentification ( );
    public String getVersion ( );

    // This allows your class to have internal state if you like.
    public void setAPI ( HTTPAPI api );

    // Configuration data kept per account
    public void initialize ( String configurationData );
    public String getConfigurationData ( );
    public void close ( );

    // Public applications need no validation by the server
    public boolean isActive ( );
    public boolean isPublic ( );
    public boolean processValidationFailure ( HTTPConnect connect );

    // Main menu entries
    public void createMenu ( JComponent parent );
    public void actionPerformed ( ActionEvent event );
}
