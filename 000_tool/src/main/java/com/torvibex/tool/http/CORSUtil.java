package com.torvibex.tool.http;

import com.torvibex.tool.http.streams.ResponseHeaderWriter;
import com.torvibex.tool.setting.Settings;

/**
 * Cross-Origin Resource Sharing (CORS) headers.
 */
public final class CORSUtil {

    private CORSUtil() {
    }

    /**
     * Add the default CORS headers to a response: the allowed origin is the setting
     * "http.cors.origin" (default "*").
     */
    public static void addDefaultHeaders(ResponseHeaderWriter writer) {
        writer.addHeaderLine("Access-Control-Allow-Origin", Settings.get("http.cors.origin", "*"));
    }
}
