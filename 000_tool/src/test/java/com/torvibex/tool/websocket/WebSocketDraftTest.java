/*
 * JUnit tests of the websocket protocol class: the version 13 handshake, round trips of frames in
 * each length form with and without masking, and encoding and decoding close frames.
 */
package com.torvibex.tool.websocket;

import static org.junit.jupiter.api.Assertions.*;

import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.status.Code;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The websocket handshake, framing and close frames (RFC 6455). */
class WebSocketDraftTest {

    /**
     * The key argument is a whole header line or an empty string, so "" builds a request without
     * Sec-WebSocket-Key; the added CRLF supplies the blank line that ends the header.
     */
    private static RequestHeaderReader upgrade(String key) throws IOException {
        String text = "GET /ws HTTP/1.1\r\nUpgrade: websocket\r\nSec-WebSocket-Version: 13\r\n" + key + "\r\n";
        return new RequestHeaderReader(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)));
    }

    @Test
    void acceptsVersion13HandshakesOnly() throws Exception {
        RequestHeaderReader request = upgrade("Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // getInstance checks the version and key, then processConnectionRequest builds the 101
        // response written out here.
        WebSocketDraft.getInstance("13", request).processConnectionRequest(request).write(out);
        assertTrue(out.toString("ISO-8859-1").startsWith("HTTP/1.1 101 "));
        // The accept value is the Base64 SHA-1 of the key joined with the protocol GUID; the
        // expected string is that value for this key.
        assertTrue(out.toString("ISO-8859-1").contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"));
        // Only version 13 is accepted, and a request without a key gives null too.
        assertNull(WebSocketDraft.getInstance("8", request));
        assertNull(WebSocketDraft.getInstance("13", upgrade("")));
    }

    @Test
    void decodesMaskedFramesOfEveryLengthForm() throws Exception {
        // Any key works here, because getInstance only checks that one is present.
        WebSocketDraft draft = WebSocketDraft.getInstance("13", upgrade("Sec-WebSocket-Key: a\r\n"));
        // The sizes cover each length form: 0 and 125 fit the 7-bit field, 300 uses the 16-bit
        // form (126) and 70000 the 64-bit form (127).
        for (int size : new int[] { 0, 125, 300, 70000 }) {
            byte[] payload = new byte[size];
            // Varied bytes make a wrong mask or offset show up in the comparison.
            for (int i = 0; i < size; i++) payload[i] = (byte) (i * 7);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            draft.encodeFrame(WebSocketDraft.ROLE_CLIENT, FrameData.Opcode.BINARY, ByteBuffer.wrap(payload), out);
            byte[] frame = out.toByteArray();
            // false decodes frames sent by a client, which must be masked, matching the
            // ROLE_CLIENT encoding above.
            FrameData data = draft.decodeFrame(new ByteArrayInputStream(frame), false);
            assertTrue(data.fin);
            assertEquals(FrameData.Opcode.BINARY, data.opcode);
            assertArrayEquals(payload, data.payload);
            // Dropping the last byte must end the stream early; for size 0 the frame is 2 header
            // bytes plus 4 mask bytes, so the cut falls inside the mask, otherwise inside the
            // payload.
            byte[] cut = Arrays.copyOf(frame, frame.length - 1);
            assertThrows(WebSocketDraft.IncompleteException.class, () -> draft.decodeFrame(new ByteArrayInputStream(cut), false));
        }
        ByteArrayOutputStream server = new ByteArrayOutputStream();
        // Role 2 is the server, so the frame is unmasked: 0x81 is the final bit 0x80 with TEXT
        // 0x1, then length 2 and the raw bytes.
        draft.encodeFrame(2, FrameData.Opcode.TEXT, ByteBuffer.wrap(new byte[] { 'h', 'i' }), server);
        assertArrayEquals(new byte[] { (byte) 0x81, 2, 'h', 'i' }, server.toByteArray());
        // An unmasked frame decoded as sent by a client breaks the masking rule and raises
        // IOException.
        assertThrows(IOException.class, () -> draft.decodeFrame(new ByteArrayInputStream(server.toByteArray()), false));
    }

    @Test
    void writesAndReadsCloseFrames() throws Exception {
        WebSocketDraft draft = WebSocketDraft.getInstance("13", upgrade("Sec-WebSocket-Key: a\r\n"));
        // The buffer comes back flipped: 2 bytes of status code plus 3 bytes of "bye", so
        // remaining() is 5 and the copy takes just those.
        ByteBuffer message = draft.createCloseMessage(1000, "bye");
        Code code = draft.readCloseMessage(new FrameData(true, FrameData.Opcode.CLOSING, Arrays.copyOf(message.array(), message.remaining())));
        assertEquals(1000, code.getIdentifier());
        assertEquals("bye", code.getDescription());
        // A payload shorter than 2 bytes reads as NO_STATUS.
        assertEquals(CloseFrame.NO_STATUS, draft.readCloseMessage(new FrameData(true, FrameData.Opcode.CLOSING, new byte[0])).getIdentifier());
        // NO_STATUS must never be sent, so no payload is built.
        assertNull(draft.createCloseMessage(CloseFrame.NO_STATUS, ""));
        assertEquals("normal closure", CloseFrame.describe(1000));
    }
}
