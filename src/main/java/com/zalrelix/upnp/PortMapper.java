package com.zalrelix.upnp;

/**
	* The port mappings of the gateway that discovery found.
	*/
public class PortMapper {
    private InternetGatewayDevice gateway;


    public PortMapper(InternetGatewayDevice gateway) {
        this.gateway = gateway;
    }			// PortMapper

	/**
		* @return the mapping of the external port, or null when there is none (or no gateway)
		*/
    public PortMappingEntry getMapping(int port, boolean tcp) {
        return gateway.getPortMapping(port, tcp);
    }			// getMapping

    public boolean removeMapping(int port, boolean tcp) {
        return gateway.deletePortMapping(port, tcp);
    }			// removeMapping
}				// PortMapper
