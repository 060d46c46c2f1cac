package com.torvibex.toolx.network.interfaces.http.server;

import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.PortService;
import com.torvibex.tool.network.ServiceDeclaration;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.test.TestResult;
import com.torvibex.tool.test.Testable;
import com.torvibex.toolx.network.server.PortServer;
import com.torvibex.toolx.network.server.PortServerContext;
import com.torvibex.toolx.network.server.PortServerFactory;

import java.io.PrintStream;
import java.util.List;
import java.util.Properties;

/**
 * Handle an HTTP(S) server on a port: static files (HTTPGetOperation), the echo and run-test
 * operations, and websocket upgrades for the websocket operations attached to it.
 * <p> Start properties: secure (false), host (all; "" or "none" = no listener), port (8080, or
 * 8443 when secure), name ("HTTP"), KEYSTORE_FILENAME (for secure), http.get.wwwroot.
 */
public final class HTTPService
    implements I_ServiceProvider,
               PortService,
               Testable,
               PortServerContext
{

    private ServiceDeclaration declaration;
    private PortServer portServer;

    /** Built here, so that websocket operations can attach before the service is loaded. */
    private HTTPProtocolHandler protocolHandler = new HTTPProtocolHandler();

    /**
     * Get the protocol handler.
     */
    public final HTTPProtocolHandler getProtocolHandler()
    {
        return protocolHandler;
    }

    /**
     * Load the service.
     */
    @Override
    public final void load
        (
        I_ServiceContainer container,
        ServiceDeclaration declaration
        )
        throws Exception
    {
        this.declaration = declaration;

        // Control parameters
        Properties properties = new Properties();
        properties.putAll(declaration.getStartProperties());
        boolean secure = isSecure(properties);
        String host = properties.getProperty("host","all");
        int port = getPort(properties);
        String name = properties.getProperty("name","HTTP");
        String keystore = properties.getProperty(PortServerFactory.KEYSTORE_FILENAME);
        if (keystore!=null)
        {
            properties.setProperty(PortServerFactory.KEYSTORE_FILENAME,Settings.replaceMetaMappings(keystore));
        }

        // Create and start the server (an empty host or "none" disables it)
        protocolHandler.init(container,properties);
        if (host.length()!=0 && !host.equalsIgnoreCase("none"))
        {
            portServer = PortServerFactory.create(this,name,secure,host,port,protocolHandler,true,properties);
            portServer.startProcessing();
            Message.print(HTTPService.class.getSimpleName(),"Serving "+getPortName(0)+" on port "+port);
        }
    }

    /**
     * Unload the service.
     */
    @Override
    public final void unload()
        throws Exception
    {
        if (portServer!=null)
        {
            portServer.stopProcessing();
            portServer.close();
            portServer = null;
        }
    }

    /**
     * Process an object: the HTTP service only answers on its port.
     */
    @Override
    public final Object process
        (
        Object object
        )
        throws Exception
    {
        throw new UnsupportedOperationException("HTTPService : Requests are only served on the HTTP port");
    }

    /**
     * Print diagnostics. Does nothing.
     */
    @Override
    public final void printDiagnostics
        (
        PrintStream out
        )
    {
    }

    /**
     * Run tests.
     */
    @Override
    public final void runTests
        (
        String rootName,
        String testMask,
        List<TestResult> results
        )
        throws Exception
    {
        if (portServer!=null)
        {
            portServer.runTests(rootName+".HTTPService",testMask,results);
        }
    }

    /**
     * Whether the start properties ask for HTTPS.
     */
    private static boolean isSecure
        (
        Properties properties
        )
    {
        return properties.getProperty("secure","false").equalsIgnoreCase("true");
    }

    /**
     * Get the port number from the start properties.
     */
    private static int getPort
        (
        Properties properties
        )
    {
        return PortServerFactory.resolvePortNumber(properties.getProperty("port"),isSecure(properties) ? 8443 : 8080);
    }

    /**
     * Get the port count.
     */
    public final int getPortCount()
    {
        return 1;
    }

    /**
     * Get the service name for the specified port.
     */
    public final String getPortName
        (
        int port
        )
    {
        return isSecure(declaration.getStartProperties()) ? "https" : "http";
    }

    /**
     * Get the port number for the specified port.
     */
    public final String getPortNumber
        (
        int port
        )
    {
        return ""+getPort(declaration.getStartProperties());
    }

}
