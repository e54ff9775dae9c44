package qnext.client.user;

import com.zalrelix.sax.Utility;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import qnext.client.server.QnextServer;

/**
 * A list of invitations, each one with an id and a time stamp.
 */
public final class InvitationList {
	private final List invitations = Collections.synchronizedList(new ArrayList());

	/**
	 * Adding an id that is already listed only refreshes its time stamp and returns false. A new
	 * id is appended, and the list add result is returned.
	 */
	public boolean addInvitation( String id, long time ) {
		synchronized( invitations ) {
			Invitation iv = findInvitation( id );
			if( iv != null )
				iv.setTime( time );
			return iv == null ? invitations.add( new Invitation( id, time ) ) : false;
		}
	}
	public boolean removeInvitation( String id ) {
		Invitation iv = findInvitation( id );
		return iv != null ? invitations.remove( iv ) : false;
	}
	/**
	 * Holds the list lock so the size check and get stay consistent during the scan. The first
	 * invitation whose id equals the argument wins.
	 */
	public Invitation findInvitation( String id ) {
		synchronized( invitations ) {
			for( int i = 0; i < invitations.size(); i++ ) {
				Invitation iv = (Invitation)invitations.get( i );
				if( iv.getId().equals( id ) )
					return iv;
			}
		}
		return null;
	}
	/**
	 * Writes the invitations over the supplied writer.
	 * @param server The server.
	 * @param osr Writer to send the XML data through.
	 * @param tab Initial tab we should use if more than one tab is
	 * required by this node.
	 * @throws java.io.IOException In case of write errors.
	 */
	public void writeXml( QnextServer server, OutputStreamWriter osr, int tab ) throws IOException {
		// Each invite sits one level deeper than the list. Tab ends at the value passed in, and a
		// blank line at column 0 closes the block.
		server.writeIndentedLine( osr, tab++, "<invitations>" );
		synchronized( invitations ) {
			for( int i = 0; i < invitations.size(); i++ ) {
				Invitation iv = (Invitation)invitations.get( i );
				server.writeIndentedLine( osr, tab++, "<invite>" );
				server.writeIndentedLine( osr, tab, "<id>"+Utility.xmlEncode(iv.getId())+"</id>" );
				server.writeIndentedLine( osr, tab, "<time>"+iv.getTime()+"</time>" );
				tab--;
				server.writeIndentedLine( osr, tab, "</invite>" );
			}
		}
		tab--;
		server.writeIndentedLine( osr, tab, "</invitations>" );
		server.writeIndentedLine( osr, 0, "" );
	}

	// The names callers use for the members above.
	public boolean addInvite( String id, long time ) { return addInvitation( id, time ); }
}
