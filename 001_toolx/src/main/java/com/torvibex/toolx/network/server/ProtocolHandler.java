package com.torvibex.toolx.network.server;

/**
Base interface for protocol handlers, that provide the processing logic for incoming transaction
requests.
*/
public interface ProtocolHandler
{
	/**
	Process the incoming transaction.
	@param portServerContext context of the connection the transaction arrived on.
	@param info Information about the incoming transaction.
	*/
	public void process(
		ProtocolHandlerContext portServerContext,
		TransactionInfo info );
}
