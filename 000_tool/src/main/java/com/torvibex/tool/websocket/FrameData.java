package com.torvibex.tool.websocket;

/**
 * One decoded websocket frame (RFC 6455).
 */
public final class FrameData {

    /** The frame opcodes. */
    public enum Opcode {
        /** Continuation of a fragmented message (0x0). */
        CONTINUOUS(0x0),
        /** Text (0x1). */
        TEXT(0x1),
        /** Binary (0x2). */
        BINARY(0x2),
        /** Close (0x8). */
        CLOSING(0x8),
        /** Ping (0x9). */
        PING(0x9),
        /** Pong (0xA). */
        PONG(0xA);

        /** The code on the wire. */
        final int code;

        private Opcode(int code) {
            this.code = code;
        }

        /** Return the opcode of a wire code, or null. */
        static Opcode get(int code) {
            for (Opcode opcode : values()) {
                if (opcode.code == code) return opcode;
            }
            return null;
        }
    }

    /** True for the final frame of a message. */
    public boolean fin;

    /** The opcode. */
    public Opcode opcode;

    /** The (unmasked) payload. */
    public byte[] payload;

    /** Create a frame. */
    FrameData(boolean fin, Opcode opcode, byte[] payload) {
        this.fin = fin;
        this.opcode = opcode;
        this.payload = payload;
    }
}
