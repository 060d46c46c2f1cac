/*
 * JNA mapping of the Windows PROCESS_INFORMATION record; the FieldOrder annotation fixes the
 * native layout, so fields must keep this order.
 */
package com.torvibex.toolx.platform.windows;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * The Windows PROCESS_INFORMATION structure.
 */
@Structure.FieldOrder({"hProcess", "hThread", "dwProcessId", "dwThreadId"})
public class StructProcessInformation extends Structure
{
    public Pointer hProcess;
    public Pointer hThread;
    public int dwProcessId;
    public int dwThreadId;
}
