/*
 * Serves an HTTP request for the resource named exactly "RunTestOperation". It runs the service
 * container's tests that match the TestMask query parameter and returns their results as an XML
 * document. The body is built fully in memory before any header is written, so Content-Length is
 * exact.
 */
package com.torvibex.toolx.network.interfaces.http.server;

import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.http.CORSUtil;
import com.torvibex.tool.http.HTTPMessage;
import com.torvibex.tool.http.HTTPVersion;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.query.ParameterDefinition;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.http.streams.ResponseHeaderWriter;
import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.tool.test.TestResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.w3c.dom.Document;

public final class RunTestOperation implements HTTPOperation {

	private static final ParameterDefinition testMaskParameter = new ParameterDefinition("TestMask", true,	"*");
	
	private I_ServiceContainer serviceContainer = null;
	
	
	public RunTestOperation(I_ServiceContainer serviceContainer) {
		
		this.serviceContainer = serviceContainer;
		
	}

	
	@Override
	public final String getName() {
		
		return "RunTestOperation";
		
	}
	
	
	/**
	 * Accepts only an exact, case-sensitive match between the resource name and getName(); a null
	 * name is refused.
	 */
	@Override
	public final boolean acceptsRequest(RequestHeaderReader requestHeader, HTTPQuery query, String resourceName) throws Exception {

		if (resourceName == null) {
			
			return false;
			
		}
		
		if ( (resourceName == null) || (resourceName.equals( getName() ) == false) ) {
			
			return false;
			
		}
		
		return true;
		
	}
	
	
	@Override
	public final void processRequest(RequestHeaderReader requestHeader, HTTPQuery query, String resourceName, InputStream inputStream, OutputStream outputStream) throws Exception {

		ArrayList<TestResult> results = new ArrayList<TestResult>();
		
		
		String testMask = query.getParameterValue(RunTestOperation.testMaskParameter).trim(); // it will be non-null because of default values
		
		// A blank mask runs no tests, so the response is the XML document built from an empty
		// result list.
		if ( testMask.length() > 0) {
			
			// "All" is taken as a synonym for the "*" wildcard.
			if ( testMask.equals("All") == true ) {
				
				testMask = "*";
				
			}

			
			this.serviceContainer.runTests("", testMask, results);
			
		}

		
		Document document = TestResult.createTestDocument(results);
		
		// The XML is serialized into a byte buffer first, so its length is known for the
		// Content-Length header.
		ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
		
		XMLDocuments.writeDocument(document, byteOutputStream, true);
		
		byte[] binaryData = byteOutputStream.toByteArray();
	
		
		String cfgServerName     = "Orbit";
		String cfgServerDate     = HTTPMessage.getHTTPDate();
		int    cfgContentLength  = binaryData.length;
		String cfgContentType    = "text/xml";
		String cfgCacheControl   = "no-store";
		
		
		// The status is 200 whatever the test outcomes, which travel only in the XML body.
		ResponseHeaderWriter headerWriter = new ResponseHeaderWriter( HTTPVersion.V1_1, 200);
		
		headerWriter.addHeaderLine("Server",         cfgServerName);
		headerWriter.addHeaderLine("Date",           cfgServerDate);
		headerWriter.addHeaderLine("Content-Length", ""+cfgContentLength);
		headerWriter.addHeaderLine("Content-Type",   cfgContentType);
		headerWriter.addHeaderLine("Cache-Control",  cfgCacheControl);
		headerWriter.addHeaderLine("Connection",     "keep-alive");
		
		CORSUtil.addDefaultHeaders(headerWriter);
		
		headerWriter.write(outputStream);
		
		
		// The body follows the headers on the same stream, which is neither flushed nor closed
		// here.
		outputStream.write(binaryData, 0, cfgContentLength);
		
	}

	
	
}
