/**
 * Declares the module for this library: the platform and third-party modules it depends on, the
 * resource-loader service it provides, and the packages other modules may use.
 */
module core.toolx {
	requires java.desktop;
	requires java.sql;
	// A static requirement is needed at compile time but optional at run time, so the module still
	// resolves when JNA is absent, and code that reaches JNA classes must allow for that.
	requires static com.sun.jna;
	requires core.tool;
	// jxl and Apache POI are spreadsheet libraries; POI's ooxml module handles the XML-based
	// workbook format.
	requires jxl;
	requires org.apache.poi.poi;
	requires org.apache.poi.ooxml;
	// sshj is an SSH client library.
	requires com.hierynomus.sshj;
	// Registers ModuleResources as an implementation of the ResourceLoader service, so
	// ServiceLoader lookups for that interface find this module's resources.
	provides com.torvibex.tool.resource.ResourceLoader with module_core_toolx.ModuleResources;
	// Only the packages listed here can be read by other modules; any other package of this module
	// stays internal. None is opened, so reflective access to non-public members from outside is
	// denied.
	exports com.torvibex.toolx.datatable;
	exports com.torvibex.toolx.datatable.ascii;
	exports com.torvibex.toolx.datatable.dbf;
	exports com.torvibex.toolx.datatable.sql;
	exports com.torvibex.toolx.datatable.xls;
	exports com.torvibex.toolx.datatable.xlsx;
	exports com.torvibex.toolx.dbf;
	exports com.torvibex.toolx.dde;
	exports  com.eurotronics.components.dde;
	exports com.torvibex.toolx.file7;
	exports com.torvibex.toolx.htmltemplate;
	exports com.torvibex.toolx.image.ext.bmp;
	exports com.torvibex.toolx.image.ext.ecw;
	exports com.torvibex.toolx.image.ext.erdas;
	exports com.torvibex.toolx.image.ext.ermapper;
	exports com.torvibex.toolx.image.ext.esri;
	exports com.torvibex.toolx.image.ext.esri.adf;
	exports com.torvibex.toolx.image.ext.idrisi;
	exports com.torvibex.toolx.image.ext.imageio;
	exports com.torvibex.toolx.image.ext.intergraph;
	exports com.torvibex.toolx.image.ext.mrsid;
	exports com.torvibex.toolx.image.ext.ngs;
	exports com.torvibex.toolx.image.ext.oif;
	exports com.torvibex.toolx.image.ext.oif.compression;
	exports com.torvibex.toolx.image.ext.oif.model;
	exports com.torvibex.toolx.image.ext.oif.tile;
	exports com.torvibex.toolx.image.ext.oif.util;
	exports com.torvibex.toolx.image.ext.omi;
	exports com.torvibex.toolx.image.ext.otm;
	exports com.torvibex.toolx.image.ext.pgf;
	exports com.torvibex.toolx.image.ext.standard;
	exports com.torvibex.toolx.image.ext.tiff;
	exports com.torvibex.toolx.image.ext.tiff.coder;
	exports com.torvibex.toolx.math;
	exports com.torvibex.toolx.math.problem;
	exports com.torvibex.toolx.math.statistics;
	exports com.torvibex.toolx.netutil;
	exports com.torvibex.toolx.network.client;
	exports com.torvibex.toolx.network.container;
	exports com.torvibex.toolx.network.interfaces.dox.client;
	exports com.torvibex.toolx.network.interfaces.dox.legacy;
	exports com.torvibex.toolx.network.interfaces.dox.server;
	exports com.torvibex.toolx.network.interfaces.http.server;
	exports com.torvibex.toolx.network.interfaces.http.server.websocket;
	exports com.torvibex.toolx.network.interfaces.local.client;
	exports com.torvibex.toolx.network.interfaces.speedtest.client;
	exports com.torvibex.toolx.network.interfaces.speedtest.server;
	exports com.torvibex.toolx.network.interfaces.xml.server;
	exports com.torvibex.toolx.network.monitor;
	exports com.torvibex.toolx.network.server;
	exports com.torvibex.toolx.network.server.server1;
	exports com.torvibex.toolx.network.server.server2;
	exports com.torvibex.toolx.nmea;
	exports com.torvibex.toolx.nmea.gps;
	exports com.torvibex.toolx.platform.windows;
	exports com.torvibex.toolx.ssh;
	// Exporting the provider's package as well lets other modules name ModuleResources directly,
	// not only reach it through the service lookup.
	exports module_core_toolx;
}
