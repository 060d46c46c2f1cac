package com.torvibex.toolx.network.client;

import static com.torvibex.toolx.network.NetworkTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torvibex.toolx.network.container.ServiceContainer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The asynchronous client talks to a port server (the speed test protocol). */
class AsyncClientTest {

    @Test
    void exchangesDataWithAPortServer(@TempDir Path tmp) throws Exception {
        File root = tmp.toFile();
        int port = freePort();
        addService(root, "SpeedTest", "com.torvibex.toolx.network.interfaces.speedtest.server.SpeedTestService", "host = 127.0.0.1", "port = " + port);
        ServiceContainer container = loadServices(root);
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        CompletableFuture<byte[]> reply = new CompletableFuture<byte[]>();
        AsyncClient client = new AsyncClient();
        try {
            AsyncConnection connection = client.createConnection("speed", new InetSocketAddress("127.0.0.1", port), data -> {
                received.write(data, 0, data.length);
                if (received.size() < 4 + 1000) return false;
                reply.complete(received.toByteArray());
                return true;
            });
            ByteBuffer request = ByteBuffer.allocate(12 + 10).order(ByteOrder.LITTLE_ENDIAN);
            request.put("ST01".getBytes("US-ASCII")).putInt(10).putInt(1000);
            for (int i = 0; i < 10; i++) request.put((byte) i); // the upload pattern the server checks
            request.flip();
            connection.send(request);
            byte[] bytes = reply.get(30, TimeUnit.SECONDS);
            assertEquals("ST01", new String(bytes, 0, 4, "US-ASCII"));
            assertEquals(1004, bytes.length);
        } finally {
            client.close();
            container.unload(container.find("SpeedTest"));
        }
    }
}
