/*
 * Starts a Windows process from a command line through CreateProcessW in kernel32, loaded with
 * JNA. The startup structure is written to native memory before the call, and the process
 * information is read back only when the call succeeds.
 */
package com.torvibex.toolx.platform.windows;

import com.torvibex.tool.message.Message;
import com.sun.jna.Native;

/**
 * Create a process.
 */
public final class CreateProcess
{
    /*
     * Private constructor for utility classes.
     */
    private CreateProcess()
    {
        
    }

    /**
     * Create a process with the supplied command.
     * 
     * @param command Command.
     * @throws Exception If something goes wrong.
     */
    public static void createProcess(String command)
        throws Exception
    {
        // Load library
        Message.print(CreateProcess.class.getSimpleName(), "Loading 'kernel32' library");
        LibWinKernel32 kernel32 = Native.loadLibrary("kernel32", LibWinKernel32.class);
        Message.print(CreateProcess.class.getSimpleName(), "Loaded 'kernel32' library");
        
        // Create the process
        StructStartupInfo startupInfo = new StructStartupInfo();
        StructProcessInformation processInformation = new StructProcessInformation();
        startupInfo.cb = startupInfo.size();
        // Pointers, not structures, are passed to the call, so write() must first copy the Java
        // fields, including cb, to native memory.
        startupInfo.write();
        Message.print(CreateProcess.class.getSimpleName(), "Calling the 'CreateProcess' method");
        // A null application name makes Windows take the program from the command line itself.
        boolean success = kernel32.CreateProcessW(null, 
            Native.toCharArray(command.toString()), 
            null, 
            null, 
            false, 
            0, 
            null, 
            null, 
            startupInfo.getPointer(), 
            processInformation.getPointer());
        if (success)
        {
            // Copies the native result into the Java fields so that dwProcessId holds the new
            // process id.
            processInformation.read();
            Message.print(CreateProcess.class.getSimpleName(), "Create process with id " + processInformation.dwProcessId);
        }
        else Message.print(CreateProcess.class.getSimpleName(), "Failed to create the process, last error is " + kernel32.GetLastError());
    }
}
