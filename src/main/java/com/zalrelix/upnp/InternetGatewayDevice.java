package com.zalrelix.upnp;

import com.zalrelix.utility.NetworkHosts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
	* The router found by discovery.  Its ports are mapped through the SOAP control URL of its WANIPConnection (or
	* WANPPPConnection) service.  Until discovery has found the router every call fails.
	*/
public class InternetGatewayDevice {
    private static final int TIMEOUT_MS = 5000;

    private URL controlUrl = null;
    private String serviceType = null;


    InternetGatewayDevice() {
    }			// InternetGatewayDevice

	/**
		* Called by discovery once the router's description names its connection service.
		*/
    synchronized void setService(URL controlUrl, String serviceType) {
        this.controlUrl = controlUrl;
        this.serviceType = serviceType;
    }			// setService

    synchronized boolean isReady() {
        return controlUrl != null;
    }			// isReady

	/**
		* @return the mapping of the external port, or null when there is none or the router cannot be asked
		*/
    public PortMappingEntry getPortMapping(int port, boolean tcp) {
        String reply = invoke("GetSpecificPortMappingEntry", externalArguments(port, tcp));
        if (reply == null) {
            return null;
        }		// if

        String client = getValue(reply, "NewInternalClient");
        if (client == null) {
            return null;
        }		// if

        int internalPort;
        try {
            internalPort = Integer.parseInt(getValue(reply, "NewInternalPort").trim());
        } catch (Exception e) {
            internalPort = port;
        }		// catch

        String enabled = getValue(reply, "NewEnabled");
        String description = getValue(reply, "NewPortMappingDescription");
        return new PortMappingEntry(port, tcp, client.trim(), internalPort, !"0".equals(enabled),
                                    (description == null) ? "" : description);
    }			// getPortMapping

	/**
		* Maps the external port to the same port of this host, with no lease time.
		*
		* @return true when the router accepted the mapping
		*/
    public boolean addPortMapping(int port, boolean tcp, boolean enabled, String description) {
        String client;
        try {
            client = new NetworkHosts().localHost().getHostAddress();
        } catch (Exception e) {
            UpnpDiscovery.getLogger().println("UPnP: no local address - " + e);
            return false;
        }		// catch

        String arguments = externalArguments(port, tcp)
                + element("NewInternalPort", Integer.toString(port))
                + element("NewInternalClient", client)
                + element("NewEnabled", enabled ? "1" : "0")
                + element("NewPortMappingDescription", description)
                + element("NewLeaseDuration", "0");
        return invoke("AddPortMapping", arguments) != null;
    }			// addPortMapping

    public boolean deletePortMapping(int port, boolean tcp) {
        return invoke("DeletePortMapping", externalArguments(port, tcp)) != null;
    }			// deletePortMapping

    private static String externalArguments(int port, boolean tcp) {
        return element("NewRemoteHost", "")
                + element("NewExternalPort", Integer.toString(port))
                + element("NewProtocol", tcp ? "TCP" : "UDP");
    }			// externalArguments

    private static String element(String name, String value) {
        return "<" + name + ">" + escape(value) + "</" + name + ">";
    }			// element

    private static String escape(String value) {
        StringBuffer result = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '<') {
                result.append("&lt;");
            } else if (c == '>') {
                result.append("&gt;");
            } else if (c == '&') {
                result.append("&amp;");
            } else {
                result.append(c);
            }		// else
        }			// for
        return result.toString();
    }			// escape

	/**
		* The text of the first element with this local name (any namespace prefix), or null.
		*/
    static String getValue(String xml, String name) {
        Matcher matcher = Pattern.compile("<(?:[\\w.-]+:)?" + name + "(?:\\s[^>]*)?(?:/>|>(.*?)</)", Pattern.DOTALL)
                .matcher(xml);
        if (!matcher.find()) {
            return null;
        }		// if
        return (matcher.group(1) == null) ? "" : unescape(matcher.group(1));
    }			// getValue

    private static String unescape(String value) {
        return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }			// unescape

	/**
		* Calls an action of the connection service.
		*
		* @return the reply, or null when the router reported an error or could not be reached
		*/
    private String invoke(String action, String arguments) {
        URL url;
        String service;
        synchronized (this) {
            url = controlUrl;
            service = serviceType;
        }		// synchronized
        if (url == null) {
            return null;
        }		// if

        String body = "<?xml version=\"1.0\"?>\r\n"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:" + action + " xmlns:u=\"" + service + "\">" + arguments + "</u:" + action + ">"
                + "</s:Body></s:Envelope>\r\n";
        HttpURLConnection connection = null;
        try {
            byte[] data = body.getBytes("utf-8");
            connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            connection.setRequestProperty("SOAPAction", "\"" + service + "#" + action + "\"");
            connection.setFixedLengthStreamingMode(data.length);
            OutputStream out = connection.getOutputStream();
            out.write(data);
            out.close();

            int status = connection.getResponseCode();
            InputStream in = (status == HttpURLConnection.HTTP_OK) ? connection.getInputStream() : connection.getErrorStream();
            String reply = (in == null) ? "" : readAll(in);
            if (status != HttpURLConnection.HTTP_OK) {
                UpnpDiscovery.getLogger().println("UPnP " + action + " failed: " + status + " "
                        + getValue(reply, "errorCode") + " " + getValue(reply, "errorDescription"));
                return null;
            }		// if
            return reply;
        } catch (Exception e) {
            UpnpDiscovery.getLogger().println("UPnP " + action + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }		// if
        }		// finally
    }			// invoke

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            for (int count; (count = in.read(buffer)) > 0;) {
                bytes.write(buffer, 0, count);
            }		// for
        } finally {
            in.close();
        }		// finally
        return bytes.toString("utf-8");
    }			// readAll
}				// InternetGatewayDevice
