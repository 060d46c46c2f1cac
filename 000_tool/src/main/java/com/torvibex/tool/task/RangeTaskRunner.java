package com.torvibex.tool.task;

/**
 * The work done on one part of a range by RangeTask.
 */
public interface RangeTaskRunner {

    /** Processes the indices from fromInclusive to toExclusive. */
    void runTask(int fromInclusive, int toExclusive);
}
