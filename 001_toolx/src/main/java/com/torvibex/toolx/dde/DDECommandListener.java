package com.torvibex.toolx.dde;

/**
 * Objects that implement this interface can register themselves as a command
 * listener in order to receive command list events. For every command
 * list event, a listener is expected to return an integer value indicating the
 * state of execution.
 */
public interface DDECommandListener
        extends com.eurotronics.components.dde.DDECommandListener
{
  /**
   * Invoked after a command list has been received from the client.
   *
   * @param   e                 An instance of the command list event.
   */
  int execCmd(DDECommandEvent e);
  
}
