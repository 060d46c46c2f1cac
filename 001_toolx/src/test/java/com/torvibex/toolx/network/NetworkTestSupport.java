package com.torvibex.toolx.network;

import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.network.container.ServiceContainer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test support for the network tests: service folders, free loopback ports and child processes. */
public final class NetworkTestSupport {

    private NetworkTestSupport() {
    }

    /** Return a port that is free on this machine. */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Write root/services/name/service.ini declaring one service with its "key = value" parameters. */
    public static void addService(File root, String name, String className, String... parameters) throws IOException {
        File dir = new File(root, "services/" + name);
        dir.mkdirs();
        StringBuilder text = new StringBuilder("SERVICES {\n  " + name + " {\n    NAME = " + name + "\n    CLASSNAME = " + className + "\n    PARAMETERS {\n");
        for (String parameter : parameters) text.append("      ").append(parameter).append('\n');
        text.append("    }\n  }\n}\n");
        write(new File(dir, "service.ini"), text.toString());
    }

    /** Start core.tool with SYSTEMPATH root (and the given arguments) and load the services of root/services. */
    public static ServiceContainer loadServices(File root, String... arguments) throws Exception {
        List<String> all = new ArrayList<String>(Arrays.asList(arguments));
        all.add(0, "-SYSTEMPATH:" + root);
        Start.init(new Arguments(all.toArray(new String[0])));
        return new ServiceContainer(root + "/services");
    }

    /** Write a text file (and its folder). */
    public static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Start a main class in a child JVM on this class path, its output (and errors) going to a file. */
    public static Process startJava(File output, String mainClass, String... arguments) throws IOException {
        List<String> command = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(arguments));
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
    }

    /** Wait (at most the given seconds) until a file contains the text; return the file's text. */
    public static String waitForText(File file, String text, int seconds) throws Exception {
        String content = "";
        for (int i = 0; i < seconds * 10; i++) {
            content = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
            if (content.contains(text)) return content;
            Thread.sleep(100);
        }
        throw new AssertionError("No '" + text + "' in " + file + " after " + seconds + " s:\n" + content);
    }
}
