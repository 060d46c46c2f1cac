/*
 * Tests start one service container per class: an HTTP service on a free loopback port and a
 * websocket relay service bound to it by name, plus a page under root/wwwroot and a mimetypes.ini.
 * They fetch files and missing files, run echo and run-test requests chosen by query parameters,
 * and run the EchoTest program in a child JVM. They also call HTTPGetOperation directly to check
 * its rewrite rules. The relay tests open host and guest websockets, and each test uses its own
 * SessionId so that they do not mix in the shared container. The HTTPS test loads a second
 * container under root/secure and unloads it when done.
 */
package com.torvibex.toolx.network.interfaces.http.server;

import static com.torvibex.toolx.network.NetworkTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.toolx.network.container.ServiceContainer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The HTTP service: files, echo, run test, the websocket relay, the EchoTest program, and HTTPS. */
class HTTPServiceTest {

    @TempDir
    static Path tmp;
    static File root;
    /**
     * Ends in "/" so that a file path or a "?Service=" query can be appended directly.
     */
    static String url;

    @BeforeAll
    static void startContainer() throws Exception {
        root = tmp.toFile();
        int port = freePort();
        addService(root, "HTTP", HTTPService.class.getName(), "host = 127.0.0.1", "port = " + port);
        // The relay names the HTTP service it attaches to through http-service-name.
        addService(root, "Relay", "com.torvibex.toolx.network.interfaces.http.server.websocket.WebSocketRelayService", "http-service-name = HTTP");
        write(new File(root, "wwwroot/page.html"), "<html>hello</html>");
        // Maps .html to text/html; the file test expects exactly this content type.
        write(new File(root, "config/mimetypes.ini"), ".html=text/html\n");
        loadServices(root);
        url = "http://127.0.0.1:" + port + "/";
    }

    /** Send a request; return the status, the content type and the body. */
    private static String[] request(HttpURLConnection http, byte[] body) throws Exception {
        // A non-null body turns the request into a POST that carries it; null leaves it a GET.
        if (body != null) {
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(body);
            }
        }
        int status = http.getResponseCode();
        // Status 400 and above is read from the error stream, which can be null; in that case the
        // body is "".
        try (InputStream in = (status < 400) ? http.getInputStream() : http.getErrorStream()) {
            // ISO-8859-1 maps each byte to exactly one char, so a body of arbitrary bytes compares
            // one to one with the bytes sent.
            String text = (in == null) ? "" : new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            return new String[] { "" + status, http.getContentType(), text };
        }
    }

    private static String[] request(String path, byte[] body) throws Exception {
        return request((HttpURLConnection) new URL(url + path).openConnection(), body);
    }

    /** A listener that completes received with the first text message. */
    private static WebSocket.Listener receiving(CompletableFuture<String> received) {
        return new WebSocket.Listener() {
            @Override
            public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
                // Completes with the data of the first onText call, whether or not it is the last
                // part. The fragmented test therefore passes only if the guest gets "hello guest"
                // in that first call.
                received.complete(data.toString());
                return null;
            }
        };
    }

    /** Open a websocket on the service that the query names. */
    private static CompletableFuture<WebSocket> open(HttpClient client, String query, WebSocket.Listener listener) {
        // Turns http: into ws: on the same host and port; the query carries Service plus any "&"
        // parameters, e.g. "?Service=RelayHostWS&SessionId=s1&Label=h".
        return client.newWebSocketBuilder().buildAsync(URI.create(url.replace("http:", "ws:") + "?Service=" + query), listener);
    }

    /** Checks that the guest received "hello guest", then closes the guest and the host. */
    private static void assertReceivedAndClose(CompletableFuture<String> received, WebSocket host, WebSocket guest) throws Exception {
        assertEquals("hello guest", received.get(10, TimeUnit.SECONDS));
        // The guest closes first, then the host; each close waits up to 10 s.
        guest.sendClose(WebSocket.NORMAL_CLOSURE, "bye").get(10, TimeUnit.SECONDS);
        host.sendClose(WebSocket.NORMAL_CLOSURE, "bye").get(10, TimeUnit.SECONDS);
    }

    @Test
    void getsFilesWithTheirTypeAndMissingFiles() throws Exception {
        assertArrayEquals(new String[] { "200", "text/html", "<html>hello</html>" }, request("page.html", null));
        assertEquals("404", request("missing.html", null)[0]);
    }

    @Test
    void triesEachRewriteRuleOnTheRequestedPath() throws Exception {
        Properties config = new Properties();
        config.setProperty("http.get.wwwroot", new File(root, "wwwroot").getPath());
        HTTPGetOperation get = new HTTPGetOperation(config);
        // Both rules match /old.html. The first points to a file that does not exist, the second
        // to page.html, and the page's body is expected in the output.
        get.addRewriteRule("(.*)/old\\.html", new String[] { "$1/missing.html" });
        get.addRewriteRule("(.*)/old\\.html", new String[] { "$1/page.html" });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The request is built from raw header bytes and an HTTPQuery, with an empty query string
        // and an empty body.
        get.processRequest(new RequestHeaderReader(new ByteArrayInputStream("GET /old.html HTTP/1.1\r\n\r\n".getBytes())),
            new HTTPQuery("/old.html"), "", new ByteArrayInputStream(new byte[0]), out);
        assertTrue(out.toString().endsWith("<html>hello</html>"), out.toString());
    }

    @Test
    void echoesAndRunsTests() throws Exception {
        // The (byte) cast makes the body repeat 0..127, -128..-1, which covers every byte value.
        byte[] body = new byte[100000];
        for (int i = 0; i < body.length; i++) body[i] = (byte) i;
        assertEquals(new String(body, StandardCharsets.ISO_8859_1), request("?Service=Test&Request=EchoOperation", body)[2]);
        // The mask names one test; its XML reply must contain the test name and this JVM's
        // os.name.
        String xml = request("?Service=Test&Request=RunTestOperation&TestMask=ServiceContainer.System.OperatingSystem", null)[2];
        assertTrue(xml.contains("OperatingSystem") && xml.contains(System.getProperty("os.name")), xml);
    }

    @Test
    void echoTestProgramPasses() throws Exception {
        File log = new File(root, "echotest.log");
        // EchoTest runs in a child JVM against /EchoOperation with sizes 0, 20000, 40000 and 60000
        // on 2 threads; its output goes to the log file.
        Process process = startJava(log, EchoTest.class.getName(), "-url:" + url + "EchoOperation",
            "-fromSize:0", "-toSize:60000", "-stepSize:20000", "-threadCount:2");
        // waitFor with a timeout returns false if the child is still running after 60 s.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        // The process has ended, so "Done" should already be there; the wait is at most 1 s.
        String text = waitForText(log, "Done", 1);
        assertEquals(0, process.exitValue(), text);
        assertFalse(text.contains("FAIL"), text);
    }

    @Test
    void relaysWebSocketMessagesFromHostToGuest() throws Exception {
        CompletableFuture<String> received = new CompletableFuture<String>();
        WebSocket.Listener guestListener = receiving(received);
        HttpClient client = HttpClient.newHttpClient();
        // The host opens session s1 with a listener that overrides nothing.
        WebSocket host = open(client, "RelayHostWS&SessionId=s1&Label=h", new WebSocket.Listener() {}).get(10, TimeUnit.SECONDS);
        WebSocket guest = open(client, "RelayGuestWS&SessionId=s1&Label=g", guestListener).get(10, TimeUnit.SECONDS);
        host.sendText("hello guest", true).get(10, TimeUnit.SECONDS);
        assertReceivedAndClose(received, host, guest);
    }

    @Test
    void relaysAFragmentedMessageWithAPingBetweenItsFragments() throws Exception {
        CompletableFuture<String> received = new CompletableFuture<String>();
        WebSocket.Listener guestListener = receiving(received);
        HttpClient client = HttpClient.newHttpClient();
        WebSocket host = open(client, "RelayHostWS&SessionId=s2&Label=h", new WebSocket.Listener() {}).get(10, TimeUnit.SECONDS);
        WebSocket guest = open(client, "RelayGuestWS&SessionId=s2&Label=g", guestListener).get(10, TimeUnit.SECONDS);
        host.sendText("hello ", false).get(10, TimeUnit.SECONDS);
        // A ping sits between the two text fragments; the guest must still receive the joined
        // text.
        host.sendPing(ByteBuffer.wrap("ping".getBytes(StandardCharsets.ISO_8859_1))).get(10, TimeUnit.SECONDS);
        host.sendText("guest", true).get(10, TimeUnit.SECONDS);
        assertReceivedAndClose(received, host, guest);
    }

    @Test
    void relaysToAGuestThatReplacedAnotherOnce() throws Exception {
        CompletableFuture<String> received = new CompletableFuture<String>();
        WebSocket.Listener guestListener = receiving(received);
        HttpClient client = HttpClient.newHttpClient();
        WebSocket host = open(client, "RelayHostWS&SessionId=s3&Label=h", new WebSocket.Listener() {}).get(10, TimeUnit.SECONDS);
        CompletableFuture<Integer> firstClosed = new CompletableFuture<Integer>();
        WebSocket first = open(client, "RelayGuestWS&SessionId=s3&Label=g1", new WebSocket.Listener() {
            @Override
            public CompletionStage<?> onClose(WebSocket socket, int statusCode, String reason) {
                firstClosed.complete(statusCode);
                return null;
            }
        }).get(10, TimeUnit.SECONDS);
        // A second guest g2 joins s3 while g1 is still open.
        WebSocket guest = open(client, "RelayGuestWS&SessionId=s3&Label=g2", guestListener).get(10, TimeUnit.SECONDS);
        first.sendClose(WebSocket.NORMAL_CLOSURE, "bye").get(10, TimeUnit.SECONDS);
        // Waits until g1's close completes, so the host sends only after g2 is the one guest left.
        firstClosed.get(10, TimeUnit.SECONDS);
        host.sendText("hello guest", true).get(10, TimeUnit.SECONDS);
        assertReceivedAndClose(received, host, guest);
    }

    @Test
    void relaysInASessionThatAHostOpenedAgainAfterItsConnectionDropped() throws Exception {
        CompletableFuture<String> received = new CompletableFuture<String>();
        WebSocket.Listener guestListener = receiving(received);
        HttpClient client = HttpClient.newHttpClient();
        // abort drops host h1 without a closing handshake; host h2 then opens the same session s4.
        open(client, "RelayHostWS&SessionId=s4&Label=h1", new WebSocket.Listener() {}).get(10, TimeUnit.SECONDS).abort();
        WebSocket host = open(client, "RelayHostWS&SessionId=s4&Label=h2", new WebSocket.Listener() {}).get(10, TimeUnit.SECONDS);
        WebSocket guest = open(client, "RelayGuestWS&SessionId=s4&Label=g", guestListener).get(10, TimeUnit.SECONDS);
        host.sendText("hello guest", true).get(10, TimeUnit.SECONDS);
        assertReceivedAndClose(received, host, guest);
    }

    @Test
    void servesHTTPSOnAKeystore() throws Exception {
        // The keystore lands in the shared root, but the HTTPS service gets its own services
        // folder and its own container. It is built directly, without running Start.init again.
        File keystore = makeKeystore(root);
        int port = freePort();
        File secure = new File(root, "secure");
        addService(secure, "HTTPS", HTTPService.class.getName(), "host = 127.0.0.1", "port = " + port, "secure = true",
            "KEYSTORE_FILENAME = " + keystore);
        ServiceContainer container = new ServiceContainer(secure + "/services");
        SSLContext context = trusting(keystore);
        // Two rounds, each on a new connection; the body includes the round number so that each
        // echo can be told apart.
        for (int i = 0; i < 2; i++) {
            HttpsURLConnection https = (HttpsURLConnection) new URL("https://127.0.0.1:" + port + "/EchoOperation").openConnection();
            https.setSSLSocketFactory(context.getSocketFactory());
            assertEquals("secret " + i, request(https, ("secret " + i).getBytes(StandardCharsets.ISO_8859_1))[2]);
        }
        // Unloading stops the HTTPS port server and closes it.
        container.unload(container.find("HTTPS"));
    }
}
