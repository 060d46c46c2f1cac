package com.torvibex.toolx.network.interfaces.local.client;

import static com.torvibex.toolx.network.NetworkTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.dataobject.PropertyValue;
import com.torvibex.tool.network.CheckReply;
import com.torvibex.tool.network.CheckRequest;
import com.torvibex.tool.network.GetVersionReply;
import com.torvibex.tool.network.GetVersionRequest;
import com.torvibex.tool.network.Network;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.network.interfaces.dox.server.DOXService;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Local services: opened and loaded in this process through Network ("local" locators). */
class LocalClientTest {

    @Test
    void opensAndLoadsServicesInThisProcess(@TempDir Path tmp) throws Exception {
        File root = tmp.toFile();
        addService(root, "DOX", DOXService.class.getName(), "host = none");
        Start.init(new Arguments(new String[] { "-SYSTEMPATH:" + root, "-local.servicedir:" + root + "/services" }));
        assertTrue(Network.openService("local/DOX").process(new CheckRequest()) instanceof CheckReply);
        Object reply = Network.openAgent("local").getSharedService("Loaded", null, DOXService.class.getName(), new String[] { "host=none" })
            .process(new GetVersionRequest(o -> { }));
        GetVersionReply version = (GetVersionReply) reply;
        assertEquals(DOXService.VERSION, PropertyValue.get(version, version.getPropertyDefinitions().get(0)));
    }
}
