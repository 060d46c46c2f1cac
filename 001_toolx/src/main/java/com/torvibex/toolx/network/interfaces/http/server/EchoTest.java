/*
 * Load-tests an HTTP endpoint by POSTing byte payloads of increasing size and checking that each
 * response body matches the payload byte for byte. main reads url, fromSize, toSize, stepSize and
 * threadCount, and then runTests sweeps the sizes either on the calling thread or on every worker
 * thread. runEchoTest performs one round trip. All runs share three counters and one error list,
 * and the totals are printed after every worker has been joined.
 */
package com.torvibex.toolx.network.interfaces.http.server;

import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.counter.Counter;
import com.torvibex.tool.http.HTTPDownloader;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.start.Start;

import java.util.ArrayList;
import java.util.Properties;

public final class EchoTest {

    /** Compares two byte arrays to see whether they are exactly the same. */
    private static boolean equalBytes( byte[] a, byte[] b ) {
        // Arrays of different lengths fail at once, so the loop below can index both arrays up to
        // b.length.
        if ( a.length != b.length ) return false;
        for ( int i = 0; i < b.length; i++ ) {
            if ( a[i] != b[i] ) return false;
        }
        return true;
    }

    protected static void runEchoTest(
            String httpURL,
            int size,
            Counter successCounter,
            Counter failCounter,
            Counter errorCounter,
            ArrayList<Integer> errors ) {
        try {
            // Generate garbage
            byte[] echoData = new byte[size];
            for ( int i = 0; i < size; i++ ) {
                // Each byte is the low eight bits of its index, so 300 bytes run 0 to 255 and then
                // 0 to 43; a truncated or shifted echo therefore fails the comparison.
                echoData[i] = (byte)i;
            }

            // POST to EchoOperation
            String contentType = "application/octet-stream";
            String fullURL = httpURL;
            HTTPDownloader loader = new HTTPDownloader();
            loader.setLog(false);
            Properties headers = new Properties();
            headers.setProperty("Content-Type", contentType);
            byte[] resultData;
            // The cast relies on download returning a byte array when the "BYTES" result type is
            // requested.
            resultData = (byte[]) loader.download("POST",fullURL,headers,echoData,new Properties(),"BYTES");

            // Compare the raw bytes
            boolean good = equalBytes(resultData,echoData);
            if (good) {
                successCounter.next();
            }
            else {
                failCounter.next();
            }
            if(good)  Message.print("EchoTest","Test size " + size + ": ok");
            else      Message.print("EchoTest","Test size " + size + ": FAIL");
        }
        catch ( Exception e ) {
            // An exception counts as an error, kept apart from a content mismatch, and the failing
            // size is recorded.
            Message.printError("EchoTest",e,"Error during test size " + size);
            errorCounter.next();
            // Several worker threads can add to this shared ArrayList at once, and ArrayList is
            // not synchronized.
            synchronized(errors) {
                errors.add(size);
            }
        }
    }

    private static void runTests ( final String url, final int fromSize, final int toSize, final int stepSize, final int threadCount ) {
        final Counter successCounter = new Counter(0,1);
        final Counter failCounter = new Counter(0,1);
        final Counter errorCounter = new Counter(0,1);
        final ArrayList<Integer> errors = new ArrayList<Integer>(0);
        // With a threadCount of 0 or 1, the tests run on the calling thread; for example, fromSize
        // 0, toSize 1000 and stepSize 100 give 11 tests.
        if ( threadCount < 2 ) {
            Message.print("EchoTest","Running tests from " + fromSize + " to " + toSize + ", step " + stepSize + ", threads " + threadCount);
            for ( int size = fromSize; size <= toSize; size += stepSize ) {
                runEchoTest(url,size,successCounter,failCounter,errorCounter,errors);
            }
        }
        else {
            Thread threads[] = new Thread[threadCount];
            // Each thread runs the whole size range rather than a share of it, so 4 threads over
            // 11 sizes make 44 round trips.
            for ( int i = 0; i < threadCount; i++ ) {
                // This is a final copy of i, so the anonymous Runnable can capture it.
                final int ii = i;
                threads[i] = new Thread( new Runnable() {
                    public void run() {
                        Message.setThreadLabel("T" + ii);
                        Message.print("EchoTest","Running tests from " + fromSize + " to " + toSize + ", step " + stepSize + ", threads " + threadCount);
                        for ( int size = fromSize; size <= toSize; size += stepSize ) {
                            runEchoTest(url,size,successCounter,failCounter,errorCounter,errors);
                        }
                        Message.print("EchoTest","Ran all tests on thread " + ii);
                    }
                });
            }
            // Every thread starts before any join, so the threads run concurrently.
            for ( int i = 0; i < threadCount; i++ ) {
                threads[i].start();
            }
            for ( int i = 0; i < threadCount; i++ ) {
                Message.print("EchoTest","Waiting for thread " + i);
                // If the wait is interrupted, that thread is skipped, and the totals can then be
                // printed before it finishes.
                try {
                    threads[i].join();
                }
                catch ( InterruptedException e ) {
                    // Ignored
                }
            }
        }
        Message.print("EchoTest","Ran tests from " + fromSize + " to " + toSize + ", step " + stepSize);
        Message.print("EchoTest","Success: " + successCounter.get());
        Message.print("EchoTest","Fail   : " + failCounter.get());
        Message.print("EchoTest","Error  : " + errorCounter.get());
        Message.print("EchoTest","Errors : " + errors);
    }

    public static void main(String[] args) {
        try {
            Arguments arguments = new Arguments(args);
            Start.init(arguments);

            final String url = arguments.getValue("url");
            // A non-numeric value makes parseInt throw, and the catch below reports it with exit
            // status 1.
            int fromSize = Integer.parseInt(arguments.getValue("fromSize"));
            int toSize = Integer.parseInt(arguments.getValue("toSize"));
            int stepSize = Integer.parseInt(arguments.getValue("stepSize"));
            int threadCount = Integer.parseInt(arguments.getValue("threadCount"));

            // Multi-threaded testing over SSL is not supported.
            if ( url.startsWith("https:") && threadCount != 1) {
                Message.print("EchoTest","A multithreaded SSL test is not yet possible due to client-side threading issues");
                // Exit status 2 marks this refusal, apart from 1 for an exception and 0 for a
                // completed run.
                Start.exit(2);
            }

            runTests(url,fromSize,toSize,stepSize,threadCount);

            Message.print("EchoTest","Done");
            Start.exit(0);
        }
        catch ( Exception e ) {
            Message.printError("EchoTest",e,"Error");
            Start.exit(1);
        }
    }
}
