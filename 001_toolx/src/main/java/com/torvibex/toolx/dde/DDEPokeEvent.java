package com.torvibex.toolx.dde;

import java.util.EventObject;

/**
 * Events of this type should be broadcast by an object acting as a DDE server
 * after receiving an 'poke' request from a DDE client. Note that the server
 * only supports poke operations for DDE items that belong to predefined topics.
 *
 * @see     DDEServer
 */
public final class DDEPokeEvent extends EventObject
{
  // The name of the topic
  private String topicName;
  
  // The item attached to the poke event.
  private DDEItem item;
  
  /**
   * Creates a DDEPokeEvent.
   *
   * @param   source Source of the event.
   * @param   topicName Name of the DDE topic.
   * @param   item DDE item to which this relates.
   */
  public DDEPokeEvent( Object source, String topicName, DDEItem item )
  {
    super( source );
    
    this.topicName = topicName;
    // item is not checked. getItemName and getItemValue throw NullPointerException if it is null.
    // DDEServer always passes an item of the topic with the poked value.
    this.item = item;
  }
  
  /**
   * Gets the name of the DDE topic.
   */
  public final String getTopicName()
  { return topicName; }
  
  /**
   * Gets the associated DDE item.
   */
  public final DDEItem getItem()
  { return item; }
  
  /**
   * Gets the item name.
   */
  public final String getItemName()
  { return item.getName(); }
  
  /**
   * Gets the item value.
   */
  public final String getItemValue()
  { return item.getValue(); }
  
}
