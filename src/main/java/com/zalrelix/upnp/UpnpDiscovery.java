package com.zalrelix.upnp;

import com.zalrelix.utility.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
	* Finds the Internet gateway device of the LAN by SSDP and reads the control URL of its connection service from its
	* description.  The search goes to the multicast address and port named by the system properties
	* <code>upnp.ssdp.address</code> and <code>upnp.ssdp.port</code> (standard: 239.255.255.250, 1900), so that a
	* stand-in on this machine can answer it.
	*/
public class UpnpDiscovery {
    public static final String ADDRESS_PROPERTY = "upnp.ssdp.address";
    public static final String PORT_PROPERTY = "upnp.ssdp.port";

    private static final String SSDP_ADDRESS = "239.255.255.250";
    private static final int SSDP_PORT = 1900;
    private static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:InternetGatewayDevice:1";
    private static final String[] SERVICE_TYPES = {"urn:schemas-upnp-org:service:WANIPConnection:1",
                                                   "urn:schemas-upnp-org:service:WANPPPConnection:1"};

    // answers are listened for this long; the caller gives up on the router after 9 seconds
    private static final int SEARCH_TIME_MS = 8000;
    private static final int RESEND_MS = 2000;
    private static final int HTTP_TIMEOUT_MS = 5000;

    private static UpnpDiscovery instance = null;
    private static final Logger logger = new Logger();

    private final ArrayList listeners = new ArrayList();
    private final InternetGatewayDevice gateway = new InternetGatewayDevice();
    private boolean searching = false;


    private UpnpDiscovery() {
    }			// UpnpDiscovery

    public static synchronized UpnpDiscovery getInstance() {
        if (instance == null) {
            instance = new UpnpDiscovery();
        }		// if
        return instance;
    }			// getInstance

    public static Logger getLogger() {
        return logger;
    }			// getLogger

	/**
		* The gateway.  It is the same object before and after discovery; its calls fail until discovery has found the
		* router.
		*/
    public InternetGatewayDevice getGateway() {
        return gateway;
    }			// getGateway

    public void addListener(UpnpEventListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }		// if
        }		// synchronized
    }			// addListener

    public void removeListener(UpnpEventListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }		// synchronized
    }			// removeListener

    private void fireEvent(int event) {
        Object[] current;
        synchronized (listeners) {
            current = listeners.toArray();
        }		// synchronized
        for (int i = 0; i < current.length; i++) {
            try {
                ((UpnpEventListener) current[i]).handleEvent(event);
            } catch (Throwable t) {
                t.printStackTrace();
            }		// catch
        }			// for
    }			// fireEvent

	/**
		* Starts the search in the background.  When the router is already known the listeners are told again that it is
		* ready; while a search runs nothing more is started.
		*/
    public void discover() {
        synchronized (this) {
            if (searching) {
                return;
            }		// if
            if (!gateway.isReady()) {
                searching = true;
                Thread search = new Thread("UPnP - Discovery") {
                    public void run() {
                        try {
                            search();
                        } finally {
                            synchronized (UpnpDiscovery.this) {
                                searching = false;
                            }		// synchronized
                        }		// finally
                    }
                };
                search.setDaemon(true);
                search.start();
                return;
            }		// if
        }		// synchronized
        fireEvent(UpnpEventListener.GATEWAY_READY);
    }			// discover

    private void search() {
        String address = System.getProperty(ADDRESS_PROPERTY, SSDP_ADDRESS);
        int port = Integer.getInteger(PORT_PROPERTY, SSDP_PORT).intValue();
        String request = "M-SEARCH * HTTP/1.1\r\n"
                + "HOST: " + address + ":" + port + "\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: 3\r\n"
                + "ST: " + DEVICE_TYPE + "\r\n\r\n";
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            byte[] data = request.getBytes("US-ASCII");
            DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(address), port);
            socket.send(packet);
            logger.println("UPnP: search sent to " + address + ":" + port);
            fireEvent(UpnpEventListener.SEARCH_LISTENING);

            ArrayList tried = new ArrayList();
            long started = System.currentTimeMillis();
            long lastSent = started;
            byte[] buffer = new byte[2048];
            while (System.currentTimeMillis() - started < SEARCH_TIME_MS) {
                // datagrams get lost: ask again now and then
                if (System.currentTimeMillis() - lastSent >= RESEND_MS) {
                    socket.send(packet);
                    lastSent = System.currentTimeMillis();
                }		// if
                socket.setSoTimeout(500);
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(reply);
                } catch (SocketTimeoutException e) {
                    continue;
                }		// catch

                String location = getHeader(new String(reply.getData(), 0, reply.getLength(), "US-ASCII"), "LOCATION");
                if (location == null || tried.contains(location)) {
                    continue;
                }		// if
                tried.add(location);
                logger.println("UPnP: answer from " + reply.getAddress().getHostAddress() + ", description " + location);
                if (readDescription(new URL(location))) {
                    fireEvent(UpnpEventListener.GATEWAY_READY);
                    return;
                }		// if
            }			// while
            logger.println("UPnP: no gateway found");
        } catch (Exception e) {
            logger.println("UPnP: search failed - " + e);
        } finally {
            if (socket != null) {
                socket.close();
            }		// if
        }		// finally
    }			// search

	/**
		* The value of a header of an SSDP answer (names in any case), or null.
		*/
    static String getHeader(String message, String name) {
        String[] lines = message.split("\r?\n");
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0 && lines[i].substring(0, colon).trim().equalsIgnoreCase(name)) {
                return lines[i].substring(colon + 1).trim();
            }		// if
        }			// for
        return null;
    }			// getHeader

	/**
		* Reads the device description and sets the gateway's connection service.
		*
		* @return true if the description names a connection service
		*/
    private boolean readDescription(URL location) {
        try {
            HttpURLConnection connection = (HttpURLConnection) location.openConnection(Proxy.NO_PROXY);
            connection.setConnectTimeout(HTTP_TIMEOUT_MS);
            connection.setReadTimeout(HTTP_TIMEOUT_MS);
            String description = InternetGatewayDevice.readAll(connection.getInputStream());
            connection.disconnect();

            String base = InternetGatewayDevice.getValue(description, "URLBase");
            URL baseUrl = (base == null || base.trim().length() == 0) ? location : new URL(base.trim());
            Matcher services = Pattern.compile("<(?:[\\w.-]+:)?service>(.*?)</(?:[\\w.-]+:)?service>", Pattern.DOTALL)
                    .matcher(description);
            while (services.find()) {
                String service = services.group(1);
                String type = InternetGatewayDevice.getValue(service, "serviceType");
                String control = InternetGatewayDevice.getValue(service, "controlURL");
                if (type == null || control == null) {
                    continue;
                }		// if
                for (int i = 0; i < SERVICE_TYPES.length; i++) {
                    if (SERVICE_TYPES[i].equals(type.trim())) {
                        URL controlUrl = new URL(baseUrl, control.trim());
                        gateway.setService(controlUrl, type.trim());
                        logger.println("UPnP: gateway " + type.trim() + " at " + controlUrl);
                        return true;
                    }		// if
                }			// for
            }			// while
            logger.println("UPnP: " + location + " has no connection service");
        } catch (Exception e) {
            logger.println("UPnP: description " + location + " unreadable - " + e);
        }		// catch
        return false;
    }			// readDescription
}				// UpnpDiscovery
