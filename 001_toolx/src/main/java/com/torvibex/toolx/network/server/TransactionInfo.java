package com.torvibex.toolx.network.server;

import com.torvibex.tool.stream.BufferOutputStream;
import com.torvibex.tool.stream.ByteBufferListInputStream;
import com.torvibex.tool.stream.CountedInputStream;
import com.torvibex.tool.stream.CountedOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketAddress;

/**
Information about a transaction that needs to be accessed by various portions of the PortServer code.
*/
public final class TransactionInfo
{
	private int requestIdentifier;
	private long inByteCount;
	private long outByteCount;
	private long startTime;
	private long endTime;
	private boolean failed;

	private InputStream inputStream;
	private ByteBufferListInputStream inputBuffer;
	private OutputStream outputStream;
	private BufferOutputStream outputBuffer;
	private SocketAddress remoteSocketAddress;

	/**
	 * Both flags are false until a setter changes them; nothing in this class resets them.
	 */
	private boolean needMoreInput = false;
	private boolean keepOpen = false;

	/**
	Return the request identifier.
	@return the request identifier
	*/
	public final int getRequestIdentifier()
	{
		return requestIdentifier;
	}

	/**
	Set the request identifier.
	@param requestIdentifier the request identifier to set
	*/
	public final void setRequestIdentifier(int requestIdentifier)
	{
		this.requestIdentifier = requestIdentifier;
	}

	/**
	Return the in-byte count.
	@return in-byte count
	*/
	public final long getInByteCount()
	{
		return inByteCount;
	}

	/**
	Set the in-byte count.
	@param inByteCount in-byte count
	*/
	public final void setInByteCount ( long inByteCount )
	{
		this.inByteCount = inByteCount;
	}

	/**
	Return the out-byte count.
	@return out-byte count
	*/
	public final long getOutByteCount()
	{
		return outByteCount;
	}

	/**
	Set the out-byte count.
	@param outByteCount out-byte count
	*/
	public final void setOutByteCount ( long outByteCount )
	{
		this.outByteCount = outByteCount;
	}

	/**
	Return the start time.
	@return start time
	*/
	public final long getStartTime()
	{
		return startTime;
	}

	/**
	Set the start time.
	@param startTime start time
	*/
	public final void setStartTime ( long startTime )
	{
		this.startTime = startTime;
	}

	/**
	Return the end time.
	@return end time
	*/
	public final long getEndTime()
	{
		return endTime;
	}

	/**
	Set the end time.
	@param endTime end time
	*/
	public final void setEndTime ( long endTime )
	{
		this.endTime = endTime;
	}

	/**
	Return failed flag.
	@return failed flag
	*/
	public final boolean getFailed()
	{
		return failed;
	}

	/**
	Set the failed flag.
	@param failed failed flag
	*/
	public final void setFailed ( boolean failed )
	{
		this.failed = failed;
	}

	/**
	Return the input stream
	@return input stream
	*/
	public final InputStream getInputStream()
	{
		return inputStream;
	}

	/**
	Set the input stream
	@param stream input stream
	*/
	public final void setInputStream ( InputStream stream )
	{
		inputStream = stream;
	}

	/**
	Return the input buffer
	@return input buffer
	*/
	public final ByteBufferListInputStream getInputBuffer()
	{
		return inputBuffer;
	}

	/**
	Set the input buffer
	@param buffer input buffer
	*/
	public final void setInputBuffer ( ByteBufferListInputStream buffer )
	{
		inputBuffer = buffer;
	}

	/**
	Return the output stream
	@return output stream
	*/
	public final OutputStream getOutputStream()
	{
		return outputStream;
	}

	/**
	Set the output stream
	@param stream output stream
	*/
	public final void setOutputStream ( OutputStream stream )
	{
		outputStream = stream;
	}

	/**
	Return the output buffer
	@return output buffer
	*/
	public final BufferOutputStream getOutputBuffer()
	{
		return outputBuffer;
	}

	/**
	Set the output buffer
	@param buffer output buffer
	*/
	public final void setOutputBuffer ( BufferOutputStream buffer )
	{
		outputBuffer = buffer;
	}

	/**
	Return the remote socket address.
	@return 	The socket address of the remote connection.
	*/
	public final SocketAddress getRemoteSocketAddress()
	{
		return remoteSocketAddress;
	}

	/**
	Set the remote socket address.
	@param remoteSocketAddress The socket address of the remote connection.
	*/
	public final void setRemoteSocketAddress ( SocketAddress remoteSocketAddress )
	{
		this.remoteSocketAddress = remoteSocketAddress;
	}

	/**
	Return the flag indicating whether more input is needed.
	@return 	true if more input is needed, false if not.
	*/
	public final boolean getNeedMoreInput()
	{
		return needMoreInput;
	}

	/**
	Set the flag indicating whether more input is needed.
	@param needMoreInput true if more input is needed, false if not.
	*/
	public final void setNeedMoreInput ( boolean needMoreInput )
	{
		this.needMoreInput = needMoreInput;
	}

	/**
	Return the flag indicating whether the connection should be kept open.  Default is false.
	@return 	true if the connection should be kept open, false if not.
	*/
	public final boolean getKeepOpen()
	{
		return keepOpen;
	}

	/**
	Set the flag indicating whether the connection should be kept open.
	@param keepOpen true if the connection should be kept open, false if not.
	*/
	public final void setKeepOpen ( boolean keepOpen )
	{
		this.keepOpen = keepOpen;
	}
	
	/**
	Determine whether an input buffer is needed.
 	@param inputStream input stream being checked
	@return true if an input buffer is needed, false if a buffer is not needed.
	*/
	public static boolean needInputBuffer ( InputStream inputStream )
	{
		// Only CountedInputStream layers are unwrapped. A BufferedInputStream or
		// ByteBufferListInputStream found in that chain means no extra buffer is needed. Any other
		// stream, or null, ends the walk and returns true.
		InputStream is = inputStream;

		// Strip off as needed until we get to the base stream
		
		for ( ;; )
		{
			if ( is instanceof BufferedInputStream )
			{
				return false;
			}
			else if ( is instanceof ByteBufferListInputStream )
			{
				return false;
			}
			else if ( is instanceof CountedInputStream )
			{
				is = ((CountedInputStream)is).getStream();
			}
			else
			{
				break;
			}
		}

		return true;
	}
	
	/**
	Determine whether an output buffer is needed.
 	@param outputStream output stream being checked
	@return true if an output buffer is needed, false if a buffer is not needed.
	*/
	public static boolean needOutputBuffer ( OutputStream outputStream )
	{
		// Same rule for output: only CountedOutputStream is unwrapped, and a BufferedOutputStream
		// or BufferOutputStream in that chain returns false.
		OutputStream os = outputStream;
		
		// Strip off as needed until we get to the base stream
		
		for ( ;; )
		{
			if ( os instanceof BufferedOutputStream )
			{
				return false;
			}
			else if ( os instanceof BufferOutputStream )
			{
				return false;
			}
			else if ( os instanceof CountedOutputStream )
			{
				os = ((CountedOutputStream)os).getStream();
			}
			else
			{
				break;
			}
		}

		return true;
	}

	// Appends time / 1000 with a decimal point before the last three digits.
	private static void appendSeconds ( StringBuffer buf, long time )
	{
		// The two integer divisions amount to time / 1000, truncated toward zero.
		long tenths = time / 100;

		StringBuffer temp = new StringBuffer();
		temp.append( tenths / 10);
		
		// Pads to at least four digits so that one digit always precedes the point. For example,
		// time 12345 gives 12, then "0012", then "0.012"; any time below 1000 gives "0.000".
		while ( temp.length() < 4 )
		{
			temp.insert(0, '0');
		}
		
		temp.insert(temp.length() - 3, '.');
		buf.append ( temp );
	}
	
	/**
	Get a log label of form "Processed REQ in x.xxx ms (in=x,out=y)".
	@param info transaction information
	*/
	public static String getLogLabel (TransactionInfo info )
	{	StringBuffer buf = new StringBuffer();

		// The duration is endTime - startTime, so both must be set before the label is built; an
		// unset value counts as 0.
		buf.append("Processed ");
		buf.append(info.getRequestIdentifier());
		buf.append(" in ");
		appendSeconds( buf, info.getEndTime() - info.getStartTime());
		buf.append(" ms (in=");
		buf.append(info.getInByteCount());
		buf.append(",out=");
		buf.append(info.getOutByteCount());
		buf.append(")");

		return buf.toString();
	}
}
