/*
 * JUnit tests of the network helpers: resolving port numbers and server names through start
 * arguments, building start properties for a service declaration, and refusing a locator with an
 * unknown scheme.
 */
package com.torvibex.tool.network;

import static org.junit.jupiter.api.Assertions.*;

import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** Port and server name resolution, start properties of declarations, and locators no factory takes. */
class NetworkTest {

    @Test
    void resolvesPortsFromNumbersNamesAndDefaults() throws Exception {
        // The arguments define "dox" as port 1234 and "web" as server "front"; the lines below
        // rely on them.
        Start.init(new Arguments(new String[] { "-network.port.dox:1234", "-network.server.web:front" }));
        // Null, blank, unknown names and text that is not a whole number ("80x") all fall back to
        // the default; a number is parsed, a defined name is mapped.
        assertEquals(80, Network.resolvePortNumber(null, 80));
        assertEquals(80, Network.resolvePortNumber(" ", 80));
        assertEquals(8080, Network.resolvePortNumber("8080", 80));
        assertEquals(1234, Network.resolvePortNumber("dox", 80));
        assertEquals(80, Network.resolvePortNumber("unknown", 80));
        assertEquals(80, Network.resolvePortNumber("80x", 80));
        assertEquals("front", Network.resolveServerName("web"));
        // A name with no mapping comes back unchanged.
        assertEquals("other", Network.resolveServerName("other"));
    }

    @Test
    void startPropertiesJoinParametersAndConfiguration() {
        DataKey configuration = new DataKey("CONFIGURATION", "");
        configuration.addChild(new DataKey("port", "1100"));
        Properties properties = new ServiceDeclaration("DOX", "x.DOXService", new String[] { "host = 127.0.0.1", "flag" },
            configuration, new File(".")).getStartProperties();
        assertEquals("127.0.0.1", properties.getProperty("host"));
        assertEquals("1100", properties.getProperty("port"));
        assertEquals(2, properties.size());
    }

    @Test
    void refusesLocatorsThatNoFactoryAccepts() {
        assertThrows(IllegalArgumentException.class, () -> Network.openService("nothing://127.0.0.1/agent/x"));
    }
}
