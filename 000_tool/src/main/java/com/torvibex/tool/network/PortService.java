package com.torvibex.tool.network;

/**
 * A service that listens on one or more network ports.
 */
public interface PortService {

    /** Return the number of ports. */
    public int getPortCount();

    /** Return the protocol name of a port (e.g. "http"). */
    public String getPortName(int port);

    /** Return the number of a port, as text. */
    public String getPortNumber(int port);
}
