package com.torvibex.toolx.dde;

/**
 * Encapsulates a DDE item.
 */
public final class DDEItem
{
  // Hold the name of the item
  private String name;
  
  // Hold the value of the item
  private String value;
  
  /**
   * Creates a DDEItem.
   *
   * @param   name Name of the item
   * @param   value Value of the item
   */
  public DDEItem( String name, String value )
  {
      // Check we have a valid item name.
    if( name == null )
    {
      throw new IllegalArgumentException( "DDEItem : Cannot accept a null item name" );
    }
    else if( name.length() == 0 )
    {
      throw new IllegalArgumentException( "DDEItem : Cannot accept an empty item name" );
    }
    
      // Check we have a valid item value.
    if( value == null )
    {
      throw new IllegalArgumentException( "DDEItem : Cannot accept a null item value for '" + name + "'" );
    }
    
      // Save the name and value.
    this.name = name;
    // After construction, the name is non-empty and the value is non-null but may be empty. No
    // setters exist, so neither changes.
    this.value = value;
  }
  
  /**
   * Gets the name of the item.
   */
  public final String getName()
  { return name; }
  
  /**
   * Gets the value of the item.
   */
  public final String getValue()
  { return value; }
  
  /**
   * Returns a string representation.
   *
   * The format used is :
   *
   *   [DDEItem:name='xxx',value='xxx']
   */
  @Override
  public final String toString()
  {
    return "[DDEItem:name='" + name + "',value='" + value + "']";
  }
  
}
