package com.torvibex.toolx.dde;

import java.util.ArrayList;

/**
 * Encapsulates a DDE topic.
 */
public final class DDETopic
{
  // Hold the topic name
  private String name;
  
  // Hold the items
  private ArrayList<DDEItem> items;
  
  /**
   * Creates an instance.
   *
   * @param   name             Name of the topic
   */
  public DDETopic(String name)
  {
      // Check the topic
    if( name == null )
    {
      throw new IllegalArgumentException( "DDETopic : Cannot accept a null topic name" );
    }
    else if( name.length() == 0 )
    {
      throw new IllegalArgumentException( "DDETopic : Cannot accept an empty topic name" );
    }
    
      // Save the name and create the items
    this.name = name;
    this.items = new ArrayList<>();
  }
  
  /**
   * Gets the name of the topic
   */
  public final String getName()
  { return name; }
  
  /**
   * Add an item into the topic.
   *
   * @param   name             Name of the item.
   * @param   value            Value of the item.
   */
  public final void addItem(String name, String value)
  {
    // The DDEItem constructor validates the name and value.
    this.addItem( new DDEItem(name, value) );
  }
  
  /**
   * Add an item into the topic.
   *
   * @param   item             The item.
   */
  public final void addItem( DDEItem item )
  {
      // If the item exists, throw an exception
    if( itemExists(item.getName()) )
    { throw new RuntimeException( "DDETopic : Item '" + item + "' has already been added" ); }
    
    items.add(item);
  }
  
  /**
   * Remove an item from the topic.
   *
   * @param   name             Name of the item
   */
  public final void removeItem(String name)
  {
    // Does nothing if no item has this name.
    DDEItem item;
    
      // If the item exists, remove it
    if( (item = this.getItem(name)) != null )
    { this.items.remove(item); }
  }
  
  /**
   * Remove an item from the topic.
   *
   * @param   item              The item.
   */
  public final void removeItem(DDEItem item)
  { this.items.remove(item); }
  
  /**
   * Remove all items from the topic.
   */
  public final void removeAllItems()
  {
    // Removes only the items. The topic name is unchanged.
    this.items.clear();
  }
  
  /**
   * Gets the total number of items.
   */
  public final int getItemCount()
  { return items.size(); }
  
  /**
   * Gets the item at the given row index.
   *
   * @param   index       Row index of the item
   */
  public final DDEItem getItem(int index)
  { return items.get(index); }
  
  /**
   * Gets the item with the given name.
   *
   * @param   name             Name of the item
   */
  public final DDEItem getItem(String name)
  {
      // If the item name is null, return null
    if( name == null )
    { return null; }
    
      // Find the item that matches the name
    for( int i=0; i<items.size(); i++ )
    {
      DDEItem item;
      // A linear search that returns the first item whose name matches exactly, including case.
      if( (item=items.get(i)).getName().equals(name) )
      { return item; }
    }
    
    return null;
  }
  
  /**
   * Checks if an item exists.
   *
   * @param   name             Name of the item
   */
  public final boolean itemExists(String name)
  {
    if( getItem(name) != null )
    { return true; }
    return false;
  }
  
  /**
   * Checks if an item exists.
   *
   * @param   item             The DDEItem
   */
  public final boolean itemExists(DDEItem item)
  { return itemExists(item.getName()); }
  
  /**
   * Return a string representation with names separated by tabs, followed
   * by "TopicItemList".
   */
  public final String getTabbedItemList()
  {
    // Names are trimmed, and each is followed by a tab. For example, items "A" and "B" give
    // "A\tB\tTopicItemList", and an empty topic gives "TopicItemList".
    StringBuffer sb = new StringBuffer();
    
    for( int i=0; i<items.size(); i++ )
    { sb.append( items.get(i).getName().trim() + "\t" ); }
    sb.append( "TopicItemList" );
    
    return sb.toString();
  }
  
  /**
   * Returns a string representation.
   *
   *   [DDETopic:topic='xxx',itemCount=m,
   *   item(0)=[DDEItem:name='xxx',value='xxx'],
   *   item(n)=[DDEItem:name='xxx',value='xxx']
   *   ]
   */
  @Override
  public final String toString()
  {
    String s = "[DDETopic:topic='" + name + "',itemCount=" + items.size();
    
   for( int i=0; i<items.size(); i++ )
    { s += ",item(" + i + ")=" + items.get(i); }
    
    s += "]";
    return s;
  }
  
  
}
