/*
 * Serves one DOX binary request per call: the transaction's raw streams are wrapped in byte
 * counters, then buffered when the transaction says so. One data object is decoded and handed to
 * the Processor, and the reply is encoded with the same binary version the request used. A request
 * that is cut short makes the handler ask for more input and return early. Any other failure marks
 * the transaction failed and is logged. Byte counts are recorded on the transaction for completed
 * and failed calls, but not when more input is awaited.
 */
package com.torvibex.toolx.network.interfaces.dox.server;

import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.binary.BinaryReader;
import com.torvibex.tool.dataobject.binary.BinaryWriter;
import com.torvibex.tool.itemio.InputStreamWrapper;
import com.torvibex.tool.itemio.OutputStreamWrapper;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.stream.CountedInputStream;
import com.torvibex.tool.stream.CountedOutputStream;
import com.torvibex.toolx.network.server.ProtocolHandler;
import com.torvibex.toolx.network.server.ProtocolHandlerContext;
import com.torvibex.toolx.network.server.TransactionInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * DOX binary protocol handler.
 */
public final class DOXBProtocolHandler
    implements ProtocolHandler
{
// ---------------------------------------------------------------------------
// Interface 'Processor'
// ---------------------------------------------------------------------------

    /**
     * Interface for classes able to process a DOXB object.
     */
    public interface Processor
    {
        /**
         * Process a DOXB request.
         */
        I_DataObject processDOXBRequest
            (
            I_DataObject request
            )
            throws Exception;

    }

// ---------------------------------------------------------------------------
// Fields
// ---------------------------------------------------------------------------

    private Processor processor;
    /**
     * Kept as given; process never reads it.
     */
    private String name;

// ---------------------------------------------------------------------------
// Constructors
// ---------------------------------------------------------------------------

    /**
     * Create a new protocol handler.
     */
    public DOXBProtocolHandler
        (
        Processor processor,    // DOXB request processor
        String name     // This parameter is not currently used
        )
    {
        // Every decoded request goes to this processor, and its return value becomes the reply
        // body.
        this.processor = processor;
        this.name = name;
    }

// ---------------------------------------------------------------------------
// Interface 'ProtocolHandler'
// ---------------------------------------------------------------------------

    /**
     * Process the specified transactions.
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
        // The counters wrap the raw streams before any buffering, so they count bytes that pass to
        // and from the transport. That includes any read-ahead done by the buffer.
        transaction.setInputStream(iCounter);
        CountedOutputStream oCounter = new CountedOutputStream(transaction.getOutputStream());
        transaction.setOutputStream(oCounter);

        try
        {

            // Control input stream
            InputStream in = transaction.getInputStream();
            // Buffering is added only when TransactionInfo judges the counted stream to need it,
            // so an already buffered stream is not wrapped twice.
            if (TransactionInfo.needInputBuffer(in)==true)
            {
                in = new BufferedInputStream(in);
            }
            transaction.setInputStream(in);

            // Control output stream
            OutputStream out = transaction.getOutputStream();
            if (TransactionInfo.needOutputBuffer(out)==true)
            {
                out = new BufferedOutputStream(out);
            }
            transaction.setOutputStream(out);

            // Get request
            BinaryReader reader = new BinaryReader(new InputStreamWrapper(in,"server-request"));
            I_DataObject request = null;
            try
            {
                // Reads exactly one object; each call handles a single request and reply.
                request = reader.readObject();
            }
            catch (EOFException e)
            {
                // Asks for some more bytes
                Message.print(DOXBProtocolHandler.class.getSimpleName(),"Waiting for more input");
                // An EOF means the request is incomplete. The transaction is flagged so that more
                // bytes are gathered, and the method returns at once, skipping the byte-count
                // updates at its end.
                transaction.setNeedMoreInput(true);
                return;
            }

            // Process request
            I_DataObject reply = processor.processDOXBRequest(request);

            // Send reply
            BinaryWriter writer = new BinaryWriter(reader.getVersion(),new OutputStreamWrapper(out,"server-response"));
            // Reusing the reader's version lets a client that speaks an older binary format get a
            // reply it can decode.
            writer.writeObject(reply);
            // Without the flush, a BufferedOutputStream could keep the reply bytes, and they would
            // not reach the client or the output counter.
            out.flush();

        }
        catch (Exception e)
        {

            // Notify failure
            transaction.setFailed(true);
            // No reply is written on failure; the failed flag is the only signal the transaction
            // gets.
            Message.printError(DOXBProtocolHandler.class.getSimpleName(),e,"Error while processing DOXB request");

        }

        // Runs after both success and failure, because the catch does not return.
        transaction.setInByteCount(iCounter.getCount());
        transaction.setOutByteCount(oCounter.getCount());
    }

}
