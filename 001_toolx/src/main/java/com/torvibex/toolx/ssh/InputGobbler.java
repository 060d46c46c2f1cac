package com.torvibex.toolx.ssh;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * Read the input stream of a process.
 * </p>
 */
final class InputGobbler
    implements Runnable
{
    /**
     * Name.
     */
    private String name;
    /**
     * Input stream.
     */
    private InputStream input;
    /**
     * Output stream.
     */
    private ByteArrayOutputStream output;
    /**
     * Thread running the Runnable.
     */
    private Thread thread;

    /**
     * Constructor, create the thread and start it.
     * 
     * @param name Name of the InputStream.
     * @param input Stream from which to read input.
     * @param output Stream to write to.
     */
    InputGobbler(String name, InputStream input, ByteArrayOutputStream output)
    {
        this.name = name;
        this.input = input;
        this.output = output;
        thread = new Thread(this, "InputStreamGobbler");
        // run() executes on the new thread, so the constructor returns at once while the stream
        // is read in the background.
        thread.start();
    }

    /**
     * Stop the thread.
     */
    final void stop()
    {
        if (thread != null)
        {
            // Clearing the field makes the loop in run() exit after its current read returns.
            thread.interrupt();
            thread = null;
        }
    }

    /**
     * Wait until the stream has been read to its end.
     * 
     * @throws InterruptedException If interrupted while waiting.
     */
    final void join() throws InterruptedException
    {
        Thread running = thread;
        if (running != null) running.join();
    }

    /*
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run()
    {
        int data;
        // The loop ends on end of stream, on an IOException, or when stop() has cleared the
        // thread.
        while (thread != null)
        {
            try
            {
                data = input.read();
                if (data >= 0)
                {
                    // Locked on the buffer because two gobblers can write into the same one.
                    synchronized (output)
                    {
                        output.write(data);
                    }
                }
                else break;
            }
            catch (IOException ioE)
            {
                break;
            }
        }
        // Marks the gobbler as finished, so a later stop() does nothing.
        thread = null;
    }
}
