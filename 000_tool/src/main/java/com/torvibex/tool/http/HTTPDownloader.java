package com.torvibex.tool.http;

import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.promise.APromise;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Sends an HTTP(S) request and returns the response body as bytes ("BYTES"), text ("TEXT") or an
 * XML document ("XML").
 */
public final class HTTPDownloader {

    private static final String MODULE = "HTTPDownloader";

    private boolean log = true;

    /** Create a downloader. */
    public HTTPDownloader() {
    }

    /** Set whether requests are logged. */
    public final void setLog(boolean log) {
        this.log = log;
    }

    /**
     * Send a request and return the response body.
     * @param method the request method ("GET", "POST", ...)
     * @param url the URL
     * @param requestHeaders the request header fields (may be null)
     * @param content the request body (may be null)
     * @param responseHeaders receives the response header fields (may be null)
     * @param resultType "BYTES" (byte[]), "TEXT" (String, UTF-8) or "XML" (Document)
     * @throws IOException when the server answers with a status other than 2xx
     */
    public final Object download(String method, String url, Properties requestHeaders, byte[] content,
            Properties responseHeaders, String resultType) throws Exception {
        if (log) Message.print(MODULE, method + " '" + url + "'");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            if (requestHeaders != null) {
                for (String name : requestHeaders.stringPropertyNames()) {
                    connection.setRequestProperty(name, requestHeaders.getProperty(name));
                }
            }
            if (content != null) {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(content.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(content);
                }
            }
            int status = connection.getResponseCode();
            if (responseHeaders != null) {
                for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                    if (field.getKey() != null) responseHeaders.setProperty(field.getKey(), String.join(", ", field.getValue()));
                }
            }
            if (status < 200 || status > 299) {
                throw new IOException("HTTPDownloader : HTTP status " + status + " for '" + url + "'");
            }
            byte[] bytes;
            try (InputStream input = connection.getInputStream()) {
                bytes = input.readAllBytes();
            }
            if (log) Message.print(MODULE, "Got " + bytes.length + " bytes (status " + status + ") from '" + url + "'");
            if (resultType.equalsIgnoreCase("BYTES")) return bytes;
            if (resultType.equalsIgnoreCase("TEXT")) return new String(bytes, "UTF-8");
            if (resultType.equalsIgnoreCase("XML")) return XMLDocuments.readDocument(new ByteArrayInputStream(bytes));
            throw new IllegalArgumentException("HTTPDownloader : Unknown result type '" + resultType + "'");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Send a request on a new thread; the promise is resolved with the response body (see
     * {@link #download}) or rejected with the error message.
     */
    public final APromise<Object> downloadAsync(final String method, final String url, final Properties requestHeaders,
            final byte[] content, final Properties responseHeaders, final String resultType) {
        final APromise<Object> promise = new APromise<Object>();
        Thread thread = new Thread(() -> {
            try {
                promise.resolve(download(method, url, requestHeaders, content, responseHeaders, resultType));
            } catch (Exception e) {
                if (log) Message.printError(MODULE, e, "Error while downloading '" + url + "'");
                promise.reject(e.toString());
            }
        }, MODULE);
        thread.setDaemon(true);
        thread.start();
        return promise;
    }
}
