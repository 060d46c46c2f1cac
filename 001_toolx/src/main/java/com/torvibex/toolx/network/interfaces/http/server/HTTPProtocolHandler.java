package com.torvibex.toolx.network.interfaces.http.server;

import com.torvibex.tool.http.HTTPVersion;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.query.ParameterDefinition;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.http.streams.ResponseHeaderWriter;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.tool.stream.CountedInputStream;
import com.torvibex.tool.stream.CountedOutputStream;
import com.torvibex.toolx.network.interfaces.http.server.websocket.WSOperation;
import com.torvibex.toolx.network.interfaces.http.server.websocket.WebSocketProtocolHandler;
import com.torvibex.toolx.network.server.ProtocolHandler;
import com.torvibex.toolx.network.server.ProtocolHandlerContext;
import com.torvibex.toolx.network.server.TransactionInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;

/**
 * The protocol handler of the HTTP service: reads a request header, upgrades websocket requests
 * for the attached websocket operations, and hands other requests to the first HTTP operation
 * that accepts them (echo, run test, then static files).
 */
public final class HTTPProtocolHandler
    implements ProtocolHandler
{

    private static final ParameterDefinition requestParam = new ParameterDefinition("Request", true);

    /** The websocket operations (attached by websocket services). */
    private ArrayList<WSOperation> webSocketOperations = new ArrayList<WSOperation>();

    /** The HTTP operations, in the order they are asked. */
    private HTTPOperation[] operations = new HTTPOperation[0];

    /**
     * Get the websocket operations, to which websocket services add themselves.
     */
    public final ArrayList<WSOperation> getWebSocketOperations()
    {
        return webSocketOperations;
    }

    /**
     * Create the HTTP operations for a container and the start properties of the service.
     */
    final void init
        (
        I_ServiceContainer container,
        Properties properties
        )
    {
        operations = new HTTPOperation[] { new EchoOperation(container), new RunTestOperation(container), new HTTPGetOperation(properties) };
    }

    /**
     * Process a transaction.
     */
    @Override
    public final void process
        (
        ProtocolHandlerContext context,
        TransactionInfo transaction
        )
    {
        // Control input and output streams
        CountedInputStream iCounter = new CountedInputStream(transaction.getInputStream());
        CountedOutputStream oCounter = new CountedOutputStream(transaction.getOutputStream());
        InputStream in = iCounter;
        if (TransactionInfo.needInputBuffer(in)==true)
        {
            in = new BufferedInputStream(in);
        }
        OutputStream out = oCounter;
        if (TransactionInfo.needOutputBuffer(out)==true)
        {
            out = new BufferedOutputStream(out);
        }
        transaction.setInputStream(in);
        transaction.setOutputStream(out);

        try
        {
            // An upgraded connection carries websocket frames
            if (context.getHandler() instanceof WebSocketProtocolHandler)
            {
                ((WebSocketProtocolHandler)context.getHandler()).processRequest(transaction,in,out);
            }
            else
            {
                processHTTPRequest(context,transaction,in,out);
            }
            out.flush();
        }
        catch (EOFException e)
        {
            // The request is not complete yet: wait for more input, unless a reply was sent
            if (oCounter.getCount()==0)
            {
                transaction.setNeedMoreInput(true);
            }
            else
            {
                transaction.setFailed(true);
                transaction.setKeepOpen(false);
                Message.printError(HTTPProtocolHandler.class.getSimpleName(),e,"Incomplete request");
            }
        }
        catch (Exception e)
        {
            transaction.setFailed(true);
            transaction.setKeepOpen(false);
            Message.printError(HTTPProtocolHandler.class.getSimpleName(),e,"Error while processing HTTP request");
        }

        transaction.setInByteCount(iCounter.getCount());
        transaction.setOutByteCount(oCounter.getCount());
    }

    /**
     * Process one HTTP request.
     */
    private void processHTTPRequest
        (
        ProtocolHandlerContext context,
        TransactionInfo transaction,
        InputStream in,
        OutputStream out
        )
        throws Exception
    {
        // Read the header and the query
        RequestHeaderReader header = new RequestHeaderReader(in);
        HTTPQuery query = new HTTPQuery(header.getRequestURI());
        Message.print(HTTPProtocolHandler.class.getSimpleName(),header.getRequestMethod()+" "+header.getRequestURI());
        Message.print(HTTPProtocolHandler.class.getSimpleName(),"Processing request "+transaction.getRequestIdentifier());

        // Websocket upgrade
        WebSocketProtocolHandler webSocket = WebSocketProtocolHandler.isWebSocket(context,transaction,header,webSocketOperations);
        if (webSocket!=null)
        {
            webSocket.processConnectionRequest(out);
            context.setHandler(webSocket);
            return;
        }

        // The service path is the Request parameter, else the last part of the path
        String servicePath = query.getParameterValue(requestParam);
        if (servicePath==null)
        {
            servicePath = query.getPrefix().substring(query.getPrefix().lastIndexOf('/')+1);
        }

        // The first operation that accepts the request processes it
        for (HTTPOperation operation : operations)
        {
            if (operation.acceptsRequest(header,query,servicePath))
            {
                operation.processRequest(header,query,servicePath,in,out);
                transaction.setKeepOpen(!(operation instanceof ClosesConnection)
                    && !"close".equalsIgnoreCase(header.getFieldValue("Connection"))
                    && "HTTP/1.1".equals(header.getVersion()));
                return;
            }
        }
        ResponseHeaderWriter writer = new ResponseHeaderWriter(HTTPVersion.V1_1,404);
        writer.addHeaderLine("Content-Length","0");
        writer.addHeaderLine("Connection","close");
        writer.write(out);
    }

}
