package com.torvibex.toolx.network.container;

import com.torvibex.tool.Classes;
import com.torvibex.tool.Platform;
import com.torvibex.tool.Times;
import com.torvibex.tool.Versions;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.identifier.Identifier;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.tool.network.I_ServiceListener;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.ServiceDeclaration;
import com.torvibex.tool.resources.ResourceManager;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.test.TestResult;
import com.torvibex.tool.test.Testable;
import com.torvibex.tool.timer.SystemTimer;
import com.torvibex.tool.timer.Timer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This class is used to hold and manage any number of network service objects.
 **/
public final class ServiceContainer implements I_ServiceContainer, Timer.Listener {
    /**
     * Created empty on the first call to getGlobalServiceContainer; main loads its services into it.
     */
    private static volatile ServiceContainer globalContainer=null;
    /**
     * Guarded by synchronizing on the list itself. Readers work on a copy from snapshotHolders.
     */
    private ArrayList<ServiceHolder> holders = new ArrayList<ServiceHolder>();
    /**
     * Guarded by synchronizing on the list itself. Notifications iterate over an array copy, so a
     * listener may add or remove listeners from the same thread while being notified.
     */
    private ArrayList<I_ServiceListener> listeners = new ArrayList<I_ServiceListener>();

/**
 * This main program will set the container up.
 * <P> The following runtime options are available: <BR>
 * <dl>
 * <dt>-SERVICEDIR <i>path</i> </dt><dd> Define the path where information about service objects is stored. </dd>
 * </dl>
 * @param args the command line arguments
 */
    public static void main(String[] args)  {
		try {
			Arguments arguments = new Arguments(args);
			Start.setServer(true);
			Start.init(arguments);
			// The default still holds the <SYSTEMPATH> meta mapping. resolveServiceDirectory
			// expands it through Settings.replaceMetaMappings.
			String value = arguments.getValue("SERVICEDIR","<SYSTEMPATH>/services");
			getGlobalServiceContainer().loadServices(value);
			// Registered only after loading succeeds. Each event of this timer prints all
			// stack traces.
			SystemTimer.getTimer5().addListener(globalContainer);
		} catch(Exception e) {
			Message.printError("ServiceContainer",e,
				"Error while starting the service container");
			Start.exit(1);
		}
    }
/**
 * Return the global container if it has been created already and null otherwise 
 *
 * @return The service container
 */

    public static ServiceContainer peekGlobalServiceContainer() {
	return globalContainer;
    }
/**
 * Return the global service container. 
 *
 * @return The service container
 */
    public static synchronized ServiceContainer getGlobalServiceContainer() {
	// Lazily creates a container with no services on the first call.
	if (globalContainer == null) globalContainer=new ServiceContainer();
	return globalContainer;
    }
/** Create a service container, but do not load any services. */
    public ServiceContainer() {
    }
/**
 * Create a service container and load the services found in a service directory.
 *
 * @param fileName a <code>String</code>
 * @exception Exception if an error occurs while reading the service configuration
 */
    public ServiceContainer(String fileName) throws Exception {
        this();
	initServices(fileName);
    }
/**
 * Parse an individual service declaration.
 *
 * @param declaration a <code>DataKey</code>
 * @param dir a <code>File</code>
 * @return a <code>ServiceDeclaration</code> if the key could be parsed successfully, null otherwise
 */
    private static ServiceDeclaration parseDeclaration(DataKey declaration,File dir) throws Exception {
		// SHARENAME is accepted when NAME is absent. A declaration missing a name or class name is
		// logged and skipped, and the rest of the file is still used.
		DataKey key = declaration.getChild("NAME");
		if (key == null) key = declaration.getChild("SHARENAME");
		if (key== null || key.getValue().length()==0) {
        	Message.print("ServiceContainer","Service has no 'NAME' property");
			return null;
		}
		DataKey cls = declaration.getChild("CLASSNAME");
		if (cls==null || cls.getValue().length()==0) {
        	Message.print("ServiceContainer","Service '"+key.getValue()+
				"' has no 'CLASSNAME' property");
			return null;
		}
		DataKey parameters = declaration.getChild("PARAMETERS");
		// A missing PARAMETERS key gives a zero-length parameter array.
		if (parameters==null) parameters = new DataKey("PARAMETERS","");
		String[] parameterStrings = new String[parameters.getChildCount()];
		for(int j=0;j<parameterStrings.length;j++) {
			parameterStrings[j] = parameters.getChildAt(j).getValue();
		}
		DataKey configuration = declaration.getChild("CONFIGURATION");
		// Without a CONFIGURATION key, the PARAMETERS key doubles as the configuration.
		if (configuration == null) configuration = parameters;
	    return new ServiceDeclaration(key.getValue(),cls.getValue(),parameterStrings,configuration,dir);
    }
/**
 * Extract the service declarations from service configuration file.
 *
 * @param config a <code>DataKey</code>
 * @param dir a <code>File</code> pointing to the configuration directory
 * @return an array of <code>ServiceDecaration</code>
 * @exception Exception if an error occurs
 */
    private static ServiceDeclaration[] parseDeclarations(DataKey config,File dir) throws Exception {
	DataKey serviceList = config.getChild("SERVICES");
	// AGENTSTART is accepted when SERVICES is absent. If neither exists, the whole file is
	// rejected.
	if (serviceList==null) serviceList=config.getChild("AGENTSTART");
	if (serviceList==null) {
	    throw new RuntimeException("ServiceContainer : Key 'SERVICES' not found in service configuration");
	}
	ArrayList<ServiceDeclaration> list = new ArrayList<ServiceDeclaration>();
	for(int i=0;i<serviceList.getChildCount();i++) {
	    DataKey declaration = serviceList.getChildAt(i);
	    ServiceDeclaration sd = parseDeclaration(declaration,dir);
	    if (sd!=null) list.add(sd);
	}
	ServiceDeclaration[] declarations = list.toArray(new ServiceDeclaration[0]);
	return declarations;
    }
/**
 * Try to parse a service declaration and place it in a list of other service declarations.
 *
 * @param fileName a <code>String</code>
 * @param list an <code>ArrayList</code>
 * @exception Exception if an error occurs while reading the file
 */
    private static void appendConfigDeclarations(String fileName,ArrayList<ServiceDeclaration> list) throws Exception {
		// Only names ending in ".ini", in any letter case, are read. Any other name adds nothing
		// and raises no error.
		if (!fileName.toLowerCase().endsWith(".ini")) return;
		File dir = new File(fileName);
		Message.print("ServiceContainer","Loading service config '"+fileName+"'");
		DataKey[] keys = DataKeyStore.getReadInstance(fileName).readFromFile(fileName,fileName);
		// The top-level keys are wrapped under a synthetic root so parseDeclarations can look up
		// SERVICES as a child.
		DataKey config = new DataKey("_ROOT_","");
		config.addChildren(keys);
		// Declarations receive the directory that holds the config file. When called from
		// scanServiceDirectory, that is the service's own subdirectory.
		ServiceDeclaration[] declarations = parseDeclarations(config,dir.getParentFile());
		for(int i=0;i<declarations.length;i++) {
	    	list.add(declarations[i]);
		}
    }

/**
 * Read all the service declarations that can be found in a config file.
 *
 * @param serviceFile a service configuration file
 * @return an array of ServiceDeclarations that were successfully parsed
 * @exception Exception if an error occurs while reading the declarations
 */
    public static ServiceDeclaration[] readDeclarations(String serviceFile) throws Exception {
    	ArrayList<ServiceDeclaration> list = new ArrayList<ServiceDeclaration>();
	    appendConfigDeclarations(serviceFile,list);
	    return list.toArray(new ServiceDeclaration[0]);
    }
/**
 * Scan a services directory and load all service declarations into the list. This function assumes the following 
 * structure in the services directory: The services directory contains a list of subdirectories. Each subdirectory 
 * is a service that is associated with a file called <i>service.ini</i>.
 *
 *
 * @param serviceDirectory an absolute pathname to the service directory
 * @return an array of ServiceDeclarations that were successfully parsed
 * @exception Exception if an error occurs while scanning the directory
 */
    private static ServiceDeclaration[] scanServiceDirectory(String serviceDirectory) throws Exception {
		ArrayList<ServiceDeclaration> list = new ArrayList<ServiceDeclaration>();
		String[] files;
		Message.print("ServiceContainer","Scanning service directory '"+serviceDirectory+"'");
		files = new File(serviceDirectory).list();
		// File.list returns null when the path is not a readable directory. This is treated as a
		// directory with no services.
		if(files == null) files = new String[0];
		// Subdirectories are read in name order, so the declaration order is repeatable.
		Arrays.sort(files);
		for(int i=0;i<files.length;i++) {
		    // A failure in one subdirectory is logged, and scanning continues with the next.
		    try {
				File dir = new File(serviceDirectory,files[i]);
				if (dir.isDirectory()) {
					File cfg = new File(dir,"service.ini");
			    	if (cfg.exists()) {
				    	appendConfigDeclarations(cfg.getPath(),list);
					}
				}
			} catch(Exception e) {
				Message.printError("ServiceContainer",e,
					"Error while reading service configuration file");
			}
		}
		ServiceDeclaration[] declarations = list.toArray(new ServiceDeclaration[0]);
		return declarations;
    }
/**
 * Find all services declarations in the service directory.
 *
 * @param serviceDirectory The name of the service directory
 */
    private static ServiceDeclaration[] resolveServiceDirectory(String serviceDirectory) throws Exception {
		ServiceDeclaration[] declarations = new ServiceDeclaration[0];        
		// A null directory yields no declarations.
		if (serviceDirectory==null) return declarations;
		declarations = scanServiceDirectory(Settings.replaceMetaMappings(serviceDirectory));
		return declarations;
    }
/**
 * Load services from a service directory
 *
 * @param serviceDirectory path where the services are located
 */
	private void initServices(String serviceDirectory) throws Exception {
		ServiceDeclaration[] declarations = resolveServiceDirectory(serviceDirectory);
		ArrayList<ServiceHolder> servicesToLoad = new ArrayList<ServiceHolder>();		
		Message.print("ServiceContainer","Checking services");
		for(int i=0;i<declarations.length;i++) {
	    	try {
				// The lookup and the add happen under one lock, so concurrent initServices calls
				// cannot both create a service with the same name. Names are compared
				// case-insensitively by find.
				synchronized(holders) {
		    		ServiceDeclaration decl = declarations[i];
		    		I_ServiceProvider oldInstance = find(decl.getName());
		    		if (oldInstance==null) {
		        		Message.print("ServiceContainer","Creating service '"+decl.getName()+"'");
		        		// The holder is added before its load runs. The service is therefore
		        		// visible through find and list during loading, and it stays there even if
		        		// its load fails.
		        		I_ServiceProvider instance = (I_ServiceProvider)Class.forName(Classes.checkClassName(decl.getClassName())).newInstance();
		        		ServiceHolder h = new ServiceHolder(decl,instance);
		        		holders.add(h);			
		        		servicesToLoad.add(h);
		    		} else {
		        		Message.print("ServiceContainer","Existing service '"+decl.getName()+"'");
		    		}
				}
	    	} catch(Exception e) {
		    	Message.printError("ServiceContainer",e,
					"Error while creating service '"+declarations[i].getName()+"'");
	    	}
		}
		// Load order follows the case-sensitive order of service names, not directory order. For
		// example, "Zeta" loads before "alpha" because uppercase letters sort first.
		Collections.sort(servicesToLoad,new Comparator<ServiceHolder>() {
		    @Override
		    public int compare(ServiceHolder h1,ServiceHolder h2) {
			return h1.getDeclaration().getName().compareTo(h2.getDeclaration().getName());
		    }
		});
		
		Message.print("ServiceContainer","The service load sequence is:");
		for(ServiceHolder holder : servicesToLoad) {
		    Message.print("ServiceContainer","Service '"+holder.getDeclaration().getName()+"'");
		}
		Message.print("ServiceContainer","Loading "+servicesToLoad.size()+" new services");
		for(ServiceHolder holder : servicesToLoad) {
	    	try {
				Message.print("ServiceContainer","Loading service '"+holder.getDeclaration().getName()+"'");
				// A failing load is logged and does not stop the remaining loads. Listeners hear
				// only about services whose load returned normally.
				holder.getProvider().load(this,holder.getDeclaration());
				synchronized(listeners) {
		    		for(I_ServiceListener listener : listeners.toArray(new I_ServiceListener[0])) {
		        		listener.loadedService(this,holder.getProvider());
				    }
				}
	    	} catch(Exception e) {
		    	Message.printError("ServiceContainer",e,
					"Error while loading service '"+holder.getDeclaration().getName()+"'");
	    	}
		}
		Message.print("ServiceContainer","Finished loading services");
    }
/**
 * Load a set of services into this container
 *
 * @param fileList a directory containing service subdirectories
 */
    public final void loadServices(String fileList) throws Exception {
	// A null argument does nothing.
	if (fileList==null) return;
	initServices(fileList);
    }
/**
 * Load the service objects for this service container. This method is the same as 
 * loadServices("&lt;SYSTEMPATH&gt;/services") .
 * 
 */
    public final void loadDefaultServices() throws Exception {
        loadServices("<SYSTEMPATH>/services");
    }
/** Create a snapshot of the service list. 
 * @return a snapshot of the service list
 */
    private ServiceHolder[] snapshotHolders() {
	synchronized(holders) {
	    // A copy is returned so callers can iterate without holding the lock.
	    return holders.toArray(new ServiceHolder[0]);
	}
    }
/**
 * Return the service provider with the specified name.
 *
 * @param address the name of the requested service
 * @return the requested service provider, or null if not found
 */
    @Override
    public final I_ServiceProvider find(String address) {
		for(ServiceHolder holder : snapshotHolders()) {
	    	String name = holder.getDeclaration().getName();
	    	// The first match in insertion order wins.
	    	if (name!=null && name.equalsIgnoreCase(address)) return holder.getProvider();
		}
		return null;
    }
/** 
 * Return a service declaration for a service provider, or null if not found.
 *
 * @param provider a service provider
 * @return a service declaration
 */
    public final ServiceDeclaration getDeclaration(I_ServiceProvider provider) {
		for(ServiceHolder holder : snapshotHolders()) {
		    // Providers are matched by identity, not equals.
		    if (holder.getProvider()==provider) {
		        return holder.getDeclaration();
		    }
		}
		return null;
    }
/**
 * Return a list of all service providers loaded.
 *
 * @return an array containing all currently loaded service providers
 */
    public final I_ServiceProvider[] list() {
        ServiceHolder[] snapshot = snapshotHolders();
        I_ServiceProvider[] list = new I_ServiceProvider[snapshot.length];
        for(int i=0;i<list.length;i++) {
            list[i] = snapshot[i].getProvider();
        }
        return list;
    }
/**
 * Load the service with the specified declaration.
 *
 * @param declaration a ServiceDeclaration
 * @exception Exception if the service could not be loaded successfully
 */
    @Override
    public final void load(ServiceDeclaration declaration) throws Exception {
	// Unlike initServices, the provider is registered only after its load returns normally. No
	// name check is made here, and find returns the earliest holder with a matching name.
	I_ServiceProvider provider = (I_ServiceProvider)Class.forName(Classes.checkClassName(declaration.getClassName())).newInstance();
        provider.load(this,declaration);
        synchronized(holders) {
            holders.add(new ServiceHolder(declaration,provider));
        }
        synchronized(listeners) {
	    for(I_ServiceListener listener : listeners.toArray(new I_ServiceListener[0])) {
		listener.loadedService(this,provider);
	    }
        }
    }
/** 
 * Unload a previously loaded ServiceProvider. 
 *
 * @param provider The ServiceProvider to be unloaded
 * @exception Exception if an error occurs while unloading the service
 */
    public final void unload(I_ServiceProvider provider) throws Exception {
	// Only the first holder with this exact provider instance is removed. Listeners are notified
	// and unload is called even if the provider was not in the list.
	synchronized(holders) {
	    for(int i=0;i<holders.size();i++) {
		if (holders.get(i).getProvider()==provider) {
		    holders.remove(i);
		    break;
		}
	    }
	}
        synchronized(listeners) {
	    for(I_ServiceListener listener : listeners.toArray(new I_ServiceListener[0])) {
		listener.unloadedService(this,provider);
	    }
        }
	// Runs after listeners have been notified, so listeners still see a provider that has not yet
	// been unloaded.
	provider.unload();
    }
/**
 * Add a ServiceListener to this container.
 *
 * @param listener a <code>I_ServiceListener</code>
 */
    public final void addListener(I_ServiceListener listener) {
        synchronized(listeners) {
            listeners.add(listener);
        }
    }
/**
 * Remove a previously added ServiceListener from this container.
 *
 * @param listener a <code>I_ServiceListener</code>
 */
    public final void removeListener(I_ServiceListener listener) {
        synchronized(listeners) {
            listeners.remove(listener);
        }
    }
/**
 * Run a test on this object.
 *
 * @param parent a <code>String</code>
 * @param testName a <code>String</code>
 * @param results a <code>List</code>
 * @exception Exception if an error occurs
 */
	@Override
	public final void runTests(String parent,String testName,List<TestResult> results) throws Exception {
		Message.print("ServiceContainer","Testing the service container");
		String name = parent+"ServiceContainer";
		String category = name+".System";
		// Each entry is reported when testName equals "<parent>ServiceContainer.System.<entry>"
		// exactly, or is "*".
		if (testName.equals(category+".StartTime") || testName.equals("*")) {
			String value = ""+Times.DATETIME_FORMAT.format(Start.getStartTime());
			results.add(new TestResult(category,"StartTime",value,null));
		}
		if (testName.equals(category+".OperatingSystem") || testName.equals("*")) {
			String value = System.getProperty("os.name")+" - "+
				System.getProperty("os.version")+" ("+System.getProperty("os.arch")+")";
			results.add(new TestResult(category,"OperatingSystem",value,null));
		}
		if (testName.equals(category+".Platform") || testName.equals("*")) {
			String value = Platform.getPlatformName();
			results.add(new TestResult(category,"Platform",value,null));
		}
		if (testName.equals(category+".JavaRuntimeVersion") || testName.equals("*")) {
			String value = System.getProperty("java.runtime.version");
			results.add(new TestResult(category,"JavaRuntimeVersion",value,null));
		}
		if (testName.equals(category+".JavaHome") || testName.equals("*")) {
			String value = System.getProperty("java.home");
			results.add(new TestResult(category,"JavaHome",value,null));
		}
		if (testName.equals(category+".JavaDataModel") || testName.equals("*")) {
			String value = System.getProperty("sun.arch.data.model")+" bit";
			results.add(new TestResult(category,"JavaDataModel",value,null));
		}
		if (testName.equals(category+".JavaInstance") || testName.equals("*")) {
			String value = ""+Identifier.getRuntimeIdentifier();
			results.add(new TestResult(category,"JavaInstance",value,null));
		}
		if (testName.equals(category+".AvailableProcessors") || testName.equals("*")) {
			String value = ""+Runtime.getRuntime().availableProcessors();
			results.add(new TestResult(category,"AvailableProcessors",value,null));
		}
		if (testName.equals(category+".SystemPath") || testName.equals("*")) {
			String value = Settings.getMetaMapping("<SYSTEMPATH>");
			results.add(new TestResult(category,"SystemPath",value,null));
		}
		if (testName.equals(category+".LibPath") || testName.equals("*")) {
			String value = Settings.getMetaMapping("<LIBPATH>");
			results.add(new TestResult(category,"LibPath",value,null));
		}
		if (testName.equals(category+".HostName") || testName.equals("*")) {
			String value = Settings.getMetaMapping("<HOSTNAME>");
			results.add(new TestResult(category,"HostName",value,null));
		}
		if (testName.equals(category+".HostIP") || testName.equals("*")) {
			String value = Settings.getMetaMapping("<HOSTIP>");
			results.add(new TestResult(category,"HostIP",value,null));
		}
		if (testName.equals(category+".UsedMemory") || testName.equals("*")) {
			// Dividing by 1024 twice gives whole megabytes, truncated. For example, 1,610,612,736
			// bytes gives "1536 MB". The entries ending in "2" report raw bytes.
			String value = ((Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())/1024/1024)+" MB";
			results.add(new TestResult(category,"UsedMemory",value,null));
		}
		if (testName.equals(category+".UsedMemory2") || testName.equals("*")) {
			String value = ""+(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory());
			results.add(new TestResult(category,"UsedMemory2",value,null));
		}
		if (testName.equals(category+".FreeMemory") || testName.equals("*")) {
			String value = (Runtime.getRuntime().freeMemory()/1024/1024)+" MB";
			results.add(new TestResult(category,"FreeMemory",value,null));
		}
		if (testName.equals(category+".FreeMemory2") || testName.equals("*")) {
		    String value = ""+(Runtime.getRuntime().freeMemory());
			results.add(new TestResult(category,"FreeMemory2",value,null));
		}
		if (testName.equals(category+".TotalMemory") || testName.equals("*")) {
			String value = (Runtime.getRuntime().totalMemory()/1024/1024)+" MB";
			results.add(new TestResult(category,"TotalMemory",value,null));
		}
		if (testName.equals(category+".TotalMemory2") || testName.equals("*")) {
		    String value =""+Runtime.getRuntime().totalMemory();
			results.add(new TestResult(category,"TotalMemory2",value,null));
		}
		if (testName.equals(category+".MaxMemory") || testName.equals("*")) {
			String value = (Runtime.getRuntime().maxMemory()/1024/1024)+" MB";
			results.add(new TestResult(category,"MaxMemory",value,null));
		}
		if (testName.equals(category+".MaxMemory2") || testName.equals("*")) {
		    	String value = ""+Runtime.getRuntime().maxMemory();
			results.add(new TestResult(category,"MaxMemory2",value,null));
		}
		if (testName.equals(category+".SoftwareVersion") || testName.equals("*")) {
			String value = Versions.CURRENT_VERSION;
			results.add(new TestResult(category,"SoftwareVersion",value,null));
		}
		if (testName.equals(category+".SoftwareVersionDate") || testName.equals("*")) {
			String value = Versions.CURRENT_VERSION_DATE;
			results.add(new TestResult(category,"SoftwareVersionDate",value,null));
		}
		if (testName.equals(category+".SoftwareBuildDate") || testName.equals("*")) {
			String value = ResourceManager.getMostRecentBuildDate();
			// A null build date is reported as "unknown".
			if (value == null) value="unknown";
			results.add(new TestResult(category,"SoftwareBuildDate",value,null));
		}
		// File monitors are read from settings indices 0 to 9. An index missing either its label
		// or its path is skipped. The reported value is whether the path exists.
		for(int i=0;i<10;i++) {
			String monitorName = Settings.get("file.monitor."+i+".label");
			if (monitorName == null) continue;
			String monitorPath = Settings.get("file.monitor."+i+".path");
			if (monitorPath==null) continue;
			if (testName.equals(name+".FileMonitor."+monitorName) || testName.equals("*")) {
				String value = ""+new File(monitorPath).exists();
				results.add(new TestResult(name+".FileMonitor",monitorName,value,null));
			}
		}
        Message.print("ServiceContainer","Testing all services");
		// Tests run over a snapshot. A service whose tests throw is logged, and the other services
		// are still tested.
		for(ServiceHolder service : snapshotHolders()) {
			if (service.getProvider() instanceof Testable) {
	    		try {
					Message.print("ServiceContainer","Testing service ["+
				    	service.getProvider().getClass().getName()+"]");
					((Testable)service.getProvider()).runTests(name,testName,results);
	    		} catch(Exception e) {
					Message.printError("ServiceContainer",e,
			    		"Error while running tests on service ["+service.getProvider().getClass().getName()+"]");
	    		}
        	}
		}
		Message.print("ServiceContainer","Found "+results.size()+" test results");
	}
/**
 * Listen for a timer event.
 *
 * @param timer a <code>Timer</code>
 */
    @Override
    public final void timerEvent(Timer timer) {
		// Called by the timer this container was registered with in main.
		Message.print("ServiceContainer","Printing all stacktraces for the service container");
		Message.printAllStackTraces();
    }
}
