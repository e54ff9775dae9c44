package qnext.client.proxy;

import com.zalrelix.upnp.PortMapper;
import com.zalrelix.upnp.PortMappingEntry;
import com.zalrelix.upnp.UpnpRegistry;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Class to monitor UPnP mappings and remove those that are unresponsive.
 */
public class UpnpMonitor extends java.lang.Thread {
  private static final int CHECK_INTERVAL_MS = 1000*60*2;
  private static final int RETRY_DELAY_MS = 1000*30;
  
  private boolean stopped = false;
  
  private PortMapper upnpService = UpnpRegistry.getInstance().getPortMapper();
  
  private UpnpManager logger;
  
  public UpnpMonitor(UpnpManager logger, ThreadGroup group) {
    super(group, "UPnP Map Monitor");
    this.setDaemon(true);
    this.logger = logger;
  }
  
  /**
   * Stop the monitor. This will let the monitoring thread know that it is time
   * to quit.
   */
  public void stopMonitor() {
    synchronized(this) {
      stopped = true;
      this.notifyAll();
    }
  }
  
  /**
   * Check that the mapping of the given port still responds, and remove
   * it if not.
   */
  private void checkMapping(int port) {
    try {
      PortMappingEntry mapping = upnpService.getMapping(port, true);
      if (mapping!=null && mapping.getDescription().indexOf(UpnpManager.PRODUCT_NAME)>=0) {
        // Wait a bit before checking again.
        synchronized(this) {
          try {
            this.wait(RETRY_DELAY_MS);
          }
          catch (java.lang.InterruptedException e) {
            // We just continue on
          }
        }
        // Did we quit?
        if (!stopped) {
          // Still there with same value?
          PortMappingEntry newMapping = upnpService.getMapping(port, true);
          if (newMapping!=null && newMapping.getInternalClient().equals(mapping.getInternalClient())) {
            try {
              InetSocketAddress addr = new InetSocketAddress(mapping.getInternalClient(), port);
              Socket socket = new Socket();
              socket.connect(addr);
              // If we got here, all is good, so return.
              socket.close();
              return;
            }
            catch (java.lang.Exception e) {
              // The mapping did not respond.
            }
            // Log the warning
            logger.log("UPnP Monitor - removing unresponsive mapping: TCP port= " + port + ", host=" + mapping.getInternalClient());
            // Delete the mapping
            upnpService.removeMapping(port, true);
            // Also delete the UDP remapping
            logger.log("UPnP Monitor - removing unresponsive mapping: UDP port= " + port + ", host=" + mapping.getInternalClient());
            upnpService.removeMapping(port + UpnpManager.UDP_PORT_OFFSET, false);
          }
        }
      }
    }
    catch (java.lang.Throwable e3) {
      e3.printStackTrace();
    }
  }
  
  @Override
  public void run() {
    logger.log("UPnP Monitor starting");
    // Loop over the ports
    for (int i = UpnpManager.BASE_TCP_PORT; i <= UpnpManager.MAX_PORT && !stopped; ++i) {
      checkMapping(i);
      // Wait before moving to the next item
      synchronized(this) {
        try {
          this.wait(CHECK_INTERVAL_MS);
        }
        catch (java.lang.InterruptedException e) {
          // We just continue on
        }
      }
    }
    logger.log("UPnP Monitor closed");
  }
}
