package com.torvibex.tool.timer;

import java.util.concurrent.CopyOnWriteArrayList;

import com.torvibex.tool.message.Message;

/**
 * Calls its listeners at a fixed interval, from its own (non-daemon) thread, between start() and stop().
 */
public class Timer {

    /**
     * Receives the events of a timer.
     */
    public interface Listener {

        /** Called at every interval. */
        void timerEvent(Timer timer);
    }

    private final long interval;
    private final String name;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private Thread thread;

    /** Creates a timer with an interval in ms and a name (of its thread). */
    public Timer(long interval, String name) {
        this.interval = interval;
        this.name = name;
    }

    /** Adds a listener. */
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /** Removes a listener. */
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Starts the timer thread (does nothing if it runs). */
    public synchronized void start() {
        if (thread != null) return;
        Thread t = new Thread(() -> run(), name);
        thread = t;
        t.start();
    }

    /** Stops the timer thread. */
    public synchronized void stop() {
        if (thread == null) return;
        thread.interrupt();
        thread = null;
    }

    private void run() {
        Thread self = Thread.currentThread();
        while (true) {
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                if (thread != self) return;
            }
            for (Listener l : listeners) {
                try {
                    l.timerEvent(this);
                } catch (RuntimeException e) {
                    Message.printError("Timer", e, "Error in a listener of timer '" + name + "'");
                }
            }
        }
    }
}
