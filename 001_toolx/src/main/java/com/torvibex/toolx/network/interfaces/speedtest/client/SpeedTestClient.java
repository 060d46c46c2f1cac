package com.torvibex.toolx.network.interfaces.speedtest.client;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.Times;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.http.MutableURL;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.stream.EndianWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 *<orbit.struct orbit.kind="class" orbit.model="simple" orbit.protection="public
">
 * @struct.title Speed Test Client
 * @struct.signature SpeedTestClient
 * @struct.description Allows to evaluate the speed of a remote server
 * connection, by running transactions of a given size.
 *</orbit.struct>
 */
public final class SpeedTestClient
{
	/**
	 *<orbit.method orbit.type="method">
	 * @method.title Run Speed Test Iteration
	 * @method.signature boolean runSpeedIteration()
	 * @method.description Run a speed test
	 * @method.param uploadSize Number of bytes to upload
	 * @method.param downloadSize Number of bytes to download
	 * @method.param input Current transaction input stream
	 * @method.param output Current transaction output stream
	 * @method.return ok True if the test was OK
	 *</orbit.method>
	 */
	private static boolean runSpeedIteration(
		int uploadSize,
		int downloadSize,
		InputStream input,
		OutputStream output) throws Exception
	{
		// Write the iteration header
		Message.print("SpeedTestClient", "Speedtest iteration:");
		Message.print("SpeedTestClient", "uploadSize = " + uploadSize);
		Message.print("SpeedTestClient", "downloadSize = " + downloadSize);
		
		// Write the amount of data to upload
		Message.print("SpeedTestClient", "Start of upload");
		output.write('S');
		output.write('T');
		output.write('0');
		output.write('1');
		
		EndianWriter writer = EndianWriter.LITTLE;
		writer.writeStreamInt(output, uploadSize);
		writer.writeStreamInt(output, downloadSize);
		
		// Write test data
		int current;
		for(current=0; current<uploadSize; current++)
		{
			output.write(current & 0xFF);
		}
		output.flush();
		
		// Read the reply
		Message.print("SpeedTestClient", "Start of download");
		if(input.read() != 'S') return false;
		if(input.read() != 'T') return false;
		if(input.read() != '0') return false;
		if(input.read() != '1') return false;

		// Check incoming data
		for(current=0; current<downloadSize; current++)
		{
			if(input.read() != (current & 0xFF))
			{
				return false;
			}
		}
		Message.print("SpeedTestClient", "End of download");
		
		return true;
	}
	
	/**
	 *<orbit.method orbit.type="method">
	 * @method.title Do Speed Test
	 * @method.signature boolean doSpeedTest()
	 * @method.description Run a speed test
	 * @method.param host Remote host to test with
	 * @method.param port Remote port to connect to
	 * @method.param ssl True if SSL connection is to be used
	 * @method.param ratioSize Number of bytes per iteration
	 * @method.param ratioCount Number of iterations
	 * @method.param hasUpload True if upload iterations are to be run
	 * @method.param hasDownload True if download iterations are to be run
	 * @method.return ok True if the test was OK
	 *</orbit.method>
	 */
	public static boolean doSpeedTest(
		String host,
		int port,
		boolean ssl,
		int ratioSize,
		int ratioCount,
		boolean hasUpload,
		boolean hasDownload) throws Exception
	{
		// Connect to the remote host
		Socket connection;
		connection = new Socket(host, port);
		try
		{
		if(ssl)
		{
			// Create a secure connection
			SSLSocketFactory factory;
			factory = (SSLSocketFactory)SSLSocketFactory.getDefault();
			connection = factory.createSocket(
				connection,
				host,
				port,
				true);
		}
		InputStream in;
		OutputStream out;
		in = new BufferedInputStream(
			connection.getInputStream(),
			256*1024);
		out = new BufferedOutputStream(
			connection.getOutputStream(),
			256*1024);
		
		// Run speed iterations
		int iter;
		boolean ok = true;
		if(hasUpload)
		{
			// Run upload
			for(iter=0; iter<ratioCount; iter++)
			{
				ok = runSpeedIteration(
					ratioSize,
					0,
					in,
					out);
				if(!ok)
				{
					break;
				}
			}
		}
		if(hasDownload && ok)
		{
			// Run download
			for(iter=0; iter<ratioCount; iter++)
			{
				ok = runSpeedIteration(
					0,
					ratioSize,
					in,
					out);
				if(!ok)
				{
					break;
				}
			}
		}

		// Write final iteration
		out.write('S');
		out.write('T');
		out.write('0');
		out.write('0');
		out.flush();
		out.close();

		// Close the in stream
		in.close();
		connection.close();

		return ok;
		}
		finally
		{
			connection.close();
		}
	}

	/**
	 *<orbit.method orbit.type="get">
	 * @method.title Run Speed Test
	 * @method.signature void runSpeedTest(String url)
	 * @method.description Run a speed test
	 * @method.param url URL to use
	 * @method.throws Exception Thrown in case a problem happen during 
	 * initialization phase
	 *</orbit.method>
	 */
	public static void runSpeedTest(
		String url) throws Exception
	{
		final int ITERATIONS = 25;
		final int SIZE = 1024*1024;
		String domain;
		int port;
		boolean ok;
		double delay, time0, time1;
		
		// Message to user
		Message.print("SpeedTestClient", "Running speed test");
		MutableURL murl;
		murl = new MutableURL(url);	
		domain = murl.getDomain();
		port = Integer.parseInt(murl.getPort());
		
		// Run upload speed test
		time0 = Times.currentTime();
		ok = doSpeedTest(
			domain,
			port,
			false,
			SIZE,
			ITERATIONS,
			true,
			false);
		if(!ok)
		{
			Message.print(
				"SpeedTestClient",
				"Failed to run upload speedtest");
		}
		time1 = Times.currentTime();
		
		// Compute upload speed
		delay = time1-time0;
		
		// Run download speed test
		time0 = Times.currentTime();
		ok = doSpeedTest(
			domain,
			port,
			false,
			SIZE,
			ITERATIONS,
			false,
			true);
		if(!ok)
		{
			Message.print(
				"SpeedTestClient",
				"Failed to run upload speedtest");
		}
		time1 = Times.currentTime();
		
		// Message result to the user
		Message.print("SpeedTestClient", "Finished speed test");
		Message.print(
			"SpeedTestClient",
			"Uploaded " + ITERATIONS + " packets of size " + SIZE + " " +
			"in " + Numbers.doubleToString(delay, 2) + " seconds");
		Message.print(
			"SpeedTestClient",
			"Downloaded " + ITERATIONS + " packets of size " + SIZE + " " +
			"in " + Numbers.doubleToString(time1-time0, 2) + " seconds");
		Message.print(
			"SpeedTestClient",
			"Upload speed: " + Numbers.doubleToString(ITERATIONS/delay, 2) + " MB/sec");
		Message.print(
			"SpeedTestClient",
			"Download speed: " + Numbers.doubleToString(ITERATIONS/(time1-time0), 2) +
			" MB/sec");
	}
	
	/**
	 *<orbit.method orbit.type="get">
	 * @method.title Main
	 * @method.signature static void main(String[] args)
	 * @method.description Command line entry point for the speed test client.
	 * @method.param args List of command line arguments
	 *</orbit.method>
	 */
	public static void main(
		String[] args)
	{
		try
		{
			// Parse arguments
			Arguments arguments = new Arguments(args);
			Start.init(arguments);
			
			// Localisation of the server to test
			Message.print(
				"SpeedTestClient",
				"Speedtest");
			String url;
			url = arguments.getValue("url");
			if(url == null)
			{
				url = System.getenv("SPEEDTEST_URL");
			}
			if(url == null)
			{
				url = "doc://localhost:80/";
			}
			Message.print("SpeedTestClient", "URL is '" + url + "'");
			
			// Run the speed test
			runSpeedTest(url);
			
			// Terminate
			Message.print("SpeedTestClient", "Done");
			Start.exit(0);
		}
		catch(Exception e)
		{
			Message.printError(
				"SpeedTestClient",
				e,
				"Error while testing");
			Start.exit(1);
		}
	}
}
