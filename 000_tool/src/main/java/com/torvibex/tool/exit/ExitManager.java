package com.torvibex.tool.exit;

import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the registered listeners when the program ends through {@code Start.exit}.
 */
public final class ExitManager {
    private static final ExitManager exitManager = new ExitManager();
    private final List<Listener> listeners = new ArrayList<>();

    /**
     * Told when the program shuts down.
     */
    public interface Listener {
        /**
         * The program is shutting down.
         */
        void shutdownEvent() throws Exception;
    }

    private ExitManager() {
    }

    /**
     * The exit manager of the program.
     */
    public static ExitManager getExitManager() {
        return exitManager;
    }

    /**
     * Add a listener, told once at shutdown.
     */
    public synchronized void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Tell every listener (in the order added) that the program shuts down; a failing listener is
     * reported and the others still run.
     */
    public void shutdown() {
        List<Listener> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Listener listener : copy) {
            try {
                listener.shutdownEvent();
            } catch (Exception e) {
                Message.printError("ExitManager", e, "Shutdown listener failed");
            }
        }
    }
}
