/*
 * Fetches the headers of a single tile over a URLConnection, using the first argument as the URL
 * or else the built-in WMTS GetTile request, then prints the resolved URL and the reported content
 * type.
 */
package com.torvibex.toolx.image.ext.otm;

import java.net.URL;
import java.net.URLConnection;

public final class DoTest
{
	//==================================================================
	// Main methods
	//==================================================================

	static public void main(String[] args)
		throws Exception
	{
		// The tile URL is the first argument, else the default WMTS tile below.
		URL url = new URL(args.length > 0 ? args[0] : "http://mapy.geoportal.gov.pl/wss/service/WMTS/guest/wmts/ORTO?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=ORTOFOTOMAPA&STYLE=default&TILEMATRIXSET=EPSG:2180&TILEMATRIX=EPSG:2180:0&TILEROW=0&TILECOL=0&FORMAT=image%2Fjpeg");
		URLConnection conn = url.openConnection();
		// Request headers must be set before connect(); URLConnection rejects header changes once
		// it is connected.
		conn.setRequestProperty("User-Agent", "TileClient/11.1.0");

		String urlString = conn.getURL().toExternalForm();
		System.out.println("Fetching '" + urlString + "'");
		conn.connect();

		String contentType = conn.getContentType();
		System.out.println("contentType = '" + contentType + "'");
	}
}
