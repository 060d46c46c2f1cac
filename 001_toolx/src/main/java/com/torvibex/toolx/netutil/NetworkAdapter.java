package com.torvibex.toolx.netutil;

/**
 * Represents a network card with its name and its MAC address.
 */
public final class NetworkAdapter {
	/**
	 * Hexadecimal digits constant.
	 */
	private static final char[] hexDigits = new char[] { '0', '1', '2', '3',
			'4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	/**
	 * The network card name.
	 */
	private String name;
	/**
	 * The MAC address of the network card (raw data)
	 */
	private byte[] address;

	/**
	 * Create a new NetworkAdapter instance with the provided name and the
	 * associated MAC address.
	 */
	public NetworkAdapter(String nm, byte[] addr) {
		name = nm;
		// The array is stored as given, so later changes by the caller show up here and through
		// getAddress.
		address = addr;
	}

	/**
	 * This method returns the name of the network card.
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Returns the raw MAC address of the network card.
	 */
	public final byte[] getAddress() {
		return address;
	}

	/**
	 * Returns a string representation of the MAC address of this network
	 * adapter.
	 * 
	 * @param separators
	 *            If true, then the fields are separated by dots ('.').
	 */
	public final String getAddressDescription(boolean separators) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < address.length; i++) {
			int val = address[i];
			// Java bytes are signed, so the mask maps them to 0..255; without it -1 would shift to
			// a negative index.
			val = val & 0xFF;
			// A dot goes only between bytes, never before the first; the bytes 0x01 and 0xAB give
			// "01.AB".
			if (i > 0 && separators)
				buf.append('.');
			buf.append(hexDigits[(val >> 4) & 0xF]);
			buf.append(hexDigits[val & 0xF]);
		}
		return buf.toString();
	}

	@Override
	public final String toString() {
		return new StringBuilder().append("[NetworkAdapter:name='").append(
				this.name).append("',address=").append(
				this.getAddressDescription(true)).append("]").toString();
	}
}
