/*
 * Runs a DDE server and client in one process. The server publishes topic Map with the items Scale
 * and Layer. Its listeners record every command and poke, in the order they arrive, as text in one
 * list. The client executes single commands and command lists, pokes and queries items; the test
 * checks what was heard and the errors for an unknown item, an unknown topic and a closed client.
 * The second test checks how DDECommand parses raw command text.
 */
package com.torvibex.toolx.dde;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.eurotronics.components.dde.DDEException;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A DDE server and client of one process, over the stand-in of the Windows DDE layer (stubs/dde). */
class DDETest {
    /** Loads the stand-in's native library (libddeserver.so, libddeclient.so) that stubs/build.sh builds. */
    @BeforeAll
    static void init() {
        // The library is looked for relative to the working directory, and assumeTrue skips the
        // tests instead of failing when it is absent.
        File lib = new File(System.getProperty("user.dir"), "../stubs/target/lib");
        assumeTrue(new File(lib, "libddeserver.so").isFile(), "stubs/build.sh has not built the DDE library");
        Start.init(new String[] {"-LIBPATH:" + lib.getAbsolutePath()});
    }

    @Test
    void executesPokesAndQueries() throws Exception {
        DDEServer server = DDEServer.getInstance("TVX");
        DDETopic topic = new DDETopic("Map");
        topic.addItem("Scale", "1000");
        topic.addItem("Layer", "roads");
        server.getTopicList().addTopic(topic);
        List<String> heard = new ArrayList<>();
        // Records each command of a list as "topic:command[args]", so one list yields several
        // entries in order; the listener returns 10.
        server.addDDECommandListener(e -> {
            for (int i = 0; i < e.getCommandList().getCommandCount(); i++) {
                DDECommand c = e.getCommandList().getCommand(i);
                List<String> args = new ArrayList<>();
                for (int j = 0; j < c.getArgumentCount(); j++) {
                    args.add(c.getArgument(j));
                }
                heard.add(e.getTopicName() + ":" + c.getCommand() + args);
            }
            return 10;
        });
        // List.add returns true, so every poke is recorded and the listener returns 10.
        server.addDDEPokeListener(e -> heard.add("poke " + e.getItemName() + "=" + e.getItemValue()) ? 10 : 30);

        DDEClient client = new DDEClient("TVX", "Map");
        // The arguments are parsed out of the text, so the listener hears "Map:Open[a, b]".
        client.executeCommand(new DDECommand("Open(a,b)"));
        DDECommandList list = new DDECommandList();
        list.addCommand(new DDECommand("Zoom", new String[] {"x"}));
        list.addCommand(new DDECommand("Redraw"));
        client.executeCommandList(list);
        client.pokeItem("Scale", "500");
        assertEquals(List.of("Map:Open[a, b]", "Map:Zoom[x]", "Map:Redraw[]", "poke Scale=500"), heard);
        // The poke replaced Scale's stored value of 1000.
        assertEquals("500", client.queryItem("Scale"));
        // The TopicItemList item answers with the item names joined by tabs, its own name last.
        assertEquals("Scale\tLayer\tTopicItemList", client.queryItem("TopicItemList"));
        // The DDE layer hands the poked value to the server, which passes it to the listeners
        assertEquals(10, server.notifyPokeListener("Map", "Layer", "rivers"));
        assertEquals("poke Layer=rivers", heard.get(heard.size() - 1));

        assertThrows(DDEException.class, () -> client.queryItem("Missing"));
        assertThrows(DDEException.class, () -> client.pokeItem("Missing", "1"));
        // An unknown topic fails when connecting, not at the first request.
        assertThrows(RuntimeException.class, () -> new DDEClient("TVX", "NoTopic"));
        client.close();
        // A closed client must refuse further queries.
        assertThrows(RuntimeException.class, () -> client.queryItem("Scale"));
    }

    @Test
    void parsesCommandArguments() {
        // The brackets and the quotes are stripped. "a b" keeps its space, and the blank before c
        // and the empty argument between the commas are dropped, so the command is rebuilt as
        // "Open(a b,c,d)".
        DDECommand c = new DDECommand("[Open(\"a b\", c,,d)]");
        assertEquals("Open(a b,c,d)", c.getRawCommand());
        assertEquals(1, new DDECommand("Open(x)").getArgumentCount());
        assertEquals(0, new DDECommand("Open()").getArgumentCount());
    }
}
