/*
 * Reads XML requests that may be separated by zero bytes from a transaction's input stream and
 * parses each one into a DOM document. Each document goes to a Processor, which writes the reply
 * to the output stream. process wraps the streams in counting wrappers, and in buffering wrappers
 * when TransactionInfo asks for them. It then loops through read, process, optional zero
 * terminator and flush until no document is read. readRequest reports through two MBoolean flags
 * whether the request ended with a zero byte and whether a parse failure looks like cut-short
 * input; in that case process flags the transaction as needing more input and returns early.
 */
package com.torvibex.toolx.network.interfaces.xml.server;

import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MBoolean;
import com.torvibex.tool.stream.BufferOutputStream;
import com.torvibex.tool.stream.CountedInputStream;
import com.torvibex.tool.stream.CountedOutputStream;
import com.torvibex.toolx.network.server.ProtocolHandler;
import com.torvibex.toolx.network.server.ProtocolHandlerContext;
import com.torvibex.toolx.network.server.TransactionInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Document;

public final class XMLProtocolHandler implements ProtocolHandler
	{
	/**
	 * Callback for each parsed request; any exception it throws ends the loop in process and marks
	 * the transaction failed.
	 */
	public interface Processor 
		{
		public void processXMLRequest(Document document, OutputStream stream)
				throws Exception;

		}
	
	/*##
	 * Creates the handler
	 */
	public XMLProtocolHandler(Processor processor, String logFile)
		{
		this.processor = processor;
        this.name = logFile;
		}
	
	private Processor processor;
	
	/*##
	 * The file to which to log in
	 */
        private String name;
	
	/**
	 * Collects bytes up to a zero byte (eol true) or end of stream (eol false); the zero itself is
	 * not kept. Returns null when nothing was read or when parsing fails, and null ends the loop
	 * in process.
	 */
	private static Document readRequest(TransactionInfo info, InputStream in, MBoolean eol, MBoolean needMore)
            throws Exception
		{
		BufferOutputStream ostr = new BufferOutputStream(1024);
		while (true)
			{
			int ch;
                        ch = in.read();
			if (ch < 0) { eol.set(false); break; }
			if (ch == 0) { eol.set(true); break; }
			ostr.write(ch);
			}
		// Reached when the stream ends, or a zero arrives, before any byte; no parse is attempted.
		if (ostr.getSize() == 0) return null;
		try
			{
			return XMLDocuments.readDocument(new ByteArrayInputStream(ostr.getBuffer(), 0, ostr.getSize()));
			}
		catch (Exception e)
			{
			if (!eol.get())
                            {
                                // If the request is not terminated by a zero, we may need more data
                                boolean eof = info.getInputBuffer() == null || ostr.getBuffer()[ostr.getSize() - 1] == '>';
                                // Size is at least one here, so the last byte exists. With an
                                // input buffer present and data such as "<req><a", the last byte
                                // is not '>', so the request counts as cut short and needMore is
                                // set; a zero-terminated request is never retried.
                                if (!eof) needMore.set(true);
                            }
			// The error is printed even when more input will be awaited.
			Message.printError("XMLProtocolHandler",e,"Error while parsing XML request '" + new String(ostr.getBuffer(), 0, ostr.getSize()) + "'");

			return null;
			}
		}
	
	public final void process(ProtocolHandlerContext serverContext, TransactionInfo info)
		{
		// Counting wrappers go on first, directly over the raw streams, so the counts include any
		// bytes a buffer added below reads ahead.
		CountedInputStream cist = new CountedInputStream(info.getInputStream());
		info.setInputStream(cist);
		CountedOutputStream cost = new CountedOutputStream(info.getOutputStream());
		info.setOutputStream(cost);
		
		try 
			{
			// Add buffered streams.
                        InputStream in = info.getInputStream();
                        if (TransactionInfo.needInputBuffer(in)) in = new BufferedInputStream(in);
                        info.setInputStream(in);
                    
			OutputStream out = info.getOutputStream();
                        if (TransactionInfo.needOutputBuffer(out)) out = new BufferedOutputStream(out);
			info.setOutputStream(out);

			while (true)
				{
                                // Fresh flags for each request, so one request's outcome does not
                                // leak into the next.
                                MBoolean eol = new MBoolean(false);
                                MBoolean needMore = new MBoolean(false);
				Document document = readRequest(info, in, eol, needMore);
                                if (needMore.get())
                                    {
                                    Message.print("XMLProtocolHandler","Waiting for more input");
                                    // This path returns before the byte counts at the end are
                                    // recorded.
                                    info.setNeedMoreInput(true);
                                    return;
                                    }
				// An empty read or an unrecoverable parse error ends the loop without marking the
				// transaction failed.
				if (document == null) break;
				
				processor.processXMLRequest(document, out);

                                // A zero is written after the reply only when the request was
                                // zero-terminated, so clients that use zero framing get framed
                                // replies.
                                if (eol.get()) out.write(0);
                                // Flushed after every reply so the client has it before the next
                                // read blocks.
                                out.flush();
				}
			}
		catch (Exception e)
			{
			info.setFailed(true);
			Message.printError("XMLProtocolHandler",e,"Error while processing XML request");
			}

		// Set the byte counts.
		
		info.setInByteCount(cist.getCount());
		info.setOutByteCount(cost.getCount());
		}

	}
