package com.zalrelix.upnp;

/**
	* Gives the UPnP services of the gateway that discovery found.
	*/
public class UpnpRegistry {
    private static UpnpRegistry instance = null;

    private PortMapper portMapper = new PortMapper(UpnpDiscovery.getInstance().getGateway());


    private UpnpRegistry() {
    }			// UpnpRegistry

    public static synchronized UpnpRegistry getInstance() {
        if (instance == null) {
            instance = new UpnpRegistry();
        }		// if
        return instance;
    }			// getInstance

    public PortMapper getPortMapper() {
        return portMapper;
    }			// getPortMapper
}				// UpnpRegistry
