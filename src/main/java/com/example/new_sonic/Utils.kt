/*
 * Reads the device's network interfaces through java.net for a MAC or IP address. Every absence or
 * exception becomes an empty string, so callers never get null and never have to catch.
 */
package com.example.new_sonic

import java.net.Inet4Address
import java.net.NetworkInterface

// Network lookups of the MAC address scanner (unnamed.MacAddressScanner).
object Utils {
    // The hardware address of the named interface as "AA:BB:CC:DD:EE:FF", or "" when the device
    // has no such interface or it has no address.
    fun getMACAddress(interfaceName: String): String = try {
        // getNetworkInterfaces may return null, which orEmpty turns into an empty list. The name
        // match ignores case, so "WLAN0" finds "wlan0", and each byte becomes two uppercase hex
        // digits.
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .firstOrNull { it.name.equals(interfaceName, ignoreCase = true) }
            ?.hardwareAddress?.joinToString(":") { "%02X".format(it) }.orEmpty()
    } catch (e: Exception) {
        ""
    }

    // The first address of the device that is not a loopback one, IPv4 or IPv6 as asked (without
    // its zone), or "" when there is none.
    fun getIPAddress(useIPv4: Boolean): String = try {
        // The first match in interface order, then in address order, wins. Only loopback addresses
        // are skipped, so a link-local address can be returned.
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { !it.isLoopbackAddress && (it is Inet4Address) == useIPv4 }
            ?.hostAddress?.substringBefore('%').orEmpty()
    } catch (e: Exception) {
        ""
    }
}
