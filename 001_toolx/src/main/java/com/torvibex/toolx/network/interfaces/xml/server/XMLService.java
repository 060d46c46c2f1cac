/*
 * Runs a port server configured from the declaration's start properties and serves as its XML
 * processor. Each request document is turned into a DataKey, read into a data object, and passed
 * to DOXService.process with the service container. The result's properties are written back as
 * one "Reply" key in XML. load must run first, since it stores the container and declaration that
 * the other methods use. unload stops the server threads, closes its socket and drops it.
 * process(Object) reaches the same DOX path without XML.
 */
package com.torvibex.toolx.network.interfaces.xml.server;

import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStoreXML;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.datakey.DataKeyReader;
import com.torvibex.tool.dataobject.datakey.DataKeyWriter;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.PortService;
import com.torvibex.tool.network.ServiceDeclaration;
import com.torvibex.tool.test.TestResult;
import com.torvibex.tool.test.Testable;
import com.torvibex.toolx.network.interfaces.dox.server.DOXService;
import com.torvibex.toolx.network.server.PortServer;
import com.torvibex.toolx.network.server.PortServerContext;
import com.torvibex.toolx.network.server.PortServerFactory;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;

/**
 * Serves XML requests on a port server and answers them through the DOX service.
 */
public final class XMLService 
		implements I_ServiceProvider, PortService, Testable,
		XMLProtocolHandler.Processor, PortServerContext
	{
	/**
	 * Handed to DOXService on every request; set in load.
	 */
	private I_ServiceContainer serviceContainer;
	
	/**
	 * Kept so getPortNumber can reread the start properties.
	 */
	private ServiceDeclaration declaration;
	
	/**
	 * The port server
	 */
	private PortServer portServer;
	
	private String logPrefix;

	// I_ServiceProvider interface
	
	/**
	 * Loads the service
	 */
	public final void load(I_ServiceContainer serviceContainer, ServiceDeclaration declaration)
		throws Exception
		{
		this.serviceContainer = serviceContainer;
		this.declaration = declaration;
		
		// Get the start properties
		
		Properties properties = declaration.getStartProperties();

		// Only "true", in any letter case, enables secure mode; absent or any other value gives
		// false.
		boolean secure = properties.getProperty("secure", "false").equalsIgnoreCase("true");
		String host = properties.getProperty("host", "all");
        // A missing "port" property falls back to 1101; getPortNumber resolves the same way.
        int port = PortServerFactory.resolvePortNumber(properties.getProperty("port"), 1101);
        String name = properties.getProperty("name", "XML");
  		logPrefix = properties.getProperty("log.prefix", "");

  		// Create the server
  		
        XMLProtocolHandler handler = new XMLProtocolHandler(this, null);
  		
		// An empty host or "none" disables serving, leaving portServer null, which unload and
		// runTests check; the default host is "all".
		portServer = (host.length() == 0 || host.equalsIgnoreCase("none")) ? null :
			PortServerFactory.create(this, name, secure, host, port, handler, false, properties);
		if (portServer != null) portServer.startProcessing();
		}
	
	/**
	 * Unloads the service
	 */
	public final void unload()
		throws Exception
		{
		
		if (portServer != null)
			{
			// Stop the processing threads.
			
			portServer.stopProcessing();
			
			// Stop the server socket.
			
			try
				{
				// Threads are stopped before the socket is closed; a close failure is only logged,
				// and the server is still dropped.
				portServer.getServerSocket().close();
				}
			catch (Exception e)
				{
				Message.printError("XMLService",e,"Error while stopping XML server socket");
				}
				
			// Remove it.
			
			portServer = null;
			}
		}

        public final Object process(Object input)
                throws Exception
            {
            // The input must be an I_DataObject, or the cast throws.
            return DOXService.process(serviceContainer,(I_DataObject)input);
            }
        
	public final void processXMLRequest(Document document, OutputStream out)
            throws Exception
		{
                DataKey request = DataKeyStoreXML.asDataKey(document);

                I_DataObject dro = DOXService.process(serviceContainer,DataKeyReader.create(request,null));
                
                // A Reply key is written even when DOX returns null, giving the client an empty
                // reply.
                DataKey reply = new DataKey("Reply","");
                if (dro != null) DataKeyWriter.addProperties(dro,reply);

                DataKeyStoreXML store = new DataKeyStoreXML();
                store.writeToStream(out,null,new DataKey[]{reply});
		}

	public final void printDiagnostics(PrintStream out)
		{
		}

	/**
	 * Runs the tests of the port server.
	 */
	public final void runTests(String testPrefix, String mask, List<TestResult> results)
		throws Exception
		{
		// Tests are reported under the caller's prefix plus ".XMLService"; nothing is run when
		// serving is disabled.
		if (portServer != null) portServer.runTests(testPrefix + ".XMLService",mask,results);
		}
	
	public final int getPortCount()
		{
		return 1;
		}
	
	public final String getPortName(int slot)
		{
		return "xml";
		}
	
	/**
	 * There is one port, so the slot is ignored.
	 */
	public final String getPortNumber(int slot)
		{
		Properties properties = declaration.getStartProperties();
		return "" + PortServerFactory.resolvePortNumber(properties.getProperty("port"),1101);
		}
	}
