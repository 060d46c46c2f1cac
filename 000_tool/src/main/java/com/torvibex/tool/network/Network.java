package com.torvibex.tool.network;

import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;

/**
 * The network registry: the agent factories (added by class name), and the resolution of server
 * names and port numbers.
 */
public final class Network {

    private static final String MODULE = "Network";

    /** The registered factories, in registration order. */
    private static final ArrayList<I_AgentFactory> factories = new ArrayList<I_AgentFactory>();

    private Network() {
    }

    /** Create and register the agent factory of the given class (once). */
    public static void addFactory(String className) throws Exception {
        synchronized (factories) {
            for (I_AgentFactory factory : factories) {
                if (factory.getClass().getName().equals(className)) return;
            }
            factories.add((I_AgentFactory) Class.forName(className).getDeclaredConstructor().newInstance());
        }
        Message.printDebug(MODULE, "Added agent factory '" + className + "'");
    }

    /** Remove the agent factory of the given class. */
    public static void removeFactory(String className) {
        synchronized (factories) {
            factories.removeIf(factory -> factory.getClass().getName().equals(className));
        }
    }

    /** Return the first factory that accepts the locator. */
    private static I_AgentFactory findFactory(String locator) {
        synchronized (factories) {
            for (I_AgentFactory factory : factories) {
                if (factory.accepts(locator)) return factory;
            }
        }
        throw new IllegalArgumentException("Network : No agent factory accepts '" + locator + "'");
    }

    /** Open the agent given by a locator (e.g. "dox://127.0.0.1:1100/agent" or "local"). */
    public static I_Agent openAgent(String locator) throws Exception {
        return findFactory(locator).openAgent(locator);
    }

    /** Open the service given by a locator (e.g. "dox://127.0.0.1:1100/agent/Service" or "local/Service"). */
    public static I_Service openService(String locator) throws Exception {
        return findFactory(locator).openService(locator);
    }

    /**
     * Resolve a configured server name to the global name: the setting "network.server.NAME",
     * or the name itself.
     */
    public static String resolveServerName(String serverName) {
        if (serverName == null) return null;
        return Settings.get("network.server." + serverName, serverName);
    }

    /**
     * Resolve a port: null or empty gives the default, a number gives itself, and a name gives the
     * setting "network.port.NAME" (the default when unset).
     */
    public static int resolvePortNumber(String port, int defaultPort) {
        if (port == null || port.trim().length() == 0) return defaultPort;
        port = port.trim();
        if (!Character.isDigit(port.charAt(0))) {
            port = Settings.get("network.port." + port);
            if (port == null) return defaultPort;
        }
        try {
            return Integer.parseInt(port.trim());
        } catch (NumberFormatException e) {
            Message.printWarning(MODULE, "Invalid port number '" + port + "', using " + defaultPort);
            return defaultPort;
        }
    }
}
