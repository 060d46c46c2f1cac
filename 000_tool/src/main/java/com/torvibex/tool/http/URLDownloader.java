package com.torvibex.tool.http;

import com.torvibex.tool.message.Message;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

/**
 * Copies the content of a URL (any scheme that java.net.URL opens) to a stream.
 */
public final class URLDownloader {

    private static final String MODULE = "URLDownloader";

    private boolean log = true;

    /** Create a downloader. */
    public URLDownloader() {
    }

    /** Set whether downloads are logged. */
    public final void setLog(boolean log) {
        this.log = log;
    }

    /**
     * Copy the content of a URL to a stream.
     * @param url the URL
     * @param output receives the content (left open)
     * @param requestHeaders request header fields (may be null)
     */
    public final void download(String url, OutputStream output, Properties requestHeaders) throws Exception {
        if (log) Message.print(MODULE, "Downloading '" + url + "'");
        URLConnection connection = new URL(url).openConnection();
        if (requestHeaders != null) {
            for (String name : requestHeaders.stringPropertyNames()) {
                connection.setRequestProperty(name, requestHeaders.getProperty(name));
            }
        }
        long count;
        try (InputStream input = connection.getInputStream()) {
            count = input.transferTo(output);
        }
        if (log) Message.print(MODULE, "Downloaded " + count + " bytes from '" + url + "'");
    }
}
