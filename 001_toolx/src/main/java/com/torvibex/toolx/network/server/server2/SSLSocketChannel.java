package com.torvibex.toolx.network.server.server2;

import com.torvibex.tool.message.Message;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;

/**
 * A non-blocking TLS channel over a socket channel, driven by the PortServer2 selector thread.
 * read returns the raw byte count taken from the socket (the decrypted bytes are placed in the
 * buffer), and sends the handshake replies itself; write returns the raw byte count written,
 * keeping encrypted output that the socket did not take until flush.
 */
final class SSLSocketChannel implements ByteChannel {

    /** The most engine steps done in one call. */
    private static final int MAXIMUM_STEPS = 1000;

    private int id;
    private SocketChannel channel;
    private SSLEngine engine;
    private ArrayList<byte[]> sessions;
    private boolean noResume;
    private int logLevel;
    private long startTime;

    /** Encrypted input not yet unwrapped, decrypted input not yet delivered, encrypted output not yet written. */
    private ByteBuffer inNet, inApp, outNet;

    private boolean handshakeComplete = false;

    /**
     * Wrap a socket channel.
     * @param id the connection id (for the log)
     * @param channel the non-blocking socket channel
     * @param engine the server engine
     * @param sessions the server session ids that existed before the connection
     * @param noResume true to invalidate the session after the handshake
     * @param logLevel the log level of the port server
     * @param now the connection time
     */
    @SuppressWarnings("unchecked")
    SSLSocketChannel(int id, SocketChannel channel, SSLEngine engine, ArrayList sessions, boolean noResume, int logLevel, long now) throws IOException {
        this.id = id;
        this.channel = channel;
        this.engine = engine;
        this.sessions = sessions;
        this.noResume = noResume;
        this.logLevel = logLevel;
        this.startTime = now;
        int packetSize = engine.getSession().getPacketBufferSize();
        inNet = ByteBuffer.allocate(2 * packetSize);
        inApp = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
        outNet = ByteBuffer.allocate(packetSize);
        engine.beginHandshake();
    }

    /** Return true once the handshake has finished. */
    final boolean isHandshakeComplete() {
        return handshakeComplete;
    }

    /** Return true when encrypted output waits to be written. */
    final boolean needsFlush() {
        return outNet.position() > 0;
    }

    /** Write waiting encrypted output; return the raw byte count written. */
    final int flush() throws IOException {
        outNet.flip();
        int count = channel.write(outNet);
        outNet.compact();
        return count;
    }

    @Override
    public boolean isOpen() {
        return channel.isOpen();
    }

    /** Send close_notify (as far as the socket takes it) and close the socket. */
    @Override
    public void close() throws IOException {
        try {
            engine.closeOutbound();
            if (!needsFlush()) engine.wrap(ByteBuffer.allocate(0), outNet);
            flush();
        } catch (IOException e) {
            // The peer may be gone already; the socket is closed anyway.
        } finally {
            channel.close();
            SSLSetup.closedEngineCount++;
        }
    }

    /** Read from the socket, run the handshake and place the decrypted bytes in dst. */
    @Override
    public int read(ByteBuffer dst) throws IOException {
        int raw = (inApp.position() > 0) ? 0 : channel.read(inNet);
        if (raw > 0 || inNet.position() > 0) unwrapAll();
        inApp.flip();
        int count = Math.min(inApp.remaining(), dst.remaining());
        ByteBuffer slice = inApp.duplicate();
        slice.limit(slice.position() + count);
        dst.put(slice);
        inApp.position(inApp.position() + count);
        inApp.compact();
        if (raw < 0) return (count > 0) ? count : -1;
        return (raw > 0) ? raw : count;
    }

    /** Unwrap the buffered input and answer the handshake until the engine needs more input. */
    private void unwrapAll() throws IOException {
        for (int step = 0; step < MAXIMUM_STEPS; step++) {
            HandshakeStatus status = engine.getHandshakeStatus();
            if (status == HandshakeStatus.NEED_TASK) {
                for (Runnable task = engine.getDelegatedTask(); task != null; task = engine.getDelegatedTask()) task.run();
                continue;
            }
            if (status == HandshakeStatus.NEED_WRAP) {
                SSLEngineResult result = engine.wrap(ByteBuffer.allocate(0), outNet);
                checkFinished(result);
                flush();
                if (result.getStatus() == SSLEngineResult.Status.CLOSED) return;
                continue;
            }
            inNet.flip();
            SSLEngineResult result = engine.unwrap(inNet, inApp);
            inNet.compact();
            checkFinished(result);
            switch (result.getStatus()) {
                case BUFFER_OVERFLOW:
                    ByteBuffer larger = ByteBuffer.allocate(inApp.capacity() + engine.getSession().getApplicationBufferSize());
                    inApp.flip();
                    inApp = larger.put(inApp);
                    break;
                case BUFFER_UNDERFLOW:
                    if (inNet.position() == inNet.capacity()) {
                        inNet.flip();
                        inNet = ByteBuffer.allocate(inNet.capacity() + engine.getSession().getPacketBufferSize()).put(inNet);
                    }
                    return;
                case CLOSED:
                    return;
                default:
                    if (result.bytesConsumed() == 0 && result.bytesProduced() == 0
                            && engine.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING) return;
            }
        }
        throw new IOException("SSLSocketChannel : No progress with connection " + id);
    }

    /** Note the end of the handshake, log whether the session was resumed. */
    private void checkFinished(SSLEngineResult result) {
        if (result.getHandshakeStatus() != HandshakeStatus.FINISHED || handshakeComplete) return;
        handshakeComplete = true;
        byte[] sessionId = engine.getSession().getId();
        boolean resumed = false;
        for (byte[] known : sessions) {
            if (SSLSetup.sameBytes(known, sessionId)) resumed = true;
        }
        if (logLevel <= 3) Message.print("SSLSocketChannel", "Handshake of connection " + id + " complete (" +
            engine.getSession().getProtocol() + ", " + engine.getSession().getCipherSuite() + ", resumed: " + resumed +
            ", +" + (System.currentTimeMillis() - startTime) + " ms)");
        if (noResume) engine.getSession().invalidate();
    }

    /** Encrypt plaintext while the socket takes the output; return the raw byte count written. */
    @Override
    public int write(ByteBuffer src) throws IOException {
        int count = 0;
        if (needsFlush()) count += flush();
        for (int step = 0; src.hasRemaining() && !needsFlush() && step < MAXIMUM_STEPS; step++) {
            SSLEngineResult result = engine.wrap(src, outNet);
            if (result.getStatus() == SSLEngineResult.Status.CLOSED) throw new IOException("SSLSocketChannel : Connection " + id + " is closed");
            if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                outNet = ByteBuffer.allocate(outNet.capacity() + engine.getSession().getPacketBufferSize());
                continue;
            }
            count += flush();
        }
        return count;
    }
}
