package com.torvibex.app.internal.onlineservices;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import stubs.amfgateway.AmfGateway;

/** Starts the gateway stand-in on the test data and runs the tools as child processes. */
abstract class GatewayTestSupport {
    static AmfGateway gateway;
    static String url;

    @BeforeAll
    static void startGateway() throws Exception {
        gateway = new AmfGateway(Paths.get(GatewayTestSupport.class.getResource("/onlineservices/gateway.txt").toURI()).toFile());
        url = gateway.start(0);
    }

    @AfterAll
    static void stopGateway() {
        gateway.stop();
    }

    /** Runs main of the class in the directory and returns stdout and stderr together. */
    static String run(File dir, Class<?> main, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), main.getName()));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor(60, TimeUnit.SECONDS);
        return out;
    }
}
