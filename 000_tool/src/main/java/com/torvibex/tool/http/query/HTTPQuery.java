package com.torvibex.tool.http.query;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * A request URI split into its path (the prefix) and its decoded query parameters.
 */
public final class HTTPQuery {

    private String uri;
    private String prefix;
    private String[][] parameters;

    /** Parse a request URI (e.g. "/dir/file?Service=Test&Request=EchoOperation"). */
    public HTTPQuery(String uri) throws UnsupportedEncodingException {
        this.uri = uri;
        int p = uri.indexOf('?');
        prefix = (p < 0) ? uri : uri.substring(0, p);
        String[] pairs = (p < 0 || p == uri.length() - 1) ? new String[0] : uri.substring(p + 1).split("&");
        parameters = new String[pairs.length][];
        for (int i = 0; i < pairs.length; i++) {
            int e = pairs[i].indexOf('=');
            String name = (e < 0) ? pairs[i] : pairs[i].substring(0, e);
            String value = (e < 0) ? "" : pairs[i].substring(e + 1);
            parameters[i] = new String[] { URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8") };
        }
    }

    /** Return the request URI. */
    public final String getURI() {
        return uri;
    }

    /** Return the path: the URI without its query. */
    public final String getPrefix() {
        return prefix;
    }

    /** Return the value of the first matching parameter, else the default value (may be null). */
    public final String getParameterValue(ParameterDefinition definition) {
        for (String[] parameter : parameters) {
            if (definition.matches(parameter[0])) return parameter[1];
        }
        return definition.getDefaultValue();
    }
}
