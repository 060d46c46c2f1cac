package com.torvibex.toolx.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * RunShellScript run as a program against an SSH server (Apache MINA SSHD) on 127.0.0.1 port 22, with a
 * key pair, and a known-hosts entry in the program's home (user.home), made here.
 */
class RunShellScriptTest {
    @TempDir
    static Path dir;
    static SshServer server;

    @BeforeAll
    static void startServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair hostKey = generator.generateKeyPair();
        KeyPair userKey = generator.generateKeyPair();
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(22);
        server.setKeyPairProvider(KeyPairProvider.wrap(hostKey));
        server.setPublickeyAuthenticator((user, key, session) -> KeyUtils.compareKeys(key, userKey.getPublic()));
        server.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel));
        server.start();
        Files.writeString(dir.resolve("id_rsa"), "-----BEGIN PRIVATE KEY-----\n"
            + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(userKey.getPrivate().getEncoded())
            + "\n-----END PRIVATE KEY-----\n");
        Files.createDirectories(dir.resolve("home/.ssh"));
        Files.writeString(dir.resolve("home/.ssh/known_hosts"), "localhost,127.0.0.1 " + PublicKeyEntry.toString(hostKey.getPublic()) + "\n");
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stop();
    }

    /** Runs RunShellScript as a user does (without -commandFile: when commandFile is null); its exit code. */
    private static int run(String commandFile) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        List<String> command = new ArrayList<>(List.of(java, "-Duser.home=" + dir.resolve("home"), "-cp", System.getProperty("java.class.path"),
            RunShellScript.class.getName(), "-hostName:localhost;127.0.0.1", "-user:tvx", "-keyFile:" + dir.resolve("id_rsa")));
        if (commandFile != null) command.add("-commandFile:" + commandFile);
        Process p = new ProcessBuilder(command).inheritIO().start();
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        return p.exitValue();
    }

    @Test
    void runsTheCommandFileOnEveryHost() throws Exception {
        Path out = dir.resolve("out.txt");
        Path commands = dir.resolve("deploy.txt");
        Files.writeString(commands, "# comment\necho hello [[HOST_NAME]] >> " + out + "\necho done\n\nexit 3\n");
        assertEquals(0, run(commands.toString()));
        assertEquals(List.of("hello 127.0.0.1", "hello localhost"), Files.readAllLines(out));
        File[] logs = dir.resolve("deploy").toFile().listFiles();
        assertEquals(1, logs.length);
        String log = Files.readString(logs[0].toPath());
        assertTrue(log.contains("HOST : '127.0.0.1'"), log);
        assertTrue(log.contains("COMMAND 1 - ") && log.contains("> echo hello 127.0.0.1"), log);
        assertTrue(log.contains("   done\n   (exit code 0)"), log);
        assertTrue(log.contains("COMMAND 4 - ") && log.contains("> exit 3\n   \n   (exit code 3)"), log);
    }

    @Test
    void keepsAnUnclosedVariable() throws Exception {
        Path out = dir.resolve("unclosed.out");
        Path commands = dir.resolve("unclosed.txt");
        Files.writeString(commands, "echo '[[HOST_NAME' >> " + out + "\n");
        assertEquals(0, run(commands.toString()));
        assertEquals(List.of("[[HOST_NAME", "[[HOST_NAME"), Files.readAllLines(out));
    }

    @Test
    void exitsWith2WithoutCommandFile() throws Exception {
        assertEquals(2, run(dir.resolve("missing.txt").toString()));
        assertEquals(2, run(null));
    }
}
