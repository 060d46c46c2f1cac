package com.torvibex.toolx.dde;

import java.util.ArrayList;

/**
 * Encapsulates a DDE command, which consists of a command name and a
 * comma-delimited list of parameters. Optionally, the command name can be
 * followed by a left bracket '(', a comma-delimited list of parameters and
 * a right bracket ')'. For commands with no parameters, the brackets are not
 * mandatory.
 */ 
public final class DDECommand
{
  // The command name
  private String command;
  
  // The arguments (comma separated)
  private String rawArguments;
  
  // Hold the argument list
  private ArrayList<String> argumentList;
  
  /**
   * Creates an instance.
   *
   * @param   commandText       A DDE command.
   */
  public DDECommand( String commandText )
  {
    // Rejected here because parseCommand reads the first character of the text.
    if( commandText == null )
    {
      throw new IllegalArgumentException( "DDECommand : Cannot accept a null command" );
    }
    else if( commandText.length() == 0 )
    {
      throw new IllegalArgumentException( "DDECommand : Cannot accept an empty command" );
    }
    
    parseCommand( commandText );
  }
  
  /**
   * Creates an instance.
   *
   * @param   name              The command.
   * @param   params            The command parameters.
   */
  public DDECommand( String name, String[] params )
  {
    // Builds the command text and parses it, so this constructor fills the fields the same way as
    // the text constructor. For example, "Open" with {"a","b"} gives "Open(a,b)", and with an
    // empty array it gives "Open". params must not be null.
    StringBuffer sb = new StringBuffer();
    
    sb.append( name );
    if( params.length > 0 )
    {
      sb.append( '(' );
      
      for( int i=0; i<params.length; i++ )
      {
        if( i > 0 )
        { sb.append( ',' ); }
        
        sb.append( params[i] );
      }
      
      sb.append( ')' );
    }
    
    parseCommand( sb.toString() );
  }
  
  /**
   * Gets the command.
   */
  public final String getCommand()
  { return command; }
  
  /**
   * Returns the number of arguments.
   */
  public final int getArgumentCount()
  { return argumentList.size(); }
  
  /**
   * Gets an argument of the command.
   *
   * @param   index             The zero-based index of the argument.
   */
  public final String getArgument( int index )
  {
    return argumentList.get(index);
  }
  
  /**
   * Gets the raw command, which is the command name followed by the
   * comma-delimited list of parameters within a set of brackets. If there
   * are no parameters, the brackets are omitted.
   */
  public final String getRawCommand()
  {
    // Rebuilt from the parsed parts, not from the input text, so quotes and separator spaces are
    // not kept. For example, Open("a b",cd) gives Open(a b,cd).
    StringBuffer sb = new StringBuffer();
    
    sb.append( getCommand() );
    
    int paramCount;
    if( (paramCount = getArgumentCount()) > 0 )
    {
      sb.append( "(" );
      
      for( int i=0; i<paramCount; i++ )
      {
        if( i > 0 )
        { sb.append( "," ); }
        
        sb.append( getArgument(i) );
      }
      
      sb.append( ")" );
    }
    
    return sb.toString();
  }
  
  /**
   * Parse arguments.
   *
   * Java does not have the equivalent of the "strtok" method in C. So we do
   * what we can to remain as efficient as possible.
   *
   * The parse method should work as follows :
   *
   * - Parse for a comma.
   * - Add the data between the comma and the current position to the list.
   * - If the character at the current position is not a comma, then if it is a
   *   space, increment the position.
   * - Repeat until the current position is past the last character.
   */
  private void parseArguments()
  {
    int currentPosition = 0;
    int warningPosition = rawArguments.length();
    int lastPosition = rawArguments.length() - 1;
    int start;
    int end;
    
    while( currentPosition < warningPosition )
    {
      start = currentPosition;
      // A quoted argument runs to the next double quote, so it may contain commas and spaces. The
      // quotes themselves are not included in the value.
      if( rawArguments.charAt(currentPosition) == '"' )
      {
        start = ++currentPosition;
        while( currentPosition <= lastPosition &&
               rawArguments.charAt(currentPosition) != '"' )
        { currentPosition++; }

        // A quote that is never closed makes the whole command invalid.
        if( currentPosition > lastPosition || rawArguments.charAt(currentPosition) != '"' )
        {
          throw new IllegalArgumentException( "Error in argument list!" );
        }
        end = currentPosition++;
      }
      else
      {
        while( currentPosition <= lastPosition &&
               rawArguments.charAt(currentPosition) != ',' )
        { currentPosition++; }
        // end excludes the comma, and the position moves past it. Spaces just before a comma stay
        // in the argument: "a ,bc" yields "a ".
        end = currentPosition++;
      }
      
      argumentList.add( rawArguments.substring( start, end ) );

      // Skips spaces and extra commas before the next argument, so an empty argument such as the
      // one in "a,,bc" is dropped rather than added as "".
      while(
          currentPosition < warningPosition &&
          (
              rawArguments.charAt(currentPosition) == ' ' ||
              rawArguments.charAt(currentPosition) == ','
          )
      )
      { currentPosition++; }
    }
  }
  
  /**
   * Parses the given command text.
   *
   * If the command is enclosed in brackets, they are removed and replaced by
   * a whitespace character. The command is then trimmed.
   *
   * @param   commandText       Hold the command text.
   */
  private void parseCommand( String commandText )
  {
    // Reset on every parse, so arguments from an earlier parse never remain in the list.
    argumentList = new ArrayList<>();
    // Trimmed first, so surrounding whitespace does not hide the square brackets.
    StringBuffer sb = new StringBuffer( commandText.trim() );
    
      // If the command is enclosed in brackets
    if( sb.charAt(0) == '[' )
    {
        // If it does not end with a closing bracket
      if( sb.charAt( sb.length()-1 ) != ']' )
      {
        throw new IllegalArgumentException( "DDECommand : No closing bracket found" +
            " in '" + commandText + "'" );
      }
      
        // Remove the brackets and trim whitespace
      sb.setCharAt( 0, ' ' );
      // Each bracket is replaced by a space and then trimmed away. For example, "[ Open(a) ]"
      // becomes "Open(a)".
      sb.setCharAt( sb.length()-1, ' ' );
      String command = sb.toString().trim();
      sb = new StringBuffer( command );
    }
    
    String s = sb.toString();
    // The first '(' ends the name and the last ')' ends the arguments, so nested brackets stay
    // inside the arguments. "F(g(1))" gives name "F" and raw arguments "g(1)". Text after the last
    // ')' is ignored.
    int leftIndex = s.indexOf( "(" );
    
      // If there are no arguments
    if( leftIndex == -1 )
    {
      command = s;
      rawArguments = "";
    }
    else
    {
        // If there is no command
      if( leftIndex == 0 )
      { throw new IllegalArgumentException( "DDECommand : No command specified!" ); }
    
        // If there is no closing bracket
      int rightIndex = s.lastIndexOf( ")" );
      if( rightIndex == -1 )
      {
        throw new IllegalArgumentException( "DDECommand : No closing bracket was found!" );
      }
      
        // Separate command and arguments
      command = s.substring( 0, leftIndex );
      rawArguments = s.substring( leftIndex+1, rightIndex );
      rawArguments = rawArguments.trim();
      // Empty brackets, as in "Open()", leave no arguments, and getRawCommand then returns "Open".
      if( rawArguments.length() != 0 )
      { parseArguments(); }
    }
  }

  /**
   * Returns a string representation of the command.
   */
  @Override
  public final String toString()
  {
    // Shows the trimmed raw argument text, not the parsed list.
    return "[DDECommand:command='" + command + "',arguments='" + rawArguments + "']";
  }

}
