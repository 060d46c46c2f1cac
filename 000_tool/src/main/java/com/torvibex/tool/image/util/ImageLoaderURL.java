package com.torvibex.tool.image.util;

import com.torvibex.tool.message.Message;
import com.torvibex.tool.promise.APromise;

import java.awt.Rectangle;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

/**
 * A tile fetched from a URL, with the request properties (HTTP headers) the tile service needs.
 */
public final class ImageLoaderURL extends ImageLoader {
    private final String url;
    private final Properties requestProperties;
    private volatile byte[] data;

    /** Create a loader of the tile at bounds, fetched from url with these request properties. */
    public ImageLoaderURL(String url, Rectangle bounds, Properties requestProperties) {
        super(bounds);
        this.url = url;
        this.requestProperties = requestProperties;
    }

    /** The URL of the tile. */
    public String getURL() {
        return url;
    }

    /**
     * Start fetching the tile in a background thread. The promise is resolved with the bytes of
     * the response, or rejected with the reason of the failure.
     */
    public APromise<byte[]> load() {
        final APromise<byte[]> promise = new APromise<byte[]>();
        Thread thread = new Thread(() -> {
            try {
                URLConnection conn = new URL(url).openConnection();
                if (requestProperties != null) {
                    for (String name : requestProperties.stringPropertyNames()) {
                        conn.setRequestProperty(name, requestProperties.getProperty(name));
                    }
                }
                try (InputStream in = conn.getInputStream()) {
                    data = in.readAllBytes();
                }
            } catch (Exception e) {
                Message.printWarning("ImageLoaderURL", "Failed to load '" + url + "': " + e);
                promise.reject("Failed to load '" + url + "': " + e);
                return;
            }
            promise.resolve(data);
        }, "ImageLoaderURL");
        thread.setDaemon(true);
        thread.start();
        return promise;
    }
}
