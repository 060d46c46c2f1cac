package com.torvibex.toolx.dde;

import com.eurotronics.components.dde.DDEException;
import com.torvibex.tool.library.Library;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

/**
 * Version specific to Orbisgis which checks the validity of the parameters for every call
 * to a method, since if an invalid parameter is tolerated by the C library to which
 * Java is linked, then that will probably cause a JVM crash. The possibility of
 * game-over kind of errors must be eliminated.
 */
public final class DDEClient extends com.eurotronics.components.dde.DDEClient
{
  /**
   * Shared by every client, so the native library is loaded at most once per JVM. It is set only
   * after loadLibrary returns, so a failed load leaves it false and the next constructor tries
   * again.
   */
  private static boolean libraryLoaded = false;
  
    // The name of the DDE service
  private String serviceName;
  
    // The name of the DDE topic
  private String topicName;
  
    // The DDE client instance
  private int instance;
  
    // The DDE connection handle
  private int connectionHandle;
  
  /**
   * Connects to a topic on a DDE service.
   *
   * @param   serviceName       Name of the DDE service.
   * @param   topicName         Name of the DDE topic.
   */
  public DDEClient( String serviceName, String topicName ) throws Exception
  {
      // Save the service name
    this.serviceName = serviceName;
    
      // Save the topic name
    this.topicName = topicName;
    
      // Initialise the DDE instance and connection handle
    instance = 0;
    // Zero is the "not initialised" and "not connected" marker that checkOpen and close rely on.
    connectionHandle = 0;
    
      // If DDE is not loaded
    if( libraryLoaded == false )
    {
        // Load the JNI DDE library

      Library.loadLibrary( Settings.get( "ddeclient.library", "ddeclient.dll" ));
      // Set only after a successful load, so an exception from loadLibrary does not mark the
      // library as loaded.
      libraryLoaded = true;

      Message.print("DDEClient", "Loaded the JNI DDE library");
    }
    
      // Initialise the DDE library     
    instance = ddeInitialize();
    // A zero instance means initialisation failed. Nothing has been allocated yet, so there is
    // nothing to release.
    if( instance == 0 )
    { throw new RuntimeException( "DDEClient : Failed to initialize the DDEML library" ); }
    Message.print("DDEClient", "Initialized the DDE management library (instance 0x" + Integer.toHexString(instance) + ")" );
    
      // Connect to the topic
    connectionHandle = ddeConnect( instance, this.serviceName, this.topicName );
    if( connectionHandle == 0 )
    {
      // The half-built object is never returned, so close() can never be called on it. The
      // instance must be released here before throwing.
      ddeUninitialize( instance );     
      throw new RuntimeException( "DDEClient : Failed to connect to topic '" + topicName +
          "' on service '" + serviceName + "'" );
    }
    Message.print("DDEClient",  "Connected to topic '" + topicName + "' on service '" + serviceName +
        "' (handle 0x" + Integer.toHexString( connectionHandle ) + ")" );


  }
  
  /**
   * Sends an 'execute command' request to the DDE server, which is expected to
   * return prior to the command being executed.
   *
   * @param   command           A DDE command.
   */
  public final void executeCommand( DDECommand command ) throws DDEException
  {
    // Arguments are checked in Java before any native call, following the rule stated on the
    // class.
    if( command == null )
    { throw new IllegalArgumentException( "DDEClient : Command is null" );}
    
    // Runs after the argument check, so a bad argument is reported as IllegalArgumentException
    // even on a closed client.
    checkOpen();
    
    Message.print("DDEClient", "Executing DDE command '" + command.getRawCommand() + "'" );

    ddeExecuteCommand( instance, connectionHandle, command.getRawCommand() );
    Message.print("DDEClient",  "Executed DDE command without error" );
  }
  
  /**
   * Sends an 'execute command list' request to the DDE server, which is
   * expected to return prior to the command list being executed.
   *
   * @param   commandList       A DDE command list.
   */
  public final void executeCommandList( DDECommandList commandList )
      throws DDEException
  {
    // An empty list is rejected because it would send an empty string to the server.
    if( commandList == null || commandList.getCommandCount() == 0 )
    { throw new IllegalArgumentException( "DDEClient : Commandlist is null or empty" ); }

    checkOpen();
 
    int commandCount = commandList.getCommandCount();
    // Each command is wrapped in brackets only when there are several. For example, A(1) and B
    // give "[A(1)][B]", while A(1) alone is sent as "A(1)".
    boolean listBrackets = (commandCount > 1);

    StringBuffer list = new StringBuffer();

    for( int i = 0; i < commandCount; i++ )
    {
      if( listBrackets )
      { list.append( '[' ); }
      list.append( commandList.getCommand( i ).getRawCommand() );
      if( listBrackets )
      { list.append( ']' ); }
    }

    Message.print("DDEClient", "Executing DDE command-list '" + list + "'");
    
    ddeExecuteCommand( instance, connectionHandle, list.toString() );
    Message.print("DDEClient",  "Executed DDE command without error" );

  }
  
  /**
   * Sends a 'query' request to the DDE server, which is expected to return
   * immediately with the value of the requested DDE item.
   *
   * @param   itemName  The name of the DDE item to query.
   */
  public final String queryItem( String itemName ) throws DDEException
  {
    // Null and empty names are both rejected before reaching the native call.
    if( itemName == null || itemName.length() == 0 )
    {
      throw new IllegalArgumentException( "DDEClient : Illegal item name '" +
          itemName + "'" );
    }

    checkOpen();

    Message.print("DDEClient",  "Querying DDE item '" + itemName + "'" );
    
    String response = ddeQueryItem( instance, connectionHandle, itemName );
    Message.print("DDEClient",  "Queried DDE item without error" );
       
    return response;
  }
  
  /**
   * Sends a 'poke' request to the DDE server, which is expected to return
   * immediately in order to set the value of the requested DDE item.
   *
   * @param   itemName  The name of the DDE item to poke.
   * @param   itemValue The value of the DDE item.
   */
  public final void pokeItem( String itemName, String itemValue )
      throws DDEException
  {
    if( itemName == null || itemName.length() == 0 )
    {
      throw new IllegalArgumentException( "DDEClient : Illegal item name '" +
          itemName + "'" );
    }
    // An empty value is allowed. Only null is rejected.
    if( itemValue == null )
    {
      throw new IllegalArgumentException( "DDEClient : Item value is null" );
    }

    checkOpen();    

    Message.print("DDEClient",  "Poking DDE item '" + itemName + "' with " +
        "value '" + itemValue + "'" );
    ddePokeItem( instance, connectionHandle, itemName, itemValue );
    Message.print("DDEClient", "Poked DDE item without error" );
  }
  
  /**
   * Closes the DDE connection.
   */
  public final void close()
  {
    // Close can be called more than once: each handle is zeroed after use, so a second call does
    // nothing. The connection is disconnected before the instance is uninitialised, and native
    // errors are logged rather than thrown.
    if( instance != 0 )
    {
      if( connectionHandle != 0 )
      {
        try
        {
          Message.print("DDEClient", "Closing DDE connection");
          ddeDisconnect( instance, connectionHandle );
          Message.print("DDEClient", "Closed DDE connection without error");
        }
        catch( Exception e )
        {
          Message.printError("DDEClient", e, "Error while closing DDE connection");
        }
        // Cleared even if the disconnect failed, so checkOpen rejects later calls and close does
        // not retry the disconnect.
        connectionHandle = 0;
      }
      
      try
      {
          Message.print("DDEClient", "Uninitializing DDE management library instance");
          ddeUninitialize( instance );
      }
      catch( Exception e )
      {
        Message.printError( "DDEClient", e,  "Error while closing DDE management library instance" );
      }
      // Cleared even on failure, which makes later close calls no-ops.
      instance = 0;
    }
  }
  
  /**
   * Throws an exception if the client is closed.
   */
  private void checkOpen()
  {
    // A zero in either handle counts as closed, which covers both a closed client and a partly
    // released one.
    if( connectionHandle == 0 || instance == 0 )
    { throw new RuntimeException( "DDEClient : The DDE client has been closed" ); }
  }
  
}
