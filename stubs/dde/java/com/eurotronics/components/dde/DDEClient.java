// Stand-in for the Windows DDE layer (ddeclient.dll): DDE conversations with the servers of the same process.
package com.eurotronics.components.dde;

import com.torvibex.toolx.dde.DDEItem;
import com.torvibex.toolx.dde.DDETopic;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A DDE client: instances and conversation handles as DDEML gives them, each conversation bound to
 * a topic of a {@link DDEServer} running in this process.
 */
public class DDEClient {
    private static final AtomicInteger HANDLES = new AtomicInteger(0x1000);
    private static final Set<Integer> INSTANCES = ConcurrentHashMap.newKeySet();
    private static final Map<Integer, Conversation> CONVERSATIONS = new ConcurrentHashMap<>();

    /** A conversation: its instance, server and topic. */
    private record Conversation(int instance, DDEServer server, String topic) {
    }

    /**
     * A new DDE instance; never 0.
     */
    protected int ddeInitialize() {
        int instance = HANDLES.incrementAndGet();
        INSTANCES.add(instance);
        return instance;
    }

    /**
     * Connects the instance to the topic of the service, waiting up to 2 s for the service to
     * start; the conversation handle, or 0 when the instance, service or topic is unknown.
     */
    protected int ddeConnect(int instance, String service, String topic) throws InterruptedException {
        DDEServer server = DDEServer.SERVERS.get(service);
        for (int i = 0; server == null && i < 200; i++) {
            Thread.sleep(10);
            server = DDEServer.SERVERS.get(service);
        }
        if (!INSTANCES.contains(instance) || server == null || !server.topicList.topicExists(topic)) {
            return 0;
        }
        int handle = HANDLES.incrementAndGet();
        CONVERSATIONS.put(handle, new Conversation(instance, server, topic));
        return handle;
    }

    /**
     * Has the server execute the command list data.
     */
    protected void ddeExecuteCommand(int instance, int conversation, String data) throws DDEException {
        Conversation c = conversation(instance, conversation);
        if (c.server.notifyCommandListener(c.topic, data) != 10) {
            throw new DDEException("DDE server refused command '" + data + "' on topic '" + c.topic + "'");
        }
    }

    /**
     * The value of the item ("TopicItemList": the tab-separated item names).
     */
    protected String ddeQueryItem(int instance, int conversation, String item) throws DDEException {
        DDETopic topic = topic(conversation(instance, conversation));
        if (item.equals("TopicItemList")) {
            return topic.getTabbedItemList();
        }
        DDEItem found = topic.getItem(item);
        if (found == null) {
            throw new DDEException("DDE item '" + item + "' not found in topic '" + topic.getName() + "'");
        }
        return found.getValue();
    }

    /**
     * Sets an existing item to the value (keeping the items' order) and notifies the server.
     */
    protected void ddePokeItem(int instance, int conversation, String item, String value) throws DDEException {
        Conversation c = conversation(instance, conversation);
        DDETopic topic = topic(c);
        synchronized (topic) {
            if (topic.itemExists(item)) {
                DDEItem[] items = new DDEItem[topic.getItemCount()];
                for (int i = 0; i < items.length; i++) {
                    items[i] = topic.getItem(i);
                }
                topic.removeAllItems();
                for (DDEItem old : items) {
                    topic.addItem(old.getName().equals(item) ? new DDEItem(item, value) : old);
                }
            }
        }
        if (c.server.notifyPokeListener(c.topic, item, value) != 10) {
            throw new DDEException("DDE server refused poke of item '" + item + "' on topic '" + c.topic + "'");
        }
    }

    /**
     * Ends the conversation.
     */
    protected void ddeDisconnect(int instance, int conversation) throws DDEException {
        conversation(instance, conversation);
        CONVERSATIONS.remove(conversation);
    }

    /**
     * Ends the instance and its conversations.
     */
    protected void ddeUninitialize(int instance) {
        INSTANCES.remove(instance);
        CONVERSATIONS.values().removeIf(c -> c.instance == instance);
    }

    private static Conversation conversation(int instance, int handle) throws DDEException {
        Conversation c = CONVERSATIONS.get(handle);
        if (c == null || c.instance != instance) {
            throw new DDEException("No DDE conversation 0x" + Integer.toHexString(handle));
        }
        return c;
    }

    private static DDETopic topic(Conversation c) throws DDEException {
        DDETopic topic = c.server.topicList.getTopic(c.topic);
        if (topic == null) {
            throw new DDEException("DDE topic '" + c.topic + "' is no longer served");
        }
        return topic;
    }
}
