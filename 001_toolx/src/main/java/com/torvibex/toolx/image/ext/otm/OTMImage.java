/*
 * Presents one zoom level of a remote tile map as a StandardImage. grabARGB maps a requested pixel
 * rectangle onto tile indices. It gets each tile from an in-memory recency list, then from a
 * per-map PNG disk cache, then over HTTP, and copies the overlapping pixels into the caller's ARGB
 * array. Width and height are the base size scaled by the level's zoom. The memory list is static
 * and shared by all instances under its own monitor, and every disk read and write is serialized
 * on a separate static lock. grab and asBufferedImage both end in grabARGB.
 */
package com.torvibex.toolx.image.ext.otm;

import com.torvibex.tool.Versions;
import com.torvibex.tool.generic.Pair;

import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.stream.BufferOutputStream;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.imageio.ImageIO;

final class OTMImage implements StandardImage {

	/**
	 * Pairs of tile URL and decoded image ordered from least to most recently used, so trimming
	 * from the front drops the oldest hits first.
	 */
	private final static ArrayList<Pair<String, BufferedImage>> recentImages = new ArrayList<Pair<String, BufferedImage>>();
	/**
	 * Serializes every ImageIO read and write of cache files across threads and instances.
	 */
	private final static Object ioLock = new Object();

	private OTMReader reader;
	private ImageInfo info;
	private TileLevel level;
	private double zoom;
	/**
	 * Offsets are in base (unzoomed) pixels; grabARGB scales them by zoom before adding them to
	 * the requested position.
	 */
	private int offsetX;
	private int offsetY;
	private int baseWidth;
	private int baseHeight;

	OTMImage(OTMReader reader, ImageInfo info, TileLevel level, int offsetX, int offsetY, int baseWidth, int baseHeight){
		this.reader = reader;
		this.info = info;
		this.level = level;
		this.offsetX = offsetX;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.baseWidth = baseWidth;
		this.baseHeight = baseHeight;
		// The zoom is fixed per instance, e.g. a baseWidth of 1001 at zoom 0.5 gives getWidth
		// floor(500.5) = 500.
		zoom = level.getZoomLevel();
		Message.print("OTMImage", "Opened OTM image level '" + level.getIdentifier() + "' from (" + offsetX + "," + offsetY + ") size (" + baseWidth + "," + baseHeight + ")");
	}

	public final int getWidth(){
		return (int)Math.floor(baseWidth * zoom);
	}

	public final int getHeight(){
		return (int)Math.floor(baseHeight * zoom);
	}

	public final ImageSampleModel getSampleModel(){
		// The models are static in OTMFileReader, so every OTM image reports the same pixel
		// layout.
		return OTMFileReader.sampleModel;
	}

	public final ImageColorModel getColorModel(){
		return OTMFileReader.colorModel;
	}

	public final AffineTransform getGeoTransform(){
		return null;
	}

	/**
	 * Scans from the newest entry. On a hit it removes the pair and re-appends it so it becomes
	 * newest. Returns null on a miss.
	 */
	private static BufferedImage getCachedImage(String url){
		synchronized(recentImages){
			for (int i = recentImages.size() - 1; i >= 0; i--){
				Pair<String,BufferedImage> p = recentImages.get(i);
				if (p.getElement0().equals(url)){
					recentImages.remove(i);
					recentImages.add(p);
					return p.getElement1();
				}
			}
			return null;
		}
	}

	/**
	 * Appends without checking for an existing entry with the same URL. Once the size passes 60,
	 * the oldest entries are cleared down to 50, e.g. 61 entries means the first 11 are dropped.
	 */
	private static void putCachedImage(String url, BufferedImage image){
		synchronized(recentImages){
			recentImages.add(new Pair<String,BufferedImage>(url, image));
			if (recentImages.size() > 60)
				recentImages.subList(0, recentImages.size() - 50).clear();
		}
	}

	/**
	 * One file per level index and tile x,y under a folder named by the cache name, with the
	 * temp-dir placeholder resolved by Settings.
	 */
	private static File diskCacheFile(int level, int x, int y, String diskCacheName){
		return new File(Settings.replaceMetaMappings("<TEMPDIR>/torvibex_otm_cache/" + diskCacheName + "/" + level + "_" + x + "_" + y + ".png"));
	}

	/**
	 * Returns null when caching is off (no name), the file is missing, it is stale, or reading
	 * fails. Errors are logged, not thrown.
	 */
	private static BufferedImage readDiskCache(int level, int x, int y, String diskCacheName){
		if (diskCacheName == null)
			return null;
		try {
			File file = diskCacheFile(level, x, y, diskCacheName);
			if (!file.exists())
				return null;
			// Age is counted in whole days by integer division: 21.9 days gives 21 and the file is
			// kept, while 22.5 gives 22 and the file is deleted.
			int dt = (int)((System.currentTimeMillis() - file.lastModified()) / (24 * 3600 * 1000));
			if (dt > 21){
				file.delete();
				return null;
			}
			synchronized(ioLock){
				return ImageIO.read(file);
			}
		} catch (IOException e){
			Message.printError("OTMImage", null, "Failed to read cached OTM tile '" + diskCacheName + "' "
					+ level + ":" + x + "," + y + ", exception: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Creates missing parent folders. A false result from ImageIO.write (no PNG writer) and any
	 * IOException are only logged.
	 */
	private static void writeDiskCache(int level, int x, int y, String diskCacheName, BufferedImage image){
		if (diskCacheName == null)
			return;
		try {
			File file = diskCacheFile(level, x, y, diskCacheName);
			if (!file.getParentFile().exists())
				file.getParentFile().mkdirs();
			synchronized(ioLock){
				if (!ImageIO.write(image, "png", file))
					Message.print("OTMImage", "Failed to write PNG file");
			}
		} catch (IOException e){
			Message.printError("OTMImage", null, "Failed to write cached OTM tile '" + diskCacheName + "' "
					+ level + ":" + x + "," + y + ", exception: " + e.getMessage());
		}
	}

	/**
	 * Looks a tile up in memory, then on disk, then over the network. A disk hit is promoted into
	 * memory. A network result is stored in both caches only after its size check passes. Every
	 * failure, including any exception, yields null rather than a throw.
	 */
	private static BufferedImage fetchTile(TileFormat format, TileLevel level, int levelIndex, int x, int y, String diskCacheName){
		String url;
		// The format returns null for tiles it cannot address.
		if ((url = format.getTileURL(x, y, level)) == null){
			Message.print("OTMImage", "No URL for tile (" + x + "," + y + ") level "
				+ level + " of image '" + diskCacheName + "'");
			return null;
		}
		BufferedImage image;
		if ((image = getCachedImage(url)) != null){
			Message.print("OTMImage", "MCached level " + levelIndex + " tile (" + x + "," + y + ")");
			return image;
		}
		if ((image = readDiskCache(levelIndex, x, y, diskCacheName)) != null){
			Message.print("OTMImage", "DCached level " + levelIndex + " tile (" + x + "," + y + ")");
			putCachedImage(url, image);
			return image;
		}
		try {
			URLConnection conn;
			(conn = new URL(url).openConnection()).setRequestProperty("User-Agent", "TorviBex/" + Versions.CURRENT_VERSION);
			Properties rpty = new Properties();
			format.setRequestProperties(rpty, x, y, level);
			Iterator<String> it = rpty.stringPropertyNames().iterator();
			while (it.hasNext()){
				String propn;
				conn.setRequestProperty(propn = it.next(), rpty.getProperty(propn));
			}
			Message.print("OTMImage", "Fetch level " + levelIndex + " tile (" + x + "," + y + ") from '"
				+ conn.getURL().toExternalForm() + "'");
			conn.connect();
			String ctyp;
			if ((ctyp = conn.getContentType()) == null)
				ctyp = "";
			java.awt.Image tiled = null;
			// The content type must equal one of these strings as a whole, ignoring case; anything
			// else takes the logging branch.
			if (ctyp.equalsIgnoreCase("image/png") || ctyp.equalsIgnoreCase("image/jpeg") || ctyp.equalsIgnoreCase("image/jpg")){
				// Depending on the installed content handlers, getContent may give a producer, an
				// AWT Image or a raw stream, and each is turned into an AWT Image.
				Object o = conn.getContent();
				if (o instanceof ImageProducer){
					ImageProducer ip = (ImageProducer)o;
					tiled = Toolkit.getDefaultToolkit().createImage(ip);
				} else if (o instanceof java.awt.Image){
					tiled = (java.awt.Image)o;
				} else if (o instanceof InputStream){
					InputStream is = (InputStream)o;
					try {
						BufferOutputStream bytes = new BufferOutputStream(4096);
						int c;
						// Buffers the whole body byte by byte so Toolkit can decode it from a byte
						// array.
						while ((c = is.read()) >= 0)
							bytes.write(c);
						tiled = Toolkit.getDefaultToolkit().createImage(bytes.getBuffer(), 0, bytes.getSize());
					} finally {
						is.close();
					}
				} else if (o != null){
					Message.printWarning("OTMImage", "Got invalid image response content: " + o.getClass().getName());
				} else {
					Message.printWarning("OTMImage", "Failed to get image response content");
				}
			} else {
				Message.print("OTMImage", "Invalid content-type '" + ctyp + "'");
				InputStream is = conn.getInputStream();
				try {
					int c;
					StringBuilder z = new StringBuilder(200);
					// Logs the non-image body with control and non-ASCII bytes shown as '.', then
					// the tile counts as missing.
					while ((c = is.read()) >= 0){
						if (c < 32)
							c = '.';
						else if (c > 127)
							c = '.';
						z.append((char)c);
					}
					Message.print("OTMImage", "Response content is '" + z + "'");
				} finally {
					is.close();
				}
				return null;
			}
			if (tiled == null){
				Message.printWarning("OTMImage", "Failed to get image object");
				return null;
			}
			if ((image = ImageUtil.toBufferedImage(tiled)) == null){
				Message.print("OTMImage", "Failed to get level " + levelIndex + " tile (" + x + "," + y + ")");
				return null;
			}
			// When conversion produced a new object, the source AWT image is flushed to release
			// its resources.
			if (image != tiled)
				tiled.flush();
			// A tile must match the level's tile size exactly, because drawTileInto reads it
			// through a rectangle of that size and a smaller image would be read out of bounds.
			if (image.getWidth() != level.getTileSizeX() || image.getHeight() != level.getTileSizeY()){
				Message.print("OTMImage", "Invalid level " + levelIndex + " tile (" + x + "," + y
					+ ") size (" + image.getWidth() + "," + image.getHeight() + "), expected (" + level.getTileSizeX()
					+ "," + level.getTileSizeY() + ")");
				return null;
			}
			Message.print("OTMImage", "Fetched level " + levelIndex + " tile (" + x + "," + y + ")");
			putCachedImage(url, image);
			writeDiskCache(levelIndex, x, y, diskCacheName, image);
			return image;
		} catch (Exception e){
			Message.printError("OTMImage", e, "Error while getting level " + levelIndex
				+ " tile (" + x + "," + y + ") from '" + url + "'");
			return null;
		}
	}

	/**
	 * drawRect is the tile-and-view overlap in level pixel coordinates. Its offset from viewRect
	 * gives the start index in the row-major imgData, whose row stride is viewRect.width. E.g. a
	 * view at (300,200) width 100 and an overlap at (320,201) start at index 1*100+20 = 120.
	 */
	private static void drawTileInto(BufferedImage img, Rectangle tileRect, Rectangle drawRect, Rectangle viewRect, int[] imgData){
		int dx = drawRect.x - viewRect.x;
		int dy = drawRect.y - viewRect.y;
		int stride = viewRect.width;
		int i = dy * stride + dx;
		// A missing tile leaves zeros, which is fully transparent in ARGB.
		if (img == null){
			// no tile: clear the covered area
			for (int y = 0;y < drawRect.height;y++){
				int l = i;
				for (int x = 0; x < drawRect.width; x++)
					imgData[l++] = 0;
				i += stride;
			}
		} else if (img != null){
			// Reads the overlap relative to the tile's top-left corner and writes it at offset i
			// using the view's stride.
			img.getRGB(drawRect.x - tileRect.x, drawRect.y - tileRect.y, drawRect.width, drawRect.height, imgData, i, stride);
		}
	}

	/**
	 * Fills imgData, which needs at least rw*rh ints in rows of width rw. The request is in this
	 * image's zoomed pixels, offset by the scaled base offset. E.g. tile width 256, rx 300 and rw
	 * 600 span columns 300..899, giving tile indices 1..3.
	 */
	public final void grabARGB(int rx, int ry, int rw, int rh, int[] imgData) throws Exception {
		rx = (int)Math.floor(offsetX * zoom) + rx;
		ry = (int)Math.floor(offsetY * zoom) + ry;
		TileFormat format = reader.getTileFormat();
		String diskCacheName = reader.getDiskCacheName();
		TileLevel level = this.level;
		// The level's index names disk cache files and log lines, and is -1 if the level is not in
		// the format's list.
		final int levelIndex = format.getLevels().indexOf(level);

		Rectangle viewRect = new Rectangle(rx, ry, rw, rh);
		Rectangle tileRect = new Rectangle(0, 0, level.getTileSizeX(), level.getTileSizeY());
		int minX = rx / tileRect.width;
		int maxX = (rx + rw - 1) / tileRect.width;
		int minY = ry / tileRect.height;
		int maxY = (ry + rh - 1) / tileRect.height;
		// The origin shifts only the tile indices given to the format and tileInside; each shifted
		// index is truncated by the int cast.
		if (level.getOrigin() != null){
			Point2D xltOrigin = level.getOrigin();
			minX = (int)(minX + xltOrigin.getX());
			maxX = (int)(maxX + xltOrigin.getX());
			minY = (int)(minY + xltOrigin.getY());
			maxY = (int)(maxY + xltOrigin.getY());
		}
		int nOut_Dimension = 0;
		int nOut_LevelExtent = 0;
		int nTilesOK = 0;
		int nTilesNull = 0;
		int nTilesError = 0;
		int x, y;
		Rectangle drawRect;
		BufferedImage img;

		Message.print("OTMImage", "Tile range Y " + minY + ".." + maxY + " (" + (maxY - minY + 1) + ")");
		Message.print("OTMImage", "Tile range X " + minX + ".." + maxX + " (" + (maxX - minX + 1) + ")");

		for (y = minY; y <= maxY; y++){
			for (x = minX; x <= maxX; x++){
				// The tile's pixel position leaves out the origin's shift of the tile index
				tileRect.x = (x - minX + rx / tileRect.width) * tileRect.width;
				tileRect.y = (y - minY + ry / tileRect.height) * tileRect.height;
				// An empty overlap is counted and skipped without touching imgData.
				if ((drawRect = tileRect.intersection(viewRect)).isEmpty())
					nOut_Dimension++;
				else if (!level.tileInside(x, y)){
					drawTileInto(null, tileRect, drawRect, viewRect, imgData);
					nOut_LevelExtent++;
				} else {
					try {
						img = fetchTile(format, level, levelIndex, x, y, diskCacheName);
						drawTileInto(img, tileRect, drawRect, viewRect, imgData);
						if (img != null)
							nTilesOK++;
						else
							nTilesNull++;
					} catch (Exception e) {
						// Besides fetch errors, this also catches failures inside drawTileInto.
						// The area is cleared and the loop moves on, so one bad tile never aborts
						// the grab.
						drawTileInto(null, tileRect, drawRect, viewRect, imgData);
						Message.printError("OTMImage", e, "Error while fetching level " + levelIndex
							+ " tile (" + x + "," + y + ")");
						nTilesError++;
					}
				}
			}
		}

		// Sizes in tiles, used only for the summary log.
		int width = maxX - minX + 1;
		int height = maxY - minY + 1;
		Message.print("OTMImage", "Read " + nTilesOK + "/" + (width * height)
				+ " tiles (" + (width << 8) + "," + (height << 8) + ")"
				+ " for view (" + rw + "," + rh + ")");
		Message.print("OTMImage", "# outside view = " + nOut_Dimension);
		Message.print("OTMImage", "# outside layer = " + nOut_LevelExtent);
		Message.print("OTMImage", "# tiles rendered = " + nTilesOK);
		Message.print("OTMImage", "# tiles null = " + nTilesNull);
		Message.print("OTMImage", "# tile errors = " + nTilesError);
	}

	/**
	 * Allocates a raster from the shared model and fills its buffer directly. The cast requires
	 * that model's buffer to be an int array.
	 */
	public final ImageSampleRaster grab(int x, int y, int width, int height) throws Exception {
		ImageSampleModel model = getSampleModel();
		ImageSampleRaster raster = model.createRaster(width, height, getColorModel());
		grabARGB(x, y, width, height, (int[])raster.getBuffer());
		return raster;
	}

	public final BufferedImage asBufferedImage() throws Exception {
		return BufferedImageFactory.create(this);
	}

	/**
	 * Nothing to release here; both caches are static and outlive each image.
	 */
	public final void close(boolean internal){}

}
