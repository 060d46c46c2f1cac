package com.torvibex.toolx.network.server.server2;

/**
 * A pool of worker threads for a server.
 */
final class PortWorkerPool {

	//  server

	/**
	 * The server using the worker pool.
	 */
	private PortServer2 server;

	//  worker

	/**
	 * The individual worker tasks.
	 * Only workers that have been used will be instantiated.
	 */
	private PortWorker[] workers;

	/**
	 * Create the worker pool with references to the server and maximum number of workers.
	 *
	 * @param server the server
	 * @param maxPoolSize the maximum size of the worker pool
	 */
    PortWorkerPool(PortServer2 server, int maxPoolSize) {
        super();

        this.server = server;
        // maxPoolSize must be positive; with zero slots, the modulo in assignConnection divides by
        // zero.
        this.workers = new PortWorker[maxPoolSize];

        for (int index = 0; index < this.workers.length; ++index) {
            this.workers[index] = null;
        }
    }

    /**
     * Request all worker tasks to stop.
     */
    final void stop() {
        PortWorker worker;

        for (int index = 0; index < this.workers.length; ++index) {
            worker = this.workers[index];
            // The slot is cleared before stopping, so activeCount and busyCount drop the worker at
            // once.
            this.workers[index] = null;

            if (worker != null) {
                worker.stop();
            }
        }
    }

    /**
     * Retrieve the number of worker slots in the pool.
     *
     * @return the number of worker slots in the pool.
     */
    final int getMaximumWorkerCount() {
        return this.workers.length;
    }

    /**
     * Retrieve the number of worker tasks that have been instantiated.
     *
     * @return the number of instantiated worker tasks.
     */
    final int getWorkerCount() {
        int count = 0;
        PortWorker worker;

        for (int index = 0; index < this.workers.length; ++index) {
            worker = this.workers[index];

            if (worker != null) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Retrieve the number of busy worker tasks.
     * These are tasks that are alive and working on a request.
     *
     * @return the number of busy worker tasks.
     */
    final int getBusyWorkerCount() {
        int count = 0;
        PortWorker worker;

        for (int index = 0; index < this.workers.length; ++index) {
            worker = this.workers[index];

            if ((worker != null) && worker.isBusy()) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Retrieve the number of pending requests in the queues.
     *
     * @return the number of pending requests in the queues.
     */
    final int getPendingTaskCount() {
        int count = 0;
        PortWorker worker;

        for (int index = 0; index < this.workers.length; ++index) {
            worker = this.workers[index];

            if (worker != null) {
                count += worker.queueSize();
            }
        }

        return count;
    }

    /**
     * Assign a request to a worker in the pool, instantiating a worker if one
     * has not yet been assigned.
     *
     * @param request the request/connection that is to be assigned
     *
     * @return <code>true</code> if the request was successfully added to a worker,
     *         <code>false</code> if the worker's queue did not accept it.
     */
    final boolean submit(PortConnection request) {
        boolean assigned;
        int index;

        // A connection keeps the worker it first got, so all of its transactions run in order on
        // one thread.
        PortWorker worker = request.worker;

        if (worker == null) {
            // The slot is chosen by id. For example, 4 slots and id 10 give slot 2. A negative id
            // gives a negative index and throws.
            index = request.id % this.workers.length;

            worker = this.workers[index];

            if (worker == null) {
                // Workers are created on first use, and each queue is bounded by the server's
                // maximum pending task count.
                worker = new PortWorker(
                                this.server,
                                index,
                                this.server.getName() + "." + index,
                                this.server.getMaximumPendingTaskCount());
                this.workers[index] = worker;
            }

            request.worker = worker;
        }

        // Returns false when that worker's queue is full; no other worker is tried.
        assigned = worker.enqueue(request);

        return assigned;
    }

}
