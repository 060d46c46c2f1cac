package com.torvibex.toolx.network.interfaces.http.server;

import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.streams.RequestHeaderReader;

import java.io.InputStream;
import java.io.OutputStream;

/** Implemented to provide an HTTP operation, such as a basic "service
    query" implementation or a static web server. */
abstract public interface HTTPOperation {

    public String getName();
    public boolean acceptsRequest(RequestHeaderReader header, HTTPQuery query, String servicePath)
            throws Exception;
    public void processRequest(
            RequestHeaderReader header,
            HTTPQuery query,
            String servicePath,
            InputStream input,
            OutputStream output) throws Exception;

}
