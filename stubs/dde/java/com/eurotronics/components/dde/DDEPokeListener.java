// Stand-in for the Windows DDE layer: the base type of the poke listeners.
package com.eurotronics.components.dde;

/**
 * Marks a listener for the item values that clients poke into a server.
 */
public interface DDEPokeListener {
}
