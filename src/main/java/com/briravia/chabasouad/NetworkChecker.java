package com.briravia.chabasouad;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class NetworkChecker {

    /**
     * True when the device has a network interface that is up and not loopback.
     */
    public static boolean isAvailable() {

        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
        }
        catch (SocketException e) {
        }
        return false;
    }
}
