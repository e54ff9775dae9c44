package com.zalrelix.upnp;

/**
	* A port mapping as the gateway reports it.
	*/
public class PortMappingEntry {
    private int externalPort;
    private boolean tcp;
    private String internalClient;
    private int internalPort;
    private boolean enabled;
    private String description;


    public PortMappingEntry(int externalPort, boolean tcp, String internalClient, int internalPort, boolean enabled,
                            String description) {
        this.externalPort = externalPort;
        this.tcp = tcp;
        this.internalClient = internalClient;
        this.internalPort = internalPort;
        this.enabled = enabled;
        this.description = description;
    }			// PortMappingEntry

	/**
		* @return the address of the host the port is mapped to
		*/
    public String getInternalClient() {
        return internalClient;
    }			// getInternalClient

    public String getDescription() {
        return description;
    }			// getDescription

    public String toString() {
        return externalPort + " (" + (tcp ? "TCP" : "UDP") + ") -> " + internalClient + ":" + internalPort
                + (enabled ? "" : " disabled") + " [" + description + "]";
    }			// toString
}				// PortMappingEntry
