/*
 * Counts the interfaces that have a non-empty display name and a 6-byte hardware address, and
 * expects exactly that many NetworkAdapters. Each adapter's address description must be 17
 * characters long.
 */
package com.torvibex.toolx.netutil;

import static org.junit.jupiter.api.Assertions.*;

import java.net.NetworkInterface;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/** Listing this machine's network adapters (those with a name and a 6-byte MAC address). */
class NetworkUtilitiesTest {

    @Test
    void listsTheAdaptersWithAMacAddress() throws Exception {
        long expected = 0;
        for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] mac = network.getHardwareAddress();
            if (network.getDisplayName() != null && !network.getDisplayName().isEmpty() && mac != null && mac.length == 6) expected++;
        }
        NetworkAdapter[] adapters = NetworkUtilities.listNetworkAdapters();
        assertEquals(expected, adapters.length);
        for (NetworkAdapter adapter : adapters) {
            // Six bytes as two hex digits each, plus five separators, gives 12 + 5 = 17.
            assertEquals(17, adapter.getAddressDescription(true).length(), adapter.toString());
        }
    }
}
