package com.torvibex.toolx.dde;

import com.torvibex.tool.library.Library;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * Implements a DDE server based on the ddeserver.dll library, which is a proxy
 * for the Java code.
 */
public final class DDEServer extends com.eurotronics.components.dde.DDEServer
        implements Runnable
{
    // The one and only instance
  private static DDEServer instance = null;
  /**
   * A dedicated lock object, so getInstance does not synchronise on the class or on the server.
   */
  private static Object lock = new Object();
  
  // The name of the service
  private String serviceName;
  
  // The topic discussed by the server
  private DDETopicList topicList;
  
  // The command listeners
  private ArrayList<DDECommandListener> commandListeners;
  
  // The poke listeners
  private ArrayList<DDEPokeListener> pokeListeners;
  
  // The server thread
  private Thread thread;
  
  /**
   * Returns the one and only instance.
   *
   * @param   serviceName       The name of the DDE service.
   */
  public static DDEServer getInstance(String serviceName) throws Exception
  {
    // Loading and construction happen under the lock, so at most one server is ever created. Once
    // it exists, the serviceName of later calls is ignored.
    synchronized( lock )
    {
      if( instance == null )
      {
        Message.print("DDEServer", "Opening DDE server DLL");
        Library.loadLibrary( "ddeserver.dll" );
        Message.print("DDEServer", "The DLL was loaded");
        // If the constructor throws, instance stays null and the next call loads the library and
        // tries again.
        instance = new DDEServer( serviceName );
      }
    }
    return instance;
  }

  /**
   * Never loads the library or creates the server. It returns null until getInstance has
   * succeeded.
   */
  public static DDEServer peekInstance()
  {
      return instance;
  }

  /**
   * Not for public use because this class is a singleton.
   *
   * @param   serviceName       The name of the DDE service.
   */
  private DDEServer( String serviceName ) throws Exception
  {
    if( serviceName == null )
    {
      throw new IllegalArgumentException( "DDEServer : Cannot accept a null service name" );
    }
    else if( serviceName.length() == 0 )
    {
      throw new IllegalArgumentException( "DDEServer : Cannot accept an empty service name" );
    }
    
    this.serviceName = serviceName;

    this.topicList = new DDETopicList();
    this.commandListeners = new ArrayList<>();
    this.pokeListeners = new ArrayList<>();

    // Started last, once the topic list and listener lists exist, because run hands topicList to
    // the native side and the callbacks read the listener lists.
    thread = new Thread( this, "DDEServer" );
    thread.start();
  }
  
  /**
   * Gets the name of the DDE service.
   */
  public final String getServiceName()
  { return serviceName; }
  
  /**
   * Gets the topics discussed by the server.
   */
  public final DDETopicList getTopicList()
  {
    return topicList;
  }
  
  /**
   * Adds a DDECommandListener.
   *
   * @param   commandListener    A DDECommandListener.
   */
  public final void addDDECommandListener(DDECommandListener commandListener)
  {
    if( commandListener == null )
    {
      throw new IllegalArgumentException( "DDEServer : Cannot add a null command listener" );
    }
    
    // Command listeners are added at most once. Poke listeners are not deduplicated, so one added
    // twice is called twice.
    synchronized( commandListeners )
    {
      if( commandListeners.contains(commandListener) == false )
      { commandListeners.add(commandListener); }
    }
  }
  
  /**
   * Removes a DDECommandListener.
   *
   * @param   commandListener    A DDECommandListener.
   */
  public final void removeDDECommandListener(DDECommandListener commandListener)
  {
    if( commandListener == null )
    {
      throw new IllegalArgumentException( "DDEServer : Cannot remove a null command listener" );
    }
    
    synchronized( commandListeners )
    { commandListeners.remove(commandListener); }
  }
  
  /**
   * Clears all DDECommandListeners.
   */
  public final void clearDDECommandListeners()
  {
    synchronized( commandListeners )
    { commandListeners.clear(); }
  }
  
  /**
   * Mimics the behaviour of AWT or MFC listener collections.
   */
  public final DDECommandListener[] listDDECommandListeners()
  {
    // Returns a copy, so changing the array does not affect the registered listeners.
    synchronized( commandListeners )
    { return commandListeners.toArray(new DDECommandListener[0]); }
  }
  
  /**
   * Adds a DDEPokeListener.
   *
   * @param   pokeListener      A DDEPokeListener.
   */
  public final void addDDEPokeListener(DDEPokeListener pokeListener)
  {
    if( pokeListener == null )
    {
      throw new IllegalArgumentException( "DDEServer : Cannot add a null poke listener" );
    }
    
    synchronized( pokeListeners )
    { pokeListeners.add(pokeListener); }
  }
  
  /**
   * Removes a DDEPokeListener.
   *
   * @param   pokeListener      A DDEPokeListener.
   */
  public final void removeDDEPokeListener(DDEPokeListener pokeListener)
  {
    if( pokeListener == null )
    {
      throw new IllegalArgumentException( "DDEServer : Cannot remove a null poke listener" );
    }
    
    synchronized( pokeListeners )
    { pokeListeners.remove(pokeListener); }
  }
  
  /**
   * Clears all DDEPokeListeners.
   */
  public final void clearDDEPokeListeners()
  {
    synchronized( pokeListeners )
    { pokeListeners.clear(); }
  }
  
  /**
   * Mimics the behaviour of AWT listener collections.
   */
  public final DDEPokeListener[] listDDEPokeListeners()
  {
    synchronized( pokeListeners )
    { return pokeListeners.toArray(new DDEPokeListener[0]); }
  }
  
  /**
   * The DDE thread function.
   */
  @Override
  public final void run()
  {
    try
    {
      Message.print("DDEServer", "Starting the DDE server thread '" + serviceName + "'");
      // The "Stopped" message is logged only after ddeInitialise returns. Any exception ends the
      // thread after being logged.
      ddeInitialise( serviceName, this.topicList );
      Message.print("DDEServer", "Stopped the DDE server thread '" + serviceName + "'");
    }
    catch( Exception e )
    {
      Message.printError( "DDEServer", e,  "Error while running DDE server thread" );
    }
  }
  
  /**
   * Called from DLL after receiving an 'execute command list' request from a
   * client. The method returns 10 once the data has been parsed into a command
   * list and all listeners were informed, and 30 if the topic is unknown or
   * the data cannot be parsed.
   *
   * @param   topicName         The name of the DDE topic.
   * @param   data              A string containing the command(s) to execute.
   */
  @Override
  protected final int notifyCommandListener( String topicName, String data )
  {
      // Look for the topic
    Message.print("DDEServer", "Received command '" + data + "' for topic '" + topicName + "'");
    if( topicList.topicExists(topicName) == false )
    {
      Message.print("DDEServer", "Topic '" + topicName + "' not found");
      // 30 signals an unknown topic or unparseable data, and 10 signals success, as stated above.
      return 30;
    }

      // Look for the command(s) in data
    DDECommandList commandList;
    if( (commandList = DDECommandList.parse(data)) == null )
    {
      Message.printError("DDEServer", "Unable to parse command '" + data + "'");
      return 30;
    }

      // Create the event and inform the listeners
    DDECommandEvent e = new DDECommandEvent(this, topicName, commandList);
    // Works on a snapshot, so a listener may add or remove listeners during dispatch without
    // disturbing this loop.
    DDECommandListener[] listeners;
    synchronized( commandListeners )
    { listeners = commandListeners.toArray(new DDECommandListener[0]); }

    Message.print("DDEServer", "Informing " + listeners.length + " listeners");
    for( int i=0; i<listeners.length; i++ )
    {
      // A failing listener is logged and the rest are still informed. execCmd results are ignored,
      // and the answer stays 10.
      try
      { listeners[i].execCmd(e); }
      catch( Exception ex )
      {
        Message.printError("DDEServer", ex, "Error while informing listener for command '" + data + "' for topic '" + topicName + "'" );
      }
    }

    Message.print("DDEServer", "Successfully processed command '" + data + "' for topic '" + topicName + "'");
    return 10;
  }
  
  /**
   * Called from DLL after receiving a 'poke' request from a client.
   * The method returns 10 once all listeners were informed, and 30 if the
   * topic or the item is unknown.
   *
   * @param   topicName         The name of the DDE topic.
   * @param   item              A string containing the item name.
   * @param   value             A string containing the item value.
   */
  @Override
  protected final int notifyPokeListener( String topicName, String item, String value )
  {
    Message.print("DDEServer", "Received poke of value '" + value + "' for item '" + item + "' in topic '" + topicName + "'");
    DDETopic topic;

      // Get the topic referred by the topicName.
      // If not found, indicate so.
    if( (topic = topicList.getTopic(topicName)) == null )
    {
      Message.printError("DDEServer", "Topic '" + topicName + "' not found");
      return 30;
    }

      // Get the item
      // If not found, indicate so.
    DDEItem itemObj;
    // Poke only works for items that already exist in the topic. Unknown items are not created.
    if( (itemObj = topic.getItem(item)) == null )
    {
      Message.printError("DDEServer", "Item '" + item + "' not found");
      return 30;
    }

      // Create the event with the poked value and inform the listeners
    DDEPokeEvent e = new DDEPokeEvent( this, topicName, new DDEItem(item, value));
    // Same snapshot approach as for command listeners.
    DDEPokeListener[] listeners;
    synchronized( pokeListeners )
    { listeners = pokeListeners.toArray(new DDEPokeListener[0]); }

    Message.print("DDEServer", "Informing " + listeners.length + " listeners");
    for( int i=0; i<listeners.length; i++ )
    {
      try
      { listeners[i].pokeItem(e); }
      catch( Exception e2 )
      {
        Message.printError( "DDEServer", e2, "Error while informing listener for poke on item '" + item +
            "' with value '" + value + "' in topic '" + topicName + "'" );
      }
    }

    Message.print("DDEServer", "Successfully processed poke of value '" + value +
        "' for item '" + item + "' in topic '" + topicName + "'" );
    return 10;
  }
  


}
