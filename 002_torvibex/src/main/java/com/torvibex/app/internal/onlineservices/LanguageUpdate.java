/*
 * Refreshes a module's local translation files for every language the remote service lists, over
 * an AMF connection. main copies the command-line switches it is given into a settings map and
 * calls doUpdate. doUpdate fills in defaults, works out the module name and language directory
 * from the working directory, then logs in and loops over the languages. For each language it
 * checks the server's last-modified time and skips missing, empty, newer or already matching files
 * unless forced. Otherwise it writes the export as UTF-8 and sets the file time to the server
 * time. Once connected, a finally block handles logout and connection close.
 */
package com.torvibex.app.internal.onlineservices;

import com.torvibex.service.language.I_LanguageService;
import com.torvibex.service.language.LanguageService;
import com.torvibex.service.language.model.Language;
import com.torvibex.service.translation.I_TranslationService;
import com.torvibex.service.translation.TranslationService;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.message.Message;

import flex.messaging.io.amf.client.AMFConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LanguageUpdate {

	/**
	 * Tag used for every log line this class prints.
	 */
	public static final String MODULE = "LanguageUpdate";
	/**
	 * Keys of the settings map; main uses the same strings as command-line argument names.
	 */
	public static final String SETTING_GATEWAY_URL = "gateway";
	public static final String SETTING_RESOURCEBUNDLE = "resourcebundle";
	public static final String SETTING_FORCE = "force";
	public static final String SETTING_FORMAT = "format";
	public static final String SETTING_PLATFORM = "platform";
	
	public static final String PLATFORM_JAVA = "java";
	public static final String PLATFORM_FLASH = "flash";

	public static final String FORMAT_INI = "ini";
	public static final String FORMAT_XML = "xml";

	/**
	 * Defaults that doUpdate applies when a setting is absent; the default format depends on the
	 * platform.
	 */
	private static String defaultResourceBundle = "strings";
	private static String defaultJavaFormat = FORMAT_XML;
	private static String defaultFlashFormat = FORMAT_INI;
	private static String defaultPlatform = PLATFORM_JAVA;
	private static String defaultGatewayUrl = "https://developer.company.example/amf/gateway.php";

	/**
	 * Prefix of the per-module folders under resource; findModuleName strips it to get the module
	 * name.
	 */
	private static String resourcesPrefix = "resources_";

	/**
	 * Returns the root directory's name unless resource/ holds an entry starting with the prefix,
	 * in which case the prefix is cut off; for example, resources_abc gives abc. If several
	 * entries match, the last one returned by File.list wins, and that order is not defined.
	 */
	private static String findModuleName(File root) {

		// Find module name
		File resourceDir = new File(root, "resource");
		if(!resourceDir.exists()) {
			// standardalone
			return root.getName();
		}
		else {
			
			// Make list of resource directories
			String name = null;
			for(String s : resourceDir.list()) {
				if(s.startsWith(resourcesPrefix))
					name = s;
			}
		
			if(name == null) {
				// Standardalone
				return root.getName();
			}
			else {
				// Core version
				return name.substring(resourcesPrefix.length());
			}
			
		}
		
		
	}
	
	/**
	 * module may be null or empty and is then derived from the working directory. onlineModule
	 * falls back to module only when it is null, so an empty string is kept as is. settings must
	 * be non-null.
	 */
	public static void doUpdate(String username, String password, String module, String onlineModule, Map<String, String> settings) throws Exception {

		if(username == null || username.equals(""))
			throw new RuntimeException("Invalid username : '" + username + "'");

		String loginIdentifier = null;

		String gateway = defaultGatewayUrl;
		String platform = defaultPlatform;
		String resourceBundle = defaultResourceBundle;
		boolean force = false;
		String format = null;

		if(settings.containsKey(SETTING_GATEWAY_URL))
			gateway = settings.get(SETTING_GATEWAY_URL);
		if(settings.containsKey(SETTING_FORMAT))
			format = settings.get(SETTING_FORMAT);
		if(settings.containsKey(SETTING_FORCE))
			force = Numbers.getBoolean(settings.get(SETTING_FORCE), false);
		if(settings.containsKey(SETTING_PLATFORM))
			platform = settings.get(SETTING_PLATFORM);
		if(settings.containsKey(SETTING_RESOURCEBUNDLE))
			resourceBundle = settings.get(SETTING_RESOURCEBUNDLE);
		
		// Without an explicit format, java gets xml and every other platform gets ini; an unknown
		// platform still fails later in doFindLanguageDir.
		if(format == null)
			format = platform.equals(PLATFORM_JAVA) ? defaultJavaFormat : defaultFlashFormat;

		Message.print(MODULE, "Gateway is '"+gateway+"'");

		//////////////////////////////////////////////////////
		// Connect to service
		//////////////////////////////////////////////////////

		AMFConnection connection;
		(connection = new AMFConnection()).connect(gateway);
		I_TranslationService service = new TranslationService(connection);
		// Both services share the single connection, which the finally block closes once.
		I_LanguageService language = new LanguageService(connection);

		Message.print(MODULE, "Platform: " + platform);
		Message.print(MODULE, "Format: " + format);

		if(platform.equals(PLATFORM_FLASH))
			Message.print(MODULE, "Resource Bundle: " + resourceBundle);

		try {

			//////////////////////////////////////////////////////
			// Prepare
			//////////////////////////////////////////////////////

			if(module == null || module.length() == 0) {
				// Module discovery and the language directory both resolve against the process
				// working directory.
				File root = new File(System.getProperty("user.dir"));
				module = findModuleName(root);
			}
					
			if(onlineModule == null) {
				// Same as offline
				onlineModule = module;
			}

			Message.print(MODULE, "Module name : '"+module+"'");
			Message.print(MODULE, "Online module name : '"+onlineModule+"'");

			String platformFinal = platform;
			String moduleFinal = module;
			String dir = System.getProperty("user.dir");
			
			File languagedir = doFindLanguageDir(platformFinal,moduleFinal,dir);

            Message.print(MODULE, "Language directory : " + languagedir.getAbsolutePath());

			File lang;
			// The language list is fetched before login, without a login identifier.
			List<Language> languages = language.listLanguages();
			Message.print(MODULE, "Force update : " + force);

			//////////////////////////////////////////////////////
			// Connect to service
			//////////////////////////////////////////////////////

			loginIdentifier = service.login(username, password).loginIdentifier;
			Message.print(MODULE, "Logged in.");

			//////////////////////////////////////////////////////
			// Export
			//////////////////////////////////////////////////////

			for(Language l : languages) {

				// Negative values are error codes and zero means no translations. Each case skips
				// only the current language, so a missing module is reported once per language.
				int t = service.getModuleLastModified(loginIdentifier, l.name, onlineModule);

				if(t == -1) {
					Message.print(MODULE, "Module '" + onlineModule + "' not found.");
					continue;
				}
				else if(t == -2) {
					Message.print(MODULE, "Language '" + l.name + "' not found.");
					continue;
				}
				else if(t == 0) {
					Message.print(MODULE, "Skip " + l.name +" : No translations found.");
					continue;
				}

				// A java file is named after the language, as languagedir/<name>.ini; a flash file
				// goes to languagedir/<culture_flash>/<bundle>.properties. languagedir already
				// exists, so a single mkdir is enough for the one extra folder.
				if(platform.equals(PLATFORM_JAVA))
					lang = new File(languagedir, l.name + ".ini");
				else
					lang = new File(languagedir, l.culture_flash + "/" + resourceBundle + ".properties");

				// Make sure directory exist
				if(!lang.getParentFile().exists())
					lang.getParentFile().mkdir();

				// Appending three zeros turns seconds into milliseconds to compare with
				// File.lastModified; for example, 42 gives 42000.
				long myLastModified = Long.parseLong(t + "000");

				boolean localIsNewer = false;
				boolean inSync = false;

				if(t == 0) {
					// New and should be updated
				}
				else {
					// A missing file reports 0, which is below any positive server time, so the
					// file is neither newer nor in sync and gets written.
					localIsNewer = lang.lastModified() > myLastModified;
					inSync = lang.lastModified() == myLastModified;
				}

				// Skip?

				if(!force) {

					// These skips apply only without force; with force, every language that passed
					// the checks above is rewritten.
					if(localIsNewer) {
						Message.print(MODULE, "Skip "+l.name+" : Local file newer! (db=" + myLastModified/1000 + ",file=" + (lang.lastModified()/1000) + ")");
						continue;
					}

					if(inSync) {
						Message.print(MODULE, "Skip "+l.name+" : In sync.");
						continue;
					}

				}

				// Update the language file

				Message.print(MODULE, "Updating "+l.name+"..");
				String export;
				// A null export skips this language and leaves its file untouched.
				if((export = service.getModuleExport(loginIdentifier, l.name, onlineModule, format)) == null ) {
					Message.print(MODULE, "Export is invalid!");
					continue;
				}
				// Overwrites the file; closing in finally releases it even when write fails.
				Writer w = new OutputStreamWriter(new FileOutputStream(lang), "UTF-8");
				try {
					w.write(export);
				}
				finally {
					w.close();
				}

				// The timestamp is set after close so that the flushed data can't change it;
				// matching the server time makes the next run skip the file as in sync.
				lang.setLastModified(myLastModified);

			}

		}
		finally {
			if(loginIdentifier != null) {
				try {
					// Logout failures are ignored so that connection.close still runs and any
					// earlier exception propagates.
					service.logout(loginIdentifier);
					Message.print(MODULE, "Logged out.");
				}
				catch(Exception e) {

				}
			}
			connection.close();
		}
	}

	/**
	 * For java it looks for resource/resources_<module>/language first, then resource/language for
	 * a standalone layout; flash needs locale. Any other platform, or a missing directory, throws.
	 */
	private static File doFindLanguageDir(String platform, String module, String dir) {
        File languagedir = null;
        if (platform.equals(PLATFORM_JAVA)) {
            languagedir = new File(dir + "/resource/resources_" + module + "/language");
            if(languagedir.exists()) {
                // ok
            }
            else if(new File(dir + "/resource/language").exists()) {
                // standard alone version
                languagedir = new File(dir + "/resource/language");
            }
            else {
                throw new RuntimeException("Module language directory not found.");
            }
        }
        else if (platform.equals(PLATFORM_FLASH)) {
            languagedir = new File(dir + "/locale");
            if (!languagedir.exists()) {
                throw new RuntimeException("Module language directory not found.");
            }
        }
        else {
            throw new RuntimeException("Module language directory not found.");
        }
        return languagedir;
    }

	public static void main(String[] argv) {
		try {

			Arguments args = new Arguments(argv);

			String username = args.getValue("username");
			String password = args.getValue("password");
			String module = args.getValue("module");
			String onlinemodule = args.getValue("onlinemodule");

			Map<String, String> settings = new HashMap<String, String>();
			// Only the switches actually given go into the map, so doUpdate's defaults cover the
			// rest; java is passed as the fallback value for platform.
			if(args.has(SETTING_PLATFORM))
				settings.put(SETTING_PLATFORM, args.getValue(SETTING_PLATFORM, PLATFORM_JAVA));
			if(args.has(SETTING_FORCE))
				settings.put(SETTING_FORCE, args.getValue(SETTING_FORCE));
			if(args.has(SETTING_FORMAT))
				settings.put(SETTING_FORMAT, args.getValue(SETTING_FORMAT));
			if(args.has(SETTING_GATEWAY_URL))
				settings.put(SETTING_GATEWAY_URL, args.getValue(SETTING_GATEWAY_URL));
			if(args.has(SETTING_RESOURCEBUNDLE))
				settings.put(SETTING_RESOURCEBUNDLE, args.getValue(SETTING_RESOURCEBUNDLE));

			// There is no fallback to stored settings here; a missing username makes doUpdate
			// throw.
			doUpdate(username, password, module, onlinemodule, settings);

		}
		catch(Exception e) {
			// Errors are printed, not rethrown.
			Message.printError(MODULE, e, "Error occurred.");
		}
	}
}
