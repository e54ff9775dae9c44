package qnext.client.user;

/**
 * A peer address parsed into host and port.
 */
public class PeerAddress {
	private String host;
	private int port;
	private String address;

	/**
	 * Creates a new peer address entry and parses its numbers
	 * immediately.
	 * @param address Address as in <i>host-port</i>.
	 */
	public PeerAddress( String address ) {
		this.address = address;
		int i = address.indexOf( "-" );
		if( i <= 0 ) {
			System.err.println( "Error in IP format: "+address );
		}
		try {
			this.host = address.substring( 0, i );
			this.port = Integer.parseInt( address.substring( i+1 ) );
		} catch( Throwable t ) {
			System.err.println( "Error in IP format: "+address );
			t.printStackTrace();
		}
	}

	public static boolean isValidAddress( String address ) {
		if( address.startsWith( ":" ) )
			address = address.substring( 1 );
		// A 0.0.0.0 address needs a port part that starts with 0
		if( address.startsWith( "0.0.0.0" ) ) {
			int i = address.indexOf( ":" );
			if( i < 0 || i+1 >= address.length() )
				return false;
			if( address.charAt( i+1 ) != '0' )
				return false;
		}
		return true;
	}

	public String getAddress() {
		return address;
	}
	public String getHost() {
		return host;
	}
	public int getPort() {
		return port;
	}
	@Override
	public String toString() {
		return host+":"+port;
	}
}
