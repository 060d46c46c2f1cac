/*
 * Polls monitored servers over HTTP for test results on a timer, appends each result to a log file
 * per test, and feeds it to that server's alerts. Each timer tick calls timerEvent, which takes a
 * timestamp and calls doTests. doTests treats each subdirectory of the monitor directory as one
 * server, reading serverURL and alert settings from configuration.ini and test masks from
 * tests.ini. runServerTests then requests each mask and records its value, or "fail" when no
 * single result came back. Alerts are built once per server and kept in alertsByServer, so their
 * state carries across samples.
 */
package com.torvibex.toolx.network.monitor;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.Times;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.http.URLDownloader;
import com.torvibex.tool.io.TrackedFileReader;
import com.torvibex.tool.io.TrackedFileWriter;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.timer.Timer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class ServerMonitor implements Timer.Listener
    {
    public ServerMonitor(int interval, File dir)
        {
        // Zero or less, as from a missing setting, becomes 300 seconds; the timer takes
        // milliseconds, so 300 gives 300000.
        if (interval <= 0) interval = 300;
        
        Message.print("ServerMonitor","Server monitor interval is " + interval + " seconds");
        
        timer = new Timer(1000L * interval,"ServerMonitorTimer");
        
        timer.start();
        timer.addListener(this);

        directory = dir;
        
	// With no directory given, the mapped "<SYSTEMPATH>/monitor" directory is used.
	if (directory == null)
        	directory = new File(Settings.replaceMetaMappings("<SYSTEMPATH>/monitor"));
        }
    
    public ServerMonitor()
        {
        // The interval comes from the "server.monitor.interval" setting.
        this(Numbers.getInteger(Settings.get("server.monitor.interval"),0), null);
        }
    
    /**
     * Detaches from and stops the timer.
     */
    public final void close()
        {
        timer.removeListener(this);
        timer.stop();
        }
    
    private Timer timer;
    
    private File directory;
    
    /*##
     * Load the tests to run, from a file
     */
    private static String[] loadTestNames(File directory)
    	throws Exception
    	{
    	// One test mask per line; empty lines and lines starting with "#" are skipped, and lines
    	// are not trimmed. A missing file gives an empty array, which makes doTests skip the
    	// server.
    	ArrayList<String> tests = new ArrayList<String>();
    	File testFile = new File(directory,"tests.ini");
    	if (testFile.exists())
    		{
    		BufferedReader in = new BufferedReader(new TrackedFileReader(testFile));
    		try
    			{
    			while (true)
    				{
    				String line = in.readLine();
    				if (line == null) break;
    				if (line.length() == 0) continue;
    				if (line.startsWith("#")) continue;
    				tests.add(line);
    				}
    			}
    		finally
    			{
    			in.close();
    			}
    		}
    	
    	return tests.toArray(new String[]{});
    	}
    
    /**
     * Any failure, or an empty body, yields null, which the caller records as "fail".
     */
    private static Document downloadDocument(String urlString)
    	{
    	try
    		{
    		ByteArrayOutputStream ostr = new ByteArrayOutputStream(4096);
    		URLDownloader downloader = new URLDownloader();
    		downloader.setLog(false);
    		downloader.download(urlString,ostr,null);
    		byte[] bytes = ostr.toByteArray();
    		if (bytes.length == 0) return null;
    		return XMLDocuments.readDocument(new ByteArrayInputStream(bytes));
    		}
    	catch (Exception e)
		{
		return null;
		}
    	}
    
    private static Alert[] createAlerts(File file, String serverName, Properties properties)
	    {
 	    // Create the alerts.
 	   
 	    ArrayList<Alert> alerts = new ArrayList<Alert>();
 	    // Only indices 0 to 19 are tried; gaps are allowed because incomplete entries return null
 	    // and are skipped.
 	    for (int i = 0; i < 20; i++)
 	    	{
 	    	Alert alert = Alert.create(file, serverName, properties,i);
 	    	if (alert != null) alerts.add(alert);
 	    	}
 	    
 	    return alerts.toArray(new Alert[] {});
	    }
    
    private static void runServerTests(String timestamp, File dir, String serverName, String serverURL, String[] testMasks, Alert[] alerts)
    	{   	
    	// Run all the tests on the server and get the test results.
    	
    	for (String mask : testMasks)
    		{
    		String url = serverURL;
    		if (!url.contains("?")) url += "?";
    		else url += "&";
    		url += "Service=Test&Request=RunTestOperation&TestMask=" + mask;
    		
    		Document document = downloadDocument(url);
    		
    		Document result = document;
    		
    		// Parse the server result.
    		
    		String value = null;
    		if (result != null)
    			{
    			Element root = document.getDocumentElement();
    			Element[] testResults = XMLDocuments.getChildren2(root,"TestResult");
    			// A value is taken only when there is exactly one TestResult child; none or
    			// several leave it null, which turns into "fail".
    			if (testResults.length == 1)
    				value = XMLDocuments.getChildValue(testResults[0],"TestResult",null);
    			}
    		if (value == null)
    			{
    			value = "fail";
    			}
    		
    		// Add a line to the log file.
    		
    		try
    			{
    			// For mask "Alive" the line "<timestamp>\t<value>" goes to log/Alive.log under the
    			// server's directory, which doTests creates beforehand.
    			File file = new File(dir,"log/" + mask + ".log");
    	        BufferedWriter out = new BufferedWriter(new TrackedFileWriter(file,file.exists()));
    	        try
    	        	{
    	        	out.write(timestamp);
    	        	out.write("\t");
    	        	out.write(value);
    	        	out.newLine();
    	        	}
    	        finally
    	        	{
    	        	out.close();
    	        	}
    			}
    		catch (Exception e)
    			{
    			// A write error is only logged; the alerts still get the value.
    			Message.printError("ServerMonitor",e, "Error while logging");
    			}
    		
    		// Execute the alerts.
    		
    		for (Alert alert : alerts)
    			alert.update(timestamp, serverName, mask, value);
    		}
    	}
    
    public static String createTimestamp()
    	{
        // Used as the sample timestamp in log lines and alert updates.
        return Times.DATETIME_FORMAT.format(new Date());
    	}
    
    /*##
     * Perform all the tests for the most recent sampling
     */
    public final void doTests(String timestamp)
    	throws Exception
    	{
    	// Each subdirectory describes one monitored server.
    	
    	File[] files = directory.listFiles();
    	// listFiles returns null when the directory is missing or unreadable, so no server is
    	// sampled.
    	if (files == null) files = new File[0];
    	for (File file : files)
    		{
    		try
	    		{
	    		// The subdirectory's name is the server name used for alerts.
	    		if (!file.isDirectory()) continue;
	    		String serverName = file.getName();
	    		
	    		// Load the configuration and get the URL.
	    		
		    	File configurationFile = new File(file,"configuration.ini");
		    	Properties properties = Resources.getProperties(configurationFile.getPath());
		    	// A server with a missing or empty configuration is skipped this round.
		    	if (properties == null || properties.size() == 0) continue;
		    	String url = properties.getProperty("serverURL");
	
		    	// Load the tests to run.
				
				String[] tests = loadTestNames(file);
	
				// With no tests the server is skipped before any alerts are made.
				if (tests.length == 0) continue;
				
				// Create the alerts.
		    	
				Alert[] alerts = alertsByServer.get(serverName);
				// Alerts are created on the first sample that has tests and are reused afterwards,
				// so later changes to alert settings are not reread.
				if (alerts == null)
					{
					alerts = createAlerts(directory, serverName, properties);
					Message.print("ServerMonitor","Created " + alerts.length + " alerts for server '" + serverName + "'");
					alertsByServer.put(serverName,alerts);
					}
				
				// Create a "log" subdirectory, if needed.
				
				File logDirectory = new File(file,"log");
				if (!logDirectory.exists()) logDirectory.mkdirs();
				
				// Go run the tests.
				
				runServerTests(timestamp, file, serverName, url, tests, alerts);
	    		}
    		catch (Exception e)
    			{
    			// Errors are caught per server, so one failing server does not stop the others.
    			Message.printError("ServerMonitor",e,"Error while running tests '" + file + "'");
    			}
    		}
    	}
    
    /**
     * Alerts keyed by server directory name; kept for the life of the monitor.
     */
    private TreeMap<String, Alert[]> alertsByServer = new TreeMap<String, Alert[]>();
    
    /**
     * Called by the timer each interval; errors are logged so later ticks still run.
     */
    public final void timerEvent(Timer timer)
		{
        String timestamp = createTimestamp();
        
        Message.print("ServerMonitor","Sampling at " + timestamp);

        try
			{
			doTests(timestamp);
			}
    	catch (Exception e)
			{
			Message.printError("ServerMonitor",e,"Error while running tests");
			}
        }
    
	public static void main(String[] args)
	    {
	    try
		    {
		    // Initialize.
		    
		    Arguments arguments = new Arguments(args);
		    Start.init(arguments);
		    
		    // Start the server monitor.
		    
		    Message.print("ServerMonitor","Creating service monitor");
		    new ServerMonitor();
		    }
	    catch (Exception e)
		    {
		    Message.printError("ServerMonitor", e, "Error while starting the server monitor");
		    // Any startup failure exits with status 1.
		    Start.exit(1);
		    }
	    }

    }
