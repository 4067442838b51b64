package com.evberel.helper;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * The device's own network address.
 */
public class IpAddressUtils
{
    /**
     * The first IPv4 address of an active, non-loopback network interface, or an empty string if
     * there is none.
     */
    public static String getDeviceIPAddress()
    {
        try
        {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                if (!networkInterface.isUp() || networkInterface.isLoopback())
                    continue;

                for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
                {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress())
                        return address.getHostAddress();
                }
            }
        }
        catch (SocketException | NullPointerException e)
        {
            SIGNificantLog.d("IpAddressUtils, getDeviceIPAddress: " + e.getMessage());
        }
        return "";
    }
}
