package com.torvibex.tool.message;

import com.torvibex.tool.setting.Settings;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Log output of all modules: one line per message, of the form
 * {@code yyyy-MM-dd HH:mm:ss.SSS:<label>: [module] : text}, where the label is the thread label.
 */
public final class Message {
    private static final ThreadLocal<String> threadLabel = new ThreadLocal<>();

    private Message() {
    }

    /**
     * Set the label printed in the messages of the current thread.
     */
    public static void setThreadLabel(String label) {
        threadLabel.set(label);
    }

    /**
     * Print a message to standard output.
     */
    public static void print(String module, Object msg) {
        write(System.out, module, "", msg);
    }

    /**
     * Print a warning to standard output.
     */
    public static void printWarning(String module, Object msg) {
        write(System.out, module, "Warning: ", msg);
    }

    /**
     * Print a message when the setting {@code debug} is true.
     */
    public static void printDebug(String module, Object msg) {
        if ("true".equalsIgnoreCase(Settings.get("debug"))) {
            write(System.out, module, "Debug: ", msg);
        }
    }

    /**
     * Print an error message to standard error.
     */
    public static void printError(String module, String msg) {
        write(System.err, module, "Error: ", msg);
    }

    /**
     * Print an error message to standard error, followed by the exception and its stack trace.
     */
    public static void printError(String module, Throwable e, Object msg) {
        synchronized (System.err) {
            write(System.err, module, "Error: ", msg);
            if (e != null) {
                e.printStackTrace(System.err);
            }
        }
    }

    /**
     * Print the stack traces of all live threads.
     */
    public static void printAllStackTraces() {
        StringBuilder sb = new StringBuilder("Stack traces of all threads:");
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            sb.append(System.lineSeparator()).append("Thread '").append(entry.getKey().getName()).append("':");
            for (StackTraceElement element : entry.getValue()) {
                sb.append(System.lineSeparator()).append("\tat ").append(element);
            }
        }
        print("Message", sb);
    }

    private static void write(PrintStream out, String module, String kind, Object msg) {
        String label = threadLabel.get();
        if (label == null) {
            label = "<" + Thread.currentThread().getName() + ">";
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        out.println(time + ":" + label + ": [" + module + "] : " + kind + msg);
    }
}
