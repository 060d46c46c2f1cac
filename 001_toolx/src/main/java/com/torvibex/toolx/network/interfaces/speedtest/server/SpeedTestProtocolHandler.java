package com.torvibex.toolx.network.interfaces.speedtest.server;

import com.torvibex.tool.message.Message;
import com.torvibex.tool.stream.CountedInputStream;
import com.torvibex.tool.stream.CountedOutputStream;
import com.torvibex.tool.stream.EndianReader;
import com.torvibex.toolx.network.server.ProtocolHandler;
import com.torvibex.toolx.network.server.ProtocolHandlerContext;
import com.torvibex.toolx.network.server.TransactionInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *<orbit.struct orbit.kind="class" orbit.model="simple" orbit.protection="public
">
 * @struct.title Speed Test Protocol Handler
 * @struct.signature SpeedTestProtocolHandler
 * @struct.description Internal tool class for speedtest protocol
 * handling
 *</orbit.struct>
 */
public final class SpeedTestProtocolHandler
implements
ProtocolHandler
{
	/**
	 *<orbit.method orbit.type="constructor">
	 * @method.title Constructor
	 * @method.signature SpeedTestProtocolHandler()
	 * @method.description Default constructor
	 *</orbit.method>
	 */
	public SpeedTestProtocolHandler()
	{
	}

	/**
	 *<orbit.method orbit.type="static">
	 * @method.title Handle Request
	 * @method.signature static int handleRequest()
	 * @method.description Handle an incoming speedtest request
	 * @method.param in Input stream
	 * @method.param out Output stream
	 * @method.return result 0: Everything OK, 1: More input needed, 2: Error 
	 * during processing, 3: End of the transaction list
	 *</orbit.method>
	 */
	private static int handleRequest(
		InputStream in,
		OutputStream out) throws Exception
	{
		int current;

		// Check there is one transaction size specification available
		if(in.available() < 4)
		{
			return 1;
		}
		
		// Check if signature is 'STxy'
		if(in.read() != 'S') return 2;
		if(in.read() != 'T') return 2;
		if(in.read() != '0') return 2;
		current = in.read();
		if(current == '0')
		{
			// Transaction list terminator
			return 3;
		}
		if(current != '1') return 2;
		
		// Read the number of bytes to upload/download
		if(in.available() < 8)
		{
			return 1;
		}
		int upCount = EndianReader.LITTLE.readStreamInt(in);
		int downCount = EndianReader.LITTLE.readStreamInt(in);

		// Read up data
		if(in.available() < upCount)
		{
			return 1;
		}
		int count;
		for(count=0; count<upCount; count++)
		{
			if(in.read() != (count & 0xFF))
			{
				return 2;
			}
		}
		
		// Send corresponding down data
		out.write('S');
		out.write('T');
		out.write('0');
		out.write('1');
		for(count=0; count<downCount; count++)
		{
			out.write(count & 0xFF);
		}
		return 0;
	}

	/**
	 *<orbit.method orbit.type="method">
	 * @method.title Process Transaction
	 * @method.signature void process()
	 * @method.description Process a transaction with the speedtest protocol
	 * @method.param context Protocol handler context
	 * @method.param transaction Transaction informations and streams
	 *</orbit.method>
	 */
	public final void process(
		ProtocolHandlerContext context,
		TransactionInfo transaction)
	{
		// Wrap in stream for usage counting
		CountedInputStream countedIn =  new CountedInputStream(
			transaction.getInputStream());
		transaction.setInputStream(countedIn);
		
		// Wrap out stream for usage counting
		CountedOutputStream countedOut =  new CountedOutputStream(
			transaction.getOutputStream());
		transaction.setOutputStream(countedOut);

		// Process transaction
		try
		{
			// Ensure connection has a decent input buffering
			InputStream in;
			in = transaction.getInputStream();
			if(TransactionInfo.needInputBuffer(in))
			{
				in = new BufferedInputStream(
					in,
					64*1024);
			}
			transaction.setInputStream(in);
			
			// Ensure connection has a decent output buffering
			OutputStream out;
			out = transaction.getOutputStream();
			if(TransactionInfo.needOutputBuffer(out))
			{
				out = new BufferedOutputStream(
					out,
					64*1024);
			}
			transaction.setOutputStream(out);
			
			// Handle request
			int result;
			result = handleRequest(in, out);
			if(result == 1)
			{
				transaction.setKeepOpen(true);
				transaction.setNeedMoreInput(true);
				return;
			}
			if(result == 2)
			{
				Message.print(
					"SpeedTestProtocolHandler",
					"Error during speedtest request processing");
				transaction.setFailed(true);
				return;
			}
			out.flush();
			Message.print(
				"SpeedTestProtocolHandler",
				"Processed speedtest request, close? " + (result == 3));
			transaction.setKeepOpen(result != 3);
		}
		catch(Exception e)
		{
			transaction.setFailed(true);
			Message.printError(
				"SpeedTestProtocolHandler",
				e,
				"Error while processing speedtest request");
		}
		
		// Record counts
		transaction.setInByteCount(countedIn.getCount());
		transaction.setOutByteCount(countedOut.getCount());
	}
}
