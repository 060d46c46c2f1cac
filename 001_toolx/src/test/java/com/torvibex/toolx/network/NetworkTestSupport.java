package com.torvibex.toolx.network;

import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.network.container.ServiceContainer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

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

    /** Make root/server.p12, a keystore for 127.0.0.1 made by keytool with the default password; return it. */
    public static File makeKeystore(File root) throws Exception {
        File keystore = new File(root, "server.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
            "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
            "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "CHANGE_ME").inheritIO().start();
        if (!keytool.waitFor(60, TimeUnit.SECONDS)) throw new AssertionError("keytool did not end");
        return keystore;
    }

    /** A TLS context that trusts the certificate of a keystore made by makeKeystore. */
    public static SSLContext trusting(File keystore) throws Exception {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            trusted.load(in, "CHANGE_ME".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        return context;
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
