package com.torvibex.tool.resources;

import com.torvibex.tool.Times;
import com.torvibex.tool.resource.ResourceLoader;
import com.torvibex.tool.resource.Resources;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Information on the code of the loaded modules.
 */
public final class ResourceManager {
    private ResourceManager() {
    }

    /**
     * The most recent modification time of the code (jar files or class folders) of core.tool and
     * of the modules with a resource loader, formatted as {@link Times#DATETIME_FORMAT}; null when unknown.
     */
    public static String getMostRecentBuildDate() {
        List<Class<?>> classes = new ArrayList<>();
        classes.add(ResourceManager.class);
        for (ResourceLoader loader : Resources.getLoaders()) {
            classes.add(loader.getClass());
        }
        long latest = 0;
        for (Class<?> c : classes) {
            try {
                URL url = c.getProtectionDomain().getCodeSource().getLocation();
                File file = new File(url.toURI());
                if (file.isDirectory()) {
                    file = new File(file, c.getName().replace('.', '/') + ".class");
                }
                latest = Math.max(latest, file.lastModified());
            } catch (Exception e) {
                // no code location for this class
            }
        }
        if (latest == 0) {
            return null;
        }
        synchronized (Times.DATETIME_FORMAT) {
            return Times.DATETIME_FORMAT.format(new Date(latest));
        }
    }
}
