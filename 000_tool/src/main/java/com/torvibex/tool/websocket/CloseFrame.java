package com.torvibex.tool.websocket;

/**
 * The websocket close status codes (RFC 6455, 7.4.1).
 */
public final class CloseFrame {

    /** No status code was present (never sent). */
    public static final int NO_STATUS = 1005;

    private CloseFrame() {
    }

    /** Return a short description of a close status code. */
    public static String describe(int code) {
        switch (code) {
            case 1000: return "normal closure";
            case 1001: return "going away";
            case 1002: return "protocol error";
            case 1003: return "unsupported data";
            case 1005: return "no status code";
            case 1006: return "abnormal closure";
            case 1007: return "invalid payload data";
            case 1008: return "policy violation";
            case 1009: return "message too big";
            case 1010: return "mandatory extension";
            case 1011: return "internal server error";
            case 1015: return "TLS handshake failure";
            default: return (code >= 3000 && code <= 4999) ? "application code" : "unknown code";
        }
    }
}
