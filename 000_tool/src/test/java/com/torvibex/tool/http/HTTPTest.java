/*
 * JUnit tests of the HTTP helpers: request header parsing, response header writing, query
 * parameter lookup, URL rewriting and date formatting. Each test feeds fixed text and checks the
 * exact output the classes are expected to give.
 */
package com.torvibex.tool.http;

import static org.junit.jupiter.api.Assertions.*;

import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.query.ParameterDefinition;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.http.streams.ResponseHeaderWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.jupiter.api.Test;

/** Request headers, responses, queries, URLs and dates. */
class HTTPTest {

    /**
     * ISO-8859-1 turns each character into one byte, so the stream holds exactly the bytes of the
     * given text.
     */
    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    void readsARequestHeaderAndLeavesTheBody() throws Exception {
        // The header ends at the blank line and is followed by a four-byte body; Content-Length is
        // written in lower case on purpose.
        InputStream in = stream("POST /echo?a=1 HTTP/1.1\r\nHost: x\r\ncontent-length: 4\r\n\r\nbody");
        RequestHeaderReader header = new RequestHeaderReader(in);
        assertEquals("POST", header.getRequestMethod());
        assertEquals("/echo?a=1", header.getRequestURI());
        assertEquals("HTTP/1.1", header.getVersion());
        // The field is looked up by its usual capitalisation, so the lookup is expected to ignore
        // case.
        assertEquals("4", header.getFieldValue("Content-Length"));
        // The two-argument form gives the default when the field is absent.
        assertEquals("none", header.getFieldValue("Upgrade", "none"));
        // The reader must stop right after the blank line, leaving exactly "body" unread in the
        // stream.
        assertEquals("body", new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
        // A header without its closing blank line ends the stream early and must raise
        // EOFException.
        assertThrows(EOFException.class, () -> new RequestHeaderReader(stream("GET / HTTP/1.1\r\nHost: x\r\n")));
    }

    @Test
    void writesAResponseHeaderWithoutNullValues() throws Exception {
        ResponseHeaderWriter writer = new ResponseHeaderWriter(HTTPVersion.V1_1, 404);
        writer.addHeaderLine("Content-Length", "0");
        // A header line with a null value is expected to be left out of the output.
        writer.addHeaderLine("Content-Type", null);
        CORSUtil.addDefaultHeaders(writer);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.write(out);
        // The expected text shows the reason phrase taken from 404, CRLF line ends, the lines in
        // insertion order and a final empty line.
        assertEquals("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nAccess-Control-Allow-Origin: *\r\n\r\n", out.toString("ISO-8859-1"));
    }

    @Test
    void parsesQueriesWithDefaultsAndDecoding() throws Exception {
        // "empty" is a parameter with no "=" and no value.
        HTTPQuery query = new HTTPQuery("/dir/file.html?service=Test&Name=a%20b&empty");
        assertEquals("/dir/file.html", query.getPrefix());
        // With true, "SERVICE" finds "service"; the next line shows that with false the same name
        // finds nothing.
        assertEquals("Test", query.getParameterValue(new ParameterDefinition("SERVICE", true)));
        assertNull(query.getParameterValue(new ParameterDefinition("SERVICE", false)));
        // Percent escapes are decoded, so "a%20b" gives "a b".
        assertEquals("a b", query.getParameterValue(new ParameterDefinition("Name", false)));
        // A parameter present without a value gives an empty string, not null.
        assertEquals("", query.getParameterValue(new ParameterDefinition("empty", false)));
        // An absent parameter gives the default of its definition.
        assertEquals("*", query.getParameterValue(new ParameterDefinition("TestMask", true, "*")));
    }

    @Test
    void splitsAndRebuildsURLs() {
        MutableURL url = new MutableURL("http://user@127.0.0.1:8080/dir?x=1");
        assertEquals("127.0.0.1", url.getDomain());
        assertEquals("8080", url.getPort());
        url.setPath(url.getPath() + "/");
        // The rebuilt URL drops "user@" and keeps the port and the query after the changed path.
        assertEquals("http://127.0.0.1:8080/dir/?x=1", url.toString());
        // Without an explicit port, https is expected to report 443.
        assertEquals("443", new MutableURL("https://host").getPort());
        // A URL without scheme or host keeps its query when the path changes.
        MutableURL relative = new MutableURL("/data?y=2");
        relative.setPath("/data/");
        assertEquals("/data/?y=2", relative.toString());
    }

    @Test
    void formatsHTTPDates() {
        // Time zero is expected in the fixed "day, dd Mon yyyy hh:mm:ss GMT" form.
        assertEquals("Thu, 01 Jan 1970 00:00:00 GMT", HTTPMessage.getHTTPDate(new Date(0)));
    }
}
