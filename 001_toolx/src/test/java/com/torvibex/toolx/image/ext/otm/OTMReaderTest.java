/*
 * Reads OTM map files, written as key=value text into a temp folder, against a TileServer on a
 * free local port that all tests share. Each format test reads one window at zoom 0.5 and compares
 * it with TileServer.pixel for level 1: exactly for PNG tiles, and by mean channel difference for
 * JPEG. Further tests cover the disk cache with the server stopped, tile data from OTMFileReader,
 * a level with a top-left tile origin, clipping in FormatGoogleMaps, and DoTest run in its own
 * process.
 */
package com.torvibex.toolx.image.ext.otm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.tile.TileData;
import com.torvibex.tool.image.util.ImageLoaderURL;
import com.torvibex.tool.mutable.MDouble;
import com.torvibex.tool.start.Start;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.tileserver.TileServer;

/** Reads maps of every OTM format from the stand-in tile server on 127.0.0.1. */
public class OTMReaderTest {

    @TempDir
    static Path dir;

    static TileServer server;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        Start.init(new String[0]);
        int port;
        // Binding to port 0 lets the system pick a free port; the socket is closed again so
        // TileServer can bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        server = new TileServer(port);
        base = "http://127.0.0.1:" + port;
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static String otm(String name, String... lines) throws Exception {
        Path path = dir.resolve(name + ".otm");
        // Lines are joined with \n and written as UTF-8 to <name>.otm.
        Files.write(path, String.join("\n", lines).getBytes("UTF-8"));
        return path.toString();
    }

    /** Largest (or mean) channel difference between the image and the server's tiles of level 1 from (x,y). */
    static int compareLevel1(StandardImage image, int x, int y, boolean mean) throws Exception {
        int w = image.getWidth(), h = image.getHeight();
        int[] read = image.grab(0, 0, w, h).toARGB(new int[w * h]);
        int max = 0;
        long sum = 0;
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int X = x + i, Y = y + j;
                // Level-1 pixel (X,Y) lies in tile (X/256, Y/256) at (X%256, Y%256). For the
                // origin (128,256), the first pixel is tile (0,1), pixel (128,0).
                int expected = TileServer.pixel(1, X / 256, Y / 256, X % 256, Y % 256);
                for (int shift = 0; shift < 32; shift += 8) {
                    int d = Math.abs(((read[j * w + i] >>> shift) & 0xFF) - ((expected >>> shift) & 0xFF));
                    max = Math.max(max, d);
                    sum += d;
                }
            }
        }
        // The mean divides by four channels per pixel, alpha included, and truncates.
        return mean ? (int) (sum / (4L * w * h)) : max;
    }

    /** The region (256,512)-(768,768) of the 1024x1024 map at zoom 0.5: level 1 from (128,256), 256x128. */
    static int readRegion(String path) throws Exception {
        return readRegion(path, false);
    }

    static int readRegion(String path, boolean mean) throws Exception {
        I_ImageReader reader = ImageReadManager.read(path);
        MDouble zoom = new MDouble(0.5);
        StandardImage image = reader.getImage(0, 256, 512, 512, 256, zoom);
        // The reader must keep 0.5 exactly, so the window comes straight from level 1.
        assertEquals(0.5, zoom.get());
        assertEquals(256, image.getWidth());
        assertEquals(128, image.getHeight());
        int diff = compareLevel1(image, 128, 256, mean);
        reader.close();
        return diff;
    }

    @Test
    void readsEveryFormat() throws Exception {
        // A fresh cache name per run, suffixed per format, keeps each map from reading tiles
        // cached by another run or format.
        String cache = "DiskCacheName=otmtest" + System.nanoTime();
        assertEquals(0, readRegion(otm("google", "Format=GoogleMaps", "Levels=3", cache + "g",
            "MapUrl=" + base + "/zxy/<Level>/<TileX>/<TileY>.png")));
        assertEquals(0, readRegion(otm("google2", "Format=GoogleMaps", "Levels=3", cache + "g2", "MapUrl=" + base + "/gm?v=1")));
        assertEquals(0, readRegion(otm("virtualearth", "Format=VirtualEarth", "Levels=3", cache + "v",
            "MapUrl=" + base + "/qk/<QuadKey>.png")));
        assertEquals(0, readRegion(otm("osm", "Format=OpenStreetMap", "Levels=3", cache + "o", "MapUrl=" + base + "/zxy")));
        assertEquals(0, readRegion(otm("oracle", "Format=Oracle", "Levels=3", cache + "or", "username=u", "password=p",
            "MapUrl=" + base + "/oracle?map=a")));
        // JPEG tiles are lossy, so the generic format passes with a mean channel difference below
        // 4 instead of an exact match.
        assertTrue(readRegion(otm("generic", "Format=Generic", "Levels=3", cache + "ge",
            "MapUrl=" + base + "/zxy/<Level>/<TileX>/<TileY>.jpg"), true) < 4);
        // TMS and WMS files set no Levels; the test still expects the same level-1 window.
        assertEquals(0, readRegion(otm("tms", "Format=TileMapService", cache + "t", "MapUrl=" + base + "/tms")));
        assertEquals(0, readRegion(otm("wms", "Format=wms", cache + "w", "CRS=3857", "Layer=tiles", "ImageFormat=image/png",
            "MapUrl=" + base + "/wms")));
        assertEquals(0, readRegion(otm("wmts", "Format=wmts", "Levels=3", cache + "wt", "Layer=tiles", "TileMatrixSet=g",
            "MapUrl=" + base + "/wmts")));
    }

    @Test
    void diskCacheServesTilesWithoutTheServer() throws Exception {
        String path = otm("cached", "Format=Generic", "Levels=3", "DiskCacheName=otmcache" + System.nanoTime(),
            "MapUrl=" + base + "/zxy/<Level>/<TileX>/<TileY>.png?cache=1");
        assertEquals(0, readRegion(path));
        // The read above went through the server; once it is stopped, only cached tiles can serve
        // the next read.
        server.stop();
        try {
            // Other URLs, so the memory cache misses and the tiles come from the disk cache
            Files.write(Path.of(path), Files.readString(Path.of(path)).replace("cache=1", "cache=2").getBytes("UTF-8"));
            assertEquals(0, readRegion(path));
        } finally {
            // Restarts the server on the same port, parsed from base, so later tests can still
            // reach it.
            server = new TileServer(Integer.parseInt(base.substring(base.lastIndexOf(':') + 1)));
        }
    }

    @Test
    void fileReaderGivesTilesAsTileData() throws Exception {
        OTMFileReader reader = new OTMFileReader();
        reader.openFileAsync(otm("tiles", "Format=GoogleMaps", "Levels=3", "MapUrl=" + base + "/zxy/<Level>/<TileX>/<TileY>.png")).waitFor();
        assertEquals(3, reader.getTiledImageCount());
        OTMFileLevel level = (OTMFileLevel) reader.getTiledImage(1);
        // Level 1 of this three-level map is 512 pixels wide, two 256-pixel tiles.
        assertEquals(512, level.getWidth());
        TileData data = level.readTileDataAsync(0, 1, 2).waitFor();
        assertEquals("image/png", reader.getTileContentType(data, 1));
        // The loader of entry 1 fetches PNG bytes from the server; decoded, pixel (10,20) must
        // equal that of server tile (1,1) of level 1.
        byte[] png = ((ImageLoaderURL) data.getTileLoader(1)).load().waitFor();
        BufferedImage tile = ImageIO.read(new ByteArrayInputStream(png));
        assertEquals(TileServer.pixel(1, 1, 1, 10, 20), tile.getRGB(10, 20));
        // Closed before the same reader opens the next file.
        reader.closeFile();

        // Levels=-1 asks an ImageTileService for its level count
        reader.openFile(otm("service", "Format=OpenStreetMap", "Levels=-1", "MapUrl=" + base + "/ImageTileService"));
        assertEquals(TileServer.LEVELS, reader.getTiledImageCount());
    }

    /** A level whose tiles start at the server's tile (1,1) of level 2 shows that tile at its top left. */
    @Test
    void levelWithAnOriginDrawsItsTilesFromTheTopLeft() throws Exception {
        I_ImageReader reader = ImageReadManager.read(otm("origin", "Format=Generic", "DiskCacheName=otmorigin" + System.nanoTime(),
            "MapUrl=" + base + "/zxy/<Level>/<TileX>/<TileY>.png", "TileLevels {", "TileLevel = 2 {", "ZoomLevel = 1",
            "MatrixWidth = 2", "MatrixHeight = 2", "TopLeftCorner = \"1 1\"", "}", "}", "GeoReference {", "}"));
        // At zoom 1 the 512x512 window covers the level's 2x2 tile matrix.
        StandardImage image = reader.getImage(0, 0, 0, 512, 512, new MDouble(1));
        int[] read = image.grab(0, 0, 512, 512).toARGB(new int[512 * 512]);
        // TopLeftCorner "1 1" shifts the matrix: image tile (0,0) shows server tile (1,1) of level
        // 2, and image tile (1,1) shows server tile (2,2), each at the same offset (10,20).
        assertEquals(TileServer.pixel(2, 1, 1, 10, 20), read[20 * 512 + 10]);
        assertEquals(TileServer.pixel(2, 2, 2, 10, 20), read[(256 + 20) * 512 + 256 + 10]);
        reader.close();
    }

    /** Level 1 has two tiles across; LonMin -80 lies in the western one, which stays in the clip. */
    @Test
    void googleMapsClipKeepsTheTileOfTheMinimumEdge() {
        DataKey config = new DataKey("config", null);
        config.addChild(new DataKey("LonMin", "-80"));
        FormatGoogleMaps format = new FormatGoogleMaps(2, base + "/gm?v=1", config);
        // Level 1 splits the world at longitude 0; -80 falls in the western tile 0, so its URL
        // must not be clipped to null.
        assertNotNull(format.getTileURL(0, 1, format.getLevels().get(1)));
    }

    @Test
    void doTestFetchesTheTileAtTheGivenUrl() throws Exception {
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            DoTest.class.getName(), base + "/zxy/0/0/0.png").redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child cannot block on a full pipe;
        // error output is merged into it.
        String output = new String(process.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(0, process.waitFor());
        // DoTest is expected to exit with 0 and to print the fetched tile's content type.
        assertTrue(output.contains("contentType = 'image/png'"), output);
    }
}
