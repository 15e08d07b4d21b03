package com.velnovex.DiomedesDiazSongOffline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network. It is asked where no Context is at hand, so it looks at
 * the network interfaces themselves.
 */
final class ConnectivityChecker {

    private ConnectivityChecker()
    {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    static boolean isConnected()
    {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the device has no interfaces at all.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // Any interface that is up counts, whether or not it reaches the internet.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // Interfaces that cannot be queried count as no network.
            return false;
        }
        return false;
    }
}
