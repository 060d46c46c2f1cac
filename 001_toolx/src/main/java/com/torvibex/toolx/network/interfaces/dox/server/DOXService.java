/*
 * Runs a DOX port server built from the service's start properties. It answers each request object
 * by its type: health check, version, memory use, test runs, loading or running other services in
 * the container, and two legacy request forms. A request arrives through DOXBProtocolHandler,
 * which calls processDOXBRequest; that goes through process(Object) to the static process. Most
 * failures, including errors thrown by a service it runs, are turned into data objects and
 * returned as the reply instead of being thrown. load must run first, because it sets the
 * container used for dispatch and the declaration that getPortNumber reads.
 */
package com.torvibex.toolx.network.interfaces.dox.server;

import com.torvibex.tool.Versions;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.standard.ExceptionDataObject;
import com.torvibex.tool.memory.CheckMemoryReply;
import com.torvibex.tool.memory.CheckMemoryRequest;
import com.torvibex.tool.memory.MemoryMonitor;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.CheckReply;
import com.torvibex.tool.network.CheckRequest;
import com.torvibex.tool.network.GetVersionReply;
import com.torvibex.tool.network.GetVersionRequest;
import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.LoadServiceReply;
import com.torvibex.tool.network.LoadServiceRequest;
import com.torvibex.tool.network.PortService;
import com.torvibex.tool.network.RunServiceReply;
import com.torvibex.tool.network.RunServiceRequest;
import com.torvibex.tool.network.RunTestReply;
import com.torvibex.tool.network.RunTestRequest;
import com.torvibex.tool.network.ServiceDeclaration;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.test.TestResult;
import com.torvibex.tool.test.Testable;
import com.torvibex.toolx.network.interfaces.dox.legacy.AgentReply;
import com.torvibex.toolx.network.interfaces.dox.legacy.AgentRequest;
import com.torvibex.toolx.network.interfaces.dox.legacy.ProcessorReply;
import com.torvibex.toolx.network.interfaces.dox.legacy.ProcessorRequest;
import com.torvibex.toolx.network.server.PortServer;
import com.torvibex.toolx.network.server.PortServerContext;
import com.torvibex.toolx.network.server.PortServerFactory;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Handle a basic DOX server on a port.
 */
public final class DOXService
    implements I_ServiceProvider,
               PortService,
               Testable,
               DOXBProtocolHandler.Processor,
               PortServerContext
{

// ---------------------------------------------------------------------------
// Constants
// ---------------------------------------------------------------------------

    public static final String VERSION = Versions.CURRENT_VERSION;

// ---------------------------------------------------------------------------
// Fields
// ---------------------------------------------------------------------------

    private I_ServiceContainer container;
    /**
     * Kept so that getPortNumber can resolve the port again from the same start properties.
     */
    private ServiceDeclaration declaration;
    /**
     * Null when the host disables the server, and again after unload; unload and runTests both
     * check for this.
     */
    private PortServer portServer;

// ---------------------------------------------------------------------------
// Interface 'I_ServiceProvider'
// ---------------------------------------------------------------------------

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
        // Later requests are dispatched against this container through process(Object).
        this.container = container;
        this.declaration = declaration;

        // Control parameters
        Properties properties = declaration.getStartProperties();
        boolean secure = false;
        String value = properties.getProperty("secure","false");
        // Only a case-insensitive "true" enables secure mode; a missing or other value leaves it
        // false.
        if (value.equalsIgnoreCase("true")==true)
        {
            secure = true;
        }
        // Defaults to "all" when no host property is given.
        String host = properties.getProperty("host","all");
        // Port 1100 is passed as the fallback when no usable port property is given; getPortNumber
        // repeats this resolution.
        int port = PortServerFactory.resolvePortNumber(properties.getProperty("port"),1100);
        String name = properties.getProperty("name","DOX");

        // Create server (an empty host or "none" disables it)
        DOXBProtocolHandler myProtocolHandler = new DOXBProtocolHandler(this,null);
        // For example, host "" or "NONE" leaves portServer null, so the service loads without
        // listening. The handler gets this object as its processor, so network requests come back
        // into processDOXBRequest.
        if (host.length()!=0 && !host.equalsIgnoreCase("none"))
        {
            portServer = PortServerFactory.create(this,name,secure,host,port,myProtocolHandler,false,properties);
        }
        else
        {
            portServer = null;
        }

        // Start server
        if (portServer!=null)
        {
            // Processing starts only once the server exists, which is why the null check guards
            // it.
            portServer.startProcessing();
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
            // Processing stops before the socket is closed. A failure to close is only logged, so
            // portServer is still cleared below.
            portServer.stopProcessing();
            try
            {
                portServer.getServerSocket().close();
            }
            catch (Exception e)
            {
                Message.printError(DOXService.class.getSimpleName(),e,"Error while stopping DOX server socket");
            }
            // Clearing the reference makes a second unload do nothing and makes runTests skip the
            // server.
            portServer = null;
        }
    }

// ---------------------------------------------------------------------------
// Service
// ---------------------------------------------------------------------------

    /**
     * Process a load service request.
     */
    private static LoadServiceReply loadService
        (
        I_ServiceContainer container,
        LoadServiceRequest request
        )
        throws Exception
    {

        // Extract request fields
        String serviceName = request.getServiceName();

        // Is it already loaded?
        I_ServiceProvider service = container.find(serviceName);
        // Loading is keyed by service name; if that name is already loaded, nothing is loaded, but
        // the same empty reply is still returned.
        if (service==null)
        {

            // Extract required fields
            String className = request.getClassName();
            String[] startParameters = request.getStartParameters();

            // Build service declaration
            File sharePath = new File(Settings.replaceMetaMappings("<SYSTEMPATH>/services/"+serviceName));
            // The share path is derived from the service name under the system path's services
            // folder, after meta mappings are replaced.
            ServiceDeclaration declaration = new ServiceDeclaration(serviceName,className,startParameters,null,sharePath);

            // Load service
            Message.print(DOXService.class.getSimpleName(),"Loading service '"+serviceName+"' ("+className+")");
            container.load(declaration);

        }

        // Build reply
        LoadServiceReply reply = new LoadServiceReply();

        // The empty reply only confirms success; a failure in container.load propagates to
        // process, whose catch turns it into the reply.
        return reply;
    }

    /**
     * Process a run service request.
     */
    private static RunServiceReply runService
        (
        I_ServiceContainer container,
        RunServiceRequest request
        )
        throws Exception
    {

        // Extract request fields
        String serviceName = request.getServiceName();
        I_DataObject requestObject = request.getRequestObject();

        // Find service
        I_ServiceProvider service = container.find(serviceName);
        if (service==null)
        {
            if (requestObject==null)
            {
                Message.print(DOXService.class.getSimpleName(),"Service '"+serviceName+"' not found");
            }
            else
            {
                Message.print(DOXService.class.getSimpleName(),"Service '"+serviceName+"' not found for running operation '"+requestObject.getClass().getName()+"'");
            }
            // A missing service gives a null reply instead of an exception; ProcessorRequest
            // handling checks for this null.
            return null;
        }

        // Process
        Message.print(DOXService.class.getSimpleName(),"Running operation '"+(requestObject==null ? "null" : requestObject.getClass().getName())+"' on service '"+serviceName+"'");
        // The service's result must be an I_DataObject; any other type causes a
        // ClassCastException, which process converts into an ExceptionDataObject.
        I_DataObject replyObject = (I_DataObject)(service.process(requestObject));

        // Build result
        RunServiceReply reply = new RunServiceReply(replyObject);
        return reply;
    }

    /**
     * Process a request on the specified service container.
     */
    public static I_DataObject process
        (
        I_ServiceContainer container,
        I_DataObject request
        )
        throws Exception
    {

        // Check parameters
        if (request==null)
        {
            // A null request is answered with null and nothing is logged.
            return null;
        }

        // Process request
        try
        {

            // Check service request
            if (request instanceof CheckRequest)
            {
                // The checks run in order, and the first matching type decides the reply.
                return new CheckReply();
            }

            // Get version request
            if (request instanceof GetVersionRequest)
            {
                return new GetVersionReply(VERSION);
            }

            // Check memory request
            if (request instanceof CheckMemoryRequest)
            {
                // The reply carries whatever MemoryMonitor.listUse reports at the moment of the
                // request.
                return new CheckMemoryReply(MemoryMonitor.listUse());
            }

            // Run tests request
            if (request instanceof RunTestRequest)
            {

                // Control parameters
                RunTestRequest typedRequest = (RunTestRequest)request;
                I_ServiceContainer container2 = container;
                String testMask = typedRequest.getTestMask();

                // Run tests
                List<TestResult> results = new ArrayList<TestResult>();
                // An empty root name is passed, so test names start at the container's root; the
                // mask chooses which tests run.
                container2.runTests("",testMask,results);

                // Build reply
                RunTestReply reply = new RunTestReply(results.toArray(new TestResult[0]));
                return reply;

            }

            // Load service request
            if (request instanceof LoadServiceRequest)
            {
                // Request types that reach the container, such as this one, need load to have set
                // it.
                return loadService(container,(LoadServiceRequest)request);
            }

            // Run service request
            if (request instanceof RunServiceRequest)
            {
                return runService(container,(RunServiceRequest)request);
            }

            // Old agent request
            if (request instanceof AgentRequest)
            {

                // Extract request fields
                AgentRequest typedRequest = (AgentRequest)request;
                I_ServiceContainer container2 = container;
                // Type 1 is only acknowledged, and type 2 loads a service using the share name as
                // the service name. Types 3 and 4 and any other value throw; the catch below
                // returns that exception as an ExceptionDataObject.
                byte type = typedRequest.getType();

                // Process
                if (type==1)
                {

                    // Agent is ok at this point

                }
                else if (type==2)
                {

                    // Build new service request
                    LoadServiceRequest localRequest = new LoadServiceRequest
                        (typedRequest.getShareName(),typedRequest.getClassName(),typedRequest.getParameters());

                    // Load service
                    loadService(container2,localRequest);

                }
                else if (type==3)
                {

                    // Deprecated request type

                    throw new RuntimeException("DOXService : Deprecated agent request type 'CREATE_OBJECT'");

                }
                else if (type==4)
                {

                    // Deprecated request type

                    throw new RuntimeException("DOXService : Deprecated agent request type 'DESTROY_OBJECT'");

                }
                else
                {

                    // Illegal agent request type
                    throw new RuntimeException("DOXService : Illegal agent request type "+type);

                }

                // Build reply
                AgentReply reply = new AgentReply(type);
                // The reply echoes the request type; for example, a type 2 request gets an
                // AgentReply of type 2 once loading succeeds.
                return reply;

            }

            // Old processor request
            if (request instanceof ProcessorRequest)
            {

                // Extract request fields
                ProcessorRequest typedRequest = (ProcessorRequest)request;

                // Run service
                RunServiceRequest localRequest = new RunServiceRequest(typedRequest.getShareName(),typedRequest.getRequestObject());
                // The legacy share name is used as the service name, so this path behaves like a
                // RunServiceRequest.
                RunServiceReply localReply = runService(container,localRequest);

                // Check result
                if (localReply==null)
                {
                    // When the service is not found, the reply is null, not a ProcessorReply that
                    // wraps null.
                    return null;
                }

                // Build reply
                ProcessorReply reply = new ProcessorReply(localReply.getReplyObject());
                return reply;

            }

            // Any request class not matched above reaches here and is answered through the catch.
            throw new RuntimeException("DOXService : Illegal request class '"+request.getClass().getName()+"'");
        }
        catch (Exception e)
        {
            Message.printError(DOXService.class.getSimpleName(),e,"Error while processing request");
            // An exception that is already a data object is sent back as is; any other exception
            // is wrapped so that it can be serialized. Errors other than Exceptions are not
            // caught.
            if (e instanceof I_DataObject==true)
            {
                return (I_DataObject)e;
            }
            return new ExceptionDataObject(e);
        }
    }

    /**
     * Process an object.
     */
    @Override
    public final Object process
        (
        Object object
        )
        throws Exception
    {
        // This cast sits outside the static method's try, so an object that is not an I_DataObject
        // causes a ClassCastException for the caller.
        I_DataObject request = (I_DataObject)object;
        // Before load, the container is null. Requests that reach it fail with an exception that
        // process returns as an ExceptionDataObject, but check, version and memory requests still
        // work.
        return process(container,request);
    }

    /**
     * Process a DOXB request.
     */
    @Override
    public final I_DataObject processDOXBRequest
        (
        I_DataObject input
        )
        throws Exception
    {
        // The cast is safe here because the static process only returns data objects or null.
        return (I_DataObject)process(input);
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

// ---------------------------------------------------------------------------
// Interface 'Testable'
// ---------------------------------------------------------------------------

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
            // Test names are given the ".DOXService" suffix under the caller's root name.
            portServer.runTests(rootName+".DOXService",testMask,results);
        }
    }

// ---------------------------------------------------------------------------
// Interface 'PortService'
// ---------------------------------------------------------------------------

    /**
     * Get the port count.
     */
    public final int getPortCount()
    {
        // The service exposes a single port, so every port index below refers to it.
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
        return "dox";
    }

    /**
     * Get the port number for the specified port.
     */
    public final String getPortNumber
        (
        int port
        )
    {
        Properties properties = declaration.getStartProperties();
        int portNumber = PortServerFactory.resolvePortNumber(properties.getProperty("port"),1100);
        // Resolved again on each call, with 1100 as the fallback, so the value follows the current
        // start properties; this needs load to have set the declaration.
        return ""+portNumber;
    }

}
