package com.torvibex.tool.test;

import java.util.List;

/**
 * An object that can run self tests (for server monitoring).
 */
public interface Testable {

    /**
     * Runs the tests whose full name ("prefix.name") matches the mask (a test name, or "*" for all) and adds
     * their results to the list.
     */
    void runTests(String testPrefix, String mask, List<TestResult> results) throws Exception;
}
