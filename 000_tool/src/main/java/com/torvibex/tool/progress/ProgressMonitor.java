package com.torvibex.tool.progress;

/**
 * Receives the progress of a long task (such as writing an image) and can ask it to stop.
 */
public interface ProgressMonitor {

    /** Starts a task whose positions run from start to end. */
    void newTask(String name, double start, double end);

    /** Reports the current position; returns true if the task should be cancelled. */
    boolean position(double position);

    /** Ends the current task. */
    void finishTask();
}
