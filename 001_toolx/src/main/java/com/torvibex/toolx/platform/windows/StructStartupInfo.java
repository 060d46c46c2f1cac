/*
 * JNA mapping of the Windows STARTUPINFOW record passed to CreateProcessW; the FieldOrder
 * annotation sets the native layout, so the list and the field types must match it exactly.
 */
package com.torvibex.toolx.platform.windows;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * The Windows STARTUPINFOW structure.
 */
@Structure.FieldOrder({"cb", "lpReserved", "lpDesktop", "lpTitle", "dwX", "dwY", "dwXSize", "dwYSize",
    "dwXCountChars", "dwYCountChars", "dwFillAttribute", "dwFlags", "wShowWindow", "cbReserved2",
    "lpReserved2", "hStdInput", "hStdOutput", "hStdError"})
public class StructStartupInfo extends Structure
{
    // Windows requires this to hold the structure's byte size before the call.
    public int cb;
    public Pointer lpReserved;
    public Pointer lpDesktop;
    public Pointer lpTitle;
    public int dwX;
    public int dwY;
    public int dwXSize;
    public int dwYSize;
    public int dwXCountChars;
    public int dwYCountChars;
    public int dwFillAttribute;
    public int dwFlags;
    // The WORD fields map to short so later offsets match.
    public short wShowWindow;
    public short cbReserved2;
    public Pointer lpReserved2;
    public Pointer hStdInput;
    public Pointer hStdOutput;
    public Pointer hStdError;
}
