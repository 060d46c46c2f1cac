package com.torvibex.tool.start;

import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.exit.ExitManager;
import com.torvibex.tool.extension.Extension;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.ResourceLoader;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Start and end of a program: loads the settings and registers the extensions of the modules.
 */
public final class Start {
    private static Date startTime;
    private static boolean extensionsRegistered;

    private Start() {
    }

    /**
     * Initialise from the raw command line.
     */
    public static void init(String[] args) {
        init(new Arguments(args));
    }

    /**
     * Initialise: load the settings file ({@code -settings:<file>}, else {@code <SYSTEMPATH>/settings.ini}
     * when present), then take every argument as a setting, then register the extensions
     * (once per program). May be called again: the settings are read again.
     */
    public static synchronized void init(Arguments arguments) {
        if (startTime == null) {
            startTime = new Date();
        }
        Settings.clear();
        String systemPath = arguments.getValue("SYSTEMPATH");
        if (systemPath != null) {
            Settings.set("SYSTEMPATH", systemPath);
        }
        String fileName = arguments.getValue("settings");
        File file = new File(fileName != null ? fileName
                : Settings.replaceMetaMappings("<SYSTEMPATH>/settings.ini"));
        if (fileName != null || file.isFile()) {
            try {
                Settings.load(file);
            } catch (Exception e) {
                throw new IllegalArgumentException("Start : unable to read the settings file '" + file + "'", e);
            }
        }
        for (String name : arguments.getNames()) {
            Settings.set(name, arguments.getValue(name));
        }
        if (!extensionsRegistered) {
            extensionsRegistered = true;
            registerExtensions();
        }
    }

    /**
     * Mark the program as a server, which runs without a display.
     */
    public static void setServer(boolean server) {
        if (server) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    /**
     * The time of the first initialisation.
     */
    public static Date getStartTime() {
        return startTime;
    }

    /**
     * Run the exit listeners, then end the program with the code.
     */
    public static void exit(int code) {
        ExitManager.getExitManager().shutdown();
        System.exit(code);
    }

    private static void registerExtensions() {
        for (ResourceLoader loader : Resources.getLoaders()) {
            String path = loader.getResourceFolder() + "/extensions.ini";
            try (InputStream in = loader.getResourceAsStream(path)) {
                if (in == null) {
                    continue;
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    try {
                        Class<?> c = Class.forName(line, true, loader.getClass().getClassLoader());
                        ((Extension) c.getDeclaredConstructor().newInstance()).register();
                    } catch (Throwable e) {
                        Message.printWarning("Start", "Extension '" + line + "' not registered: " + e);
                    }
                }
            } catch (Exception e) {
                Message.printError("Start", e, "Unable to read the extension list '" + path + "'");
            }
        }
    }
}
