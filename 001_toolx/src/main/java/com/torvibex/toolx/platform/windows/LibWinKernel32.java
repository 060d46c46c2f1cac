package com.torvibex.toolx.platform.windows;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.WString;

/**
 * JNA binding of the kernel32 functions that CreateProcess calls.
 */
public interface LibWinKernel32 extends Library
{
    /**
     * CreateProcessW: application name, writable command line, process and thread security
     * attributes, inherit handles, creation flags, environment, current directory, STARTUPINFOW,
     * PROCESS_INFORMATION.
     */
    boolean CreateProcessW(WString applicationName, char[] commandLine, Pointer processAttributes,
        Pointer threadAttributes, boolean inheritHandles, int creationFlags, Pointer environment,
        WString currentDirectory, Pointer startupInfo, Pointer processInformation);

    /**
     * GetLastError: the calling thread's last error code.
     */
    int GetLastError();
}
