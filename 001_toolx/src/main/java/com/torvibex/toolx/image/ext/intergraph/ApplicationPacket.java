package com.torvibex.toolx.image.ext.intergraph;

import com.torvibex.tool.message.Message;
import com.torvibex.tool.stream.EndianReader;

import java.io.InputStream;

final class ApplicationPacket
{
	// The header block this packet belongs to
	private HeaderBlock header;

	// The type of application packet
	private int type;

	// The subtype of application packet
	private int subtype;

	// Length of the packet data, expressed in 16-bit words
	private int lengthWords;

	// The contents, /lengthWords * 2 bytes
	private byte[] data;

	ApplicationPacket(InputStream iis, HeaderBlock header) throws Exception
	{
		this.header = header;

		// Read the application packet header
		type=EndianReader.LITTLE.readStreamShort(iis);
		subtype=EndianReader.LITTLE.readStreamShort(iis);
		lengthWords=EndianReader.LITTLE.readStreamInt(iis);
		Message.print("ApplicationPacket","Packet type is "+type);
		Message.print("ApplicationPacket","Packet subtype is "+subtype);
		Message.print("ApplicationPacket","Packet length is "+getPacketLength());

		// The packet data must fit in the bytes left in the stream
		if ( lengthWords<0 || lengthWords>iis.available()/2 )
			throw new RuntimeException("ApplicationPacket : Invalid packet length "+lengthWords);

		// Read the data, if any
		data = HeaderBlock.readRawBytes(iis,lengthWords*2);
		Message.print("ApplicationPacket","Data length is "+(lengthWords*2));
	}

	final int getType()
	{
		return type;
	}

	final int getSubtype()
	{
		return subtype;
	}

	/**
	 Return the number of packet bytes (header+data)
	 */
	final int getPacketLength()
	{
		return 8+2*lengthWords;
	}
}
