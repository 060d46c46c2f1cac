package com.torvibex.toolx.network.interfaces.http.server;

import com.torvibex.tool.Streams;
import com.torvibex.tool.http.CORSUtil;
import com.torvibex.tool.http.HTTPMessage;
import com.torvibex.tool.http.HTTPVersion;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.query.ParameterDefinition;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.http.streams.ResponseHeaderWriter;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_ServiceContainer;

import java.io.InputStream;
import java.io.OutputStream;

/**
This HTTP operation accepts requests to "EchoOperation", reads
the request content, and writes the same content back preceded by HTTP
headers.
If the HTTP query contains parameter RESPONSESIZE=n, then the operation will
return n zero bytes instead, regardless of how much the client sent.
*/
public final class EchoOperation implements HTTPOperation, ClosesConnection {

    private static final ParameterDefinition responseSizeParam = new ParameterDefinition("RESPONSESIZE", true);

    private I_ServiceContainer serviceContainer;

    public EchoOperation ( I_ServiceContainer services ) { this.serviceContainer = services; }

    @Override
    public final String getName() {
        return "EchoOperation";
    }

    @Override
    public final boolean acceptsRequest(RequestHeaderReader header, HTTPQuery query, String servicePath)
        throws Exception {

        if ( servicePath == null ) return false;
        if ( servicePath != null && servicePath.equals("EchoOperation")) return true;
        return false;
    }

    @Override
    public final void processRequest(
            RequestHeaderReader header,
            HTTPQuery query,
            String servicePath,
            InputStream input,
            OutputStream output) throws Exception {

        // Figure out how much data the client sent
        byte[] content = new byte[0];
        String contentType = header.getFieldValue("Content-Type");
        String contentLenStr = header.getFieldValue("Content-Length");
        if ( contentLenStr == null ) contentLenStr = "0";
        int contentLen = Integer.parseInt(contentLenStr);

        // Read as much as is expected
        if ( contentLen > 0 ) {
            content = new byte[contentLen];
            Streams.readFully(input,content,0,contentLen);
        }
        byte[] sendBytes = content;

        Message.print("EchoOperation","Echo request to " + contentLen + " bytes, type '" + contentType + "'");

        // Optionally replace the response with a zero-filled buffer of the requested size
        String totalRespStr = query.getParameterValue(responseSizeParam);
        if ( totalRespStr != null && totalRespStr.length() > 0 ) {
            int totalRespSize = Integer.parseInt(totalRespStr);
            sendBytes = new byte[totalRespSize];
            Message.print("EchoOperation","Echo response size " + totalRespSize + " bytes");
        }

        // Write out the response
        ResponseHeaderWriter writer = new ResponseHeaderWriter(HTTPVersion.V1_1, 200);
        writer.addHeaderLine("Server", "Orbit");
        writer.addHeaderLine("Date", HTTPMessage.getHTTPDate());
        writer.addHeaderLine("Content-Type", contentType);
        writer.addHeaderLine("Content-Length", "" + sendBytes.length);
        writer.addHeaderLine("Cache-Control", "no-store");
        writer.addHeaderLine("Connection","close");
        CORSUtil.addDefaultHeaders(writer);
        writer.write(output);
        output.write(sendBytes,0,sendBytes.length);
    }

}
