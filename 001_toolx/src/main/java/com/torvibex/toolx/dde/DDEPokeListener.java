package com.torvibex.toolx.dde;

/**
 * Objects that implement this interface can register themselves as a poke
 * listener in order to receive notifications about poke requests
 * issued by DDE client applications. For every poke event, a listener is
 * expected to return an integer value indicating the state of execution.
 *
 * @see DDEPokeEvent
 */
public interface DDEPokeListener
        extends com.eurotronics.components.dde.DDEPokeListener
{
  /**
   * Invoked after a poke request has been received from the client.
   *
   * @param   e                 An instance of the poke event.
   */
  int pokeItem( DDEPokeEvent e );
  
}
