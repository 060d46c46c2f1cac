package com.torvibex.toolx.ssh;

import com.torvibex.tool.Strings;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.start.Start;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.connection.channel.direct.Session;

/**
 * <p>
 * RunShellScripts can run commands through a ssh shell.
 * </p>
 */
public final class RunShellScript
{
    /**
     * Time format used for commands.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    /**
     * Date/Time format used for log files.
     */
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

    /**
     * <p>
     * Constructor, do nothing.
     * </p>
     */
    private RunShellScript()
    {

    }

    /**
     * Log a line.
     * 
     * @param hint Hint.
     * @param text Text.
     * @param logFile Log file.
     */
    private static void logLine(String hint, String text, ArrayList<String> logFile)
    {
        Message.print(hint, text);
        if (logFile != null)
        {
            // A null log list is allowed here; output is then only printed.
            logFile.add(text);
        }
    }

    /**
     * Substitute variables for their values.
     * 
     * @param text Text to perform the substitution on.
     * @param environment Environment.
     * @return Text with substituted variables.
     */
    private static String substituteVariables(String text, Properties environment)
    {
        // Every "[[NAME]]" is replaced by its environment value. Example: "echo [[HOST_NAME]]"
        // with HOST_NAME=alpha becomes "echo alpha".
        int start = text.indexOf("[[");
        while (start >= 0)
        {
            // The first "]]" after the "[[" closes the variable. Without one, the rest of the text
            // is left as it is.
            int end = text.indexOf("]]", start + 2);
            if (end < 0) break;
            String variable = text.substring(start + 2, end);
            String value = environment.getProperty(variable);
            if (value == null)
            {
                Message.printError(RunShellScript.class.getSimpleName(), "Failed to find env value '" + variable + "'");
            }
            // An unknown variable is logged and replaced by an empty string.
            if (value == null) value = "";
            text = text.substring(0, start) + value + text.substring(end + 2);
            // Scanning restarts at the beginning, so an inserted value that contains "[[" is
            // substituted in turn.
            start = text.indexOf("[[");
        }
        return text;
    }

    /**
     * Run a sequence of shell command on a host.
     * 
     * @param host Host to run the command on.
     * @param userName User name.
     * @param keyFile Key file for authentication.
     * @param commands SH commands.
     * @param logFile Log file.
     * @param environment Environment.
     * @throws Exception If something goes wrong.
     */
    @SuppressWarnings("null")
    private static void runOnHost(
        String host, 
        String userName, 
        String keyFile, 
        ArrayList<String> commands, 
        ArrayList<String> logFile, 
        Properties environment)
            throws Exception
    {
        // Open client
        SSHClient client = new SSHClient();
        try
        {
            // Host keys are checked against the known_hosts entries loaded here.
            client.loadKnownHosts();
            // The port is always 22.
            client.connect(host, 22);
            // Only public key authentication is used, with keys loaded from keyFile.
            client.authPublickey(userName, client.loadKeys(keyFile));

            // Run commands
            for (int i = 0; i < commands.size(); i++)
            {
                String command = commands.get(i);
                // Substitution runs for each host because the environment holds per-host values such
                // as HOST_NAME.
                command = substituteVariables(command, environment);
                
                Session session = null;
                // Comment lines and empty lines are skipped after substitution. A line whose variables
                // all resolve to nothing is skipped too.
                if (!command.startsWith("#") && command.length() != 0)
                {
                    // A new session is opened for each command, so directory changes or exported
                    // variables do not carry over to the next command.
                    session = client.startSession();
                    try
                    {
                        String startTime = timeFormat.format(new Date());

                        Message.print(RunShellScript.class.getSimpleName(), "Executing command '" + command + "'");
                        Session.Command cmd = session.exec(command);
                        Message.print(RunShellScript.class.getSimpleName(), "Executed command '" + command + "'");

                        ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
                        // Each gobbler reads on its own thread, so standard and error output are read at
                        // the same time into the same buffer.
                        InputGobbler inThread = new InputGobbler("output", cmd.getInputStream(), buffer);
                        InputGobbler errorThread = new InputGobbler("error", cmd.getErrorStream(), buffer);

                        // Waits at most 300 seconds for the remote command, then for the rest of its
                        // output.
                        cmd.join(300, TimeUnit.SECONDS);
                        inThread.join();
                        errorThread.join();
                        int exitStatus = cmd.getExitStatus();
                        Message.print(RunShellScript.class.getSimpleName(), "Exit code " + exitStatus);

                        // The index counts skipped lines too, so it matches the numbering printed by
                        // runCommands.
                        logFile.add("COMMAND " + i + " - " + startTime + " > " + command);
                        // The buffer is decoded with the platform default charset and split into one log
                        // line per "\n".
                        String[] lines = buffer.toString().split("\n");
                        for (String line : lines)
                        {
                            // logFile is added to directly here, so it must not be null.
                            logFile.add("   " + line);
                        }
                        logFile.add("   (exit code " + exitStatus + ")");
                        
                        // Both gobblers have already finished by now.
                        inThread.stop();
                        errorThread.stop();
                    }
                    finally
                    {
                        session.close();
                    }
                }
            }
        }
        finally
        {
            // Disconnect
            client.disconnect();
        }
    }

    /**
     * Run a list of shell commands on some hosts.
     * 
     * @param hosts Host list.
     * @param userName User name.
     * @param keyFile Key file for authentication.
     * @param directories Directories with an additional host.ppk and host.ini file.
     * @param commands Shell scripts.
     * @param environment Environment.
     * @param logFile Log file.
     * @throws Exception If something goes wrong.
     */
    public static void runCommands(
        Properties hosts, 
        String userName, 
        String keyFile, 
        String[] directories, 
        ArrayList<String> commands, 
        Properties environment, 
        ArrayList<String> logFile)
            throws Exception
    {
        // Initialize environment
        Properties hostEnvironment = new Properties();
        // System variables go in first, so the supplied environment overrides any of the same
        // name.
        Map<String, String> systemEnvironment = System.getenv();
        for (String property : systemEnvironment.keySet())
        {
            hostEnvironment.setProperty(property, systemEnvironment.get(property));
        }
        for (String property : Strings.getPropertyNames(environment))
        {
            hostEnvironment.setProperty(property, environment.getProperty(property));
        }

        // Log command
        logLine("RunShellScript", "----------------------------------------", logFile);
        logLine("RunShellScript", "Running " + commands.size() + " commands:", logFile);
        for (int i = 0; i < commands.size(); i++)
        {
            logLine("RunShellScript", i + "> " + commands.get(i), logFile);
        }

        // Display host properties
        logLine("RunShellScript", "----------------------------------------", logFile);
        logLine("RunShellScript", "On " + hosts.size() + " hosts:", logFile);
        // Each hosts entry maps a host name (key) to an address (value).
        for (String hostProperty : Strings.getPropertyNames(hosts))
        {
            logLine("RunShellScript", "Host '" + hostProperty + "' with address '" + hosts.getProperty(hostProperty)
                + "'", logFile);
        }

        // Run on each host
        for (String hostName : Strings.getPropertyNames(hosts))
        {
            // Find key file name and user name
            String hostKeyFile = keyFile;
            String hostUserName = userName;
            // Later directories override earlier ones. The key file and the user name are
            // overridden separately.
            for (String directory : directories)
            {
                String newHostKeyFile = directory + "/" + hostName + ".ppk";
                // A "<host>.ppk" file in a directory replaces the default key file for that host.
                if (FileSystem.exists(newHostKeyFile)) hostKeyFile = newHostKeyFile;
                String newHostIniFile = directory + "/" + hostName + ".ini";
                if (FileSystem.exists(newHostIniFile))
                {
                    Properties properties = Resources.getProperties(newHostIniFile);
                    // An ini file changes the user only when it defines "user.name".
                    if (properties.getProperty("user.name") != null)
                    {
                        hostUserName = properties.getProperty("user.name");
                    }
                }
            }

            // Display log host
            String hostAddress = hosts.getProperty(hostName);
            logLine("RunShellScript", "----------------------------------------", logFile);
            logLine("RunShellScript", "HOST : '" + hostName + "'", logFile);
            logLine("RunShellScript", "USER : '" + hostUserName + "'", logFile);
            logLine("RunShellScript", "KEYFILE : '" + hostKeyFile + "'", logFile);

            // Configure node specific command
            hostEnvironment.setProperty("HOST_NAME", hostName);
            // The same environment is reused for every host, so these four values are overwritten
            // on each pass. The NODE_ values duplicate the HOST_ values.
            hostEnvironment.setProperty("HOST_ADDRESS", hostAddress);
            hostEnvironment.setProperty("NODE_NAME", hostName);
            hostEnvironment.setProperty("NODE_ADDRESS", hostAddress);

            // Run commands
            runOnHost(hostAddress, hostUserName, hostKeyFile, commands, logFile, hostEnvironment);
        }
    }

    /**
     * Run shell commands on some hosts.
     * 
     * @param hosts Host list.
     * @param userName User name.
     * @param keyFile Key/password file.
     * @param directories Directories with an additional host.ppk and host.ini file.
     * @param inputFilePath File path with the commands.
     * @param environment Additional environment properties.
     * @throws Exception If something goes wrong.
     */
    public static void runCommandFile(
        Properties hosts, 
        String userName, 
        String keyFile, 
        String[] directories, 
        String inputFilePath, 
        Properties environment)
            throws Exception
    {
        ArrayList<String> logFile = new ArrayList<String>();
        // logLine both prints the line and records it for the log file.
        logLine("RunShellScript", "Starting at " + dateTimeFormat.format(new Date()), logFile);
        logLine("RunShellScript", "----------------------------------------", logFile);

        // Each line of the file is one command.
        ArrayList<String> commands = FileSystem.readWholeTextFile(inputFilePath);
        logLine("RunShellScript", "Found " + commands.size() + " commands in '" + inputFilePath + "'", logFile);
        logLine("RunShellScript", "----------------------------------------", logFile);

        // If any host throws, the remaining hosts are skipped and the log file below is not
        // written.
        runCommands(hosts, userName, keyFile, directories, commands, environment, logFile);

        logLine("RunShellScript", "----------------------------------------", logFile);
        logLine("RunShellScript", "Stopped at " + dateTimeFormat.format(new Date()), logFile);

        String logPath = FileSystem.getParentFile(inputFilePath);
        // When the input file has no parent, the log folder is created under the current
        // directory.
        if (logPath == null) logPath = ".";
        logPath += "/" + FileSystem.getName(inputFilePath, false);
        // Logs go in a folder named after the input file, next to that file.
        if (!new File(logPath).exists()) new File(logPath).mkdirs();
        // The timestamp is taken again here, so it can differ from the "Stopped at" line. The name
        // has the form yyyy-MM-dd_HH-mm-ss.log.
        logPath = logPath + "/" + dateTimeFormat.format(new Date()) + ".log";
        FileSystem.writeWholeTextFile(logPath, logFile);
    }

    /**
     * Main method.
     * 
     * @param args Command line arguments.
     */
    public static void main(String[] args)
    {
        try
        {
            // Read command line arguments
            Arguments arguments = new Arguments(args);
            Start.init(arguments);

            Message.print(RunShellScript.class.getSimpleName(), "RunShellScript tool");

            // Parse host name list
            String hostNameList = arguments.getValue("hostName");
            Message.print(RunShellScript.class.getSimpleName(), "Host list '" + hostNameList + "'");
            // Hosts are separated by ";". Each name is used both as the host name and as its
            // address.
            String[] hostNames = Strings.split(hostNameList, ";");
            Properties hostProperties = new Properties();
            for (String hostName : hostNames)
            {
                hostProperties.setProperty(hostName, hostName);
            }

            // Parse user name
            String userName = arguments.getValue("user");
            Message.print(RunShellScript.class.getSimpleName(), "User '" + userName + "'");

            // Parse key file
            String keyFile = arguments.getValue("keyFile");
            Message.print(RunShellScript.class.getSimpleName(), "Key file '" + keyFile + "'");
            // A missing key file ends with code 2.
            if (!FileSystem.exists(keyFile))
            {
                Message.print(RunShellScript.class.getSimpleName(), "Key file '" + keyFile + "' not found");
                Start.exit(2);
            }

            // Parse commandFile
            String commandFile = arguments.getValue("commandFile");
            Message.print(RunShellScript.class.getSimpleName(), "Command file '" + commandFile + "'");
            // A missing command file also ends with code 2.
            if (!FileSystem.exists(commandFile))
            {
                Message.print(RunShellScript.class.getSimpleName(), "Command file '" + commandFile + "' not found");
                Start.exit(2);
            }

            // Run
            runCommandFile(hostProperties, userName, keyFile, new String[0], commandFile, new Properties());
            // No extra directories or environment are given from the command line. Substitution
            // therefore sees only system variables and the HOST_/NODE_ values.
            Message.print(RunShellScript.class.getSimpleName(), "Done");
            Start.exit(0);
        }
        catch (Exception exception)
        {
            Message.printError(RunShellScript.class.getSimpleName(), exception, "Error while running script");
            // Any exception ends with code 1.
            Start.exit(1);
        }
    }
}
