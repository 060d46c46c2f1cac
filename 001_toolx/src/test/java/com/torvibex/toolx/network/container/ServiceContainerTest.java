/*
 * Declares six services, four of them on free loopback ports. One test runs the container as a
 * child JVM, checks its ports and an HTTP 404, and then runs LogFileAnalyser on the container's
 * log. The other test loads the services in this JVM and unloads them one by one, checking that
 * each port stops accepting connections.
 */
package com.torvibex.toolx.network.container;

import static com.torvibex.toolx.network.NetworkTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.PortService;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The service container program, loading and unloading its services, and the log file analyser. */
class ServiceContainerTest {

    /**
     * P is the package prefix shared by every class name given to addService and startJava.
     */
    private static final String P = "com.torvibex.toolx.network.";

    /** Declare every network service on free loopback ports; return the ports (DOX, XML, speed test, HTTP). */
    static int[] declareServices(File root) throws IOException {
        int[] ports = { freePort(), freePort(), freePort(), freePort() };
        addService(root, "DOX", P + "interfaces.dox.server.DOXService", "host = 127.0.0.1", "port = " + ports[0]);
        addService(root, "XML", P + "interfaces.xml.server.XMLService", "host = 127.0.0.1", "port = " + ports[1]);
        addService(root, "SpeedTest", P + "interfaces.speedtest.server.SpeedTestService", "host = 127.0.0.1", "port = " + ports[2]);
        addService(root, "HTTP", P + "interfaces.http.server.HTTPService", "host = 127.0.0.1", "port = " + ports[3]);
        // Relay refers to the HTTP service by its name and opens no port of its own; neither does
        // Monitor.
        addService(root, "Relay", P + "interfaces.http.server.websocket.WebSocketRelayService", "http-service-name = HTTP");
        addService(root, "Monitor", P + "monitor.MonitorService", "monitor.interval = 300");
        return ports;
    }

    @Test
    void programServesEveryServiceAndItsLogIsAnalysed(@TempDir Path tmp) throws Exception {
        File root = tmp.toFile();
        int[] ports = declareServices(root);
        File log = new File(root, "container.log");
        // The child's output and errors go to container.log, which the waits below read.
        Process container = startJava(log, P + "container.ServiceContainer", "-SYSTEMPATH:" + root, "-SERVICEDIR:" + root + "/services");
        try {
            // Waits up to 60 s for loading to finish; a load error text fails the test.
            String text = waitForText(log, "Finished loading services", 60);
            assertFalse(text.contains("Error while loading service"), text);
            // A successful connect on each port shows that the service is listening.
            for (int port : ports) new Socket("127.0.0.1", port).close();
            HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + ports[3] + "/missing.txt").openConnection();
            // Connection: close ends the exchange after one request.
            http.setRequestProperty("Connection", "close");
            // A missing file must give 404.
            assertEquals(404, http.getResponseCode());
            // Waits for the request to be logged, so the analyser has a request entry to find.
            waitForText(log, "Processed ", 10);
        } finally {
            // The child is stopped, and the test waits up to 10 s for it to end before the log is
            // analysed.
            container.destroy();
            container.waitFor(10, TimeUnit.SECONDS);
        }
        Process analyser = startJava(new File(root, "analyser.log"), P + "container.LogFileAnalyser", "-file:" + log);
        assertTrue(analyser.waitFor(60, TimeUnit.SECONDS));
        String[] names = root.list();
        // The analyser must leave files starting with container_thread_ and container_request_ in
        // the root folder.
        assertTrue(java.util.Arrays.stream(names).anyMatch(n -> n.startsWith("container_thread_")), String.join(",", names));
        assertTrue(java.util.Arrays.stream(names).anyMatch(n -> n.startsWith("container_request_")), String.join(",", names));
    }

    @Test
    void servicesAnswerOnTheirPortsUntilUnloaded(@TempDir Path tmp) throws Exception {
        File root = tmp.toFile();
        declareServices(root);
        ServiceContainer container = loadServices(root);
        // All six declared services must be loaded.
        assertEquals(6, container.list().length);
        for (I_ServiceProvider provider : container.list()) {
            // Only PortService providers have a port; the others get 0 and skip the socket checks.
            int port = (provider instanceof PortService) ? Integer.parseInt(((PortService) provider).getPortNumber(0)) : 0;
            if (port > 0) new Socket("127.0.0.1", port).close();
            container.unload(provider);
            if (port > 0) assertTrue(closedSoon(port), "port " + port + " still open");
        }
        assertEquals(0, container.list().length);
    }

    /** Return true once connecting to the port is refused (within 5 s). */
    private static boolean closedSoon(int port) throws InterruptedException {
        // Makes up to 50 attempts with a 100 ms pause after each accepted connection, about 5 s in
        // all, and returns false if the port never refuses.
        for (int i = 0; i < 50; i++, Thread.sleep(100)) {
            try {
                new Socket("127.0.0.1", port).close();
            } catch (IOException e) {
                return true;
            }
        }
        return false;
    }
}
