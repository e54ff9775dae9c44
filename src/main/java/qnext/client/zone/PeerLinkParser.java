package qnext.client.zone;

import com.zalrelix.utility.Toolbox;

import java.util.ArrayList;
import java.util.Collections;

import qnext.client.implement.PeerClient;
import qnext.client.implement.PeerService;
import qnext.client.internal.PeerDataParser;
import qnext.client.server.BaseDataParser;
import qnext.client.server.PeerRequest;
import qnext.client.server.PeerThread;
import qnext.client.server.PeerWrapper;
import qnext.client.server.QnextServer;
import qnext.client.user.PeerNodeClient;
import qnext.services.api.BroadcastNode;
import qnext.services.api.ClientAPI;
import qnext.services.api.ServiceAPI;
import qnext.services.proxy.ClientProxyCalls;
import qnext.services.proxy.ServerServiceMessenger;

/**
 * Handles PeerWrapper control messages directly and queues every other object for a pump thread,
 * which passes it to the peer client or the peer service given to the constructor.
 */
public class PeerLinkParser extends BaseDataParser implements
      PeerThread.ShutdownListener,
      PeerRequest.RequestCallback {
   private PeerClient peerClient = null;
   private ZoneConnector panelEntry = null;

   private PeerService peerService = null;
   private PeerThread thread = null;
   private ServicePumpThread pumpThread = new ServicePumpThread();
   /**
    * Holds the connection threads opened through dispatchObject. Entries are added in
    * connectCallback and removed in threadShutDownCallback.
    */
   private java.util.List connectedThreads =
         Collections.synchronizedList(new ArrayList());
   private PeerLinkParser parentParser = null;

   public void bindServiceApi(ServiceAPI garbage) {
   }

   public void bindClientApi(ClientAPI garbage) {
   }

   public PeerLinkParser(PeerClient peerClient, ZoneConnector entry) {
      this.peerClient = peerClient;
      this.panelEntry = entry;
   }

   public PeerLinkParser(PeerService peerService) {
      this.peerService = peerService;
   }

   public void initialize() {
      pumpThread.start();
   }

   /**
    * Aborts the live connection threads before stopping the pump. After shutdown, the queue drops
    * new items and take returns null, so anything still queued is never delivered.
    */
   public void close() {
      for (int i = 0; i < connectedThreads.size(); i++) {
         PeerThread thread = (PeerThread) connectedThreads.get(i);
         if (thread.isAlive()) {
            thread.abort();
         }
      }
      pumpThread.shutdown();
   }

   /**
    * This must be called before sendPing, getContext or the pump uses the thread. The broadcast
    * node wraps the parent thread, so it can only be built here, not in a constructor.
    */
   public void setParent(PeerThread parent) {
      this.thread = parent;
      pumpThread.createBroadcastNode();
   }

   public String getName() {
      return "PeerLink Service Parser";
   }

   /**
    * The receiving parser's handleWrapper answers message 2 with message 3.
    */
   public void sendPing() {
      thread.sendObject(new PeerWrapper(2));
   }

   public BroadcastNode getBroadcastNode() {
      return pumpThread.getNode();
   }

   public boolean isParseable(Object obj) {
      return obj instanceof PeerWrapper;
   }

   /**
    * Wrappers are handled inline, and an exception there yields false. Other objects are queued;
    * this returns false when neither a client nor a service is set, or once the pump has stopped.
    */
   public boolean parseData(Object obj) {
      if (obj instanceof PeerWrapper) {
         try {
            return handleWrapper((PeerWrapper) obj);
         }
         catch (Exception _ex) {
            _ex.printStackTrace();
         }
         return false;
      }
      return pumpThread.enqueue(obj);
   }

   /**
    * Only registered threads are handled. The client is told before the thread is removed, and its
    * failures are only printed, so removal always happens.
    */
   public synchronized void threadShutDownCallback(PeerThread thread) {
      if (connectedThreads.contains(thread)) {
         if (peerClient != null) {
            try {
               ClientProxyCalls.threadClosing(peerClient,
                                              thread.getAttachment());
            }
            catch (Exception _ex) {
               _ex.printStackTrace();
            }
            catch (Error _ex) {
               _ex.printStackTrace();
            }
         }
         connectedThreads.remove(thread);
      }
   }

   /**
    * Completes a request made in dispatchObject. oArgs[0] is the object that was dispatched.
    */
   public synchronized void connectCallback(PeerRequest request,
                                            boolean succeeded) {
      Object[] oArgs = request.getObjectArgs();
      if (succeeded && request.getThread() != null) {
         PeerThread tsst = request.getThread();
         // The pump has already shut down, so the new connection is closed instead of registered.
         if (!pumpThread.running) {
            tsst.abort();
            return;
         }
         // Fills the status template: %1 is the node id, %2 is the zone name and %3 is the client
         // name.
         tsst.setName(
               Toolbox.replaceAll(
                     Toolbox.replaceAll(
                           Toolbox.replaceAll(
                                 getContext().skin
                                       .findStringTableEntry(
                                             "status.private.service.connection")
                                 ,
                                 "%1", Integer.toString(tsst.getNodeId()))
                           , "%2",
                           panelEntry.getSettings().getZoneData().getName())
                     , "%3", peerClient.getName()));
         tsst.setAttachment(oArgs[0]);
         // Sends this side's settings node id and the node's local id as messages 15 and 16,
         // before the parser is swapped.
         tsst.sendObject(new PeerWrapper(15,
                                         Integer.toString(panelEntry
                                               .getSettings().nodeId),
                                         tsst.sendQueue));
         tsst.sendObject(new PeerWrapper(16,
                                         Integer.toString(panelEntry.getNode()
                                               .getLocalId()),
                                         tsst.sendQueue));
         // The new connection gets its own parser. Setting parentParser routes its dispatchObject
         // calls back through this one.
         PeerLinkParser parser = new PeerLinkParser(peerClient,
                                                    panelEntry);
         tsst.setClientService(true);
         tsst.addShutdownListener(this);
         tsst.setParser((PeerDataParser) parser);
         tsst.requestStop();
         tsst.setClassLoader(peerClient.getClass().getClassLoader());

         ClientAPI api = new ClientAPI(panelEntry.getSettings());
         api.setParent(panelEntry.getSettings().getZoneData());
         api.setServer(tsst.getApp());
         parser.bindClientApi(api);
         parser.parentParser = this;
         connectedThreads.add(tsst);
         // The initialization notice is sent only when this callback runs on the connection thread
         // itself.
         if (Thread.currentThread() == tsst) {
            try {
               ClientProxyCalls.threadInitialized(peerClient,
                                                  parser.getBroadcastNode(),
                                                  tsst.getAttachment());
            }
            catch (Exception _ex) {
               _ex.printStackTrace();
            }
            catch (Error _ex) {
               _ex.printStackTrace();
            }
         }
         return;
      }
      // Reached on failure and also on success without a thread.
      try {
         ClientProxyCalls.threadFailed(peerClient, oArgs[0]);
      }
      catch (Exception _ex) {
         _ex.printStackTrace();
      }
      catch (Error _ex) {
         _ex.printStackTrace();
      }
   }

   /**
    * Returning true only means a connect request was queued. The object is delivered through
    * connectCallback. This needs a client-service parent thread and a parser built with a
    * ZoneConnector.
    */
   public boolean dispatchObject(Object obj) {
      // parsers created for a connection hand their objects to the parser that opened it
      if (parentParser != null) {
         return parentParser.dispatchObject(obj);
      }
      if (thread == null) {
         return false;
      }
      if (!thread.isClientService()) {
         return false;
      }
      if (panelEntry == null) {
         return false;
      }
      PeerNodeClient client = (PeerNodeClient) thread.getApp()
            .getAccountManager().getCurrentItem().getPeerTree()
            .findNodeByUid(thread.getNodeId());
      if (client == null) {
         return false;
      }
      PeerRequest req = getContext()
            .getStatusManager().createRequest(3);
      req.setCallback(this);
      req.setObjectArgs(new Object[] {obj});
      getContext().connectPeer(client, 4, req.getId(), true);
      return true;
   }

   /**
    * Returns null on the parser's own connection thread, so that thread never blocks on its own
    * queue. Other callers block until an item arrives or shutdown.
    */
   public Object takeMessage() {
      if (Thread.currentThread() == thread) {
         return null;
      }
      return pumpThread.dequeue();
   }

   protected QnextServer getContext() {
      return thread.getApp();
   }

   /**
    * Message 2 is answered with 3, and message 3 turns off the connection monitor. Other ids are
    * ignored. This always returns true.
    */
   public boolean handleWrapper(PeerWrapper wrapper) {
      switch (wrapper.getMessageID()) {
      case 2:
         thread.sendObject(new PeerWrapper(3));
         break;

      case 3:
         thread.getConnectionMonitor().setEnabled(false);
      }

      return true;
   }

   private class ServicePumpThread extends Thread {
      private boolean running = true;
      private MessageQueue queue = new MessageQueue();
      private boolean stopped = false;
      private BroadcastNode broadcastNode = null;
      private BroadcastNode getNode() {
         return broadcastNode;
      }
      /**
       * Wakes any thread blocked in take so that it can see running is false and return null.
       */
      private void shutdown() {
         running = false;
         queue.wakeAll();
      }
      private ServicePumpThread() {
         setName("Service pump worker thread");
      }
      private void createBroadcastNode() {
         this.broadcastNode = new BroadcastNode(thread);
      }
      private Object dequeue() {
         if (Thread.currentThread() == thread) {
            return null;
         }
         return queue.take();
      }
      private boolean enqueue(Object obj) {
         if (peerClient == null && peerService == null) {
            return false;
         }
         if (stopped) {
            return false;
         }
         queue.add(obj);
         return true;
      }
      /**
       * Once stopped, later items are still taken but discarded. A handler returning false or
       * throwing sets stopped and aborts the connection thread.
       */
      public void run() {
         while (running) {
            Object obj = queue.take();
            if (obj != null) {
               if (!stopped) {
                  if (peerClient != null) {
                     try {
                        stopped = !ClientProxyCalls.parseData(peerClient,
                              broadcastNode, obj);
                        if (stopped && getContext().hasDebugToken("connect")) {
                           System.out.println(
                                 "Client service ordered shutdown");
                        }
                     }
                     catch (Exception _ex) {
                        stopped = true;
                        _ex.printStackTrace();
                     }
                     catch (Error _ex) {
                        stopped = true;
                        _ex.printStackTrace();
                     }
                  }

                  if (peerService != null) {
                     try {
                        stopped = !ServerServiceMessenger.dispatchMessage(peerService,
                              broadcastNode, obj);
                        if (stopped && getContext().hasDebugToken("connect")) {
                           System.out.println(
                                 "Server service ordered shutdown");
                        }
                     }
                     catch (Error _ex) {
                        stopped = true;
                        _ex.printStackTrace();
                     }
                     catch (Exception _ex) {
                        stopped = true;
                        _ex.printStackTrace();
                     }
                  }
                  if (stopped) {
                     thread.abort();
                  }
               }
            }
         }
      }
      /**
       * A FIFO queue guarded by its own monitor. add drops items after shutdown.
       */
      private class MessageQueue {
         private ArrayList items = new ArrayList();
         private synchronized void add(Object item) {
            if (running) {
               items.add(item);
               notifyAll();
            }
         }
         /**
          * Returns null after shutdown even if items remain. Interrupts are swallowed and the wait
          * condition is rechecked.
          */
         private synchronized Object take() {
            if (Thread.currentThread() == thread) {
               return null;
            }
            while ((items.size() == 0) && running) {
               try {
                  wait();
               }
               catch (InterruptedException ie) {
               }
            }
            if (!running) {
               return null;
            }
            Object tmp = items.get(0);
            items.remove(0);
            return tmp;
         }
         private synchronized void wakeAll() {
            notifyAll();
         }
      }
   }
}
