package com.torvibex.toolx.dde;

import java.util.ArrayList;

/**
 * Represents a list of dde commands.
 */
public final class DDECommandList
{
  // Store the commands
  private ArrayList<DDECommand> commands;
  
  /**
   * Creates an instance.
   */
  public DDECommandList()
  { commands = new ArrayList<>(); }
  

  
  /**
   * Gets the number of commands in the list.
   */
  public final int getCommandCount()
  { return commands.size(); }
  
  /**
   * Gets a command in the list.
   *
   * @param   index             The zero-based index of the command.
   */
  public final DDECommand getCommand( int index )
  {
    // The index must be between 0 and getCommandCount()-1.
    return commands.get(index);
  }
  
  /**
   * Adds a command to the list.
   *
   * @param   command           The command to add.
   */
  public final void addCommand( DDECommand command )
  {
    if( command == null )
    {
      throw new IllegalArgumentException( "DDECommandList : Cannot add a null command" );
    }
    commands.add( command );
  }
  
  /**
   * Removes a command from the list.
   *
   * @param   command           The command to remove.
   */
  public final void removeCommand( DDECommand command )
  {
    if( command == null )
    {
      throw new IllegalArgumentException( "DDECommandList : Cannot remove a null command" );
    }
    // DDECommand does not override equals, so only this exact instance is removed, and only its
    // first occurrence. If it is absent, nothing happens.
    commands.remove( command );
  }
  
  /**
   * Takes a raw string and parses it into a command list.
   *
   * An example of a valid command list is :
   *
   * [CommandA(ParamA)][CommandB(ParamB)]
   *
   * Left and right brackets are expected to surround every command, as they
   * are collected into the list that is returned. If the string is null or
   * empty, null is returned.
   *
   * @param   data              Raw DDE command list data.
   */
  static DDECommandList parse( String data )
  {
    int start;
    int end;
    
    if( data != null && data.length() != 0 )
    {
      DDECommandList commandList = new DDECommandList();
      String list = data.trim();
      
        // If there are no square brackets at either end
      if( !list.startsWith("[") && !list.endsWith("]") )
      {
          // If the list of commands was not surrounded by [ ]
          // add them to ensure proper parsing of the raw commands.
        list = "[" + list + "]";
      }
      
      // Splits after each ']'. Each piece starts right after the previous ']', so "[A(1)][B]"
      // yields "[A(1)]" and "[B]". Text after the last ']' is ignored.
      for( start=0, end=list.indexOf( ']' );
          end != -1;
          start=end, end=list.indexOf( ']', start ) )
      {
        String command = list.substring( start, ++end );
        commandList.addCommand( new DDECommand( command.trim() ) );
      }
      
      return commandList;
    }
    // The server treats a null result as unparseable data and answers 30.
    return null;
  }
  
}
