package com.torvibex.tool.network;

import com.torvibex.tool.datakey.DataKey;

import java.io.File;
import java.util.Properties;

/**
 * The declaration of a service: its name, the class of its provider, its start parameters
 * ("key=value"), an optional configuration key and its folder.
 */
public final class ServiceDeclaration {

    private String name;
    private String className;
    private String[] parameters;
    private DataKey configuration;
    private File directory;

    /**
     * Create a declaration.
     * @param name the service name
     * @param className the class of the service provider
     * @param parameters the "key=value" start parameters (may be null)
     * @param configuration the configuration key whose children are "name = value" (may be null)
     * @param directory the folder of the service
     */
    public ServiceDeclaration(String name, String className, String[] parameters, DataKey configuration, File directory) {
        this.name = name;
        this.className = className;
        this.parameters = (parameters == null) ? new String[0] : parameters;
        this.configuration = configuration;
        this.directory = directory;
    }

    /** Return the service name. */
    public final String getName() {
        return name;
    }

    /** Return the class name of the service provider. */
    public final String getClassName() {
        return className;
    }

    /**
     * Return the start properties: the "key=value" parameters, then the children of the
     * configuration key (child name to child value).
     */
    public final Properties getStartProperties() {
        Properties properties = new Properties();
        for (String parameter : parameters) {
            int p = (parameter == null) ? -1 : parameter.indexOf('=');
            if (p > 0) properties.setProperty(parameter.substring(0, p).trim(), parameter.substring(p + 1).trim());
        }
        if (configuration != null) {
            for (int i = 0; i < configuration.getChildCount(); i++) {
                DataKey child = configuration.getChildAt(i);
                properties.setProperty(child.getName(), child.getValue());
            }
        }
        return properties;
    }

    /** Describe the declaration. */
    public final String toString() {
        return "[ServiceDeclaration:name='" + name + "',class='" + className + "',dir='" + directory + "']";
    }
}
