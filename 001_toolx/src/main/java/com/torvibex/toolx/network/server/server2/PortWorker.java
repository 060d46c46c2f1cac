package com.torvibex.toolx.network.server.server2;

import com.torvibex.tool.message.Message;
import com.torvibex.tool.stream.BufferOutputStream;
import com.torvibex.tool.stream.ByteBufferListInputStream;
import com.torvibex.toolx.network.server.TransactionInfo;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The worker thread that processes queued tasks.
 */
class PortWorker implements Runnable {

    //  server

    /**
     * The reference to the PortServer corresponding to this worker.
     */
    private PortServer2 server;

    /**
     * The index of the worker within the server's pool.
     */
    private int index;

    //  worker

    /**
     * The name of the worker thread for monitoring and recognition.
     */
    private String name;

    /**
     * The queue of requests pending to process.
     */
    private LinkedBlockingQueue<PortConnection> queue;

    /**
     * A flag to indicate that the worker is processing a request.
     */
    private boolean busy;

    /**
     * Request that is currently being processed by this worker, or null if none.
     */
    private PortConnection currentConnection;

    /**
     * The worker thread created and associated with this worker task.
     */
    private Thread thread;

    //  constructor

    /**
     * Create the worker.
     *
     * @param server the server
     * @param index the index value for the worker task, within the server's pool
     * @param name the name to give the worker task, to associate it with server
     * @param maxPoolSize the maximum number of pending requests in the queue,
     *        or zero or less for no limit
     */
    PortWorker(PortServer2 server, int index, String name, int maxPoolSize) {
        super();

        this.server = server;
        this.index = index;
        this.name = name;

        this.busy = false;

        // A positive maxPoolSize bounds the queue, and offer in enqueue then returns false when
        // the queue is full. Zero or less leaves it unbounded.
        if (maxPoolSize > 0) {
            this.queue = new LinkedBlockingQueue<PortConnection>(maxPoolSize);
        }
        else {
            this.queue = new LinkedBlockingQueue<PortConnection>();
        }

        // The thread starts from the constructor, so a worker polls its queue as soon as it is
        // created.
        this.thread = new Thread(this, "PortServer:" + name);

        this.thread.start();
    }

    //  methods

    /**
     * Request the worker to stop processing.
     * The thread dies after the current iteration, or when the thread is interrupted.
     */
    final void stop() {
        //  the order is significant
        Thread thread = this.thread;
        // The field is cleared before the interrupt, so when the interrupt wakes the thread out of
        // poll, the loop condition already sees null and exits.
        this.thread = null;

        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Determine whether the worker is processing a request.
     *
     * @return whether the worker is processing a request.
     */
    final boolean isBusy() {
        return this.busy;
    }

    /**
     * Determine whether the request is the request currently being processed.
     *
     * @param request the request to check
     *
     * @return whether the request is the request currently being processed.
     */
    final boolean isCurrent(PortConnection request) {
        boolean value;

        // A null request is never current, even while the worker is idle and currentConnection is
        // null.
        if ((request != null) && (request == this.currentConnection)) {
            value = true;
        }
        else {
            value = false;
        }

        return value;
    }

    /**
     * Determine whether the request is being processed or waits in the queue of this worker.
     */
    final boolean hasPendingWork(PortConnection request) {
        return isCurrent(request) || this.queue.contains(request);
    }

    /**
     * Count the number of remaining bytes in the byte buffers.
     *
     * @param buffers the list of input buffers
     *
     * @return the remaining number of bytes in the buffers
     */
    private static int countRemaining(ByteBuffer[] buffers) {
        int count = 0;

        for (ByteBuffer buffer : buffers) {
            count += buffer.remaining();
        }

        return count;
    }

    /**
     * Process transactions on a connection for as long as each transaction
     * consumes some of the available input.
     *
     * @param connection the connection to process
     *
     * @throws Exception if an error occurs processing the connection
     */
    private void processConnection(PortConnection connection) throws Exception {
        PortConnection request = connection;
        ByteBuffer[] buffers;
        boolean needMoreInput;
        // The list is copied under lock, so buffers the server adds later are not seen in this
        // pass. needMoreInput is taken at the same moment.
        synchronized (request.lock) {
            buffers = request.inputBuffers.toArray(new ByteBuffer[request.inputBuffers.size()]);
            needMoreInput = request.needMoreInput;
        }
        while (true) {
            // At start of each transaction, make sure some data are available
            int availableCount = countRemaining(buffers);

            // No unread input means no transaction, so a connection queued with empty buffers is
            // just released.
            if (availableCount <= 0) {
                break;
            }

            long currentTime = System.currentTimeMillis();

            // At start of each transaction
            boolean isStart = (request.handler == null);

            if (isStart) {
                Message.print(PortWorker.class.getSimpleName(), "Processing connection "
                        + request.id + " with " + countRemaining(buffers)
                        + " input available (+" + (currentTime - request.startTime) + " ms)");
            }

            // Each transaction gets fresh streams over the same ByteBuffer objects, so
            // countRemaining below measures progress on those shared buffers.
            ByteBufferListInputStream messageInputStream = new ByteBufferListInputStream(buffers);
            BufferOutputStream outBuffer = new BufferOutputStream(4096);
            PortOutputStream messageOutputStream = new PortOutputStream(request, messageInputStream, outBuffer);
            TransactionInfo trans = new TransactionInfo();
            trans.setStartTime(System.nanoTime());
            trans.setRequestIdentifier(request.id);
            trans.setInputBuffer(messageInputStream);
            trans.setInputStream(messageInputStream);
            trans.setOutputBuffer(outBuffer);
            trans.setOutputStream(messageOutputStream);
            request.activeTask = trans;

            try {
                // This is inside the try, so a failure to get the remote address is handled like a
                // handler failure and marks the transaction failed.
                trans.setRemoteSocketAddress(request.socket.getRemoteSocketAddress());

                this.server.getProtocolHandler().process(request, trans);

                // The default stream is not flushed here, since its flush only acts at 4096 bytes.
                // A replacement stream set by the handler is flushed once.
                if (trans.getOutputStream() != messageOutputStream) {
                    // The handler replaced the output stream, so flush it
                    trans.getOutputStream().flush();
                }
            }
            catch (Throwable e) {
                // Any Throwable, Error included, marks the transaction failed. The steps below
                // still run, so the transaction is finished unless more input was requested.
                String message = "";

                try {
                    // Get the client IP address to report in the error message
                    message = request.socket.getInetAddress().getHostAddress();
                }
                catch (Exception pe) {
                    // Forget about trying to get the IP address.
                }

                Message.printError(
                		PortWorker.class.getSimpleName(),
                		e,
                		"Error while processing request " + trans.getRequestIdentifier() + " of client '"
                                + message + "'");

                trans.setFailed(true);
            }

            trans.setEndTime(System.nanoTime());
            request.activeTask = null;

            // The buffers are not consumed here, so the unread input stays queued for a later
            // pass.
            if (trans.getNeedMoreInput()) {
                // Need more input before proceeding; don't finish output to client
                if (outBuffer.getSize() > 0) {
                    // Throwing leaves processConnection without finishing the transaction; run
                    // logs it and goes on to the next connection.
                    throw new RuntimeException(PortWorker.class.getSimpleName() + " : Did not expect " + outBuffer.getSize()
                            + " output while waiting for more input on connection "
                            + request.id);
                } else if (needMoreInput) {
                    // The connection was already waiting for more input
                    trans.setFailed(true);
                }
            } else {
                messageInputStream.consumeBuffers();

                // Only transactions that close and started without a handler are logged here.
                if (!trans.getKeepOpen() && isStart) {
                    // Log the completed transaction
                	Message.print(
                			PortWorker.class.getSimpleName(),
                			TransactionInfo.getLogLabel(trans));
                }
                // Indicate completion of the transaction
                this.server.finishTransaction(request, trans);
            }

            // Continue only if this transaction consumed some input
            int remaining = countRemaining(buffers);
            // The loop continues only while input shrinks. With 100 available and 40 left, another
            // transaction runs on the 40. With 100 left there was no progress, so it stops and
            // waits for more data.
            if ( remaining >= availableCount ) {
                break;
            }
        }
    }

    /**
     * Process the next request or continue to wait, while the thread is supposed to continue.
     */
    @Override
    public void run() {
    	Message.setThreadLabel("<" + this.name + ">");
    	Message.print(
    			PortWorker.class.getSimpleName(),
    			"Started worker thread '"
    					+ this.name + "'");

        PortConnection request;

        while (this.thread != null) {
            try {
                this.busy = false;
                this.currentConnection = null;
                // The one-minute timeout lets the loop recheck thread even if no interrupt
                // arrives.
                request = this.queue.poll(1, TimeUnit.MINUTES);

                if (request != null) {
                    this.busy = true;
                    this.currentConnection = request;
                    this.processConnection(request);
                }
            }
            catch (InterruptedException e) {
                //  do nothing, wait for thread to die
            }
            catch (Exception e) {
                // Exceptions and Errors from a connection are logged and the worker moves on, so
                // one bad request does not end the thread.
                Message.printError(
                		PortWorker.class.getSimpleName(),
                		e,
                		"Exception while processing request");
            }
            catch (Error e) {
                Message.printError(
                		PortWorker.class.getSimpleName(),
                		e,
                		"Error while processing request");
            }
        }

        Message.print(
        		PortWorker.class.getSimpleName(),
        		"Stopped worker thread '"
        			+ this.name + "'");
    }

    /**
     * Retrieve the number of requests pending in the queue.
     *
     * @return the number of requests pending in the queue.
     */
    final int queueSize() {
        return this.queue.size();
    }

    /**
     * Queue a new request to the worker, which will be processed when the
     * worker is idle or the request reaches the worker.
     *
     * @param request the request to queue
     *
     * @return <code>true</code> if the request was queued properly,
     *         <code>false</code> if it was not (i.e. the queue is at capacity).
     */
    final boolean enqueue(PortConnection request) {
        int size;
        boolean result;

        // size is taken before offer, so it counts the connections already waiting ahead of this
        // one.
        synchronized (request.lock) {
            size = this.queue.size();
            result = this.queue.offer(request);
        }

        // Logged only when the connection has to wait behind others.
        if (result && (size > 0)) {
            Message.print(PortWorker.class.getSimpleName(), "Added connection "
                    + request.id + " to work queue <" + this.index
                    + "> of size " + size);
        }

        return result;
    }

}
