// Stand-in for the Windows DDE layer (ddeserver.dll): a DDE server that clients of the same process reach by its service name.
package com.eurotronics.components.dde;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A DDE server: while {@link #ddeInitialise} runs, {@link DDEClient}s of this process connect to
 * its service and topics; their commands and pokes arrive at the notify methods.
 */
public abstract class DDEServer {
    /** The running servers by service name. */
    static final Map<String, DDEServer> SERVERS = new ConcurrentHashMap<>();

    /** The topics the running server offers. */
    volatile DDETopicList topicList;

    /**
     * A server that serves nothing until {@link #ddeInitialise} runs.
     */
    protected DDEServer() {
    }

    /**
     * Serves the topics under the service name until the calling thread is interrupted, as the
     * DDE message loop serves until the process ends.
     */
    protected void ddeInitialise(String service, DDETopicList topics) throws InterruptedException {
        topicList = topics;
        if (SERVERS.putIfAbsent(service, this) != null) {
            throw new IllegalStateException("DDE service '" + service + "' is already served");
        }
        try {
            Thread.sleep(Long.MAX_VALUE);
        } finally {
            SERVERS.remove(service, this);
        }
    }

    /**
     * A client executes the command list data on the topic; 10 when done, else 30.
     */
    protected abstract int notifyCommandListener(String topic, String data);

    /**
     * A client poked the value into the item of the topic; 10 when done, else 30.
     */
    protected abstract int notifyPokeListener(String topic, String item, String value);
}
