/**
 * Declares the core.tool module: the platform modules its code depends on, the optional
 * native-access library, the resource loader service it looks up, and the packages other modules
 * may use. A package missing from the exports below stays internal to this module.
 */
module core.tool {
	// Needed for the Swing and AWT types used here, such as those in OrbitComponents.
	requires java.desktop;
	requires java.management;
	requires java.sql;
	requires java.xml;
	// Static requirement: JNA is needed to compile but optional at runtime (Classes.hasJNA tells
	// whether it is present).
	requires static com.sun.jna;
	// The modules' resource loaders (core.toolx provides module_core_toolx.ModuleResources); they
	// also list the extensions that Start.init registers.
	uses com.torvibex.tool.resource.ResourceLoader;
	// Only these packages are visible to other modules, so a new package must be listed here
	// before another module can use it; the toolx readers, for example, import the image, itemio
	// and mutable packages listed below.
	exports com.torvibex.tool;
	exports com.torvibex.tool.argument;
	exports com.torvibex.tool.bitsource;
	exports com.torvibex.tool.buffer;
	exports com.torvibex.tool.connection;
	exports com.torvibex.tool.counter;
	exports com.torvibex.tool.datakey;
	exports com.torvibex.tool.dataobject;
	exports com.torvibex.tool.dataobject.binary;
	exports com.torvibex.tool.dataobject.datakey;
	exports com.torvibex.tool.dataobject.standard;
	exports com.torvibex.tool.dialog;
	exports com.torvibex.tool.exit;
	exports com.torvibex.tool.extension;
	exports com.torvibex.tool.file;
	exports com.torvibex.tool.generic;
	exports com.torvibex.tool.http;
	exports com.torvibex.tool.http.query;
	exports com.torvibex.tool.http.streams;
	exports com.torvibex.tool.identifier;
	exports com.torvibex.tool.image;
	exports com.torvibex.tool.image.images;
	exports com.torvibex.tool.image.raster;
	exports com.torvibex.tool.image.sample;
	exports com.torvibex.tool.image.tile;
	exports com.torvibex.tool.image.util;
	exports com.torvibex.tool.io;
	exports com.torvibex.tool.itemio;
	exports com.torvibex.tool.layout;
	exports com.torvibex.tool.library;
	exports com.torvibex.tool.license;
	exports com.torvibex.tool.mapcompression;
	exports com.torvibex.tool.memory;
	exports com.torvibex.tool.message;
	exports com.torvibex.tool.mutable;
	exports com.torvibex.tool.network;
	exports com.torvibex.tool.pattern;
	exports com.torvibex.tool.progress;
	exports com.torvibex.tool.promise;
	exports com.torvibex.tool.resource;
	exports com.torvibex.tool.resource.ext;
	exports com.torvibex.tool.resources;
	exports com.torvibex.tool.setting;
	exports com.torvibex.tool.start;
	exports com.torvibex.tool.status;
	exports com.torvibex.tool.stream;
	exports com.torvibex.tool.table;
	exports com.torvibex.tool.task;
	exports com.torvibex.tool.test;
	exports com.torvibex.tool.timer;
	exports com.torvibex.tool.ui;
	exports com.torvibex.tool.websocket;
}
