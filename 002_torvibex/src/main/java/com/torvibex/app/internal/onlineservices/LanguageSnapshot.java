/*
 * Downloads one language's translations from a remote AMF translation service and writes them to a
 * local file, but only when the server copy differs from the file. main gathers command-line
 * values, falls back to stored settings for any that are missing, packs the optional ones into a
 * settings map and hands everything to doExport. doExport connects, logs in, compares the server's
 * last-modified time with the file's, writes the export as UTF-8 and stamps the file with the
 * server time so that a later run finds it in sync. Once the connection is made, a finally block
 * closes it and logs out any open session.
 */
package com.torvibex.app.internal.onlineservices;

import com.torvibex.service.translation.I_TranslationService;
import com.torvibex.service.translation.TranslationService;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import flex.messaging.io.amf.client.AMFConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class LanguageSnapshot {

    /**
     * Keys of the settings map read by doExport; the gateway key is also the command-line argument
     * name in main.
     */
    public static final String SETTING_GATEWAY_URL = "gateway";
    public static final String SETTING_FORCE = "force";
    public static final String SETTING_FORMAT = "format";

    public static final String FORMAT_INI = "ini";
    public static final String FORMAT_XML = "xml";

    /**
     * Used when the settings map has no format or gateway entry.
     */
    private static String defaultFormat = FORMAT_XML;
    private static String defaultGatewayUrl = "https://developer.company.example/amf/gateway.php";

    /**
     * Requires a non-empty target file, username and language and a non-null settings map; the
     * password goes to login unchecked. The target path is checked before
     * Settings.replaceMetaMappings rewrites it, so the check sees the raw value.
     */
    public static void doExport(String username, String password, String language, String targetfile, Map<String, String> settings) throws Exception {

        if(targetfile == null || targetfile.equals(""))
            throw new RuntimeException("Invalid target file : '" + targetfile + "'");
        targetfile = Settings.replaceMetaMappings(targetfile);

        if(username == null || username.equals(""))
            throw new RuntimeException("Invalid username : '" + username + "'");
        if(language == null || language.equals(""))
            throw new RuntimeException("Invalid language : '" + language + "'");

        String loginIdentifier = null;

        File file = new File(targetfile);

        String gateway = defaultGatewayUrl;
        String format = defaultFormat;
        // Each setting overrides its default; force takes whatever Numbers.getBoolean parses, with
        // false as the fallback.
        boolean force = false;
        if(settings.containsKey(SETTING_GATEWAY_URL))
            gateway = settings.get(SETTING_GATEWAY_URL);
        if(settings.containsKey(SETTING_FORMAT))
            format = settings.get(SETTING_FORMAT);
        if(settings.containsKey(SETTING_FORCE))
            force = Numbers.getBoolean(settings.get(SETTING_FORCE), false);

        Message.print("LanguageSnapshot", "Gateway is '"+gateway+"'");
        Message.print("LanguageSnapshot", "Force update : " + force);
        Message.print("LanguageSnapshot", "Target File : '" + file + "'");

        //////////////////////////////////////////////////////
        // Connect to service
        //////////////////////////////////////////////////////

        AMFConnection connection;

        (connection = new AMFConnection()).connect(gateway);
        // The connect call sits outside the try block, so the finally below only runs once the
        // connection is made.
        I_TranslationService service = new TranslationService(connection);

        try {

            // loginIdentifier stays null until login returns, and that tells the finally block
            // whether a logout is needed.
            loginIdentifier = service.login(username, password).loginIdentifier;
            Message.print("LanguageSnapshot", "Logged in.");

            //////////////////////////////////////////////////////
            // Export
            //////////////////////////////////////////////////////

            int seconds;
            // The server reports the time in seconds, and zero means the language has no
            // translations. In that case the method returns before touching the file, and the
            // finally block still logs out.
            if((seconds = service.getLanguageLastModified(loginIdentifier, language)) == 0) {
                Message.print("LanguageSnapshot", "Skip " + language +" : No translations found.");
                return;
            }
            // Appending three zeros turns seconds into milliseconds to match File.lastModified;
            // for example, 42 becomes 42000.
            long myLastModified = Long.parseLong(seconds + "000");

            boolean localIsNewer = false;
            boolean inSync = false;

            if(seconds == 0) {
            	// New and should be updated
            }
            else {
                // File.lastModified returns 0 for a missing file, and seconds is non-zero here, so
                // a missing file is neither newer nor in sync and gets written.
                localIsNewer = file.lastModified() > myLastModified;
                inSync = file.lastModified() == myLastModified;
            }

            // With force set, both skip checks are bypassed and the export is written even over a
            // newer local file.
            if(!force) {

                if(localIsNewer) {
                    Message.print("LanguageSnapshot", "Skip "+language+" : Warning : Local file newer! (db=" + myLastModified/1000 + ",file=" + (file.lastModified()/1000) + ")");
                    return;
                }

                if(inSync) {
                    Message.print("LanguageSnapshot", "Skip "+language+" : In sync.");
                    return;
                }

            }

            Message.print("LanguageSnapshot", "Updating "+language+"..");
            // The format setting is passed to the service unchanged.
            String export = service.getLanguageExport(loginIdentifier, language, format);

            if(export != null) {
                Message.print("LanguageSnapshot", "Translation file size : " + Strings.bytesToString(export.getBytes().length, true));
                // Overwrites the whole file; the writer is closed in finally so the file handle is
                // released even if write fails.
                Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
                try {
                    w.write(export);
                }
                finally {
                    w.close();
                }
                // The timestamp is set after close, because the buffered data reaches the file on
                // close and would otherwise change the time again. Matching the server time is
                // what makes the next run report the file as in sync.
                file.setLastModified(myLastModified);
            }
            else {
                // A null export leaves the file and its timestamp unchanged.
                Message.print("LanguageSnapshot", "Export is null!");
            }
        }
        finally {
            if(loginIdentifier != null) {
                // Logout errors are swallowed so that connection.close still runs and the earlier
                // outcome is kept.
                try {
                    service.logout(loginIdentifier);
                    Message.print("LanguageSnapshot", "Logged out.");
                }
                catch(Exception e) {

                }
            }
            connection.close();
        }
    }

    public static void main(String[] argv) {
        try {
            Arguments args = new Arguments(argv);
            Start.init(args);

            String gateway;
            String username = args.getValue("username");
            String password = args.getValue("password");
            String language = args.getValue("language");
            String targetfile = args.getValue("targetfile");
            String force = args.getValue("force");
            String format = args.getValue("format");

            // A command-line value always wins; a missing one falls back to the matching stored
            // setting. Anything still null is left out of the map, so doExport uses its default.
            if((gateway = args.getValue(SETTING_GATEWAY_URL)) == null)
                gateway = Settings.get("service.gateway");
            if(username == null)
                username = Settings.get("service.username");
            if(password == null)
                password = Settings.get("service.password");
            if(language == null)
                language = Settings.get("snapshot.language");
            if(targetfile == null)
                targetfile = Settings.get("snapshot.targetfile");
            if(force == null)
                force = Settings.get("snapshot.force");
            if(format == null)
                format = Settings.get("snapshot.format");

            Map<String, String> settings = new HashMap<String, String>();
            if(force != null) settings.put(SETTING_FORCE, force);
            if(format != null) settings.put(SETTING_FORMAT, format);
            if(gateway != null) settings.put(SETTING_GATEWAY_URL, gateway);

            // username, language and targetfile get no default here; if one is missing, doExport
            // throws.
            doExport(username, password, language, targetfile, settings);

        }
        catch(Exception e) {
            // All failures, validation errors included, are printed rather than rethrown, so main
            // returns normally.
            Message.printError("LanguageSnapshot", e, "Error occurred.");
        }
    }
}
