package com.torvibex.tool.http;

/**
 * A URL split into its parts ("scheme://domain:port/path?query"), of which the path can be
 * changed. Every part but the path may be absent (e.g. a request URI "/dir?x=1").
 */
public final class MutableURL {

    private String scheme;
    private String domain;
    private String port;
    private String path;
    private String query;

    /** Parse a URL. */
    public MutableURL(String url) {
        String rest = url;
        int p = rest.indexOf("://");
        if (p >= 0) {
            scheme = rest.substring(0, p);
            rest = rest.substring(p + 3);
            int slash = rest.indexOf('/');
            int mark = rest.indexOf('?');
            int end = (slash >= 0) ? slash : (mark >= 0 ? mark : rest.length());
            if (mark >= 0 && mark < end) end = mark;
            String authority = rest.substring(0, end);
            rest = rest.substring(end);
            int at = authority.lastIndexOf('@');
            if (at >= 0) authority = authority.substring(at + 1);
            int colon = authority.lastIndexOf(':');
            if (colon >= 0 && authority.indexOf(']', colon) < 0) {
                domain = authority.substring(0, colon);
                port = authority.substring(colon + 1);
            } else {
                domain = authority;
            }
        }
        int mark = rest.indexOf('?');
        if (mark >= 0) {
            query = rest.substring(mark + 1);
            rest = rest.substring(0, mark);
        }
        path = rest;
    }

    /** Return the host name (null for a URL without one). */
    public final String getDomain() {
        return domain;
    }

    /** Return the port: the one given, else 80 for http and 443 for https (null otherwise). */
    public final String getPort() {
        if (port != null && port.length() > 0) return port;
        if ("http".equalsIgnoreCase(scheme)) return "80";
        if ("https".equalsIgnoreCase(scheme)) return "443";
        return null;
    }

    /** Return the path (without the query). */
    public final String getPath() {
        return path;
    }

    /** Set the path. */
    public final void setPath(String path) {
        this.path = path;
    }

    /** Return the URL. */
    public final String toString() {
        StringBuilder text = new StringBuilder();
        if (scheme != null) {
            text.append(scheme).append("://").append(domain);
            if (port != null) text.append(':').append(port);
        }
        text.append(path);
        if (query != null) text.append('?').append(query);
        return text.toString();
    }
}
