package com.torvibex.toolx.network.interfaces.dox.client;

import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.binary.BinaryReader;
import com.torvibex.tool.dataobject.binary.BinaryWriter;
import com.torvibex.tool.itemio.InputStreamWrapper;
import com.torvibex.tool.itemio.OutputStreamWrapper;
import com.torvibex.tool.message.Message;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Class that handles binary-based protocols.
 */
public final class BinaryProtocolHandler implements AProtocolHandler {

	/** Total number of bytes read - including the headers */
	private long readByteCount;

	/** Total number of bytes written - including the headers */
	private long writeByteCount;

	/**
	 * Create a copy of this protocol handler. 
	 */
	public final AProtocolHandler copy() {
		// A fresh instance is a full copy because the only state is the two byte counters. They
		// start at zero, so a new agent never reports the counts of another agent's last exchange.
		return new BinaryProtocolHandler();
	}

	/**
	 * Return the name of this protocol handler. 
	 */
	public final String getName() {
		return "DOX";
	}

	/**
	 * Return the type of this protocol handler. 
	 */
	public final String getType() {
		return "BIN";
	}

	/**
	 * Return true if this protocol handler will be able to handle the 
	 * specified agent locator. 
	 */
	public final boolean accepts(String locator) {
		String loc = locator.toLowerCase();
		// Matching is case-insensitive and looks only at the scheme and its colon, so "DOX:" and
		// "sdox:" are accepted and "//" is not required. A null locator throws a
		// NullPointerException.
		if (!loc.startsWith("dox:") && !loc.startsWith("sdox:")) {
			return false;
		}

		return true;
	}

	/**
	 * Return the list of protocols for this protocol handler. 
	 */
	public final String[] getSupportedProtocols() {
		return new String[] {"dox", "sdox"};
	}

	/**
	 * Return true if this request should use the SSL (Secure Socket Layer) 
	 */
	public final boolean usesSecureSocketLayer(String locator) {
		String loc = locator.toLowerCase();
		// "SDOX:" and "Sdox:" select SSL as well, because the prefix is lower-cased first.
		return loc.startsWith("sdox:");
	}

	/**
	 * Transmit the specified request via the specified communication channels. 
	 * Return the reply object from the dox server.
	 */
	public final I_DataObject transmit(
		Socket socket,
		I_DataObject request,
		OutputStream outputStream,
		InputStream inputStream)
		throws Exception {

		long t = System.currentTimeMillis();

		// == Issue the request to the server here
		BinaryWriter writer = new BinaryWriter(0, new OutputStreamWrapper(outputStream, "server-request"));
		writer.writeObject(request);
		// Both counters are overwritten on each call, never summed. If the read below throws, the
		// write count is new while the read count still holds the previous exchange.
		writeByteCount = writer.getByteCount();
		outputStream.flush();

		// == Read the reply from the server here
		BinaryReader reader = new BinaryReader(new InputStreamWrapper(inputStream, "server-response"));
		I_DataObject reply = reader.readObject();
		readByteCount = reader.getByteCount();

		// The elapsed time covers the write, the flush and the blocking read, so it is the full
		// round trip.
		t = System.currentTimeMillis() - t;
		Message.print(
			"BinaryProtocolHandler",
			"Processed DOX request (out:" + writeByteCount
				+ ",in:" + readByteCount
				+ ",ms:" + t + ")");

		// == Return the reply
		return reply;
	}

	/**
	 * Return the size of the previous read operation. If the transmission 
	 * goes through a network, the read and write byte count should take into
	 * account the additional bytes (such as security keys and etc.)
	 */
	public final long getReadByteCount() {
		return readByteCount;
	}

	/**
	 * Return the size of the previous write operation. If the transmission 
	 * goes through a network, the read and write byte count should take into
	 * account the additional bytes (such as security keys and etc.)
	 */
	public final long getWriteByteCount() {
		return writeByteCount;
	}
}
