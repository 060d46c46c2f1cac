package com.torvibex.tool.network;

/**
 * A service that also closes its agent when it is closed.
 */
public final class ServiceWrapper implements I_Service {

    private I_Agent agent;
    private I_Service service;

    /** Wrap a service opened on an agent. */
    public ServiceWrapper(I_Agent agent, I_Service service) {
        this.agent = agent;
        this.service = service;
    }

    /** Return the agent. */
    public final I_Agent getAgent() {
        return agent;
    }

    /** Process a request on the wrapped service. */
    public final Object process(Object request) throws Exception {
        return service.process(request);
    }

    /** Close the service, then the agent. */
    public final void close() throws Exception {
        try {
            service.close();
        } finally {
            agent.close();
        }
    }

    /** Describe the wrapped service. */
    public final String toString() {
        return service.toString();
    }
}
