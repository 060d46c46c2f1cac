// Stand-in for the Windows DDE layer: the topics a server offers, which the layer reads to serve clients.
package com.eurotronics.components.dde;

import com.torvibex.toolx.dde.DDETopic;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The topics of a DDE server; safe to read from the client threads while the server changes it.
 */
public class DDETopicList {
    /** The topics, in the order they were added. */
    protected final List<DDETopic> topics = new CopyOnWriteArrayList<>();

    /**
     * Whether a topic of that name (case-sensitive) is in the list.
     */
    public boolean topicExists(String name) {
        return getTopic(name) != null;
    }

    /**
     * The topic of that name (case-sensitive); null when absent.
     */
    public DDETopic getTopic(String name) {
        for (DDETopic topic : topics) {
            if (topic.getName().equals(name)) {
                return topic;
            }
        }
        return null;
    }
}
