package com.torvibex.toolx.network.server.server2;

import com.torvibex.tool.stream.BufferOutputStream;
import com.torvibex.tool.stream.ByteBufferListInputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream onto which the server writes response data.
 *
 */
final class PortOutputStream extends OutputStream
{

    /**
     * The PortConnection that implements the API for this stream.
     */
    private PortConnection connection;

    /**
     * The source byte buffer information input stream.
     */
    private ByteBufferListInputStream input;

    /**
     * The destination byte buffer output stream.
     */
    private BufferOutputStream output;

    /**
     * Construct to initialize information.
     *
     * @param connection the connection the output belongs to
     * @param input the source byte buffer (list) input stream
     * @param output the destination byte buffer output stream
     */
    PortOutputStream(
        PortConnection connection,
        ByteBufferListInputStream input,
        BufferOutputStream output ) {

        super();

        this.connection = connection;

        this.input = input;
        this.output = output;
    }

    /**
     * Write a byte to the stream.
     *
     * This call appends the byte to the buffer.
     *
     * @param value a byte value
     *
     * @throws IOException if there was a problem writing the value
     */
    @Override
    public final void write( int value ) throws IOException
    {
        this.output.write(value);
    }

    /**
     * Write a byte array to the stream.
     *
     * This call appends the data to the buffer.
     *
     * @param values the byte array to write
     *
     * @throws IOException if there was a problem writing the value
     */
    @Override
    public final void write( byte[] values ) throws IOException
    {
        this.output.write(values);
    }

    /**
     * Write part of a byte array to the stream.
     *
     * This call appends the data to the buffer.
     *
     * @param values the byte array to write
     * @param offset the starting offset in the values array
     * @param length the number of bytes to append
     *
     * @throws IOException if there was a problem writing the value
     */
    @Override
    public final void write( byte[] values, int offset, int length )
        throws IOException {

        this.output.write(values,offset,length);
    }

    /**
     * Close the underlying output buffer.
     *
     * @throws IOException if there was a problem closing the stream
     */
    @Override
    public final void close() throws IOException
    {
        // Closes only output; the input stream and the connection stay open.
        this.output.close();
    }

    /**
     * Once at least 4096 bytes are buffered, queue them on the server,
     * clear the buffer and release the consumed input buffers.
     *
     * @throws IOException if there was a problem writing the value
     */
    @Override
    public final void flush() throws IOException
    {
        // Below 4096 bytes flush does nothing, and the bytes stay in output, which the worker also
        // sets on the TransactionInfo. With 5000 bytes buffered, all 5000 are queued at once.
        if ( this.output.getSize() >= 4096 ) {
            this.connection.server.queueOutput(this.connection,this.output,false);
            // Cleared only after queueing, so the next flush starts from empty and the same bytes
            // are not queued twice.
            this.output.clear();
            // Input read so far is released once output for it has been queued. PortWorker treats
            // output followed by a request for more input as an error, so this input is not
            // replayed.
            this.input.consumeBuffers();
        }
    }

}
