/*
 * Resolves a location string to a Resource: one starting with CODE: is looked up in each module
 * loader found through ServiceLoader, and any other is treated as a file path. The loader list is
 * discovered on first use and cached for later calls, and getProperties builds on create, checking
 * canInput before opening.
 */
package com.torvibex.tool.resource;

import com.torvibex.tool.resource.ext.FileResource;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ServiceLoader;

/**
 * Creates resources by location: {@code CODE:/path} is a resource of a module (found through
 * the {@link ResourceLoader} services), anything else a file.
 */
public final class Resources {
    /**
     * The prefix is stripped before loaders are asked, so "CODE:/a/b.ini" asks each loader for
     * "/a/b.ini".
     */
    private static final String CODE = "CODE:";
    private static List<ResourceLoader> loaders;

    private Resources() {
    }

    /**
     * The resource loaders of all modules.
     */
    public static synchronized List<ResourceLoader> getLoaders() {
        if (loaders == null) {
            List<ResourceLoader> list = new ArrayList<>();
            for (ResourceLoader loader : ServiceLoader.load(ResourceLoader.class)) {
                list.add(loader);
            }
            // Assigned only after discovery finishes, so if iterating the services throws, loaders
            // stays null and the next call tries again.
            loaders = list;
        }
        return loaders;
    }

    /**
     * Create the resource at the location.
     */
    public static Resource create(String location) {
        if (!location.startsWith(CODE)) {
            return new FileResource(location);
        }
        String path = location.substring(CODE.length());
        return new Resource() {
            public boolean canInput() {
                // The probe really opens a stream and closes it at once; a failure while closing
                // counts as unreadable even though a module held the resource.
                InputStream in = open();
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception e) {
                    return false;
                }
                return in != null;
            }

            public InputStream getInputStream() throws Exception {
                InputStream in = open();
                if (in == null) {
                    throw new FileNotFoundException("Resources : no module holds the resource '" + location + "'");
                }
                return in;
            }

            public String getLocation() {
                return location;
            }

            private InputStream open() {
                // Loaders are asked in discovery order and the first non-null stream wins, so a
                // path held by two modules comes from the earlier one.
                for (ResourceLoader loader : getLoaders()) {
                    InputStream in = loader.getResourceAsStream(path);
                    if (in != null) {
                        return in;
                    }
                }
                return null;
            }
        };
    }

    /**
     * Read the properties file at the location (UTF-8); null when it cannot be read.
     */
    public static Properties getProperties(String location) throws Exception {
        Resource resource = create(location);
        // An unreadable location returns null instead of throwing; the stream is opened again
        // below because canInput closed its own.
        if (!resource.canInput()) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream in = resource.getInputStream()) {
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return properties;
    }
}
