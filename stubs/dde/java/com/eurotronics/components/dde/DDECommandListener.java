// Stand-in for the Windows DDE layer: the base type of the command listeners.
package com.eurotronics.components.dde;

/**
 * Marks a listener for the command lists that clients execute on a server.
 */
public interface DDECommandListener {
}
