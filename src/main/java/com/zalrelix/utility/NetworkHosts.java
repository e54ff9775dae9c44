package com.zalrelix.utility;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
	* Collects the IPv4 addresses of the local network interfaces and picks the one to use as the local host.
	* <p>
	* This class includes the method <code>isSubnet()</code> for checking whether an IP address lies in a subnet given by
	* a subnet address and a subnet mask.
	*/
public class NetworkHosts {
    /**
     * IPv4 addresses only, in interface enumeration order.
     */
    private ArrayList addresses = new ArrayList();

    public NetworkHosts() {
        try {
            // A failure while enumerating keeps the addresses collected so far; with none,
            // localHost falls back to InetAddress.getLocalHost.
            Enumeration interfaceIter = NetworkInterface.getNetworkInterfaces();

            while (interfaceIter.hasMoreElements()) {
                NetworkInterface networkInterface = (NetworkInterface) interfaceIter.nextElement();
                Enumeration addressIter = networkInterface.getInetAddresses();

                while (addressIter.hasMoreElements()) {
                    InetAddress address = (InetAddress) addressIter.nextElement();

                    if (address instanceof Inet4Address) {
                        addresses.add((Inet4Address) address);
                    }		// if
                }			// while
            }				// while
        } catch (Exception e) {
            // ignore
        }				// catch
    }					// NetworkHosts

    // ------------------------------------------------------------------------------------------------ isPrivateAddress
    private boolean isPrivateAddress(String address) {
        if (address.startsWith("10.")) {
            return true;
        } else if (address.startsWith("192.168")) {
            return true;
        }		// if

        // The address comes from getHostAddress of an Inet4Address, so it parses into four values.
        int[] addressValues = ipStringToInts(address);

        if (addressValues[0] == 172 && addressValues[1] >= 16 && addressValues[1] <= 31) {
            return true;
        }		// if

        return false;
    }			// isPrivateAddress

    // ---------------------------------------------------------------------------------------------------- localHost
    public InetAddress localHost() throws UnknownHostException {
        // Preference order: the only address, then the first private address, then the first
        // non-loopback address, then InetAddress.getLocalHost.
        if (addresses.size() == 0) {
            return InetAddress.getLocalHost();
        } else {
            if (addresses.size() == 1) {
                return (InetAddress) addresses.get(0);
            } else {
                // return first private address if there is one
                for (int i = 0; i < addresses.size(); i++) {
                    InetAddress address = (InetAddress) addresses.get(i);

                    if (isPrivateAddress(address.getHostAddress())) {
                        return address;
                    }			// if
                }				// for

                // return first non-loopback address
                for (int i = 0; i < addresses.size(); i++) {
                    InetAddress address = (InetAddress) addresses.get(i);

                    if (!address.isLoopbackAddress()) {
                        return address;
                    }			// if
                }				// for

                return InetAddress.getLocalHost();
            }			// else
        }				// else
    }					// localHost

    // -------------------------------------------------------------------------------------------------- ipStringToInts
	/**
		* Converts an IPv4 address in the format "X.X.X.X" into an integer array.
		*
		* @param address		The address to convert.
		*
		* @return Each address section as an integer in an integer array (with index 0 containing the first address section),
		* or null if the address was incorrectly formatted.
		*/
    public static int[] ipStringToInts(String address) {
        try {
            // StringTokenizer skips empty sections, so "1..2" gives [1, 2]; the count is not
            // checked, and isSubnet compares lengths instead.
            StringTokenizer addressParts = new StringTokenizer(address, ".");
            int[] addressParsed = new int[addressParts.countTokens()];
            int cnt = 0;

            while (addressParts.hasMoreTokens()) {
                // A non-numeric section throws and yields null; "-1" parses but is rejected as out
                // of range.
                addressParsed[cnt] = Integer.parseInt(addressParts.nextToken());

                if (addressParsed[cnt] < 0 || addressParsed[cnt] > 255) {
                    return null;
                }		// if

                cnt++;
            }			// while

            return addressParsed;
        } catch (Exception e) {
            return null;
        }			// catch
    }				// ipStringToInts

    // -------------------------------------------------------------------------------------------------- isSubnet
	/**
		* Indicates if the host (specified by an IPv4 address) is within a range specified by a subnet address and a subnet mask.
		*
		* @param host				The host to check if it falls in the subnet range.
		* @param subnet			The subnet network address to check to see if it contains hostAddress.
		* @param subnetMask	The subnet mask to determine the range of addresses that the subnet represents.
		*
		* @return True if the host falls within the subnet range, false otherwise.
		*/
    public static boolean isSubnet(String host, String subnet, String subnetMask) {
        int[] hostValues = ipStringToInts(host);
        int[] subnetValues = ipStringToInts(subnet);
        int[] subnetMaskValues = ipStringToInts(subnetMask);

        if (hostValues == null || subnetValues == null || subnetMaskValues == null) {
            return false;
        }		// if

        if (hostValues.length != subnetValues.length || hostValues.length != subnetMaskValues.length) {
            return false;
        } else {
            for (int i = 0; i < hostValues.length; i++) {
                if ((hostValues[i] & subnetMaskValues[i]) != (subnetValues[i] & subnetMaskValues[i])) {
                    return false;
                }		// if
            }			// for
        }				// else - lengths equal

        return true;
    }					// isSubnet
}						// NetworkHosts
