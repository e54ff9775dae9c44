package qnext.client.proxy2;

import java.util.ArrayList;
import java.util.Hashtable;

import qnext.client.internal.QNextServerLayer.PulseResponse;
import qnext.client.internal.QNextServerLayer.ServerResponse;
import qnext.client.server.PeerThread;
import qnext.client.server.PeerWrapper;
import qnext.client.server.QnextServer;
import qnext.client.server.parser.PeerData;

/**
 * Manages proxy IP reset communication to peers.
 * Counts the messages sent to each peer and, once more than 8 have been sent and the reset interval
 * has lapsed, sends the peer the list of IPs that the server reports for the given uid.
 */

public final class ProxyIpResetter 
{         
//*******************************************************************************************
// Constants:

    /** The number of messages that must be sent to a peer before a reset is sent. */
    private static final int minSendCount = 8;

//*******************************************************************************************
// Constants:

    /** The amount of time between consecutive resets of the proxy IP. */
    private static final int resetIntervalMs = 60000;

    /** A mapping from peer ids to reset states. */    
    private Hashtable resetStates = new Hashtable();
    

//*******************************************************************************************
// Protected methods:

    /**
     * Removes bookkeeping for the given peer.
     */    
    public void removeState(int uid)
    {
        // The map is keyed by Integer, and put() autoboxes the uid to an equal Integer, so this
        // removes the state created in resetProxyIp.
        resetStates.remove( new Integer(uid) );
    }


//*******************************************************************************************
// Private methods:

    /**
     * Retrieves redirect IPs.
     */
    private void fetchRedirectIps(QnextServer app, ProxyResetState state)
    {
        ArrayList uidList = new ArrayList();
        uidList.add(new Integer(state.uid));
        // The list holds only this peer's uid, so the first peer entry of the reply is the one
        // read below.
        ServerResponse serverResp = app.serverLayer.userRedirect( uidList );
        // Only an error code of 1 is taken as success; any other code leaves redirectIps null, so
        // the fetch is tried again on the next eligible send.
        if( serverResp.getErrorCode() == 1 )
        {
            PulseResponse response = (PulseResponse) serverResp.getServerData();
            state.redirectIps = response.peers[0].ipList;
            // If our own address is in the list, the list is dropped and the timer restarts, so no
            // fetch happens for another full interval.
            if (containsIp( state.redirectIps, app.getLocalClient().getIP() ))
            {
                state.redirectIps = null; // the list contains our own address
                state.lastResetTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Tells whether the list holds the given IP as a whole entry rather than as part of another.
     */
    private static boolean containsIp(String list, String ip)
    {
        for (int i = list.indexOf(ip); i >= 0; i = list.indexOf(ip, i + 1))
        {
            int end = i + ip.length();
            boolean startOk = i == 0 || !isIpChar( list.charAt(i - 1) );
            boolean endOk = end == list.length() || !isIpChar( list.charAt(end) );
            if (startOk && endOk)
                return true;
        }
        return false;
    }

    /** Tells whether the character can be part of an IP address. */
    private static boolean isIpChar(char c)
    {
        return Character.isLetterOrDigit(c) || c == '.';
    }


//*******************************************************************************************
// Protected methods:

    /**
     * Informs the given peer of its known IP addresses.
     */ 
    public void resetProxyIp(PeerThread pt, int uid) 
    {
        // A state is created on the first send to a peer and kept until removeState.
        ProxyResetState state = (ProxyResetState) resetStates.get( new Integer(uid) );
        if (state == null)
        {
            state = new ProxyResetState( uid );
            resetStates.put( uid, state );
        }
        // The count is never reset, so once it passes 8 it stays past 8.
        state.sendCount++;
        long delta = System.currentTimeMillis() - state.lastResetTime;
        // Both conditions must hold. For example, the 9th send qualifies only if more than 60000
        // ms have passed since the state was created or last reset; the 8th send never qualifies.
        if (state.sendCount > minSendCount && delta > resetIntervalMs)
        {
            // A fetched list is cached and reused; the server is asked again only while no list is
            // held.
            if (state.redirectIps == null) 
                fetchRedirectIps(pt.getApp(), state); 
            if (state.redirectIps != null)
            {
                if( pt.getApp().hasDebugToken("proxy") )
                    System.out.println( "Sending proxy IP reset for "+ uid +" to "+ pt.getNodeId() +"\n\t"+ state.redirectIps );
                String fields = PeerData.encodeFields( new Object[]{ new Integer(uid), state.redirectIps });
                pt.sendObject( new PeerWrapper( 41, fields, pt.sendQueue ) );
                state.lastResetTime = System.currentTimeMillis();
            }
        }
    }


//*******************************************************************************************
// Inner classes:

    /** 
     * Reset bookkeeping for a single peer.
     */ 
    private class ProxyResetState
    {
        /** The uid of the peer that this state is for. */
        private int uid;

        /** The time (in ms since 1970) of the last reset for the peer. */ 
        private long lastResetTime;

        /** The number of messages that have been sent to this peer. */
        private int sendCount = 0;
        
        /** If non-null, this is a list of IPs from which this peer may connect. */ 
        private String redirectIps = null;
                          
        /** Creates a new state for the given uid. */
        public ProxyResetState(int uid)
        {
            this.uid = uid;            
            // Starting the timer at creation holds back the first reset by a full interval.
            this.lastResetTime = System.currentTimeMillis();
        }
        
    }
        
    
}
