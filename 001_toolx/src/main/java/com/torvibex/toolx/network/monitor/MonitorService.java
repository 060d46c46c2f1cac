package com.torvibex.toolx.network.monitor;

import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.ServiceDeclaration;
import com.torvibex.tool.test.TestResult;
import com.torvibex.tool.test.Testable;

import java.io.File;
import java.util.List;
import java.util.Properties;

/**
 * Implements a service that monitors multiple servers by requesting test results from them. The
 * results are logged to a file as a time series.
 */
public final class MonitorService implements I_ServiceProvider, Testable
	{
	private I_ServiceContainer serviceContainer;
	
	private ServiceDeclaration declaration;

	private ServerMonitor serverMonitor;
	
	// I_ServiceProvider interface
	
	/**
	 * Loads the monitor service
	 */
	public final void load(I_ServiceContainer serviceContainer, ServiceDeclaration declaration)
		throws Exception
		{
		this.serviceContainer = serviceContainer;
		this.declaration = declaration;
		
		Properties properties = declaration.getStartProperties();

		// Get the timer interval
		
		int interval = Integer.parseInt(properties.getProperty("monitor.interval","0"));
		
		String d =  properties.getProperty("monitor.directory",null);
		
		File dir = d == null ? null : new File(d);
		
		serverMonitor = new ServerMonitor(interval, dir);
		}
	
	/**
	 * Unloads the service
	 */
	public final void unload()
		throws Exception
		{
		if (serverMonitor != null)
			{
			serverMonitor.close();
			serverMonitor = null;
			}
		}

    @Override
    public final Object process(Object input)
            throws Exception
            {
            return null;
            }

	/**
	 * Tests the monitor service.
	 */
	public final void runTests(String testPrefix, String mask, List<TestResult> results)
		throws Exception
		{
		if (mask.equals(testPrefix + ".Alive") || mask.equals("*"))
			results.add(new TestResult(testPrefix,"Alive","true"));
		}
	}
