package com.torvibex.toolx.network.interfaces.speedtest.client;

import static com.torvibex.toolx.network.NetworkTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torvibex.toolx.network.container.ServiceContainer;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The SpeedTestClient program against the speed test service of a container. */
class SpeedTestClientTest {

    @Test
    void measuresUploadAndDownload(@TempDir Path tmp) throws Exception {
        File root = tmp.toFile();
        int port = freePort();
        addService(root, "SpeedTest", "com.torvibex.toolx.network.interfaces.speedtest.server.SpeedTestService", "host = 127.0.0.1", "port = " + port);
        ServiceContainer container = loadServices(root);
        File log = new File(root, "speedtest.log");
        Process client = startJava(log, SpeedTestClient.class.getName(), "-url:doc://127.0.0.1:" + port + "/");
        assertTrue(client.waitFor(120, TimeUnit.SECONDS));
        String text = waitForText(log, "Download speed", 1);
        assertEquals(0, client.exitValue(), text);
        container.unload(container.find("SpeedTest"));
    }
}
