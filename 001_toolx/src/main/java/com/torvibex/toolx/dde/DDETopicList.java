package com.torvibex.toolx.dde;

/**
 * Encapsulates a list of DDE topics.
 */
public final class DDETopicList
    extends com.eurotronics.components.dde.DDETopicList
{
  /**
   * Adds a topic to the list.
   *
   * @param   topic        Topic to add
   */
  public final void addTopic(DDETopic topic)
  {
    if( topic == null )
    {
      // A topic whose name already exists in the list is silently ignored, and the first one is
      // kept.
      throw new IllegalArgumentException( "DDETopicList : Cannot add a null topic" );
    }
    else if( topicExists(topic.getName()) == false )
    { topics.add(topic); } 
  }
  
  /**
   * Removes a topic from the list.
   *
   * @param   topic        Topic to remove
   */
  public final void removeTopic(DDETopic topic)
  {
    if( topic == null )
    {
      // Removal is by object, after the name check. A different object with the same name leaves
      // the list unchanged.
      throw new IllegalArgumentException( "DDETopicList : Cannot remove a null topic" );
    }
    else if( topicExists(topic.getName()) )
    { topics.remove(topic); }
  }
  
  // ******************
  // Convenient methods
  // ******************
  
  /**
   * Gets the total number of topics.
   */
  public final int getTopicCount()
  {
    return topics.size();
  }
  
  /**
   * Gets the topic at the given index.
   *
   * @param   index Index of the topic to get
   */
  public final DDETopic getTopic(int index)
  {
    // The index must be between 0 and getTopicCount()-1.
    return topics.get(index);
  }
  
  /**
   * Returns a string representation.
   *
   *   [DDETopicList:topicCount=n,
   *   topic(0)=[DDETopic:topic='xxx',itemCount=m,
   *   item(0)=[DDEItem:name='xxx',value='xxx'],
   *   item(n)=[DDEItem:name='xxx',value='xxx']
   *   ],
   *   topic(n)=[DDETopic:topic='xxx',itemCount=m,
   *   item(0)=[DDEItem:name='xxx',value='xxx'],
   *   item(n)=[DDEItem:name='xxx',value='xxx']
   *   ]
   *   ]
   */
  @Override
  public final String toString()
  {
    String s = "[DDETopicList:topicCount=" + topics.size();
    for( int i=0; i<topics.size(); i++ )
    { s += ",topic(" + i + ")=" + getTopic(i); }
    s += "]";
    return s;
  }

}
