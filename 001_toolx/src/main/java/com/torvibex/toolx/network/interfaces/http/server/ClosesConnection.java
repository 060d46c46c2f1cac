package com.torvibex.toolx.network.interfaces.http.server;

/** Marker interface: an {@code HTTPOperation} implementing it signals that the
  * connection should be closed when the operation has finished. */
public interface ClosesConnection { }
