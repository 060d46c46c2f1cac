package com.torvibex.tool.image;

/**
 * Why an image writer did not write: 1 cancelled, 3 unsupported option, 6 cannot stream.
 * Writers return null when all went well.
 */
public final class WriteStatus {
    private final int code;
    private final int detail;
    private final String message;

    /** A status with a code only. */
    public WriteStatus(int code) {
        this(code, 0, null);
    }

    /** A status with a code, a detail code and a message. */
    public WriteStatus(int code, int detail, String message) {
        this.code = code;
        this.detail = detail;
        this.message = message;
    }

    @Override
    public String toString() {
        String s = this.code == 1 ? "cancelled" : this.code == 3 ? "unsupported option"
                : this.code == 6 ? "cannot stream" : "error";
        return "[WriteStatus " + this.code + " (" + s + ")" + (this.detail != 0 ? " " + this.detail : "")
                + (this.message != null ? ": " + this.message : "") + "]";
    }
}
