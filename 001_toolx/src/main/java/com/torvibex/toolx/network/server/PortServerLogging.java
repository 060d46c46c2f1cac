/*
 * Writes port server statistics to a TAB-separated log on a timer. A single lazily created
 * instance registers for exit notification and, only when logging is enabled, starts a timer. Each
 * timer event copies the registered server list, computes heap figures in MiB and appends one row
 * per server under writeLock, opening a new file when no writer is open. shutdownEvent closes the
 * writer under the same lock. runTests is independent of the timer and reports one server's
 * metrics as TestResult entries selected by test name.
 */
package com.torvibex.toolx.network.server;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.exit.ExitManager;
import com.torvibex.tool.io.TrackedFileWriter;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.MetaMappings;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.test.TestResult;
import com.torvibex.tool.timer.Timer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
This class logs the port server statistics when enabled in settings (portserver.logging.enabled).
The portserver.logging.interval setting indicates the time granularity (must be specified in
seconds).  The log file is a TAB-separated file and is rotated every 10,000 triggered intervals.
*/
public final class PortServerLogging implements ExitManager.Listener, Timer.Listener
{
	/**
	 * Guards the lazy creation in getInstance so concurrent first callers construct only one
	 * instance.
	 */
	private static final Object instanceLock = new Object();

	private static PortServerLogging instance = null; // singleton

	/**
	 * Used only inside the writeLock block of timerEvent, so calls to this shared formatter are
	 * serialized.
	 */
	private static final SimpleDateFormat timestampFormat= new SimpleDateFormat ( "yyyy.MM.dd.HH.mm.ss");

	/**
	 * Read once in the constructor; changing the setting later has no effect on a running
	 * instance.
	 */
	private boolean	enabled;

	private Timer timer;
	/**
	 * Guarded by synchronizing on the list itself in addServer, removeServer and timerEvent.
	 */
	private ArrayList<PortServer> servers;
	/**
	 * Serializes row writes, rotation and the shutdown close so the writer is never closed in the
	 * middle of a write.
	 */
	private Object writeLock = new Object();
	private BufferedWriter writer;
	/**
	 * Counts timer events that wrote rows to the current file, not rows; reset to 0 each time a
	 * new file is opened.
	 */
	private int recordCount ;

	private PortServerLogging()
	{
		servers = new ArrayList<PortServer>();

		ExitManager.getExitManager().addListener(this);

		String enabledString = Settings.get("portserver.logging.enabled", "false");

		enabled = enabledString.equalsIgnoreCase("true");

		if ( enabled )
		{
			// A missing, unparsable or non-positive value falls back to 10 seconds.
			int interval = Numbers.getInteger( Settings.get("portserver.logging.interval"), 0);

			if ( interval <= 0 )
			{
				interval = 10;
			}

			Message.print( "PortServerLogging", "Logging port servers every " + interval + " seconds");

			// The 1000L literal makes the product a long, so the period is computed in
			// milliseconds without int overflow; for example 10 gives 10000.
			timer = new Timer( interval * 1000L, "PortServerLoggingTimer");
			timer.addListener( this );
			timer.start();
		}
	}

	/**
	 * The first call reads the settings and may start the timer; later calls return the same
	 * object.
	 */
	public static PortServerLogging getInstance()
	{
		synchronized ( instanceLock )
		{
			if ( instance == null )
			{
				instance = new PortServerLogging();
			}

			return instance;
		}
	}

	/**
	 * Adding the same server twice gives it two rows per event; ArrayList.remove in removeServer
	 * drops only the first occurrence.
	 */
	public final void addServer( PortServer server )
	{
		Message.print( "PortServerLogging", "Adding server '" + server.getName() + "' to log");

		synchronized ( servers )
		{
			servers.add(server);
		}
	}

	public final void removeServer( PortServer server )
	{
		Message.print( "PortServerLogging", "Removing server '" + server.getName() + "' from log");

		synchronized ( servers )
		{
			servers.remove(server);
		}
	}

	public final void timerEvent(Timer timer)
	{
		PortServer list[];

		synchronized ( servers )
		{
			// Copies the list so the slow file writes below run without holding the servers lock,
			// and servers added or removed meanwhile do not affect this event.
			list = servers.toArray(new PortServer[0]);
		}

		// With no servers, no file is opened and recordCount does not advance, so such events do
		// not count toward rotation.
		if ( list.length == 0 )
		{
			return;
		}

		Runtime runtime = Runtime.getRuntime();
		// Integer division truncates to whole MiB; for example 536870912 free bytes gives 512.
		long memoryFree = runtime.freeMemory() / ( 1024L * 1024L );
		long memoryTotal = runtime.totalMemory() / ( 1024L * 1024L );
		// Used memory is derived from the current heap total, not the maximum, which is logged
		// separately as MemoryLimit.
		long memoryUsed = memoryTotal - memoryFree;
		long memoryMax = runtime.maxMemory() / ( 1024L * 1024L );

		synchronized ( writeLock )
		{
			try
			{
				String timeStamp = timestampFormat.format( new Date() );

				// The writer is null on the first event, after a rotation and after shutdownEvent,
				// so a later event after shutdown opens a fresh file.
				if ( writer == null )
				{
					// Meta mappings in the configured location are expanded first, then
					// <TIMESTAMP> is replaced with this event's timestamp, giving each new file a
					// name with one-second resolution.
					File file = new File ( MetaMappings.replace(
						Settings.replaceMetaMappings ( Settings.get("portserver.logging.location", "<SYSTEMPATH>/log/portserver.<TIMESTAMP>.log")),
						"<TIMESTAMP>",
						timeStamp ) );

					File logdir = file.getParentFile();

					if ( !logdir.exists() )
					{ // ensure directory exists
						logdir.mkdirs();
					}

					// The header row is written once, only when a new file is opened.
					writer = new BufferedWriter(
						new TrackedFileWriter( file ),
						4096 );
					// First line is header information...
					writer.write (
						"Time" + "\t" +
						"ServerName" + "\t" +
						"BusyWorkers" + "\t" +
						"MaximumWorkers" + "\t" +
						"QueueSize" + "\t" +
						"QueueMaximum" + "\t" +
						"RequestsAccepted" + "\t" +
						"RequestsRejected" + "\t" +
						"RequestsProcessed" + "\t" +
						"RequestsProcessedTime" + "\t" +
						"SlowRequests" + "\t" +
						"TrafficIn" + "\t" +
						"TrafficOut" + "\t" +
						"MemoryUsed" + "\t" +
						"MemoryFree" + "\t" +
						"MemoryLimit");
					writer.newLine();
					recordCount = 0;
				}

				for ( int i = 0; i < list.length; ++i )
				{
					PortServer server = list[i];

					// TrafficIn and TrafficOut are whole MiB, and processed time is formatted with
					// three decimals.
					writer.write(
						timeStamp + "\t" +
						server.getName() + "\t" +
						server.getBusyWorkerCount() + "\t" +
						server.getMaximumWorkerCount() + "\t" +
						server.getPendingTaskCount() + "\t" +
						server.getMaximumPendingTaskCount() + "\t" +
						server.getRequestCounter().get() + "\t" +
						server.getRejectCounter().get() + "\t" +
						server.getProcessedCounter().get() + "\t" +
						Numbers.doubleToString(
							server.getProcessedTimeCounter().get(),
							3) + "\t" +
						server.getSlowRequestCounter().get() + "\t" +
						(server.getInSizeCounter().get() / (1024L * 1024L)) + "\t" +
						(server.getOutSizeCounter().get() / (1024L * 1024L)) + "\t" +
						memoryUsed + "\t" +
						memoryFree + "\t" +
						memoryMax);
					writer.newLine();
				}

				writer.flush();
				// One increment per event regardless of server count; with 3 servers, 10000 events
				// write 30000 rows to one file.
				++recordCount;

				// On the 10000th event the file is closed and the writer cleared, so the next
				// event opens a new timestamped file.
				if (( recordCount % 10000) == 0 )
				{
					writer.close();
					writer = null;
				}
			}
			catch ( IOException e )
			{
				Message.printError("PortServerLogging", e, "Error while logging port servers");
			}
		}
	}

	public final void shutdownEvent() throws Exception
	{
		// Taking writeLock waits for any timerEvent still writing before closing.
		synchronized ( writeLock )
		{
			if ( writer != null )
			{
				try
				{
					writer.close();
				}
				catch ( IOException e )
				{
					Message.printError("PortServerLogging", e, "Error while closing port server log");
				}

				writer = null;
			}
		}
	}

	/**
	 * A test name of "*" selects every metric; otherwise only the exact name baseName +
	 * ".PortServer." + metric matches, for example "srv.PortServer.Name" when baseName is "srv".
	 */
	public static void runTests(PortServer server, String baseName, String testName, List<TestResult> results)
		throws Exception
	{
		String testNameBase = baseName + ".PortServer";

		if ( testName.equals ( testNameBase + ".Name" ) || testName.equals ( "*" ) )
		{
			String testValue = "" + server.getName();
			results.add ( new TestResult( testNameBase, "Name", testValue, null));
		}

		if ( testName.equals ( testNameBase + ".SocketAddress" ) || testName.equals ( "*" ) )
		{
			String testValue = "" + server.getServerSocket().getLocalSocketAddress();
			results.add ( new TestResult( testNameBase, "SocketAddress", testValue, null));
		}

		if ( testName.equals ( testNameBase + ".SocketPort" ) || testName.equals ( "*" ) )
		{
			String testValue = "" + server.getServerSocket().getLocalPort();
			results.add ( new TestResult( testNameBase, "SocketPort", testValue, null));
		}

		if ( testName.equals ( testNameBase + ".RequestCounter" ) || testName.equals ( "*" ) )
		{
			String testValue = "" + server.getRequestCounter().get();
			results.add ( new TestResult( testNameBase, "RequestCounter", testValue, null));
		}

		if ( testName.equals ( testNameBase + ".ProcessedCounter" ) || testName.equals ( "*" ) )
		{
			String testValue = "" + server.getProcessedCounter().get();
			results.add ( new TestResult( testNameBase, "ProcessedCounter", testValue, null));
		}

		if ( testName.equals ( testNameBase + ".FailedToProcessCounter" ) || testName.equals ( "*" ) )
		{
			String testValue = "" + server.getFailedToProcessCounter().get();
			results.add ( new TestResult( testNameBase, "FailedToProcessCounter", testValue, null));
		}

		if ( testName.equals ( testNameBase + ".ActiveConnectionCount" ) || testName.equals ( "*" ) )
		{
			String testValue = "" + server.getActiveConnectionCount();
			results.add ( new TestResult( testNameBase, "ActiveConnectionCount", testValue, null));
		}

		if ( testName.equals ( testNameBase + ".CreatedConnectionCounter" ) || testName.equals ( "*" ) )
		{
			String testValue = "" + server.getCreatedConnectionCounter().get();
			results.add ( new TestResult( testNameBase, "CreatedConnectionCounter", testValue, null));
		}

		if ( testName.equals ( testNameBase + ".ProcessedTimeCounter" ) || testName.equals ( "*" ) )
		{
			String testValue = "" + server.getProcessedTimeCounter().get();
			results.add ( new TestResult( testNameBase, "ProcessedTimeCounter", testValue, null));
		}

		if ( testName.equals ( testNameBase + ".RejectCounter" ) || testName.equals ( "*" ) )
		{
			String testValue = "" + server.getRejectCounter().get();
			results.add ( new TestResult( testNameBase, "RejectCounter", testValue, null));
		}

		if ( testName.equals ( testNameBase + ".InSizeCounter" ) || testName.equals ( "*" ) )
		{
			// Shifting right by 20 divides by 1048576, matching the MiB values in the log; the
			// InSizeCounter2 and OutSizeCounter2 entries report raw byte counts.
			String testValue = "" + ( server.getInSizeCounter().get() >> 20);
			results.add ( new TestResult( testNameBase, "InSizeCounter", testValue, null));
		}

		if ( testName.equals ( testNameBase + ".InSizeCounter2" ) || testName.equals ( "*" ) )
		{
			String testValue = "" + server.getInSizeCounter().get();
			results.add ( new TestResult( testNameBase, "InSizeCounter2", testValue, null));
		}

		if ( testName.equals ( testNameBase + ".OutSizeCounter" ) || testName.equals ( "*" ) )
		{
			String testValue = "" + ( server.getOutSizeCounter().get() >> 20);
			results.add ( new TestResult( testNameBase, "OutSizeCounter", testValue, null));
		}

		if ( testName.equals ( testNameBase + ".OutSizeCounter2" ) || testName.equals ( "*" ) )
		{
			String testValue = "" + server.getOutSizeCounter().get();
			results.add ( new TestResult( testNameBase, "OutSizeCounter2", testValue, null));
		}

		if ( testName.equals ( testNameBase + ".MaximumWorkerCount" ) || testName.equals ( "*" ) )
		{
			String testValue = "" + server.getMaximumWorkerCount();
			results.add ( new TestResult( testNameBase, "MaximumWorkerCount", testValue, null));
		}

		if ( testName.equals ( testNameBase + ".BusyWorkerCount" ) || testName.equals ( "*" ) )
		{
			String testValue = "" + server.getBusyWorkerCount();
			results.add ( new TestResult( testNameBase, "BusyWorkerCount", testValue, null));
		}

		if ( testName.equals ( testNameBase + ".MaximumPendingTaskCount" ) || testName.equals ( "*" ) )
		{
			String testValue = "" + server.getMaximumPendingTaskCount();
			results.add ( new TestResult( testNameBase, "MaximumPendingTaskCount", testValue, null));
		}

		if ( testName.equals ( testNameBase + ".PendingTaskCount" ) || testName.equals ( "*" ) )
		{
			String testValue = "" + server.getPendingTaskCount();
			results.add ( new TestResult( testNameBase, "PendingTaskCount", testValue, null));
		}
	}
}
