package com.torvibex.toolx.network.interfaces.http.server;

import com.torvibex.tool.Streams;
import com.torvibex.tool.generic.Pair;
import com.torvibex.tool.http.CORSUtil;
import com.torvibex.tool.http.HTTPMessage;
import com.torvibex.tool.http.HTTPVersion;
import com.torvibex.tool.http.MutableURL;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.query.ParameterDefinition;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.http.streams.ResponseHeaderWriter;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
This operation implements HTTP GET.

Configuration properties:
* http.get.wwwroot = The local path to web pages that are served from Orbit.
*/
public final class HTTPGetOperation implements HTTPOperation {

/// Static constants

    /**
     * The name to use for the HTTP server.
     */
    public static final String SERVER_NAME = "Orbit HTTP Server";

    private static final ParameterDefinition serviceParam = new ParameterDefinition("SERVICE", true);

/// Members

    private Properties config;

    /** The location for served pages. */
    private String wwwRoot;

    /** Mapping between file extensions and mime types. */
    private Properties mimeTypes;

    /**
     * Rewrite rules if files do not exist.
     * Each rule is a regular expression (before path is resolved with wwwroot) to match.
     * Some replacements will be tried against the match, in order until a matching file is found.
     */
    private List<Pair<Pattern,String[]>> rewriteRules = Collections.synchronizedList(new ArrayList<Pair<Pattern,String[]>>());

/// Member functions

    /**
     Each rule is a regular expression (before path is resolved with wwwroot) to match.
     Some replacements will be tried against the match, in order until a matching file is found.
     @param regex the regular expression to match against the path, if the non-rewritten file does not exist.
     @param replacements replacement strings, following the Matcher.replaceAll() syntax.
     */
    public final void addRewriteRule ( String regex, String[] replacements ) {
        Message.print("HTTPGetOperation","Add rewrite rule : " + regex + " -> " + replacements);
        rewriteRules.add(new Pair<Pattern,String[]>(Pattern.compile(regex),replacements));
    }

    public final void clearRewriteRules() {
        rewriteRules.clear();
    }

    public HTTPGetOperation ( Properties config ) {
        super();
        this.config = config;

        Message.print("HTTPGetOperation", "The www-root dir is '" + getWwwRoot() + "' (exists? " +
            new File(getWwwRoot()).exists() + ")");
    }

    private String getWwwRoot () {
        if ( wwwRoot == null ) {
            wwwRoot = Settings.replaceMetaMappings(config.getProperty("http.get.wwwroot", "<SYSTEMPATH>/wwwroot"));
        }
        return wwwRoot;
    }

    /** Prefixes a path with the contents of wwwRoot. */
    private String resolvePath ( String purePath ) {
        String pathRoot = getWwwRoot();
        return pathRoot + "/" + purePath;
    }

    /** Checks to see whether a file exists on the local disk or cloud. */
    private boolean fileExists ( String purePath ) throws Exception {
        String pathRoot = getWwwRoot();

        // Can't really serve a file if we don't have a place to serve them from.
        if ( pathRoot == null ) {
            return false;
        }
        if ( pathRoot.length() == 0 ) {
            return false;
        }

        // Safety check...
        if ( purePath.indexOf("..") >= 0 ) {
            return false;
        }

        String fullPath = resolvePath(purePath);
        return FileSystem.exists(fullPath);
    }

    /** Returns true if the specified path is a local directory. */
    private boolean isDirectory ( String purePath ) throws Exception {
        String fullPath = resolvePath(purePath);
        if ( !FileSystem.isLocalFile(fullPath) ) {
            return false;
        }
        File file = new File(fullPath);
        return file.isDirectory();
    }

    /** Stream a file from the local disk or cloud to an output stream to be sent to the web client.
     * @param fullPath the full path of the file to be read
     * @param output the open stream to which to write the content read from the file
     * @param fileLength the number of bytes to copy
     */
    private static void streamFile(String fullPath, OutputStream output, long fileLength ) throws Exception {
        InputStream stream = FileSystem.openInputStream(fullPath);
        try {
            byte[] b = new byte[1024];
            long totalToRead = fileLength;
            long nleft = totalToRead;
            int nread = 0;
            while ( nleft > 0 ) {
                // Read a block
                nread = stream.read(b,0,(int)Math.min(1024,nleft));
                // Write a block
                output.write(b,0,nread);
                nleft -= nread;
            }
        }
        finally {
            stream.close();
        }
    }

    @Override
    public final String getName() {
        return "HTTPGetOperation";
    }

    @Override
    public final boolean acceptsRequest(RequestHeaderReader header, HTTPQuery query, String servicePath)
        throws Exception {

        // If any service is specified, we will pass it on...

        String service = query.getParameterValue(serviceParam);
        if ( service == null ) service = "";
        if ( service.length() > 0 ) return false;

        // If it's not a GET query, don't process it...

        String method = header.getRequestMethod();
        if ( !method.equals("GET")) return false;

        return true;
    }

    @Override
    public final void processRequest(
            RequestHeaderReader header,
            HTTPQuery query,
            String servicePath,
            InputStream input,
            OutputStream output) throws Exception {

        // Read any unprocessed data from the input stream...

        String contentLengthString = header.getFieldValue("Content-Length");
        if ( contentLengthString == null ) contentLengthString = "0";
        int contentLength = Integer.parseInt(contentLengthString);

        if ( contentLength > 0 ) {
            byte[] content = new byte[Math.min(contentLength, 1024)];
            int nleft = contentLength;
            while ( nleft > 0 ) {
                int n = Math.min(nleft, content.length);
                Streams.readFully(input,content,0,n);
                nleft -= n;
            }
        }

        // Get the path from the URL itself (not the "servicePath").

        String urlPath = query.getPrefix();
        urlPath = URLDecoder.decode(urlPath, "UTF-8");

        // Split the URL path into the directory part and the file name.

        String dirPart = "";
        String fileName = urlPath;
        int pos0 = urlPath.lastIndexOf("/");
        if ( pos0 >= 0 ) {
            dirPart = urlPath.substring(0, pos0);
            fileName = urlPath.substring(pos0 + 1);
        }

        // Now force a trailing / and use an index file if the last part of the URL is a directory.
        // For example the URL path is /data, which is a folder under the web root.

        if ( this.isDirectory(dirPart + "/" + fileName) ) {
            dirPart = dirPart + "/" + fileName;
            String dirPart2 = dirPart;

            if ( FileSystem.exists(resolvePath(dirPart2 + "/index.html")) ) {
                fileName = "index.html";
            }
            else if ( FileSystem.exists(resolvePath(dirPart2 + "/index.htm")) ) {
                fileName = "index.htm";
            }
            else {
                fileName = "";
            }

            // Push the HTTP redirect to correct browser behavior for relative links.
            // Important!  Add the terminating "/" that the browser had intended.
            if ( urlPath.charAt(urlPath.length() - 1) != '/' ) {
                MutableURL nextUrl = new MutableURL(query.getURI());
                nextUrl.setPath(nextUrl.getPath() + "/");
                Message.print("HTTPGetOperation", "HTTP-redirect of '" + urlPath + "' to '" + urlPath + "/'.");
                ResponseHeaderWriter writer = new ResponseHeaderWriter(HTTPVersion.V1_1, 301);
                writer.addHeaderLine("Location", nextUrl.toString());
                writer.addHeaderLine("Content-Length", "0");
                writer.write(output);
                return;
            }
        }

        // Put the file path together to check if the file exists

        String fullFileName = dirPart + "/" + fileName;

        boolean doesExist = false;
        if ( this.fileExists(fullFileName) && !this.isDirectory(fullFileName) ) {
            doesExist = true;
        }

        // If the file does not exist, try to rewrite the file path and see if it works.
        // Each rule matches the requested path; each attempted rewrite replaces the path, also when it does not exist.
        if ( !doesExist ) {
            for ( Pair<Pattern,String[]> p : rewriteRules) {
                Pattern pattern = p.getElement0();
                Matcher matcher = pattern.matcher(dirPart + "/" + fileName);
                if ( !matcher.matches() ) continue;

                String[] replacements = p.getElement1();
                for ( int i = 0; !doesExist && i < replacements.length; ++i) {
                    String rewritePath = matcher.replaceAll(replacements[i]);
                    fullFileName = rewritePath;

                    if ( this.fileExists(rewritePath) && !this.isDirectory(rewritePath) ) {
                        doesExist = true;
                        break;
                    }
                }
                if ( !doesExist ) {
                    Message.printError("HTTPGetOperation", "Rewrite rule failed to result in a file that exists : " +
                        pattern.pattern() + " -> " + Arrays.toString(replacements));
                    continue;
                }
                break;
            }
        }

        String fullPath = resolvePath(fullFileName);
        String contentType = null;

        // Get the mime type from the full path name:
        // - File extension is used to look up the mime type.

        int posExt = fullPath.lastIndexOf(".");
        if (posExt < 0) {
            contentType = null;
        }
        else {
            String ext = fullPath.substring(posExt).toLowerCase();
            if (this.mimeTypes == null) {
                this.mimeTypes = Resources.getProperties(Settings.replaceMetaMappings("<SYSTEMPATH>/config/mimetypes.ini"));
                if (this.mimeTypes == null) {
                    // Fall back to an empty mapping so that the default content type is used.
                    this.mimeTypes = new Properties();
                }
                Message.print("HTTPGetOperation", "Loaded " + this.mimeTypes.size() + " MIME properties");
            }
            contentType = this.mimeTypes.getProperty(ext);
        }

        if ( contentType == null ) {
            contentType = "text/plain";
        }

        // Get the date/time content was last modified as an HTTP date string.

        String stringValue = null;
        if ( doesExist ) {
            long lastModified = FileSystem.getFileLastModified(fullPath);
            stringValue = HTTPMessage.getHTTPDate(new java.util.Date(lastModified));
        }

        // Answer a conditional request for unchanged content with 304 Not Modified.

        String ifModifiedSince = header.getFieldValue("If-Modified-Since");
        if ( ifModifiedSince == null ) ifModifiedSince = "?";
        if ( ifModifiedSince.equalsIgnoreCase(stringValue)) {
            ResponseHeaderWriter writer = new ResponseHeaderWriter(HTTPVersion.V1_1, 304);
            writer.addHeaderLine("Server", SERVER_NAME);
            writer.addHeaderLine("Date", HTTPMessage.getHTTPDate());
            writer.write(output);
            return;
        }

        // Determine what data are sent back:
        // - do this before setting the header because some data are used in the header

        int responseCode;
        String serverName;
        String responseDate;
        String lastModified2;      // The string date value
        String contentTypeValue;
        String cacheControl = "private";

        if ( doesExist ) {
            responseCode = 200;
        }
        else {
            responseCode = 404;
        }
        serverName = SERVER_NAME;
        responseDate = HTTPMessage.getHTTPDate();
        // Set the last modified string value that was determined above.
        lastModified2 = stringValue;
        long responseLength;
        if ( doesExist ) {
            responseLength = FileSystem.getFileLength(fullPath);
        }
        else {
            responseLength = 0L;
        }
        contentTypeValue = contentType;

        Message.print("HTTPGetOperation", "HTTP-get of '" + fullFileName + "' (" + responseLength + " bytes)");

        ResponseHeaderWriter writer;

        // HTTP header:
        // - first line is HTTP version and response code followed by text string for status
        //   - e.g.: HTTP/1.1 200 OK
        // - the following lines are key:value pairs at the start of the response
        writer = new ResponseHeaderWriter(HTTPVersion.V1_1, responseCode);

        writer.addHeaderLine("Server", serverName);
        writer.addHeaderLine("Date", responseDate);
        writer.addHeaderLine("Content-Length", "" + responseLength );
        writer.addHeaderLine("Content-Type", contentTypeValue);
        writer.addHeaderLine("Cache-Control", cacheControl);

        // Datetime from file, no microseconds
        if ( lastModified2 != null ) {
            writer.addHeaderLine("Last-Modified", lastModified2);
        }

        writer.addHeaderLine("Connection", "keep-alive");

        // Add default Cross-Origin Resource Sharing empty headers.
        CORSUtil.addDefaultHeaders(writer);

        // Write the response header.
        writer.write(output);

        // Write the response body (if the file exists).
        if ( doesExist ) {
            streamFile(fullPath, output, responseLength);
        }
    }

}
