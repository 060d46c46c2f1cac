/*
 * Walks every network interface the host reports, logging each step, and keeps as NetworkAdapter
 * objects only those with a non-empty display name and a hardware address exactly 6 bytes long,
 * returning them in enumeration order.
 */
package com.torvibex.toolx.netutil;

import com.torvibex.tool.message.Message;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Set of network and network adapter related tools.
 */
public final class NetworkUtilities {
	/**
	 * Returns all the network adapters with a display name and a 6-byte
	 * hardware address found on the computer.
	 */
	public static NetworkAdapter[] listNetworkAdapters() throws Exception {
		Message.print("NetworkUtilities", "Checking network interfaces (Java6)");
		ArrayList<NetworkAdapter> ret = new ArrayList<NetworkAdapter>();
		Enumeration<NetworkInterface> ifenum = NetworkInterface
				.getNetworkInterfaces();
		while (ifenum.hasMoreElements()) {
			NetworkInterface netint = ifenum.nextElement();
			Message.print("NetworkUtilities", "Checking network interface '"
					+ netint.getName() + "'/'" + netint.getDisplayName() + "'");
			String nm = netint.getDisplayName();
			// The display name becomes the adapter name, so an interface with a null or empty one
			// is skipped with a warning.
			if (nm == null || nm.length() == 0) {
				Message.printWarning("NetworkUtilities", "No display name");
				continue;
			}
			byte[] addr = netint.getHardwareAddress();
			// A null address or any other length, for example 8 bytes, is rejected rather than
			// truncated or padded.
			if (addr == null || addr.length != 6) {
				Message.printWarning("NetworkUtilities", "No 6-byte mac address");
				continue;
			}
			NetworkAdapter a = new NetworkAdapter(nm, addr);
			ret.add(a);
			Message.print("NetworkUtilities", "Added network interface '"
					+ a.getName() + "' " + a.getAddressDescription(true));
		}
		Message.print("NetworkUtilities", "Found " + ret.size()
				+ " network interfaces");
		// When no interface qualifies the result is a zero-length array, not null.
		return ret.toArray(new NetworkAdapter[0]);
	}
	/**
	 * No instance allowed
	 */
	private NetworkUtilities() {
	}
}
