package com.torvibex.toolx.network.server;

import java.io.PrintStream;

/**
Base interface that contains data and functionality that is unique to the application
program.  This interface can be extended.
*/
public interface PortServerContext
{
	/**
	Print application-specific diagnostics.
	@param out PrintStream to write to.
	*/
	public void printDiagnostics(PrintStream out);
}
