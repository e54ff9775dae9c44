/*
 * Handles the control messages exchanged over one peer connection. It decides which incoming
 * objects it accepts, hands registered plugin types, search objects and UDP payloads to their
 * handlers, and routes each numbered PeerWrapper message through dispatchMessage to one private
 * handler. Every connection runs a fixed handshake: the two hello strings, key exchange (messages
 * 21 and 22), identities (message 4), and then the main-pipe connect (message 7), which shares
 * zone lists, descriptions and peer announcements. The other handlers cover proxy negotiation and
 * redirection, reverse calls, node updates, and hand-offs that install a different parser on the
 * thread. Handlers reach the account's PeerTree through getServerLayer and the owning peerThread,
 * and the only state kept here is the handshake step and the last contact list sent.
 */
package qnext.client.server.parser;

import com.zalrelix.skin.Skin;
import com.zalrelix.utility.BitStream;
import com.zalrelix.utility.Toolbox;

import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;

import qnext.client.events.PeerDescriptionEvent;
import qnext.client.internal.QNextServerLayer;
import qnext.client.search.SearchRequest;
import qnext.client.search.SearchResponse;
import qnext.client.server.BaseDataParser;
import qnext.client.server.PeerThread;
import qnext.client.server.PeerWrapper;
import qnext.client.server.PeerRequest;
import qnext.client.server.QnextServer;
import qnext.client.udp.UDPMessage;
import qnext.client.udp.UDPSession;
import qnext.client.udp.UDPTransport;
import qnext.client.url.QNURL;
import qnext.client.user.Account;
import qnext.client.user.PeerAddress;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerNodeEntry;
import qnext.client.user.PeerThreadInfo;
import qnext.client.user.PeerTree;
import qnext.client.user.PeerZone;
import qnext.client.zone.ZoneParser;
import qnext.client.zone.ZoneMessageParser;
import qnext.gui.contacts.PeerDescription;
import qnext.gui.contacts.PeerDescriptionCache;
import qnext.services.peernode.PeerDataCallback;
import qnext.services.peernode.PeerDataRegistry;

/**
 * Parser for Qnext peer messages.
 */

public class PeerData extends BaseDataParser implements PeerRequest.RequestCallback
{
    /**
     * Handshake step values stored in state by the hello, key and identification handlers. Nothing
     * in this class compares them, so their numeric order carries no meaning here; getState is the
     * only reader.
     */
    public static final int STATE_INITIAL=0;
    public static final int STATE_HELLO_SENT=1;
    public static final int STATE_KEY_EXCHANGED=2;
    public static final int STATE_RESPONDER_HELLO=3;
    public static final int STATE_RESPONDER_HELLO_ACK=51;
    public static final int STATE_RESPONDER_KEYED=52;
    public static final int STATE_RESPONDER_KEY_SENT=53;
    public static final int STATE_IDENTIFIED=100;

	/**
	 * Encoded zone payload from the most recent sendContactList call. It starts empty and is
	 * compared only when duplicates are to be suppressed, so an identical list is not sent twice
	 * in a row.
	 */
	private String lastSentContactList="";
	/**
	 * Current handshake step. Handlers write it as messages arrive and it is exposed only through
	 * getState.
	 */
	private int state=STATE_INITIAL;

    /**
     * Sends a bare message 2. A peer running this parser answers it in handleAck with message 3,
     * which dispatchMessage routes to handleCloseRequest.
     */
    @Override
    public void sendPing()
    {
        peerThread.sendObject(new PeerWrapper(2));
    }

	/**
	 * Fixed label for this parser; it does not depend on any connection state.
	 */
	@Override
	public String getName()
	{
		return "Qnext Client Data Parser";
	}

    /**
     * Returns the last handshake constant a handler set, or STATE_INITIAL until the first hello or
     * key message has been handled.
     */
    public int getState()
    {
        return state;
    }

	/** Returns true if the data is of a type this parser can handle.
	  */
	@Override
	public boolean isParseable(Object e)
	{
		// Checks in the same order that parseData acts. First comes a plugin callback registered
		// for the object's class, then whatever the base parser accepts, then the two hello
		// strings, then the four built-in message types. e must not be null, because getClass is
		// called before any other test.
		PeerDataCallback callback= PeerDataRegistry.findPeerDataRegistryEntry(e.getClass());

		if (callback!=null) return true;

		if (super.isParseable(e)) return true;

		if (e instanceof String)
		{
			String qu=(String)e;
			// Only these two literal tokens are accepted, compared exactly and case-sensitively,
			// so any other string, even one with extra whitespace, is refused.
			if (qu.equals("QN-I:UTF-16")) return true;
			if (qu.equals("QN-R:UTF-16")) return true;
			return false;
		}

        if (e instanceof PeerWrapper) return true;

        if (e instanceof SearchRequest) return true;

        if (e instanceof SearchResponse) return true;
		
        if (e instanceof UDPTransport) return true;

		return false;
	}

	/** Acts on the data given by e.
	  * Returns true if the data was successfully acted upon, false on any error.
	  */
	@Override
	public boolean parseData(Object e)
	{
        try
        {
        	// A registered plugin callback or the base parser always gets the object before the
        	// built-in handling, matching isParseable. Any exception a handler throws is caught at
        	// the bottom, printed and turned into false, so callers only ever see a boolean.
        	PeerDataCallback callback= PeerDataRegistry.findPeerDataRegistryEntry(e.getClass());

        	if (callback!=null) return callback.parseData(pluginNode,e);

            if (super.parseData(e)) return true;

			if (e instanceof PeerWrapper)
			{
				PeerWrapper wrapper=(PeerWrapper)e;
                // Ids outside 0..99 are refused before dispatch. Ids inside that range with no
                // case in dispatchMessage, such as 30 or 45, still pass and are accepted there
                // without action.
                if (wrapper.getMessageID()<0||wrapper.getMessageID()>99)
                    return false;
	            return dispatchMessage(wrapper);
			}

			if (e instanceof String)
			{
				String qu=(String)e;

				// The text hellos become wrappers with ids 0 and 1, so they reach
				// handleInitiatorHello and handleResponderHello through the same switch as binary
				// messages.
				if (qu.equals("QN-I:UTF-16"))
				{
                    PeerWrapper wrapper=new PeerWrapper(0);
		            return dispatchMessage(wrapper);
				}

				if (qu.equals("QN-R:UTF-16"))
				{
                    PeerWrapper wrapper=new PeerWrapper(1);
		            return dispatchMessage(wrapper);
				}
                else
                {
                    // Any other string counts as a protocol error and fails the parse. The
                    // offending token is printed only when the connect debug token is on.
                    if (getServerLayer().hasDebugToken("connect"))
                    {
                        System.out.println("{"+peerThread+"} Parser received invalid token:\n\t"+qu+"\n\t"+e.getClass().getName());
                    }
                    return false;
                }
			}

            if (e instanceof SearchRequest)
            {
                SearchRequest request=(SearchRequest)e;
                // Search requests go to the server layer's search handler together with this
                // connection, and its result becomes the parse result.
                return getServerLayer().searchHandler.handleRequest(request,peerThread);
            }

            if (e instanceof SearchResponse)
            {
                SearchResponse response=(SearchResponse)e;
                return getServerLayer().searchHandler.handleResponse(response,peerThread);
            }

            if (e instanceof UDPTransport)
            {
                UDPTransport transport=(UDPTransport)e;
                // A UDP payload that arrived over this TCP connection is wrapped as a UDPMessage
                // and dispatched to the UDP listener, tagged with this thread.
                return getServerLayer().udpListener.dispatch(new UDPMessage(transport),peerThread);
            }

			return false;

        } catch (Exception ex) { ex.printStackTrace(); }

		return false;
	}

    protected QnextServer getServerLayer()
    {
        // Handlers reach the application, account manager and peer tree only through this
        // accessor, so peerThread must be set before any message is parsed.
        return peerThread.getApp();
    }

	public static final String[] decodeTokens(String str)
	{
		// Splits on '&' and decodes each piece with QNURL.paramDecode. StringTokenizer drops empty
		// pieces, so "a&&b" gives two entries and an empty string gives an empty array, and a null
		// string throws NullPointerException. Handlers validate messages by the length of the
		// result, so an empty field in the sender's data shifts the count; senders in this class
		// put a space in place of empty status text.
		StringTokenizer tok=new StringTokenizer(str,"&");
		String[] tokens=new String[tok.countTokens()];
		for (int a=0;a<tokens.length;a++)
		{
			tokens[a]=QNURL.paramDecode(tok.nextToken());
		}
		return tokens;
	}

	/**
	 * Passes each element's toString through QNURL.paramEncode and joins the results with '&',
	 * with no leading or trailing separator. An empty array gives an empty string, and a null
	 * element throws NullPointerException. The result is the layout decodeTokens reads back.
	 */
	public static final String encodeFields(Object[] lines)
	{
        String fields="";
        for (int a=0;a<lines.length;a++)
            fields+=(a>0?"&":"")+QNURL.paramEncode(lines[a].toString());
        return fields;
	}

    /***************************************************************************
    Protocol
    ***************************************************************************/

    public boolean dispatchMessage(PeerWrapper wrapper) throws Exception
    {
        // Maps each message id to its handler, and the handler's boolean becomes the parse result.
        // Id 30 and every id above 44 fall through the switch and return true, so such messages
        // are accepted without any action.
        switch (wrapper.getMessageID())
        {
            case 0: return handleInitiatorHello(wrapper);
            case 1: return handleResponderHello(wrapper);
            case 2: return handleAck(wrapper);
            case 3: return handleCloseRequest(wrapper);
            case 4: return handleIdentification(wrapper);
            case 5: return sendZoneInfo(wrapper);
            case 6: return handleStringUpdate(wrapper);
            case 7: return handleMainPipeConnect(wrapper);
            case 8: return handleProxyRequest(wrapper);
            case 9: return handleProxyResponse(wrapper);
            case 10: return handleProxyConnectionRequest(wrapper);
            case 11: return handleDuplicateConnection(wrapper);
            case 12: return handleConnectionResponse(wrapper);
            case 13: return handleConnectToken(wrapper);
            case 14: return handleZoneToken(wrapper);
            case 15: return handleZoneTransferRequest(wrapper);
            case 16: return handleZoneTransferData(wrapper);
            case 17: return handleResync(wrapper);
            case 18: return handleConnectionFailure(wrapper);
            case 19: return handleUdpTransfer(wrapper);
            case 20: return handleHttpTransfer(wrapper);
            case 21: return handleKeyExchange(wrapper);
            case 22: return handleKeyData(wrapper);
            case 23: return handleProxyDenied(wrapper);
            case 24: return handleOnlinePeer(wrapper);
            case 25: return handleProxyIpUpdate(wrapper);
            case 26: return handleZoneJoin(wrapper);
            case 27: return handleZoneData(wrapper);
            case 28: return handleZoneListUpdate(wrapper);
            case 29: return handleNodeUpdate(wrapper);
            case 31:
                return handleVisitorRequest(wrapper);
            case 32:
                return handleUserSynopsisRequest(wrapper);
            case 33:
                return handleUserSynopsis(wrapper);
            case 34:
                return handleZonePopulation(wrapper);
            case 35:
                return handleProxyMessage(wrapper);
            case 36:
                return handleCallbackFailure(wrapper);
            case 37:
                return handleCallbackDispatched(wrapper);
            case 38:
                return handleProxyMessageRequest(wrapper);
            case 39:
                return handleIpRefresh(wrapper);
            case 40:
                return handleReverseCallRequest(wrapper);
            case 41:
                return handleProxyIpSet(wrapper);
            case 42:
                return rejectConnection(wrapper);
            case 43:
                return checkProxyAdded(wrapper);
            case 44:
                return releaseProxy(wrapper);

        }

        return true;
    }

    /***************************************************************************
     Proxy
     ***************************************************************************/

    private boolean handleVisitorRequest(PeerWrapper wrapper)
    {
        // Message 31. If this peer is neither allowed to proxy nor already held as a proxy by the
        // status checker, a copy of its node is placed under the tree's anonymous node. In every
        // case the entry with this node id is then removed through removeChildByUid, and the
        // message is acknowledged with true.
        Account account=getServerLayer().getAccountManager().getAccount();
        PeerTree peerTree=account.getPeerTree();

        if (!peerThread.isProxyAllowed()&&!getServerLayer().getStatusChecker().hasProxy(peerThread.getNodeId()))
        {
            PeerNodeClient visitor=(PeerNodeClient)peerTree.findNodeByUid(peerThread.getNodeId());

            if (visitor!=null)
            {
                // The copy, not the node found in the tree, gets its attributes set to 0 and is
                // the one added under the anonymous node.
                visitor=(PeerNodeClient)visitor.copy();
                visitor.setAttributes(0);

                if (getServerLayer().hasDebugToken("connect"))
                {
                    System.out.println("Adding visitor node due to request by user "+peerThread.getNodeId());
                }
                peerTree.addChild(peerTree.getAnonymousNode(),visitor);
            }
        }

        peerTree.removeChildByUid(peerThread.getNodeId());
        return true;
    }

    /**
     * Answers with message 3 and never fails; the wrapper's content is not read.
     */
    private boolean handleAck(PeerWrapper wrapper)
    {
        peerThread.sendObject(new PeerWrapper(3));
        return true;
    }

    private boolean handleCloseRequest(PeerWrapper wrapper)
    {
        // Only marks the connection monitor inactive; nothing here closes the connection, and the
        // wrapper is ignored.
        peerThread.getConnectionMonitor().setActive(false);
        return true;
    }

    private boolean handleInitiatorHello(PeerWrapper wrapper)
    {
        // The initiator hello may only reach the side that did not initiate, so an initiator
        // receiving it fails the parse. Otherwise this side records STATE_HELLO_SENT and answers
        // with the responder hello text, which the initiator handles in handleResponderHello.
        if (peerThread.isInitiator())
        {
            if (getServerLayer().hasDebugToken("connect"))
            {
                System.out.println("{"+toString()+"} Initiator code received from non-initiator");
            }
            return false;
        }
        else
        {
            state=STATE_HELLO_SENT;
            peerThread.sendString("QN-R:UTF-16");
        }

        return true;
    }

	private boolean handleResponderHello(PeerWrapper wrapper) throws Exception
    {
        // Mirror check: only the initiator may receive the responder hello. It then opens key
        // exchange with message 21 carrying its public key, built with null in place of the send
        // queue like the other messages before identities are exchanged.
        if (!peerThread.isInitiator())
        {
            if (getServerLayer().hasDebugToken("connect"))
            {
                System.out.println("{"+toString()+"} Responder code received from initiator");
            }
            return false;
        }

        state=STATE_RESPONDER_HELLO_ACK;

        peerThread.sendObject(new PeerWrapper(21,peerThread.sendQueue.getLocalPublicKeyHex(),null));
        return true;
    }

    private boolean handleKeyExchange(PeerWrapper wrapper) throws Exception
    {
        // Applies the version carried by the wrapper first; then both roles validate and apply the
        // peer's two-field key data through handleKeyPair. The responder reads its own public key
        // before completing the pair, sends it back as message 21 and records STATE_KEY_EXCHANGED.
        // The initiator has already sent its key, so it moves on with message 22 and
        // STATE_RESPONDER_KEYED.
        peerThread.applyVersion(wrapper);

        String thisKey;
        if (!peerThread.isInitiator())
        {
            thisKey=peerThread.sendQueue.getLocalPublicKeyHex();

            if (!handleKeyPair(wrapper))
            {
                if (getServerLayer().hasDebugToken("connect"))
                {
                    System.out.println("{"+toString()+"} "+"Key exchange failed");
                }
                return false;
            }
            else
            {
                state=STATE_KEY_EXCHANGED;
                peerThread.sendObject(new PeerWrapper(21,thisKey,null));
            }
        }
        else
        {
            if (!handleKeyPair(wrapper))
            {
                if (getServerLayer().hasDebugToken("connect"))
                {
                    System.out.println("{"+toString()+"} "+"Key exchange failed");
                }
                return false;
            }
            else
            {
                state=STATE_RESPONDER_KEYED;
                peerThread.sendObject(new PeerWrapper(22,peerThread.sendQueue.getLocalKeyHex(),null));
            }
        }

        return true;
    }


    private boolean handleKeyData(PeerWrapper wrapper) throws Exception
    {
        // Both roles install the peer's key from message 22 on the send queue. The responder
        // echoes its own key in another message 22. The initiator sent its message 22 in
        // handleKeyExchange, so it sends its identity (message 4) instead, which ends the key
        // phase.
        if (!peerThread.isInitiator())
        {
            state=STATE_RESPONDER_HELLO;

            peerThread.sendQueue.installForeignKey(wrapper.getStringData(null));
            peerThread.sendObject(new PeerWrapper(22,peerThread.sendQueue.getLocalKeyHex(),null));
        }
        else
        {
            state=STATE_RESPONDER_KEY_SENT;

            peerThread.sendQueue.installForeignKey(wrapper.getStringData(null));
            sendIdentity();
        }

        return true;
    }


    private boolean handleIdentification(PeerWrapper wrapper) throws Exception
    {
        // When the identity does not validate, contactFilter.checkBan decides whether the stored
        // address for this uid is also scrubbed. On success both sides reach STATE_IDENTIFIED and
        // send a contact request. The responder also returns its identity, because the initiator
        // sent first, while the initiator goes on to handleConnectIdentified to finish the request
        // that opened the connection.
        if (!parseIdentity(wrapper))
        {
            if (getServerLayer().contactFilter.checkBan(peerThread,peerThread.isInitiator(),8))
            {
                peerThread.scrubInitiatorIp(peerThread.getUid(),false);
            }
            if (getServerLayer().hasDebugToken("connect"))
            {
                System.out.println("{"+peerThread.toString()+"} Identification validation failed");
            }
            return false;
        }

        state=STATE_IDENTIFIED;

        if (!peerThread.isInitiator())
        {
            sendIdentity();
            peerThread.sendContactRequest(false);
        }
        else
        {
            peerThread.sendContactRequest(false);

            if (!handleConnectIdentified())
            {
                if (getServerLayer().hasDebugToken("connect"))
                {
                    System.out.println("{"+peerThread.toString()+"} Process connection identified returned false");
                }
                return false;
            }
        }

        return true;
    }

    private boolean handleResync(PeerWrapper wrapper)
    {
        // Only an identified connection (node id not 0) that is the main pipe may ask for a
        // resync. The reply is a fresh contact list sent as message 7, with duplicate suppression
        // off.
        if (peerThread.getNodeId()==0)
        {
            if (getServerLayer().hasDebugToken("connect"))
            {
                System.out.println("{"+toString()+"} Resync request from unidentified thread");
            }
            return false;
        }

        if (!peerThread.isMainPipe())
        {
            if (getServerLayer().hasDebugToken("connect"))
            {
                System.out.println("{"+toString()+"} Resync request from other than main pipe");
            }
            return false;
        }

        sendContactList(7,false);

        return true;
    }

    private boolean isProxyEligible(PeerNodeClient node)
    {
        // A peer qualifies only if it is not flagged as requiring a proxy, its IP list has at
        // least two entries, the second entry uses port 443, and the status checker already holds
        // a proxy for this node id. For example, a one-entry list returns false before any address
        // is parsed.
        if (!node.getRequiresProxy())
        {
            String []ips=node.getIPList(false);

            if (ips.length<2)
            {
                return false;
            }
            // Only the port of the second entry is checked; the first entry is never examined.
            PeerAddress addr=new PeerAddress(ips[1]);
            if (addr.getPort()==443&&getServerLayer().getStatusChecker().findProxy(peerThread.getNodeId())!=null)
            {
                return true;
            }
        }

        return false;
    }

    private void requestProxyIfNeeded()
    {
        // Sends message 8, which the far side handles in handleProxyRequest, only when the server
        // layer allows direct connections and the connected node passes isProxyEligible. Otherwise
        // nothing is sent.
        if (getServerLayer().allowsDirectConnect())
        {
            Account account=getServerLayer().getAccountManager().getAccount();
            PeerTree tree=account.getPeerTree();
            PeerNodeClient node=(PeerNodeClient)tree.findNodeByUid(peerThread.getNodeId());

            if (node!=null&&isProxyEligible(node))
            {
                peerThread.sendObject(new PeerWrapper(8));
            }
        }
    }

    private boolean rejectConnection(PeerWrapper wrapper)
    {
        // Message 42. Scrubs the stored address for this thread's uid and returns false, which
        // fails the parse.
        peerThread.scrubInitiatorIp(peerThread.getUid(), false);
        return false;
    }

    private boolean handleMainPipeConnect(PeerWrapper wrapper)
    {
        // The first message 7 on a node makes this thread its main pipe; if designateMainPipe
        // refuses, the connection is treated as a duplicate and fails. The zone list is stored
        // first. Then this side asks for zone info (message 5) and the peer's synopsis (message
        // 32), the responder sends its contact list, and proxy requests, the connection broadcast,
        // temporary proxy peers and pending callbacks follow. A thread that is already the main
        // pipe only refreshes its zone list.
        if (!peerThread.isMainPipe())
        {
            if (!peerThread.designateMainPipe())
            {
                if (getServerLayer().hasDebugToken("connect"))
                {
                    System.out.println("{"+peerThread.toString()+"} Duplicate main pipe removed");
                }
                return false;
            }

            if (!handleZoneShareList(wrapper))
            {
                if (getServerLayer().hasDebugToken("connect"))
                {
                    System.out.println("{"+toString()+"} Error parsing zones");
                }
                return false;
            }

            peerThread.sendObject(new PeerWrapper(5));

            // The CRC of this side's cached description of the peer goes along, so the peer's
            // handleUserSynopsisRequest can compare it with its own and pass whether they differ
            // to sendPeerDescription.
            long crc=PeerDescriptionCache.crcOf(peerThread.getNodeId());

            String crcString=encodeFields(new Object []{new Long(crc)});

            peerThread.sendObject(new PeerWrapper(32,crcString,peerThread.sendQueue));

            // Only the non-initiating side sends its contact list here; on the initiator side,
            // handleConnectIdentified decides whether a list is sent.
            if (!peerThread.isInitiator())
            {
                sendContactList(7,false);
            }

            requestProxyIfNeeded();

            broadcastPeerConnection();

            sendProxyPeersToNewConnection();

            getServerLayer().getPeerAccess().getCallbacks().complete(peerThread,peerThread.getNodeId());
        }
        else
        {
            if (!handleZoneShareList(wrapper))
            {
                if (getServerLayer().hasDebugToken("connect"))
                {
                    System.out.println("{"+toString()+"} Error parsing zones");
                }
                return false;
            }
        }

        // On either path, a pending request bound to the thread's target slot is removed from the
        // status manager and its callback fired with success.
        PeerRequest request=peerThread.getTargetSlot();
        if (request!=null)
        {
            getServerLayer().getStatusManager().removeRequest(request);
            request.fireCallback(true);
        }

        return true;
    }

	private boolean sendZoneInfo(PeerWrapper wrapper)
	{
        // Answers message 5 with message 6 carrying the account name, which the peer's
        // handleStringUpdate applies as this account's name.
        peerThread.sendObject(new PeerWrapper(6,getServerLayer().getAccountManager().getAccount().getName(),peerThread.sendQueue));
		return true;
	}

	private boolean handleStringUpdate(PeerWrapper wrapper)
	{
		// A null or empty name is ignored, but the message is still acknowledged with true.
		String alias=wrapper.getStringData(peerThread.sendQueue);

		if (alias!=null&&alias.length()>0) peerThread.applyAccountName(alias);

		return true;
	}

    private boolean handleProxyDenied(PeerWrapper wrapper)
    {
        // Message 23 means the proxy refused. The stored address for this uid is scrubbed with
        // true as the second argument, where the identity failures pass false, and the parse
        // fails.
        if (getServerLayer().hasDebugToken("proxy"))
        {
            System.out.println("{"+peerThread.toString()+"} Proxy was denied by proxy server");
        }

        peerThread.scrubInitiatorIp(peerThread.getUid(),true);

        return false;
    }

    private boolean isProxyAllowed(PeerNode node)
    {
        // This side may proxy for a node only when a node is given, this client does not itself
        // require a proxy, it listens on TCP port 443, and neither bit of mask 6 (values 2 and 4)
        // is set in the connection flags. The rejection is logged only for a non-null node, and
        // that log casts it to PeerNodeClient.
        if (node!=null)
        {
            if (!getServerLayer().isProxyRequired()&&
                getServerLayer().getConnectionSettings().getTcpPort()==443&&
                (getServerLayer().getConnectionFlags()&6)==0)
            {
                return true;
            }
        }

        if (getServerLayer().hasDebugToken("connect")&&node!=null)
        {
            System.out.println("Proxy request rejected for: "+
                               node.getUID()+" - "+node.getName()+ " >> "+
                               ((PeerNodeClient)node).getIP());
        }

        return false;
    }

    private boolean checkProxyAdded(PeerWrapper wrapper)
    {
        // Message 43. Returns true only when the node is in the tree and was not added as a proxy.
        // A missing node or a node added as a proxy fails the parse.
        PeerTree peerTree=getServerLayer().getAccountManager().getAccount().getPeerTree();

        PeerNode node=peerTree.findNodeByUid(peerThread.getNodeId());

        if (node==null)
        {
            return false;
        }

        if (node.isAddedAsProxy())
        {
            return false;
        }

        return true;
    }

    private boolean releaseProxy(PeerWrapper wrapper)
    {
        // Message 44. Destroys the local proxy held under this peer's uid, and fails when the node
        // is no longer in the tree.
        PeerTree peerTree=getServerLayer().getAccountManager().getAccount().getPeerTree();

        PeerNode node=peerTree.findNodeByUid(peerThread.getNodeId());

        if (node==null)
        {
            return false;
        }

        getServerLayer().getStatusChecker().destroyLocalProxy(node.getUID());

        return true;
    }

    private boolean handleProxyFailure(PeerNode node)
    {
        // Drops this node id from the tree before anything else. With no node the failure
        // propagates as false. Otherwise the peer is told which case applied, message 43 when
        // getParent returns null and message 44 when it does not, and the parse still succeeds.
        getServerLayer().getAccountManager().getAccount().getPeerTree().removeChildByUid(peerThread.getNodeId());

        if (node==null)
        {
            if (getServerLayer().hasDebugToken("proxy"))
            {
                System.out.println("Proxy request has no associated node: "+peerThread.getNodeId());
            }
            return false;
        }
        else if (node.getParent()==null)
        {
            if (getServerLayer().hasDebugToken("proxy"))
            {
                System.out.println("Proxy on demand for proxy only node failed - sending d/c signal: "+peerThread.getNodeId());
            }
            peerThread.sendObject(new PeerWrapper(43));
        }
        else
        {
            if (getServerLayer().hasDebugToken("proxy"))
            {
                System.out.println("Proxy on demand for known user failed: "+peerThread.getNodeId());
            }

            peerThread.sendObject(new PeerWrapper(44));
        }

        return true;
    }

    private boolean handleProxyRequest(PeerWrapper wrapper)
    {
        if (getServerLayer().hasDebugToken("proxy"))
        {
            System.out.println("Proxy request from "+peerThread.getNodeId());
        }

        // Message 8. When proxying is allowed, a local proxy is created on demand unless the
        // status checker already has one; if creation fails at capacity, the request becomes
        // handleProxyFailure. A granted request removes the node from the tree, marks the thread
        // temporary and answers with message 9, which the requester handles in
        // handleProxyResponse. A refused request prints its reasons and lets handleProxyFailure
        // choose the reply.
        PeerTree peerTree=getServerLayer().getAccountManager().getAccount().getPeerTree();

        PeerNode node=peerTree.findNodeByUid(peerThread.getNodeId());

        if (isProxyAllowed(node))
        {
            if (getServerLayer().getStatusChecker().findProxy(peerThread.getNodeId())==null)
            {
                //proxy on demand

                QNextServerLayer.ProxyDescription proxy=new QNextServerLayer.ProxyDescription();

                // isProxyAllowed has already rejected a null node, so node is non-null here; the
                // IP read casts it to PeerNodeClient.
                proxy.attributes=node.getAttributes();
                proxy.ip=((PeerNodeClient)node).getIP();
                proxy.name=node.getName();
                proxy.UID=node.getUID();

                if (!getServerLayer().getStatusChecker().createLocalProxy(proxy.UID,proxy,false))
                {
                    //at capacity already
                    if (getServerLayer().hasDebugToken("proxy"))
                    {
                        System.out.println("Proxy capacity reached ("+getServerLayer().getStatusChecker().getMaxProxies()+") (request rejected):");
                        System.out.println("\t"+proxy.name+"("+proxy.UID+")\n\t"+proxy.ip);
                    }

                    return handleProxyFailure(node);
                }
                else
                {
                    if (getServerLayer().hasDebugToken("proxy"))
                    {
                        System.out.println("Adding proxy on demand (proxy granted): ");
                        System.out.println("\t"+proxy.name+"("+proxy.UID+")\n\t"+proxy.ip);
                    }
                }
            }

            if (getServerLayer().hasDebugToken("proxy"))
            {
                System.out.println("Proxy granted to "+peerThread.getNodeId());
            }

            getServerLayer().getAccountManager().getAccount().
            getPeerTree().removeChildByUid(peerThread.getNodeId());
            // sendProxyPeersToNewConnection announces main pipes marked temporary, so this flag
            // makes the proxied peer visible to later connections.
            peerThread.setTemporary(true);

            peerThread.sendObject(new PeerWrapper(9));
        }
        else
        {
            if (getServerLayer().hasDebugToken("proxy"))
                System.out.println("Invalid proxy request: rejected");

            if (getServerLayer().allowsDirectConnect()&&getServerLayer().hasDebugToken("proxy"))
            {
                System.out.println("\tLocal client requires a proxy");
            }

            if (getServerLayer().getConnectionSettings().getTcpPort()!=443&&getServerLayer().hasDebugToken("proxy"))
            {
                System.out.println("\tLocal client not listening on port: 443");
            }

            return handleProxyFailure(node);
        }

        return true;
    }

    private boolean handleProxyResponse(PeerWrapper wrapper)
    {
        if (getServerLayer().hasDebugToken("proxy"))
        {
            System.out.println("Proxy response from "+peerThread.getNodeId()+ " Initiator - "+peerThread.isInitiator());
        }

        // Acts only when direct connections are allowed and the node is a peer client. Its IP is
        // refreshed and registered with the peer access as a proxy, and the proxy address the peer
        // access then reports is sent back as message 25, which the proxy applies in
        // handleProxyIpUpdate. Every other case is logged and still returns true.
        if (getServerLayer().allowsDirectConnect())
        {
            PeerTree peerTree=getServerLayer().getAccountManager().getAccount().getPeerTree();

            PeerNode node=peerTree.findNodeByUid(peerThread.getNodeId());

            if (node!=null)
            {
                if (node.isPeerClient())
                {
                    ((PeerNodeClient)node).refreshIP(getServerLayer());
                    getServerLayer().getPeerAccess().addProxy(node.getUID(),((PeerNodeClient)node).getIP());
                    if (getServerLayer().hasDebugToken("proxy"))
                    {
                        System.out.println("Notifying our proxy ("+peerThread.getNodeId()+") of connection IP: "+getServerLayer().getPeerAccess().getProxyAddress());
                    }
                    peerThread.sendObject(new PeerWrapper(25,
                                                 getServerLayer().getPeerAccess().getProxyAddress(),
                                                 peerThread.sendQueue));
                }
            }
            else if (getServerLayer().hasDebugToken("proxy"))
            {
                System.out.println("\tUnknown peer...proxy response ignored from "+peerThread.getNodeId());
            }
        }
        else if (getServerLayer().hasDebugToken("proxy"))
        {
            System.out.println("\tNo proxy required...proxy response ignored from "+peerThread.getNodeId());
        }

        return true;
    }

    private boolean handleZoneToken(PeerWrapper wrapper)
    {
        // Message 14, sent by ProxyNotify on the proxy to hand this connection over. The proxy
        // link is dropped, the peer released, the thread becomes the non-initiating side under the
        // alias carried in the message, and the send queue is reset, so this side then waits for
        // the initiator hello that the other end sends on message 13.
        String alias=wrapper.getStringData(null);

        peerThread.disableProxy();
        peerThread.releasePeer();

        peerThread.setInitiator(false);
        peerThread.setAlias(alias);

        peerThread.resetSendQueue();

        return true;
    }

    private boolean handleConnectToken(PeerWrapper wrapper)
    {
        //token received from proxy server - send connect information

        if (peerThread.isProxied())
        {
            // Counterpart of handleZoneToken for the other end: after the same reset, this side
            // becomes the initiator and sends the initiator hello text at once, restarting the
            // handshake. A token on a connection that is not proxied is logged but accepted.
            String alias=wrapper.getStringData(null);

            peerThread.disableProxy();
            peerThread.releasePeer();

            peerThread.setInitiator(true);
            peerThread.setAlias(alias);

            peerThread.resetSendQueue();

            peerThread.sendString("QN-I:UTF-16");
        }
        else if (getServerLayer().hasDebugToken("connect"))
        {
            System.out.println("{"+peerThread.toString()+"} Proxy server token on a non proxied connect");
        }

        return true;
    }

    /***************************************************************************
     Zones
     ***************************************************************************/

    private boolean handleZoneListUpdate(PeerWrapper wrapper)
    {
        // Message 28 is accepted only on the main pipe. Every thread the node already has is
        // reattached to its node id before the list is parsed; an unknown node gives an empty
        // list, so nothing is reattached. The result of handleZoneShareList is returned.
        if (!peerThread.isMainPipe())
        {
            if (getServerLayer().hasDebugToken("connect"))
            {
                System.out.println("{"+peerThread.toString()+"} Zone list update reported outside of main pipe");
            }
            return false;
        }

        Account account=getServerLayer().getAccountManager().getAccount();
        PeerTree tree=account.getPeerTree();

        PeerNode node=tree.findNodeByUid(peerThread.getNodeId());
        ArrayList list=node!=null?node.threads.listThreads():new ArrayList();
        for (int a=0;a<list.size();a++)
        {
            getServerLayer().getAccountManager().getAccount().getPeerTree().
            attachThread(peerThread.getNodeId(),(PeerThread)list.get(a));
        }

        if (!handleZoneShareList(wrapper))
        {
            if (getServerLayer().hasDebugToken("connect"))
            {
                System.out.println("{"+toString()+"} Error parsing zone list update");
            }
            return false;
        }

        return true;
    }


	private boolean handleUserSynopsisRequest(PeerWrapper wrapper)
	{
		// Message 32 carries exactly one field: the sender's CRC of its cached description of this
		// user. It is compared with the CRC of the local user's cached description. A non-numeric
		// field throws NumberFormatException, which parseData catches and reports as false.
		String []data=decodeTokens(wrapper.getStringData(peerThread.sendQueue));

		if (data.length!=1)
		{
			if (getServerLayer().hasDebugToken("connect"))
			{
				System.out.println("{"+toString()+"} Invalid user synopsis request");
			}
			return false;
		}

		long remoteCrc=Long.parseLong(data[0]);

		long localCrc=PeerDescriptionCache.crcOf(getServerLayer().getAccountManager().getLocalUid());

		peerThread.sendPeerDescription(remoteCrc!=localCrc);

		return true;
	}

	private boolean handleZonePopulation(PeerWrapper wrapper)
	{
		// Message 34 carries two integers, a zone index and a population. The population becomes
		// the priority of the external node at that index in every tree client with this uid, and
		// each change is reported to the tree model while holding the model's monitor. When the
		// sender is the local account itself, the account panel hides its shares.
		String []data=decodeTokens(wrapper.getStringData(peerThread.sendQueue));

		if (data.length!=2)
		{
			if (getServerLayer().hasDebugToken("connect"))
			{
				System.out.println("{"+toString()+"} Invalid zone population data");
			}
			return false;
		}

		int zoneIndex=Integer.parseInt(data[0]);
		int population=Integer.parseInt(data[1]);

		Account account=getServerLayer().getAccountManager().getAccount();
		PeerTree tree=account.getPeerTree();

		ArrayList list=tree.findClientsByUid(peerThread.getNodeId());

		for(int a=0;a<list.size();a++)
		{
			PeerNodeClient client=(PeerNodeClient)list.get(a);
			PeerNodeEntry zone=client.getExternalNode(zoneIndex);

			if (zone!=null)
			{
				zone.setPriority(population);
				synchronized (getServerLayer().getTreeModel()){
				getServerLayer().getTreeModel().nodeChanged(zone.getTreeNode());}
			}
		}

		//me
		if (peerThread.getNodeId()==getServerLayer().getAccountManager().getLocalUid())
		{
			getServerLayer().qnextApp.getAccountPanel().setSharesVisible(false);
		}

		return true;
	}

	private boolean handleUserSynopsis(PeerWrapper wrapper)
	{
        try
        {
            // Message 33 builds a PeerDescription from the raw bytes, telling it whether the
            // sender is unknown. If the description says to ignore its avatar, or the sender is
            // not a known peer, the avatar images of any cached description are kept and
            // ignoreAvatar is cleared. The result replaces the cache entry, the node is refreshed
            // and a DESCRIPTION_UPDATED event is posted. Any Throwable, including a failed cast,
            // gives false.
            Account account=getServerLayer().getAccountManager().getAccount();
            PeerNodeClient client=(PeerNodeClient)account.getPeerTree().findNodeByUid(peerThread.getNodeId());

            if (client==null)
            {
                if (getServerLayer().hasDebugToken("peer"))
                {
                    System.out.println("User synopsis from unknown user: "+peerThread.getNodeId());
                }
                return false;
            }

            byte []data=wrapper.getByteData(peerThread.sendQueue);
            PeerDescription description=new PeerDescription(data,!client.isKnownPeer());

            if (description.ignoreAvatar||!client.isKnownPeer())
            {
                PeerDescription avatar=PeerDescriptionCache.getDescription(peerThread.getNodeId());
                if (avatar!=null)
                {
                    description.avatar=avatar.avatar;
                    description.avatar_large=avatar.avatar_large;
                    description.avatar_small=avatar.avatar_small;
                    description.avatar_animation=avatar.avatar_animation;
                }
                description.ignoreAvatar=false;
            }

            PeerDescriptionCache.putDescription(peerThread.getNodeId(),description);

            peerThread.refreshNode();
            getServerLayer().peerEvents.postEvent(new PeerDescriptionEvent(peerThread.getNodeId(),PeerDescriptionEvent.DESCRIPTION_UPDATED));
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            return false;
        }

        return true;
	}

	private boolean handleZoneData(PeerWrapper wrapper)
	{
        // Message 27, which the peer produces in handleZoneJoin through sendZoneXml. The zone text
        // is parsed into a fresh PeerZone. On failure the user zone property is cleared with 0, 0
        // and null; on success it is stored under the sender's node id and the zone's uid.
        ZoneParser zoneParser=new ZoneParser();
        PeerZone zone=new PeerZone(peerThread.getApp());
		if (!zoneParser.parseZone(wrapper.getStringData(peerThread.sendQueue),zone))
		{
            peerThread.getApp().updateUserZoneProperty(0,0,null);
			return false;
		}

        peerThread.getApp().updateUserZoneProperty(peerThread.getNodeId(),zone.getUid(),zone);
		return true;
	}

	private boolean handleZoneJoin(PeerWrapper wrapper)
	{
		// Message 26 carries a zone uid, and a non-numeric value fails the parse. The zone's XML
		// is sent back through ZoneMessageParser as message 27, which the peer handles in
		// handleZoneData.
		int zoneUID=0;
		try
		{
			zoneUID=Integer.parseInt(wrapper.getStringData(peerThread.sendQueue));
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}

		return ZoneMessageParser.sendZoneXml(getServerLayer(),peerThread,zoneUID,true,27);
	}


	private void broadcastPeerConnection()
	{
		// Tells every other online peer that has a main pipe about this connection with message
		// 24. Its four fields are uid, slot index, IP and connect attributes, and handleOnlinePeer
		// reads them as uid, session id, IP and attributes. The connected node itself, the local
		// account and non-client nodes are skipped.
		Account account=getServerLayer().getAccountManager().getAccount();
		PeerTree tree=account.getPeerTree();

		PeerNode node=tree.findNodeByUid(peerThread.getNodeId());

		if (node==null) return;
		if (!node.isPeerClient()) return;

		//no connect back to ourself
		if (node.getUID()==getServerLayer().getAccountManager().getLocalUid()) return;

		PeerNodeClient client=(PeerNodeClient)node;

		Object []lines=new Object [4];
		lines[0]=new Integer(node.getUID());
		lines[1]=new Integer(peerThread.getSlotIndex());
		lines[2]=client.getIP();
		lines[3]=new Integer(client.getConnectAttributes());

		String data=encodeFields(lines);

		ArrayList list=getServerLayer().getAccountManager().getAccount().getPeerTree().filterNodes(false,true,false,false,false,false,false);

		for (int a=0;a<list.size();a++)
		{
			PeerNodeClient temp=(PeerNodeClient)list.get(a);
			PeerThread rc=temp.threads.getMainPipe();

			if (rc!=null)
			{
				if (temp.isOnline()&&
					temp.getUID()!=node.getUID()&&
					temp.getUID()!=getServerLayer().getAccountManager().getLocalUid())
				{
					if (getServerLayer().hasDebugToken("peer"))
					{
						System.out.println("Sending peer connection to "+temp.getUID()+": "+node.getUID()+" - "+client.getIP());
					}
					// The wrapper is built with the recipient's own send queue, matching the
					// connection it is sent on rather than this thread.
					rc.sendObject(new PeerWrapper(24,data,rc.sendQueue));
				}
			}
		}
	}

	private void sendProxyPeersToNewConnection()
	{
		// The reverse of broadcastPeerConnection. Using the same message 24 layout, the new
		// connection learns about every client whose main pipe is marked temporary, as
		// handleProxyRequest marks granted proxy connections. Nothing is sent when the connection
		// is to the local account.
		if (peerThread.getNodeId()==getServerLayer().getAccountManager().getLocalUid()) return;

		ArrayList list=getServerLayer().getAccountManager().getAccount()
		               .getPeerTree().filterNodes(false,true,false,false,false,false,false);

		for (int a=0;a<list.size();a++)
		{
			PeerNodeClient client=(PeerNodeClient)list.get(a);
			PeerThread remote=client.threads.getMainPipe();
			if (remote!=null)
			{
				if (remote.isTemporary()&&peerThread.getNodeId()!=remote.getNodeId())
				{
					if (getServerLayer().hasDebugToken("peer"))
					{
						System.out.println("Sending proxy peer ("+client.getUID()+") to new connection: "+peerThread.getNodeId());
					}

					Object []lines=new Object [4];
					lines[0]=new Integer(client.getUID());
					lines[1]=new Integer(remote.getSlotIndex());
					lines[2]=client.getIP();
					lines[3]=new Integer(client.getConnectAttributes());

					String data=encodeFields(lines);

					PeerWrapper wrapper=new PeerWrapper(24,data,peerThread.sendQueue);
					peerThread.sendObject(wrapper);
				}
			}
		}
	}

    private boolean handleOnlinePeer(PeerWrapper wrapper)
    {
        try
        {
            // Message 24 must carry the four fields written by broadcastPeerConnection, three of
            // them integers. The values go to the connector's startSignal with true as the final
            // argument, where handleProxyMessageRequest passes false. Parse errors are caught here
            // and give false.
            String []data=decodeTokens(wrapper.getStringData(peerThread.sendQueue));
            if (data.length!=4)
            {

                if (getServerLayer().hasDebugToken("connect"))
                {
                    System.out.println("{"+toString()+"} Invalid new user data");
                }
                return false;
            }

            int uid=Integer.parseInt(data[0]);
            int sessionID=Integer.parseInt(data[1]);
            String ip=data[2];
            int attributes=Integer.parseInt(data[3]);

            if (getServerLayer().hasDebugToken("peer"))
            {
                System.out.println("Online peer notification ("+peerThread.getNodeId()+") : "+uid+" : "+sessionID+" : "+ip);
            }

            getServerLayer().getConnector().startSignal(uid,sessionID,ip,attributes,true);
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();

            if (getServerLayer().hasDebugToken("connect"))
            {
                System.out.println("{"+toString()+"} Invalid new user data");
            }
        }

        return false;
    }

    private boolean handleProxyIpUpdate(PeerWrapper wrapper)
    {
        try
        {
            // Message 25, the proxy's reply to handleProxyResponse. The address text is stored as
            // given as this node's IP and rebroadcast through broadcastPeerConnection. A missing
            // or non-client node fails the parse.
            Account account=getServerLayer().getAccountManager().getAccount();
            PeerNode node=account.getPeerTree().findNodeByUid(peerThread.getNodeId());

            if (node==null)
            {
                if (getServerLayer().hasDebugToken("connect"))
                {
                    System.out.println("{"+toString()+"} New proxy connect node not found");
                }
                return false;
            }

            if (!node.isPeerClient())
            {
                if (getServerLayer().hasDebugToken("connect"))
                {
                    System.out.println("{"+toString()+"} New proxy connect node not a peer client");
                }
                return false;
            }

            String ip=wrapper.getStringData(peerThread.sendQueue);
            ((PeerNodeClient)node).setIP(ip);
            broadcastPeerConnection();
            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /**************************************************************************
     Transfers
     **************************************************************************/

    private boolean handleZoneTransferData(PeerWrapper wrapper)
    {
        try
        {
            // Message 16 carries a uid for joinSearchGroup, and its result is returned.
            // Non-numeric data is logged and fails.
            int uid=Integer.parseInt(wrapper.getStringData(peerThread.sendQueue));
            return peerThread.joinSearchGroup(uid);
        }
        catch(Exception e)
        {
            e.printStackTrace();

            if (getServerLayer().hasDebugToken("connect"))
            {
                System.out.println("{"+toString()+"} Invalid zone transfer data");
            }
        }

        return false;
    }


    private boolean handleUdpTransfer(PeerWrapper wrapper)
    {
        try
        {
            // Message 19 carries a UDP session id. The session is looked up and bridged onto this
            // TCP thread; an unknown session fails the parse without logging.
            int id=Integer.parseInt(wrapper.getStringData(peerThread.sendQueue));

            UDPSession session=getServerLayer().udpListener.getSession(id);

            if (session==null) return false;

            session.bridge(peerThread,false);
            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();

            if (getServerLayer().hasDebugToken("connect"))
            {
                System.out.println("{"+toString()+"} Invalid UDP transfer data");
            }
        }

        return false;

    }

    private boolean handleHttpTransfer(PeerWrapper wrapper)
    {
        try
        {
            // Message 20 turns this connection into an HTTP relay, with three fields giving the
            // target port, the address and the initial header data. setParser installs a new
            // HTTPData on the thread in place of this parser. Its key bytes are written to the
            // peer before the header data is fed to it, and that result is returned.
            String []data=decodeTokens(wrapper.getStringData(peerThread.sendQueue));

            if (data.length!=3)
            {
                if (getServerLayer().hasDebugToken("connect"))
                {
                    System.out.println("{"+toString()+"} Invalid HTTP transfer data");
                }
                return false;
            }

            int port=Integer.parseInt(data[0]);
            String address=data[1];
            String headerData=data[2];

            HTTPData parser=new HTTPData();
            parser.setTarget(port,address);
            parser.setParent(peerThread);
            peerThread.setParser(parser);

            peerThread.sendBytes(HTTPData.KEY_BYTES,0,HTTPData.KEY_BYTES.length,false);
            if (getServerLayer().hasDebugToken("http"))
            {
                System.out.println("{"+toString()+"} Proxy thread established for HTTP connection");
            }
            return parser.parseData(headerData);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

	private boolean handleZoneTransferRequest(PeerWrapper wrapper)
	{
		try
		{
			// Message 15. The zone uid must yield a zone from findZone for this node id, otherwise
			// the request is denied. On success the thread's route level is set to the zone uid,
			// it is renamed from the skin string with %1 and %2 replaced by the node id and zone
			// name, and ZoneMessageParser replaces this parser. Exceptions fall through to the
			// shared invalid-data log and false.
			int zoneUID=Integer.parseInt(wrapper.getStringData(peerThread.sendQueue));
		
			PeerNode node=getServerLayer().getAccountManager().getAccount().getPeerTree().findNodeByUid(peerThread.getNodeId());
		
			if (node==null)
			{
				if (getServerLayer().hasDebugToken("connect"))
				{
					System.out.println("{"+toString()+"} Transfer request from unknown peer");
				}
				return false;
			}
		
			PeerZone zone=getServerLayer().getAccountManager().getAccount().findZone(peerThread.getNodeId(),zoneUID);
			if (zone==null)
			{
				if (getServerLayer().hasDebugToken("connect"))
				{
					System.out.println("{"+toString()+"} Transfer request from "+node.getName()+" denied.");
				}
				return false;
			}
		
			peerThread.setRouteLevel(zoneUID);
		
			String alias=Toolbox.replaceAll(
			Toolbox.replaceAll
			(getServerLayer().skin.findStringTableEntry("status.zone.server.connection"),"%1",Integer.toString(peerThread.getNodeId())),"%2",zone.getName());
		
			peerThread.setName(alias);
            peerThread.setParser(new ZoneMessageParser());
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		if (getServerLayer().hasDebugToken("connect"))
		{
			System.out.println("{"+toString()+"} Invalid zone transfer data");
		}

		return false;
	}

    private boolean handleConnectIdentified()
    {
		// Called by the initiator once identities match. A proxied connection asks the proxy for a
		// callback (message 35, when a direct connection to the node is possible) or for a bridged
		// connection (message 10 with the target uid). Otherwise the request in the target slot
		// decides by its type: 2 answers with message 12, 3 and 5 fire the callback, 4 sends the
		// contact list, and any other type is just removed. With no request, the contact list is
		// sent.
		PeerRequest request=peerThread.getTargetSlot();

        if (peerThread.isProxied())
        {
            //attempt a direct connection, otherwise ask the proxy to connect

            Account account=getServerLayer().getAccountManager().getAccount();
            PeerTree tree=account.getPeerTree();
            PeerNodeClient node=(PeerNodeClient)tree.findNodeByUid(peerThread.getUid());
            if (getServerLayer().canDirectConnect(node))
            {
				// local is the account's own node from the tree. lines[1] puts the view mode in
				// the field that handleProxyMessage reads as the session id.
				PeerNodeClient local=(PeerNodeClient)
				getServerLayer().getAccountManager().getAccount().getPeerTree().findNodeByUid(
				getServerLayer().getAccountManager().getLocalUid());

				Object []lines=new Object[5];
				lines[0]=new Integer(node.getUID());
				lines[1]=new Integer(getServerLayer().getAccountManager().getAccount().getViewMode());
				lines[2]=local.getIP();
                lines[3]=new Integer(local.getConnectAttributes());
                lines[4]=getServerLayer().getAccountManager().getAccount().getName();

				peerThread.sendObject(new PeerWrapper(35,encodeFields(lines),peerThread.sendQueue));
            }
            else
            {
                peerThread.sendObject(new PeerWrapper(10,Integer.toString(peerThread.getUid()),null));

            }
            return true;
        }
        else if (request!=null)
        {
            switch (request.getType())
            {
                case 2:
					getServerLayer().getStatusManager().removeRequest(request);

                    // handleDuplicateConnection creates type 2 requests with the proxy's request
                    // id as the first int argument. Sending that id back in message 12 lets the
                    // proxy's handleConnectionResponse find its type 1 request.
                    int []ids=request.getIntArgs();
                    if (ids==null)
                    {
                        if (getServerLayer().hasDebugToken("connect"))
                        {
                            System.out.println("{"+toString()+"} Unexpected data format-type in process connection identified");
                        }
                        return false;
                    }
                    peerThread.sendObject(new PeerWrapper(12,Integer.toString(ids[0]),null));
                    break;
                case 3:
                case 5:
					getServerLayer().getStatusManager().removeRequest(request);
                    request.fireCallback(true);
					// The result depends on request.isReady after the callback. If
					// handleReverseCallback has run for a successful type 5 request, it has set
					// ready to false, and this returns false.
					return request.isReady();
                case 4:
                    sendContactList(7,false);
                    break;
                default:
					getServerLayer().getStatusManager().removeRequest(request);
            }
        }
        else
        {
            sendContactList(7,false);
        }

        return true;
    }

    private boolean handleConnectionResponse(PeerWrapper wrapper)
	{
        try
        {
            // Message 12 names a status manager request by id. If the peer is unknown or not a
            // client, the request fails with callback false. Type 1 requests, created by
            // handleProxyConnectionRequest, hold the waiting proxied thread, which redirectProxy
            // pairs with this one. Type 3 requests attach this thread to the request's slot and
            // fire success, and a failed attach fails the parse. Other types are accepted and left
            // in place.
            String alias=wrapper.getStringData(null);

            int id=Integer.parseInt(alias);
			PeerRequest request=getServerLayer().getStatusManager().findRequest(id);

            if (request==null)
            {
                if (getServerLayer().hasDebugToken("connect"))
                {
                    System.out.println("{"+peerThread.toString()+"} Invalid connection response");
                }
                return false;
            }

			PeerNode node=getServerLayer().getAccountManager().getAccount().getPeerTree().findNodeByUid(peerThread.getNodeId());

            if (node==null)
            {
				getServerLayer().getStatusManager().removeRequest(request);
				request.fireCallback(false);
                if (getServerLayer().hasDebugToken("connect"))
                {
                    System.out.println("{"+peerThread.toString()+"} Connection response from unknown peer");
                }
                return false;
            }

            if (!node.isPeerClient())
            {
				getServerLayer().getStatusManager().removeRequest(request);
				request.fireCallback(false);
                if (getServerLayer().hasDebugToken("connect"))
                {
                    System.out.println("{"+peerThread.toString()+"} Invalid connection request from "+node.getName());
                }
                return false;
            }

            switch (request.getType())
            {
                case 1:
					getServerLayer().getStatusManager().removeRequest(request);
                    //id accepted
                    PeerThread slave=(PeerThread)request.getObjectArgs()[0];
                    PeerThread duplicate=peerThread;

                    if (getServerLayer().hasDebugToken("proxy"))
                    {
                        System.out.println("Proxy redirect from "+slave.getNodeId()+" to "+duplicate.getNodeId());
                    }

                    return redirectProxy(slave,duplicate);
                case 3:
                    //id accepted
                    if (peerThread.attachToSlot(request.getId()))
                    {
						getServerLayer().getStatusManager().removeRequest(request);
                        request.fireCallback(true);
                    }
                    else
                    {
						if (getServerLayer().hasDebugToken("connect"))
                        {
                            System.out.println("{"+toString()+"} Invalid connection response for client initiated connection");
                        }
                        return false;
                    }
                    break;
                default:break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
	}

    private boolean redirectProxy(PeerThread slave,PeerThread original)
    {
        // If both threads are still alive, proxying on the original is enabled for the slave's
        // node id and each thread is set as the other's proxy thread. Both connections are then
        // given waitForConnect(5000) before their remote addresses are read. Returns false without
        // changing anything if either thread has ended.
        if (slave.isAlive()&&original.isAlive())
        {
            //crossing connection - notify slave of masters IP and vice-versa

            original.enableProxy(slave.getNodeId());

            slave.setProxyThread(original);
            original.setProxyThread(slave);

            try
            {
                // Failures or timeouts while waiting are ignored, and the addresses are read
                // either way.
                slave.getConnection().waitForConnect(5000);
                original.getConnection().waitForConnect(5000);
            }
            catch (Exception e)
            {
            }

            String slaveIP=slave.getConnection().getHostAddress();
            String masterIP=original.getConnection().getHostAddress();

            // original is the target, so it gets message 14 with the slave's address and becomes
            // the responder, while the slave gets message 13 with the original's address and
            // initiates.
            ProxyNotify watchdog=new ProxyNotify(original,masterIP,slave,slaveIP);
            watchdog.start();

            return true;
        }

        return false;
    }


	public synchronized void connectCallback(PeerRequest request,boolean success)
    {
        try
        {
            // Callback for requests this parser created with setCallback(this). A failed type 2
            // request sends message 18 with the stored id on the thread held as the first object
            // argument, and the proxy's handleConnectionFailure uses it to fail its own request.
            // Type 5 goes to handleReverseCallback, and other types are ignored. The method
            // synchronizes on this parser, the monitor that waitForOnline waits on.
            switch (request.getType())
            {
				case 2:
                {
                    if (success==false)
                    {
                        Object []objects=request.getObjectArgs();
                        int []ids=request.getIntArgs();

                        int token=ids[0];
                        PeerThread thread=(PeerThread)objects[0];

                        thread.sendObject(new PeerWrapper(18,Integer.toString(token),null));
                    }
                    break;
                }
                case 5:handleReverseCallback(request,success);break;
                default:break;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private boolean handleNodeUpdate(PeerWrapper wrapper)
    {
		try
		{
        	// Message 29 is ignored but accepted before identification (node id 0). Otherwise it
        	// needs two fields, a numeric status and a message with surrounding whitespace
        	// trimmed, which are stored as this node's friend state in the tree.
        	if (peerThread.getNodeId()==0) return true;

			String []tokens=decodeTokens(wrapper.getStringData(peerThread.sendQueue));

			if (tokens.length!=2)
			{
				return false;
			}

			int status=Integer.parseInt(tokens[0]);

			String message=tokens[1].trim();

			Account account=getServerLayer().getAccountManager().getAccount();

			PeerTree tree=account.getPeerTree();

			tree.updateFriendState(peerThread.getNodeId(),status,message);

			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();			
		}

		return false;
    }

    private boolean handleConnectionFailure(PeerWrapper wrapper)
    {
        try
        {
            // Message 18 fails the local request named by the id: the request is removed and its
            // callback fired with false. An unknown id fails the parse.
            String alias=wrapper.getStringData(null);

            int id=Integer.parseInt(alias);

            PeerRequest request=getServerLayer().getStatusManager().findRequest(id);

            if (request==null)
            {
                if (getServerLayer().hasDebugToken("connect"))
                {
                    System.out.println("{"+toString()+"} Invalid connection response - parse connect failure");
                }
                return false;
            }

            getServerLayer().getStatusManager().removeRequest(request);
            request.fireCallback(false);

        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private boolean handleDuplicateConnection(PeerWrapper wrapper)
    {
        try
        {
            //send back a request for a duplicate connection for a specific request id
            String alias=wrapper.getStringData(null);
            // Message 11 carries the id of a type 1 request on the proxy. A type 2 request records
            // this thread and that id, with this parser as its callback, and connectPeer opens a
            // new connection to the same node under the new request's id. Once that connection
            // identifies, handleConnectIdentified sends the original id back in message 12.
            int id=Integer.parseInt(alias);

            PeerNode node=getServerLayer().getAccountManager().getAccount().getPeerTree().findNodeByUid(peerThread.getNodeId());

            if (node==null)
            {
                if (getServerLayer().hasDebugToken("connect"))
                {
                    System.out.println("{"+toString()+"} Connection request from unknown peer");
                }
                return false;
            }

            if (!node.isPeerClient())
            {
                if (getServerLayer().hasDebugToken("connect"))
                {
                    System.out.println("{"+toString()+"} Invalid connection request from "+node.getName());
                }
                return false;
            }

            PeerRequest pr=getServerLayer().getStatusManager().createRequest(2);

            Object []objects={peerThread};
            int []ids={id};

            pr.setObjectArgs(objects);
            pr.setIntArgs(ids);
            pr.setCallback(this);
            if (getServerLayer().hasDebugToken("connect"))
            {
                System.out.println("Requesting duplicate connection for: "+node.getUID());
            }

            getServerLayer().connectPeer((PeerNodeClient)node,4,pr.getId(),false);

            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    private void waitForOnline(PeerNode node)
    {
        // Polls at most 10 times, waiting 300 ms each time, so about 3 seconds at most, and
        // returns early once the node is online. wait releases this parser's monitor while
        // pausing; an interrupt is swallowed and counts as one tick.
        int ticks=0;
        while (!node.isOnline()&&++ticks<=10)
        {
            synchronized (this)
            {
                try
                {
                    wait(300);
                }
                catch(InterruptedException e){}
            }
        }

    }

    private boolean handleCallbackDispatched(PeerWrapper wrapper)
    {
        //callback is on its way
        if (getServerLayer().hasDebugToken("proxy"))
        {
            System.out.println("Proxy callback message response from ("+peerThread.getNodeId()+") for ("+peerThread.getUid()+") reports request dispatched");
        }

        // Message 37. The request is detached from the target slot, the attempt time is recorded
        // for the target uid, and the request is registered with the callbacks under that uid.
        // handleMainPipeConnect later calls complete for the node id when the reverse connection
        // arrives. This proxy connection is then aborted.
        PeerRequest request=peerThread.getTargetSlot();
        peerThread.detachSlot();

        getServerLayer().getPeerAccess().getStats().recordAttempt(peerThread.getUid(),System.currentTimeMillis());
        getServerLayer().getPeerAccess().getCallbacks().register(peerThread.getUid(),request);
        peerThread.abort();
        return true;
    }

    private boolean handleCallbackFailure(PeerWrapper wrapper)
    {
        //callback couldn't be dispatched
        if (getServerLayer().hasDebugToken("proxy"))
        {
            System.out.println("Proxy callback message response from ("+peerThread.getNodeId()+") for ("+peerThread.getUid()+") reports failure to deliver");
        }

        // Message 36. Scrubs the stored address for the target uid and aborts this connection; the
        // parse itself still succeeds.
        peerThread.scrubInitiatorIp(peerThread.getUid(),true);
        peerThread.abort();
        return true;
    }

    private void updateNodeIp(PeerNodeClient node,String ip)
    {
        // Keeps the node's connect attributes and session id, and changes only the address through
        // the connector.
        getServerLayer().getConnector().updateClientAddress(node,ip,node.getConnectAttributes(),node.getSessionID());
    }

    private boolean handleIpRefresh(PeerWrapper wrapper)
    {
        // Message 39 needs exactly one field, the sender's new address. An address that fails
        // PeerAddress.isValidAddress is reported on stderr but still returns true. The node is
        // updated only when it is not the active account's own uid.
        String []tokens=decodeTokens(wrapper.getStringData(peerThread.sendQueue));
        if (tokens.length!=1)
        {
            if (getServerLayer().hasDebugToken("proxy"))
            {
                System.out.println("{"+toString()+"} Invalid proxy IP refresh data");
            }
            return false;
        }

        String address=tokens[0];

        if (getServerLayer().hasDebugToken("proxy"))
        {
            System.out.println("Peer IP refresh for UID "+peerThread.getNodeId()+": "+address);
        }

        if (!PeerAddress.isValidAddress(address))
        {
            System.err.println("Aborting invalid peer IP refresh from "+peerThread.getNodeId()+" - "+address);
            return true;
        }

        PeerNode node=getServerLayer().getAccountManager().getAccount().getPeerTree().findNodeByUid(peerThread.getNodeId());

        if (node!=null)
        {
            if (getServerLayer().getActiveAccountId()!=node.getUID())
                updateNodeIp((PeerNodeClient)node,address);
        }

        return true;
    }

    private boolean handleProxyIpSet(PeerWrapper wrapper)
    {
        try
        {
            // Message 41 works like handleIpRefresh but for a third node named by uid in the first
            // field, and the address is passed on as given. Any Throwable, including a
            // ClassCastException for a non-client node, returns false.
            String []tokens=decodeTokens(wrapper.getStringData(peerThread.sendQueue));
            if (tokens.length!=2)
            {
                if (getServerLayer().hasDebugToken("proxy"))
                {
                    System.out.println("{"+toString()+"} Invalid proxy IP set data");
                }
                return false;
            }

            int uid=Integer.parseInt(tokens[0]);
            String address=tokens[1];

            if (getServerLayer().hasDebugToken("proxy"))
            {
                System.out.println("Peer IP refresh via proxy for UID "+uid+": "+address);
            }

            PeerNode node=getServerLayer().getAccountManager().getAccount().getPeerTree().findNodeByUid(uid);

            if (node!=null)
            {
                if (getServerLayer().getActiveAccountId()!=node.getUID())
                    updateNodeIp((PeerNodeClient)node,address);
            }
        }
        catch (Throwable t)
        {
            if (getServerLayer().hasDebugToken("proxy"))
            {
                System.out.println("{"+toString()+"} Invalid proxy IP set data");
            }
            return false;
        }

        return true;
    }

    private void sendReverseCall(PeerThread remote,int uid,int sessionID,String ip,int attributes,String name)
    {
        // Sends message 38 on the given thread with five fields in the order uid, session id, ip,
        // attributes, name. handleProxyMessageRequest on that peer decodes them in the same order.
        if (getServerLayer().hasDebugToken("proxy"))
        {
            System.out.println(
            "Reverse call dispatched for "+uid+" to "+remote.getName()+"("+remote.getNodeId()+")");
        }

        Object []lines=new Object[5];
        lines[0]=new Integer(uid);
        lines[1]=new Integer(sessionID);
        lines[2]=ip;
        lines[3]=new Integer(attributes);
        lines[4]=name;

        String data=encodeFields(lines);
        remote.sendObject(new PeerWrapper(38,data,remote.sendQueue));
    }

    private void handleReverseCallback(PeerRequest request,boolean success)
    {
        // Runs for a type 5 request created by handleReverseCallRequest. On success it looks up
        // this parser's peer node and, if both that node and the request's thread exist, sends a
        // reverse call naming it on that thread. Ready is then set to false, which makes
        // handleConnectIdentified return false for that request.
        if (success)
        {
            int uid=request.getIntArgs()[0];
            PeerThread mainPipe=request.getThread();

            if (getServerLayer().hasDebugToken("proxy"))
            {
                System.out.println("Proxy reverse callback returned by "+uid+" for "+peerThread.getNodeId());
            }

            PeerNodeClient node=(PeerNodeClient)getServerLayer().getAccountManager().getAccount().getPeerTree().findNodeByUid(peerThread.getNodeId());
            if (node!=null&&mainPipe!=null)
            {
                //dispatch a reverse call on the request's main pipe
                sendReverseCall(mainPipe,node.getUID(),node.getSessionID(),node.getIP(),node.getAttributes(),node.getName());
            }

            request.setReady(false);
        }
    }

    private boolean handleReverseCallRequest(PeerWrapper wrapper)
    {
        // Message 40 carries the four fields written by sendNodeDetails. If the named node is
        // already in the tree with a main pipe, a reverse call naming the sender goes out at once.
        // Otherwise a fast connection is started under a type 5 request with this parser as its
        // callback. Non-numeric fields throw, and parseData catches them.
        String []tokens=decodeTokens(wrapper.getStringData(peerThread.sendQueue));
        if (tokens.length!=4)
        {
            if (getServerLayer().hasDebugToken("proxy"))
            {
                System.out.println("{"+toString()+"} Invalid proxy message reverse data");
            }
            return false;
        }

        int uid=Integer.parseInt(tokens[0]);
        String ip=tokens[1];
        int attributes=Integer.parseInt(tokens[2]);
        String name=tokens[3];

        if (getServerLayer().hasDebugToken("proxy"))
        {
            System.out.println("Reverse call request for "+peerThread.getNodeId()+" to "+name+"("+uid+") at "+ip);
        }

        PeerTree peerTree=getServerLayer().getAccountManager().getAccount().getPeerTree();
        PeerNodeClient localEntry=(PeerNodeClient)peerTree.findNodeByUid(peerThread.getNodeId());

        if (localEntry==null)
        {
            if (getServerLayer().hasDebugToken("proxy"))
            {
                System.out.println("Reverse call request for "+peerThread.getNodeId()+" aborted. Node for "+
                "request no longer exists");
            }
            return false;
        }

        PeerNodeClient remoteEntry=(PeerNodeClient)peerTree.findNodeByUid(uid);

        if (remoteEntry!=null)
        {
            PeerThread remote=remoteEntry.threads.getMainPipe();
            if (remote!=null)
            {
                sendReverseCall(remote,localEntry.getUID(),localEntry.getSessionID(),localEntry.getIP(),localEntry.getAttributes(),localEntry.getName());
                //reverse call immediately and return - don't create a temporary node
                return true;
            }
        }

        // The node is built from the decoded name and uid with attribute value 16 and marked as
        // not a known peer. No addChild call places it in the tree; only the connection request
        // refers to it.
        PeerNodeClient newRemoteNode=new PeerNodeClient(peerTree,name,uid,16);

        newRemoteNode.setIP(ip);
        newRemoteNode.setConnectAttributes(attributes);
        newRemoteNode.setKnownPeer(false);

        PeerRequest request=getServerLayer().getStatusManager().createRequest(5);
        request.setIntArgs(new int[] {newRemoteNode.getUID()});
        request.setCallback(this);

        getServerLayer().connectPeerFast(newRemoteNode,4,request.getId());

        return true;
    }

	public void sendNodeDetails(PeerNodeClient node)
	{
		// Sends message 40 with uid, ip, connect attributes and name, the layout
		// handleReverseCallRequest expects.
		String data=encodeFields(new Object[] {
			new Integer(node.getUID()),
			node.getIP(),
			new Integer(node.getConnectAttributes()),
			node.getName()
		});
		peerThread.sendObject(new PeerWrapper(40,data,peerThread.sendQueue));
	}

    private boolean handleProxyMessageRequest(PeerWrapper wrapper)
    {
        try
        {
            // Message 38 receives a reverse call. An unknown uid is first placed under the tree's
            // limbo node as an unknown peer, marked for removal if its connection fails.
            // startSignal is then called with false as the final argument.
            String []tokens=decodeTokens(wrapper.getStringData(peerThread.sendQueue));
            if (tokens.length!=5)
            {
                if (getServerLayer().hasDebugToken("proxy"))
                {
                    System.out.println("{"+toString()+"} Invalid proxy message request data");
                }
                return false;
            }

            int uid=Integer.parseInt(tokens[0]);
            int sessionID=Integer.parseInt(tokens[1]);
            String ip=tokens[2];
            int attributes=Integer.parseInt(tokens[3]);
            String name=tokens[4];

            PeerTree tree=getServerLayer().getAccountManager().getAccount().getPeerTree();

            if (tree.findNodeByUid(uid)==null)
            {
                PeerNode limboNode=new PeerNodeClient(tree,name,uid,16);
                limboNode.setKnownPeer(false);
                ((PeerNodeClient)limboNode).setRemoveOnConnectionFailure(true);
                tree.addChild(tree.getLimboNode(),limboNode);
            }

            getServerLayer().getConnector().startSignal(uid,sessionID,ip,attributes,false);

            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            if (getServerLayer().hasDebugToken("proxy"))
            {
                System.out.println("{"+toString()+"} Invalid proxy message request data");
            }
        }

        return false;
    }

    private boolean handleProxyMessage(PeerWrapper wrapper)
    {
        try
        {
            // Runs on the proxy for message 35. The target uid must be known, online after the
            // waitForOnline window, and have a main pipe. Each failure answers with message 36,
            // and the first two also reset the stored proxy address. On success the state for that
            // uid is removed, a reverse call naming the sender with the sent session id, ip,
            // attributes and name goes to the target, and message 37 confirms it.
            String []tokens=decodeTokens(wrapper.getStringData(peerThread.sendQueue));
            if (tokens.length!=5)
            {
                if (getServerLayer().hasDebugToken("proxy"))
                {
                    System.out.println("{"+toString()+"} Invalid proxy message data");
                }
                return false;
            }

            int uid=Integer.parseInt(tokens[0]);
            int sessionID=Integer.parseInt(tokens[1]);
            String ip=tokens[2];
            int attributes=Integer.parseInt(tokens[3]);
            String name=tokens[4];

            if (getServerLayer().hasDebugToken("proxy"))
            {
                System.out.println("Proxy callback message requested from ("+peerThread.getNodeId()+") to ("+uid+")");
            }

            PeerNode node=getServerLayer().getAccountManager().getAccount().getPeerTree().findNodeByUid(uid);

            if (node==null)
            {
                if (getServerLayer().hasDebugToken("proxy"))
                {
                    System.out.println("Unknown proxy message client "+uid);
                }
                getServerLayer().getPeerAccess().getInfo().resetProxyIp(peerThread,uid);
                peerThread.sendObject(new PeerWrapper(36));
                return false;
            }

            waitForOnline(node);

            if (!node.isOnline())
            {
                if (getServerLayer().hasDebugToken("proxy"))
                {
                    System.out.println("Proxy message client "+node.getName()+" is not online");
                }

                getServerLayer().getPeerAccess().getInfo().resetProxyIp(peerThread,uid);
                peerThread.sendObject(new PeerWrapper(36));
                return false;
            }

            PeerThread remote=node.threads.getMainPipe();

            if (remote==null)
            {
                if (getServerLayer().hasDebugToken("proxy"))
                {
                    System.out.println("Proxy message client "+node.getName()+" main pipe not found");
                }
                peerThread.sendObject(new PeerWrapper(36));
                return false;
            }

            getServerLayer().getPeerAccess().getInfo().removeState(uid);
            sendReverseCall(remote,peerThread.getNodeId(),sessionID,ip,attributes,name);

            peerThread.sendObject(new PeerWrapper(37));

            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            if (getServerLayer().hasDebugToken("proxy"))
            {
                System.out.println("{"+toString()+"} Invalid proxy message data");
            }
        }

        return false;
    }

    private boolean handleProxyConnectionRequest(PeerWrapper wrapper)
    {
        try
        {
            // Runs on the proxy for a client that wants to reach proxyID. The target must be
            // known, online within the waitForOnline window and have a main pipe; otherwise
            // message 23 is returned, which the client handles in handleProxyDenied. On success
            // this thread enters proxy mode for the target, and a type 1 request holding this
            // thread sends its id to the target's main pipe as message 11.
            String alias=wrapper.getStringData(null);

            int proxyID=Integer.parseInt(alias);

            if (getServerLayer().hasDebugToken("proxy"))
            {
                System.out.println("Proxy connection request for " + proxyID+" from "+peerThread);
            }

            PeerNode node=getServerLayer().getAccountManager().getAccount().getPeerTree().findNodeByUid(proxyID);

            if (node==null)
            {
                if (getServerLayer().hasDebugToken("proxy"))
                {
                    System.out.println("Unknown proxy client "+proxyID);
                }
                getServerLayer().getPeerAccess().getInfo().resetProxyIp(peerThread,proxyID);
                peerThread.sendObject(new PeerWrapper(23));
                return false;
            }

            waitForOnline(node);

            if (!node.isOnline())
            {
                if (getServerLayer().hasDebugToken("proxy"))
                {
                    System.out.println("Proxy client "+node.getName()+" is not online");
                }
                getServerLayer().getPeerAccess().getInfo().resetProxyIp(peerThread,proxyID);
                peerThread.sendObject(new PeerWrapper(23));
                return false;
            }

            PeerThread mainPipe=node.threads.getMainPipe();

            if (mainPipe==null)
            {
                if (getServerLayer().hasDebugToken("proxy"))
                {
                    System.out.println("Proxy client "+node.getName()+" main pipe not found");
                }
                //failure message
                peerThread.sendObject(new PeerWrapper(23));
                return false;
            }
            getServerLayer().getPeerAccess().getInfo().removeState(proxyID);

            peerThread.enableProxy(proxyID);

            //bind as a proxy slave - connect back connection
            PeerRequest request=getServerLayer().getStatusManager().createRequest(1);
            request.setObjectArgs(new Object[] {peerThread});

            if (getServerLayer().hasDebugToken("proxy"))
            {
                System.out.println("Proxy callback connection request to "+node.getName()+" for "+peerThread);
            }

            mainPipe.sendObject(new PeerWrapper(11,Integer.toString(request.getId()),null));
            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Exceptions, such as a non-numeric id, also answer with message 23 before returning
            // false.
            peerThread.sendObject(new PeerWrapper(23));
        }

        return false;
    }

    public void sendContactList(int messageType,boolean suppressDuplicates)
    {
		// Builds the zones shared with this peer as four encoded fields each (name, status, uid
		// and hex-encoded icon), joined by '&' into the layout handleZoneShareList parses. The
		// icon comes from the zone's active service, then a skin image, then an empty ImageIcon. A
		// null zone adds nothing. With suppressDuplicates set, a list equal to the last one sent
		// is skipped entirely, including the listener notification.
		String zones="";
		StringBuffer extData=new StringBuffer();

		ArrayList list= getServerLayer().getAccountManager().getAccount().getSharedZones(peerThread.getNodeId());

		for (int a=0;a<list.size();a++)
		{
			PeerZone zone=(PeerZone)list.get(a);
			ImageIcon icon=null;

			if (zone!=null)
			{
				try
				{
					// Any exception while resolving the service icon is swallowed, leaving icon
					// null so that the fallbacks apply.
					icon=(ImageIcon)zone.findActiveService(getServerLayer(),true).getDescriptor().getContactIcon();
				}
				catch(Exception e){}
	
				if (icon==null)
				{
					icon=Skin.findImage("Image.Friends.Node.External");
					if (icon==null) icon=new ImageIcon();
				}

                String status=zone.getInfo().getStatusText();
                // The status field is never left empty. decodeTokens drops empty pieces, which
                // would break the four-field grouping on the receiving side.
                if (status.length()==0)
                    status=" ";
                Object []lines=new Object[4];
                lines[0]=zone.getName();
                lines[1]=status;
                lines[2]=new Integer(zone.getUid());
                lines[3]=BitStream.objectToHexString(icon);
                extData.append(encodeFields(lines)+(a<list.size()-1?"&":""));
			}

		}

		zones=extData.toString();

		if (suppressDuplicates)
		{
			if (lastSentContactList.equals(zones))
			{
				return;
			}
		}

		// Recorded even when suppression is off, so a later suppressed call compares against the
		// list that was last actually sent.
		lastSentContactList=zones;

		peerThread.sendObject(new PeerWrapper(messageType,zones,peerThread.sendQueue));
		PeerNode node=getServerLayer().getAccountManager().getAccount().getPeerTree().findNodeByUid(peerThread.getNodeId());
		if (node!=null)
		{
			getServerLayer().getAccountManager().getAccount().getListener().nodeUpdated((PeerNodeClient)node);
		}
    }

    /**
     * Worker started by redirectProxy. After a short pause it sends message 14 with the other
     * thread's address to the target thread, and message 13 with the target's address to the other
     * thread. One end therefore restarts as responder in handleZoneToken and the other as
     * initiator in handleConnectToken.
     */
    private class ProxyNotify extends Thread
    {
        private PeerThread targetThread;
        private String targetToken;
        private PeerThread otherThread;
        private String otherToken;

        public ProxyNotify(PeerThread thread,String token,PeerThread remote,String remoteToken)
        {
            setName("Proxy notify worker thread");
            // A daemon thread, so a pending notification does not keep the JVM running.
            setDaemon(true);

            targetThread = thread;
            targetToken = token;

            otherThread = remote;
            otherToken = remoteToken;
        }

        @Override
        public synchronized void run()
        {
            //wait a bit
            try
            {
                // wait(50) pauses for about 50 ms. run is synchronized because wait requires
                // holding this worker's monitor.
                wait(50);
            }
            catch (InterruptedException e)
            {
            }

            // The target, which is to act as responder, is sent its token before the other end is
            // told to initiate.
            targetThread.sendObject(new PeerWrapper(14,otherToken,null));

            otherThread.sendObject(new PeerWrapper(13,targetToken,null));
        }

    }

	/**
	  * Syncs the zones listed in the wrapper's data into the peer tree
	  * for the thread's account holder.
	  * @param wrapper Message holding an '&amp;' separated list of zone entries, four fields each.
	  */
	private boolean handleZoneShareList(PeerWrapper wrapper)
	{
        // An unidentified thread (node id 0 or less) fails. An unknown node, or one that does not
        // allow external peer zones, is accepted with nothing stored.
        String list=wrapper.getStringData(peerThread.sendQueue);

		if (peerThread.getNodeId()<=0)
		{
			if (getServerLayer().hasDebugToken("connect"))
			{
				System.out.println("{"+peerThread.toString()+"} Zone share list received from unidentifed thread");
			}
			return false;
		}

		PeerNode node=getServerLayer().getAccountManager().getAccount().getPeerTree().findNodeByUid(peerThread.getNodeId());

		if (node==null)
		{
			if (getServerLayer().hasDebugToken("connect"))
			{
				System.out.println("{"+peerThread.toString()+"} Unable to find node for zone list");
			}
			return true;
		}

		if (!node.allowsExternalPeerZones())
		{
			if (getServerLayer().hasDebugToken("connect"))
			{
				System.out.println("{"+peerThread.toString()+"} Ignoring zone list from "+node.getName());
			}
			return true;
		}

		String []data = decodeTokens(list);

		// The field count must be a multiple of four. For example, 8 fields give two zones, and 6
		// fail before any zone is applied.
		if ((data.length%4)!=0)
		{
			if (getServerLayer().hasDebugToken("connect"))
			{
				System.out.println("{"+peerThread.toString()+"} Invalid zone data");
			}
			return false;
		}

		try {

			for (int a=0;a<data.length;)
			{
				String name=data[a++];
				String statusMessage=data[a++].trim();
				int type=Integer.parseInt(data[a++]);
				ImageIcon icon=(ImageIcon)BitStream.hexStringToObject(data[a++], "javax.swing.ImageIcon*;!*");

				// A type below 100 or an empty name rejects the list, but zones already passed to
				// updateZone in earlier iterations stay applied.
				if (type<100||name.length()==0)
				{
					if (getServerLayer().hasDebugToken("connect"))
					{
						System.out.println("{"+peerThread.toString()+"} Invalid zone data");
					}
					return false;
				}

				PeerThreadInfo info=new PeerThreadInfo(peerThread,name,statusMessage,type,icon);
				getServerLayer().getAccountManager().getAccount().getPeerTree().updateZone(peerThread.getNodeId(),info);
			}

			return true;

		} catch (Exception e) { e.printStackTrace(); }

		return false;
	}

    private void sendIdentity() throws Exception
    {
        // Sends message 4 with eight fields in the order parseIdentity reads them: uid, view mode
        // (read as session id), whether this side is proxied, the local node's name, the peer
        // access proxy address, the clamped status (read as attributes), the status message or a
        // space when empty, and the connection flags. The local node must be in the tree, or a
        // NullPointerException propagates to the caller.
        Account account=getServerLayer().getAccountManager().getAccount();

        PeerTree tree=account.getPeerTree();

        PeerNodeClient localNode=(PeerNodeClient)tree.findNodeByUid(account.getUid());

        Object []fields=new Object[8];

        fields[0]=new Integer(account.getUid());
        fields[1]=new Integer(account.getViewMode());
        fields[2]=new Boolean(peerThread.isProxied());
        fields[3]=localNode.getName();
        fields[4]=getServerLayer().getPeerAccess().getProxyAddress();
        fields[5]=new Integer(Account.clampStatus(account.getStatus()));
        fields[6]=account.getStatusMessage().length()>0?account.getStatusMessage():" ";
        fields[7]=new Integer(peerThread.getApp().getConnectionFlags());

        peerThread.sendObject(new PeerWrapper(4,encodeFields(fields),peerThread.sendQueue));
    }

    private boolean parseIdentity(PeerWrapper wrapper) throws Exception
    {
        // Needs exactly eight fields. The server state must confirm the uid for the socket's
        // actual remote address and session id, and an initiator on a direct link must get the uid
        // it dialed; either mismatch scrubs the stored address and fails. The decoded values are
        // then bound to the thread by bindPeer, and a refusal there also fails.
        String token=wrapper.getStringData(peerThread.sendQueue);

		String []data=decodeTokens(token);

        if (data.length!=8)
        {
            if (getServerLayer().hasDebugToken("connect"))
            {
                System.out.println("{"+peerThread.toString()+"} Invalid data in identify >>"+token);
            }
            return false;
        }

		try
		{
			int uid=Integer.parseInt(data[0]);
			int sessionID=Integer.parseInt(data[1]);
			// Only text equal to "true", ignoring case, counts as true; any other value is false.
			boolean incomming=data[2].equalsIgnoreCase("true");
			String name=data[3];
			String allegedIP=data[4];
			int attributes=Integer.parseInt(data[5]);
            String statusMessage=data[6].trim();
            int externalFlags=Integer.parseInt(data[7]);

            //implied address
            String realIP=peerThread.getConnection().getHostAddress();

            if (!getServerLayer().serverState.isValidIdentity(uid,realIP,sessionID))
            {
                if (getServerLayer().hasDebugToken("connect"))
                {
                    System.out.println("{"+peerThread.toString()+"} Server reported false for identify");
                }
                peerThread.scrubInitiatorIp(uid,false);

                return false;
            }

            if (peerThread.isInitiator()&&!peerThread.isProxied()&&peerThread.getUid()!=uid)
            {
                if (getServerLayer().hasDebugToken("connect"))
                {
                    System.out.println("{"+peerThread.toString()+"} External account does not match the "+
                                       "initiator thread assertion >> "
                                       +peerThread.getUid()+"!="+uid);
                }

                peerThread.scrubInitiatorIp(peerThread.getUid(),false);

                return false;
            }

            PeerRequest pr=peerThread.getTargetSlot();
            // When the connection serves a type 5 reverse-call request and the uid is not yet in
            // the tree, the peer is bound as incoming whatever flag it sent.
            if (pr!=null&&pr.getType()==5)
            {
                if (getServerLayer().getAccountManager().getAccount().getPeerTree().findNodeByUid(uid)==null)
                {
                    incomming=true;
                }
            }

			if (!peerThread.bindPeer(uid,name,allegedIP,externalFlags,attributes,statusMessage,incomming,sessionID))
			{
				if (getServerLayer().hasDebugToken("connect"))
				{
					System.out.println("{"+toString()+"} Unable to set UID for identified thread");
				}
				return false;
			}

			return true;

		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
    }

    private boolean handleKeyPair(PeerWrapper wrapper) throws Exception
    {
        // Expects two fields, a public key and an initial vector, and completes the exchange on
        // the send queue. Any other count returns false before the queue is touched.
        String alias=wrapper.getStringData(null);

        String []items=decodeTokens(alias);

        if (items.length!=2)
        {
            if (getServerLayer().hasDebugToken("connect"))
            {
                System.out.println("{"+toString()+"} Invalid key data in identify >>"+alias);
            }
            return false;
        }

        String public_key=items[0];
        String initial_vector=items[1];

        peerThread.sendQueue.completeKeyExchange(public_key,initial_vector);

        return true;
    }
}
