/*
 * Runs a speed test service on a free loopback port, sends request buffers through an
 * AsyncConnection, and collects the reply until 1004 bytes have arrived. The request is "ST01",
 * two little-endian ints (10 and 1000), and 10 upload bytes, sent either in one buffer or split in
 * two.
 */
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

    /** Start a speed test service, send the buffers on one new connection and return the 4 + 1000 bytes of the reply. */
    private static byte[] exchange(Path tmp, ByteBuffer... requests) throws Exception {
        File root = tmp.toFile();
        int port = freePort();
        // The port is fixed in service.ini before loading, so the client knows where to connect.
        addService(root, "SpeedTest", "com.torvibex.toolx.network.interfaces.speedtest.server.SpeedTestService", "host = 127.0.0.1", "port = " + port);
        ServiceContainer container = loadServices(root);
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        CompletableFuture<byte[]> reply = new CompletableFuture<byte[]>();
        AsyncClient client = new AsyncClient();
        try {
            // Data may arrive in pieces. The callback returns false until at least 1004 bytes have
            // gathered, then completes the future with them and returns true.
            AsyncConnection connection = client.createConnection("speed", new InetSocketAddress("127.0.0.1", port), data -> {
                received.write(data, 0, data.length);
                if (received.size() < 4 + 1000) return false;
                reply.complete(received.toByteArray());
                return true;
            });
            for (ByteBuffer request : requests) connection.send(request);
            // A reply that has not arrived within 30 s fails with a timeout.
            return reply.get(30, TimeUnit.SECONDS);
        } finally {
            // The client is closed and the service unloaded even on failure, so the service stops
            // before the test ends.
            client.close();
            container.unload(container.find("SpeedTest"));
        }
    }

    @Test
    void exchangesDataWithAPortServer(@TempDir Path tmp) throws Exception {
        ByteBuffer request = ByteBuffer.allocate(12 + 10).order(ByteOrder.LITTLE_ENDIAN);
        request.put("ST01".getBytes("US-ASCII")).putInt(10).putInt(1000);
        for (int i = 0; i < 10; i++) request.put((byte) i); // the upload pattern the server checks
        // flip sets the limit to 22 and the position to 0, so the whole request is sent.
        request.flip();
        byte[] bytes = exchange(tmp, request);
        assertEquals("ST01", new String(bytes, 0, 4, "US-ASCII"));
        assertEquals(1004, bytes.length);
    }

    @Test
    void sendsTwoBuffersQueuedBeforeTheConnectionIsMade(@TempDir Path tmp) throws Exception {
        ByteBuffer header = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        // The 12-byte header and the 10-byte upload go in separate buffers, both queued before the
        // connection is made.
        header.put("ST01".getBytes("US-ASCII")).putInt(10).putInt(1000).flip();
        ByteBuffer upload = ByteBuffer.allocate(10);
        for (int i = 0; i < 10; i++) upload.put((byte) i);
        upload.flip();
        assertEquals(1004, exchange(tmp, header, upload).length);
    }
}
