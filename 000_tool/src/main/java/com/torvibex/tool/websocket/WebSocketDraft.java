package com.torvibex.tool.websocket;

import com.torvibex.tool.http.HTTPVersion;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.http.streams.ResponseHeaderWriter;
import com.torvibex.tool.status.Code;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * The websocket protocol of RFC 6455 (version 13): the opening handshake and the framing.
 */
public final class WebSocketDraft {

    /** The GUID appended to the client key for the accept key. */
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    /** The role of a client, whose frames are masked. */
    public static final int ROLE_CLIENT = 1;

    private static final SecureRandom random = new SecureRandom();

    /** Thrown when the stream ends before a frame is complete. */
    public static final class IncompleteException extends Exception {
        private static final long serialVersionUID = 1L;

        IncompleteException() {
            super("WebSocketDraft : Incomplete frame");
        }
    }

    private WebSocketDraft() {
    }

    /**
     * Return the draft for a websocket version (the Sec-WebSocket-Version field) and an upgrade
     * request, or null when the version is not supported or the request has no key.
     */
    public static WebSocketDraft getInstance(String version, RequestHeaderReader request) {
        if (!"13".equals(version.trim())) return null;
        if (request.getFieldValue("Sec-WebSocket-Key") == null) return null;
        return new WebSocketDraft();
    }

    /** Return the 101 (switching protocols) response to an upgrade request. */
    public final ResponseHeaderWriter processConnectionRequest(RequestHeaderReader request) throws Exception {
        String key = request.getFieldValue("Sec-WebSocket-Key").trim();
        byte[] digest = MessageDigest.getInstance("SHA-1").digest((key + GUID).getBytes(StandardCharsets.ISO_8859_1));
        ResponseHeaderWriter writer = new ResponseHeaderWriter(HTTPVersion.V1_1, 101);
        writer.addHeaderLine("Upgrade", "websocket");
        writer.addHeaderLine("Connection", "Upgrade");
        writer.addHeaderLine("Sec-WebSocket-Accept", Base64.getEncoder().encodeToString(digest));
        return writer;
    }

    /** Read one byte, or throw IncompleteException at the end of the stream. */
    private static int readByte(InputStream input) throws IOException, IncompleteException {
        int b = input.read();
        if (b < 0) throw new IncompleteException();
        return b;
    }

    /**
     * Decode one frame, unmasking its payload.
     * @param input the stream, at the start of a frame
     * @param clientSide true when decoding frames sent by a server (which must not be masked),
     *        false when decoding frames sent by a client (which must be masked)
     * @throws IncompleteException when the stream ends before the frame does
     * @throws IOException for a frame that breaks the protocol
     */
    public final FrameData decodeFrame(InputStream input, boolean clientSide) throws IOException, IncompleteException {
        int b0 = readByte(input);
        int b1 = readByte(input);
        FrameData.Opcode opcode = FrameData.Opcode.get(b0 & 0x0F);
        if (opcode == null) throw new IOException("WebSocketDraft : Invalid opcode " + (b0 & 0x0F));
        boolean masked = (b1 & 0x80) != 0;
        if (masked == clientSide) throw new IOException("WebSocketDraft : Frame " + (masked ? "is" : "is not") + " masked");
        long length = b1 & 0x7F;
        int lengthBytes = (length == 126) ? 2 : (length == 127 ? 8 : 0);
        if (lengthBytes > 0) {
            length = 0;
            for (int i = 0; i < lengthBytes; i++) length = (length << 8) | readByte(input);
        }
        if (length < 0 || length > Integer.MAX_VALUE - 8) throw new IOException("WebSocketDraft : Frame too long (" + length + " bytes)");
        byte[] mask = new byte[4];
        if (masked) {
            for (int i = 0; i < 4; i++) mask[i] = (byte) readByte(input);
        }
        byte[] payload = new byte[(int) length];
        for (int offset = 0; offset < payload.length;) {
            int n = input.read(payload, offset, payload.length - offset);
            if (n < 0) throw new IncompleteException();
            offset += n;
        }
        for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i & 3];
        return new FrameData((b0 & 0x80) != 0, opcode, payload);
    }

    /**
     * Encode the remaining bytes of a buffer as one final frame (masked for the client role).
     * @param role {@link #ROLE_CLIENT}, or 2 for a server (frames not masked)
     */
    public final void encodeFrame(int role, FrameData.Opcode opcode, ByteBuffer payload, OutputStream output) throws IOException {
        byte[] data = new byte[payload.remaining()];
        payload.duplicate().get(data);
        boolean masked = (role == ROLE_CLIENT);
        int maskBit = masked ? 0x80 : 0;
        byte[] header = new byte[14];
        int n = 0;
        header[n++] = (byte) (0x80 | opcode.code);
        if (data.length < 126) {
            header[n++] = (byte) (maskBit | data.length);
        } else if (data.length < 65536) {
            header[n++] = (byte) (maskBit | 126);
            header[n++] = (byte) (data.length >> 8);
            header[n++] = (byte) data.length;
        } else {
            header[n++] = (byte) (maskBit | 127);
            for (int shift = 56; shift >= 0; shift -= 8) header[n++] = (byte) ((long) data.length >> shift);
        }
        if (masked) {
            byte[] mask = new byte[4];
            random.nextBytes(mask);
            System.arraycopy(mask, 0, header, n, 4);
            n += 4;
            for (int i = 0; i < data.length; i++) data[i] ^= mask[i & 3];
        }
        output.write(header, 0, n);
        output.write(data);
    }

    /**
     * Return the payload of a close frame (status code and UTF-8 reason), or null for the codes
     * that must not be sent (1005, 1006, 1015).
     */
    public final ByteBuffer createCloseMessage(int code, String reason) {
        if (code == 1005 || code == 1006 || code == 1015) return null;
        byte[] text = (reason == null) ? new byte[0] : reason.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocate(2 + text.length);
        buffer.putShort((short) code).put(text).flip();
        return buffer;
    }

    /** Return the status code and reason of a close frame (1005 and "" when it has none). */
    public final Code readCloseMessage(FrameData frame) {
        byte[] payload = frame.payload;
        if (payload.length < 2) return new Code(CloseFrame.NO_STATUS, "");
        int code = ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF);
        return new Code(code, new String(payload, 2, payload.length - 2, StandardCharsets.UTF_8));
    }
}
