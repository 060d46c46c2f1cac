package com.torvibex.toolx.dde;

import java.util.EventObject;

/**
 * Events of this type should be broadcast by an object acting as a DDE server
 * after receiving an 'execute command list' request from a DDE client.
 *
 * @see     DDECommandListener
 */
public final class DDECommandEvent extends EventObject
{
  // The DDE topic name
  private String topicName;
  
  // The DDE command list
  private DDECommandList commandList;
  
  /**
   * Creates an instance.
   *
   * @param   source            The event source.
   * @param   topicName         Name of the DDE topic.
   * @param   commandList       The command list sent to the server.
   */
  public DDECommandEvent( Object source, String topicName,
      DDECommandList commandList )
  {
    // EventObject rejects a null source. topicName and commandList are stored unchecked.
    super( source );
    
    this.topicName = topicName;
    this.commandList = commandList;
  }
  
  /**
   * Gets the name of the DDE topic.
   */
  public final String getTopicName()
  { return topicName; }
  
  /**
   * Gets the command list.
   */
  public final DDECommandList getCommandList()
  { return commandList; }
  
}
