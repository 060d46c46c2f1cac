/*
 * Watches one test on one server and prints messages when its value triggers. The settings come
 * from properties keyed "alert.<index>.", for example "alert.3.testName" for index 3. create
 * returns null unless testName, testTrigger, mailTargets and mailSubject are all present. update
 * is fed every test result and ignores those for other servers or tests. With the "equals" trigger
 * a message is printed only on entering or leaving the state where the value matches testValue.
 * With "changes" a message is printed whenever the value differs from the previous one.
 */
package com.torvibex.toolx.network.monitor;

import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.Properties;

final class Alert 
	{	
	private Alert()
		{
		}
	
	private File file;
	
	private String serverName, testName, testTrigger, testValue;
	
	private String mailSource, mailTargets, mailSubject;
	
	/**
	 * The first matching update seeds lastValue, so "changes" never fires on the first sample.
	 */
	private boolean first = true;
	
	/**
	 * Tracks the equals state so enter and exit messages print once per transition.
	 */
	private boolean inAlert;
	
	private String lastValue;

	static Alert create(File file, String serverName, Properties properties, int index)
		{
		Alert alert = new Alert();
		alert.serverName = serverName;
		alert.file = file;
		
		alert.testName = properties.getProperty("alert." + index + ".testName");
		alert.testTrigger = properties.getProperty("alert." + index + ".testTrigger");
		alert.testValue = properties.getProperty("alert." + index + ".testValue");
		
		alert.mailSource = properties.getProperty("alert." + index + ".mailSource");
		alert.mailTargets = properties.getProperty("alert." + index + ".mailTargets");
		alert.mailSubject = properties.getProperty("alert." + index + ".mailSubject");
		
		// Test overall validity.
		
		if (alert.testName == null) return null;
		if (alert.testTrigger == null) return null;
		if (alert.mailTargets == null) return null;
		if (alert.mailSubject == null) return null;
		
		return alert;
		}
		
	final void update(String timestamp, String serverName, String testName, String value)
		{
		// Is this the server and test to which I am listening?
		
		if (!serverName.equals(this.serverName)) return;
		if (!testName.equals(this.testName)) return;
		
		// Handle the first update.
		
		if (first) lastValue = value;
		first = false;
		
		// Handle the equality trigger.
		
		if (testTrigger.equalsIgnoreCase("equals"))
			{
			// When testValue is absent, equalsIgnoreCase(null) is false, so the alert is never
			// entered.
			boolean isEqual = value.equalsIgnoreCase(testValue);
			if (isEqual)
				{
				if (!inAlert)
					{
					inAlert = true;
					Message.print("Alert","Entering alert '" + testName + "=" + value + "' on server '" + serverName + "'");
					}
				}
			else
				{
				if (inAlert)
					{
					inAlert = false;
					Message.print("Alert","Exiting alert '" + testName + "=" + value + "' on server '" + serverName + "'");
					}
				}
			}
				
		// Handle the change trigger.
		
		if (testTrigger.equalsIgnoreCase("changes"))
			{
			// Comparison ignores case: "ok" followed by "OK" is not a change.
			boolean isChanged = !value.equalsIgnoreCase(lastValue);
			if (isChanged)
				{
				Message.print("Alert","Change alert '" + testName + "=" + value + "' from '" + lastValue + "' on server '" + serverName + "'");
				}
			}
			
		// Updated for every trigger type; a trigger other than "equals" or "changes" prints
		// nothing.
		lastValue = value;
		}


	}
