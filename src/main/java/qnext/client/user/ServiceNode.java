package qnext.client.user;

import com.zalrelix.sax.Utility;
import com.zalrelix.utility.Toolbox;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import qnext.client.implement.HTTPService;
import qnext.client.implement.PeerService;
import qnext.client.server.PeerThread;
import qnext.client.server.QnextServer;
import qnext.client.zone.PeerLinkParser;
import qnext.services.api.BroadcastNode;
import qnext.services.api.ServiceAPI;
import qnext.services.proxy.ServerServiceMessenger;

/**
 * A service of a peer zone, with its layout, data and subscribed threads.
 */
public class ServiceNode implements PeerThread.ShutdownListener {
	/**
	 * Default size of the service: 100x100.
	 */
	public static final int DEFAULT_SIZE = 100;

	/**
	 * Holds the name of this service.
	 */
	private String name = "";
	/**
	 * Holds the width of the service. Default: 0.
	 */
	private int width = 0;
	/**
	 * Holds the height of the service. Default: 0.
	 */
	private int height = 0;
	/**
	 * Holds the top of the service. Default: 0.
	 */
	private int top = 0;
	/**
	 * Holds the left of the service. Default: 0.
	 */
	private int left = 0;
	/**
	 * Holds the current anchor rectangle for the current service.
	 * Default: (0,0,100,100).
	 */
	private Rectangle anchor = new Rectangle( 0, 0, DEFAULT_SIZE, DEFAULT_SIZE );
	/**
	 * Holds the current serialized client data of the
	 * current service.
	 */
	private String data = "";
	/**
	 * Holds the current serialized server data for the
	 * current service.
	 */
	private String serverData = "";

	/**
	 * Holds the client name of the current service.
	 */
	private String clientName = "";
	/**
	 * Holds the client version of the current service.
	 */
	private String clientVersion = "";
	/**
	 * Holds the pointer to the current service provider.
	 */
	private PeerService peerService = null;
	/**
	 * Holds the current skin for the current service.
	 */
	private String skin = "";
	/**
	 * Holds the supplied client ID, if any. Default: "".
	 */
	private String clientId = "";
	/**
	 * Holds the locally unique ID for this service. When saving,
	 * the node is written with the provided node uid, not this.
	 */
	private int localId = 0;
	/**
	 * Holds the list of threads subscribing to this service.
	 */
	private final List threads = Collections.synchronizedList( new ArrayList() );
	/**
	 * Holds the service API handed to the service.
	 */
	private ServiceAPI api = new ServiceAPI( this );
	private PeerZone parent;
	/**
	 * Holds the jar version of the service. Default: "0.0.0.0".
	 */
	private String jarVersion = "0.0.0.0";
	/**
	 * Holds the hash the service was registered under, or null.
	 */
	private String hash = null;

	private QnextServer server;

	/**
	 * The API is created by the field initializer before this body runs, so it receives the parent
	 * and server only through these setters.
	 */
	public ServiceNode( QnextServer server, PeerZone parent ) {
		this.parent = parent;
		this.server = server;
		api.setParent( parent );
		api.setServer( server );
		api.setSkin();
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getClientName() {
		return clientName;
	}
	public void setClientName(String clientName) {
		this.clientName = clientName;
	}
	public String getHash() {
		return hash;
	}
	public void setHash( String hash ) {
		// The text "null", in any case, counts as no hash. writeXml prints a null hash as "null",
		// so it reads back as null.
		if( hash != null && hash.equalsIgnoreCase( "null" ) )
			hash = null;
		this.hash = hash;
	}
	public String getClientVersion() {
		return clientVersion;
	}
	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}
	public String getJarVersion() {
		return jarVersion;
	}
	public void setJarVersion(String jarName) {
		this.jarVersion = jarName;
	}
	public String getSkin() {
		return skin;
	}
	public void setSkin(String skin) {
		this.skin = skin;
	}
	public String getClientId() {
		return clientId;
	}
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	public Rectangle getAnchor() {
		return anchor;
	}
	public void setAnchor(Rectangle anchor) {
		this.anchor = anchor;
	}
	public String getData() {
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}
	public String getServerData() {
		return serverData;
	}
	public void setServerData(String serverData) {
		this.serverData = serverData;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public int getTop() {
		return top;
	}
	public void setTop(int top) {
		this.top = top;
	}
	public int getLeft() {
		return left;
	}
	public void setLeft(int left) {
		this.left = left;
	}
	public int getLocalId() {
		return localId;
	}
	public void setLocalId(int localId) {
		this.localId = localId;
	}
	/**
	 * Skin, client id, hash and peer service are not carried into the descriptor.
	 */
	public PeerServiceDescriptor toDescriptor() {
		PeerServiceDescriptor psd = new PeerServiceDescriptor();
		psd.setAnchor( this.anchor );
		psd.setClientName( this.clientName );
		psd.setClientVersion( this.clientVersion );
		psd.setJarVersion( this.jarVersion );
		psd.setData( this.data );
		psd.setServerData( this.serverData );
		psd.setHeight( this.height );
		psd.setLocalID( this.localId );
		psd.setName( this.name );
		psd.setWidth( this.width );
		psd.setTop( this.top );
		psd.setLeft( this.left );
		return psd;
	}
	public PeerService getPeerService() {
		return peerService;
	}
	public void setPeerService(PeerService peerService) {
		this.peerService = peerService;
	}
	/**
	 * Registers the service and hands it its API and data.
	 */
	public void start() {
		// Without a peer service nothing is registered. The hash returned by the HTTP client
		// replaces the stored one, so a later stop unregisters under that hash. Failures handing
		// over the API or data, Errors included, are printed and do not abort start.
		if( peerService != null ) {
			hash = server.getHttpClient().register( getHash(), (HTTPService)peerService );
			try {
				ServerServiceMessenger.setServiceApi( peerService, api );
				ServerServiceMessenger.setServiceData( peerService, data, serverData );
			} catch(Exception e) { e.printStackTrace();
			} catch(Error e) { e.printStackTrace(); }
		}
	}
	/**
	 * Unregisters the hash and stops the service.
	 * @param unregister True to also unregister the service.
	 */
	public void stop(boolean unregister) {
		// The hash is unregistered before the service is stopped, and with unregister true the
		// service itself is then unregistered. Any exception or Error is printed and swallowed,
		// and the steps after it are skipped.
		try {
			if(peerService != null ) {
				server.getHttpClient().unregister( getHash() );
				ServerServiceMessenger.stopService( peerService );
				if( unregister ) {
					ServerServiceMessenger.unregisterService( peerService );
				}
			}
		} catch(Exception e) { e.printStackTrace();
		} catch(Error e) { e.printStackTrace(); }
	}
	/**
	 * Callback invoked when any of the registered threads is being
	 * dropped from the thread set.
	 * @param thread The thread about to be dropped.
	 */
	public void threadShutDownCallback( PeerThread thread ) {
		// Threads not attached to this service are ignored. The broadcast node stays null unless
		// the parser is a PeerLinkParser. The thread leaves the list even if notifying the service
		// fails.
		if( threads.contains( thread ) ) {
			BroadcastNode node = null;
			if( thread.getParser() instanceof PeerLinkParser )
				node = ((PeerLinkParser)thread.getParser()).getBroadcastNode();
			try {
				ServerServiceMessenger.removeNode( peerService, node, thread.getNodeId() );
			} catch(Exception e) { e.printStackTrace();
			} catch(Error e) { e.printStackTrace(); }
			threads.remove( thread );
		}
	}

	/**
	 * Attaches one peer thread to this service.
	 * @param thread Peer thread.
	 * @return True if the thread was attached.
	 */
	public boolean attachThread(PeerThread thread) {
		// With no peer service the thread is left untouched and false is returned. The name comes
		// from the "status.server.connection" entry, with %1 replaced by the node id, %2 by the
		// zone name and %3 by the service name.
		if( peerService == null )
			return false;
		thread.setName(Toolbox.replaceAll(Toolbox.replaceAll(
			Toolbox.replaceAll( server.skin.findStringTableEntry( "status.server.connection" ),
			"%1", Integer.toString(thread.getNodeId()) ), "%2", parent.getName() ), "%3", peerService.getName() ) );
		PeerLinkParser plp = new PeerLinkParser( peerService );
		plp.setParent( thread );
		plp.bindServiceApi( api );
		thread.requestStop();
		thread.setClassLoader( peerService.getClass().getClassLoader() );
		thread.setParser( plp );
		thread.addShutdownListener( this );
		// The thread is listed before the service hears of the node. A failure in addNode is
		// printed, and true is still returned.
		threads.add( thread );
		try {
			ServerServiceMessenger.addNode( peerService, plp.getBroadcastNode(), thread.getNodeId() );
		} catch(Exception e) { e.printStackTrace();
		} catch(Error e) { e.printStackTrace(); }
		return true;
	}
	public int getThreadCount() {
		return threads.size();
	}
	/**
	 * Holds the list lock for the scan and returns the first thread with the node id, or null.
	 */
	public PeerThread findThreadById(int uid) {
		synchronized( threads ) {
			for( int i = 0; i < threads.size(); i++ ) {
				PeerThread t = (PeerThread)threads.get( i );
				if( t.getNodeId() == uid )
					return t;
			}
		}
		return null;
	}
	public PeerThread getThread(int i) {
		return (PeerThread)threads.get( i );
	}

	/**
	 * Restricts a rectangle to the 0x0-100x100 rect.
	 * @param r Rectangle to adjust.
	 */
	public static void clampAnchor(Rectangle r) {
		r.x = Math.max( r.x, 0 );
		r.x = Math.min( r.x, DEFAULT_SIZE-1 );
		r.y = Math.max( r.y, 0 );
		r.y = Math.min( r.y, DEFAULT_SIZE-1 );
		if( r.x + r.width > DEFAULT_SIZE )
			r.width = DEFAULT_SIZE - r.x;
		if( r.y + r.height > DEFAULT_SIZE )
			r.height = DEFAULT_SIZE - r.y;
	}
	/**
	 * Writes the current service data as a node of the XML configuration file.
	 * @param server The server.
	 * @param osr Writer to send XML data through.
	 * @param tab Initial tab to use when indenting data.
	 * @param uid Node uid to write.
	 */
	public void writeXml( QnextServer server, OutputStreamWriter osr, int tab, int uid ) throws IOException {
		// Writes the uid argument, not localId. Data and server data elements are left out when
		// empty. A null hash appears as the text null, which setHash reads back as null.
		server.writeIndentedLine( osr, tab++, "<service>");
		server.writeIndentedLine( osr, tab++, "<anchor>");
		server.writeIndentedLine( osr, tab, "<x>"+getAnchor().x+"</x>");
		server.writeIndentedLine( osr, tab, "<y>"+getAnchor().y+"</y>");
		server.writeIndentedLine( osr, tab, "<w>"+getAnchor().width+"</w>");
		server.writeIndentedLine( osr, tab, "<h>"+getAnchor().height+"</h>");
		tab--;
		server.writeIndentedLine( osr, tab, "</anchor>");
		server.writeIndentedLine( osr, tab, "<left>"+getLeft()+"</left>");
		server.writeIndentedLine( osr, tab, "<top>"+getTop()+"</top>");
		server.writeIndentedLine( osr, tab, "<width>"+getWidth()+"</width>");
		server.writeIndentedLine( osr, tab, "<height>"+getHeight()+"</height>");
		server.writeIndentedLine( osr, tab, "<name>"+Utility.xmlEncode(getName())+"</name>");
		server.writeIndentedLine( osr, tab, "<uid>"+uid+"</uid>");
		server.writeIndentedLine( osr, tab, "<hash>"+getHash()+"</hash>");
		if( getData().length() > 0 )
			server.writeIndentedLine( osr, tab, "<data>"+Utility.xmlEncode(getData())+"</data>");
		if( getServerData().length() > 0 )
			server.writeIndentedLine( osr, tab, "<sdata>"+Utility.xmlEncode(getServerData())+"</sdata>");
		tab--;
		server.writeIndentedLine( osr, tab, "</service>");
	}

	// The names callers use for the members above.
	public String getServiceName() { return getName(); }
	public String getServiceId() { return getName(); }
	public PeerService getIconProvider() { return getPeerService(); }
	public PeerService getDescriptor() { return getPeerService(); }
}
