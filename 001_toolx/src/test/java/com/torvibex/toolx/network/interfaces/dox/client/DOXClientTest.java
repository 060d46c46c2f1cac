/*
 * Tests drive a DOX service and an XML service loaded into one service container, each listening
 * on its own free loopback port. startServices writes both service folders and loads them with a
 * "-portserver.async.disable" value, which is the only thing that differs between the PortServer2
 * test (false) and the PortServer1 test (true). runDOXJobs is shared by those two tests and works
 * through Network agents and services. sendXML talks to the XML service over a raw socket using
 * NUL-separated messages. The secure test reruns a DOX check and an XML request over TLS, using a
 * keystore made for 127.0.0.1.
 */
package com.torvibex.toolx.network.interfaces.dox.client;

import static com.torvibex.toolx.network.NetworkTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.PropertyValue;
import com.torvibex.tool.network.CheckReply;
import com.torvibex.tool.network.CheckRequest;
import com.torvibex.tool.network.GetVersionReply;
import com.torvibex.tool.network.GetVersionRequest;
import com.torvibex.tool.network.I_Agent;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.network.Network;
import com.torvibex.tool.network.RunTestReply;
import com.torvibex.tool.network.RunTestRequest;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.network.interfaces.dox.server.DOXService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** DOX clients (through Network) and XML clients against the DOX and XML services, on both port servers. */
class DOXClientTest {

    /**
     * Prefix of the service class names; the "dox.server.DOXService" and "xml.server.XMLService"
     * suffixes complete it.
     */
    private static final String P = "com.torvibex.toolx.network.interfaces.";
    private static final String VERSION_REQUEST = "<Request><class>com.torvibex.tool.network.GetVersionRequest</class></Request>";

    /** Start a container with a DOX and an XML service; return their ports. */
    private static int[] startServices(File root, String asyncDisable) throws Exception {
        // Each freePort call closes its probe socket before returning, so the two ports are free
        // at that moment but not reserved.
        int[] ports = { freePort(), freePort() };
        addService(root, "DOX", P + "dox.server.DOXService", "host = 127.0.0.1", "port = " + ports[0]);
        addService(root, "XML", P + "xml.server.XMLService", "host = 127.0.0.1", "port = " + ports[1]);
        // The argument reaches Start.init through loadServices, which also sets SYSTEMPATH to root
        // and loads root/services.
        loadServices(root, "-portserver.async.disable:" + asyncDisable);
        return ports;
    }

    /** Check, get the version, run a test, load and run a service, through DOX agents and services. */
    private static void runDOXJobs(int port) throws Exception {
        String agentURL = "dox://127.0.0.1:" + port + "/agent";
        I_Agent agent = Network.openAgent(agentURL);
        assertTrue(agent.check());
        I_Service service = Network.openService(agentURL + "/DOX");
        // The empty lambda sets no request properties; the reply's first property must equal
        // DOXService.VERSION.
        assertEquals(DOXService.VERSION, first((GetVersionReply) service.process(new GetVersionRequest(o -> { }))));
        // The first request property is set to a test mask naming one test, so the reply's first
        // property must be an array of exactly one result.
        RunTestReply tests = (RunTestReply) service.process(new RunTestRequest(o -> o.setPropertyValue(
            o.getPropertyDefinitions().get(0), new PropertyValue("ServiceContainer.System.OperatingSystem"))));
        assertEquals(1, ((Object[]) first(tests)).length);
        // The agent loads a new shared DOXService named "Loaded" with the start parameter
        // host=none; the test then reaches it only through the returned service object.
        I_Service loaded = agent.getSharedService("Loaded", null, DOXService.class.getName(), new String[] { "host=none" });
        assertTrue(loaded.process(new CheckRequest()) instanceof CheckReply);
        // Processing on a service name that the container does not hold must end in a
        // RuntimeException.
        assertThrows(RuntimeException.class, () -> Network.openService(agentURL + "/Missing").process(new CheckRequest()));
    }

    /** The value of the first property of a reply. */
    private static Object first(I_DataObject reply) throws Exception {
        return PropertyValue.get(reply, reply.getPropertyDefinitions().get(0));
    }

    /** Send NUL-terminated XML requests on one connection; return the replies. */
    private static String[] sendXML(Socket socket, String... requests) throws Exception {
        // try (socket) closes the connection once all replies are read, and also when a read
        // throws.
        try (socket) {
            // Every request is followed by a NUL byte, and all of them go out in one write: "a",
            // "b" becomes "a\0b\0".
            socket.getOutputStream().write((String.join("\0", requests) + "\0").getBytes(StandardCharsets.UTF_8));
            InputStream in = socket.getInputStream();
            String[] replies = new String[requests.length];
            for (int i = 0; i < requests.length; i++) {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                // The loop stops at the NUL that ends a reply (0) or at end of stream (-1).
                // Reading one byte at a time leaves the next reply's bytes in the stream.
                for (int b = in.read(); b > 0; b = in.read()) reply.write(b);
                replies[i] = reply.toString("UTF-8");
            }
            return replies;
        }
    }

    @Test
    void doxAndXMLClientsGetRepliesOnPortServer2(@TempDir Path tmp) throws Exception {
        int[] ports = startServices(tmp.toFile(), "false");
        runDOXJobs(ports[0]);
        // Three requests share one connection: a version request, a RunServiceRequest for a
        // service that does not exist, and an agent request of type 1.
        String[] replies = sendXML(new Socket("127.0.0.1", ports[1]), VERSION_REQUEST,
            "<Request><class>com.torvibex.tool.network.RunServiceRequest</class><ServiceName>Missing</ServiceName></Request>",
            "<Request><class>com.eurotronics.components.edc.dox.AgentRequest</class><Type>1</Type></Request>");
        assertTrue(replies[0].contains("GetVersionReply") && replies[0].contains(DOXService.VERSION), replies[0]);
        // A request for a missing service still gets a reply; it ends in an empty <Reply/> element
        // rather than closing the connection.
        assertTrue(replies[1].endsWith("<Reply/>"), replies[1]);
        assertTrue(replies[2].contains("AgentReply"), replies[2]);
    }

    @Test
    void doxClientGetsRepliesOnPortServer1(@TempDir Path tmp) throws Exception {
        try {
            runDOXJobs(startServices(tmp.toFile(), "true")[0]);
        } finally {
            // Start.init is global, so the finally block puts the async setting back to false for
            // tests that run later in the same JVM.
            Start.init(new Arguments(new String[] { "-portserver.async.disable:false" }));
        }
    }

    @Test
    void secureDOXAndXMLServicesAnswerOnAKeystore(@TempDir Path tmp) throws Exception {
        File root = tmp.toFile();
        File keystore = makeKeystore(root);
        int[] ports = { freePort(), freePort() };
        addService(root, "DOX", P + "dox.server.DOXService", "host = 127.0.0.1", "port = " + ports[0], "secure = true", "KEYSTORE_FILENAME = " + keystore);
        addService(root, "XML", P + "xml.server.XMLService", "host = 127.0.0.1", "port = " + ports[1], "secure = true", "KEYSTORE_FILENAME = " + keystore);
        loadServices(root);
        // The old default context is saved so that finally can restore it after the sdox check.
        SSLContext context = trusting(keystore), old = SSLContext.getDefault();
        SSLContext.setDefault(context);
        try {
            assertTrue(Network.openAgent("sdox://127.0.0.1:" + ports[0] + "/agent").check());
        } finally {
            SSLContext.setDefault(old);
        }
        // The XML request over TLS takes its socket from the trusting context directly, so it does
        // not need the default context.
        String reply = sendXML(context.getSocketFactory().createSocket("127.0.0.1", ports[1]), VERSION_REQUEST)[0];
        assertTrue(reply.contains(DOXService.VERSION), reply);
    }
}
