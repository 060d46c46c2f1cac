package com.torvibex.toolx.network.monitor;

import static com.torvibex.toolx.network.NetworkTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torvibex.toolx.network.container.ServiceContainer;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ServerMonitor program logs the test results of a container's HTTP service. */
class ServerMonitorTest {

    @Test
    void logsTheTestResultsOfAServer(@TempDir Path tmp) throws Exception {
        File root = tmp.toFile();
        int port = freePort();
        addService(root, "HTTP", "com.torvibex.toolx.network.interfaces.http.server.HTTPService", "host = 127.0.0.1", "port = " + port);
        ServiceContainer container = loadServices(root);
        String mask = "ServiceContainer.System.OperatingSystem";
        write(new File(root, "monitor/local/configuration.ini"), "serverURL=http://127.0.0.1:" + port + "/\n");
        write(new File(root, "monitor/local/tests.ini"), "# one mask a line\n" + mask + "\n");
        Process monitor = startJava(new File(root, "monitor.log"), ServerMonitor.class.getName(),
            "-SYSTEMPATH:" + root, "-server.monitor.interval:1");
        try {
            String line = waitForText(new File(root, "monitor/local/log/" + mask + ".log"), "\t", 30);
            assertTrue(line.contains(System.getProperty("os.name")), line);
        } finally {
            monitor.destroy();
            monitor.waitFor(10, TimeUnit.SECONDS);
            container.unload(container.find("HTTP"));
        }
    }
}
