package qnext.client.internal;

import qnext.client.server.PeerThread;

/** 
 *  The class that generically implements the functionality to parse peer
 * data for the varying PeerThreads in the system.  This class handles the
 * protocol components of partitioning the PeerThread function, and allows
 * for multiple derivatives of the PeerThread 
 */
public interface PeerDataParser {
    public void initialize();
	public void setParent(PeerThread p);
	public String getName();
    
    public void sendPing();
    
    /**
     * Both checks take an untyped Object, so each implementation must test the runtime type itself
     * before casting the data it accepts.
     */
    public boolean isParseable(Object oData);
    public boolean parseData(Object oData);
    public void close();

    public void registerExtension(ParserExtension pe);

    // whether the parser accepts unknown (prefixed) data
    public boolean allowPrefixedData();
}
