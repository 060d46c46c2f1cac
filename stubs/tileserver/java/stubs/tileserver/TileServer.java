// Stand-in for the outside map tile servers (GoogleMaps, VirtualEarth, OpenStreetMap, Oracle, generic, TMS, WMS, WMTS) that OTM files point at.
package stubs.tileserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * A tile server on 127.0.0.1 that computes every 256x256 tile from its level z, column x and row
 * y (see {@link #pixel}); PNG unless the request asks for JPEG. Requests, tile (z,x,y) with the
 * row y counted from the top:
 * /zxy/z/x/y.png|.jpg (and .info, an XML tile info), /gm?x=&y=&z=, /qk/quadkey.png,
 * /oracle?mx=&my=(2^z-1-y)&zoomlevel=(z-1) (Basic authorization required), /tms (TileMap XML)
 * and /tms/z/x/(2^z-1-y).png, /wms?REQUEST=GetCapabilities|GetMap (layer "tiles", EPSG:3857,
 * bounds 0,0..1024,1024 at 1 unit per pixel, so 3 levels), /wmts?REQUEST=GetTile&TILEMATRIX=z&TILEROW=y&TILECOL=x,
 * /ImageTileService/0/0/0.info (level count 3).
 */
public final class TileServer {

    /** Level count of the TMS, WMS and ImageTileService maps. */
    public static final int LEVELS = 3;

    private final HttpServer server;

    /** Starts a server on 127.0.0.1:port (0 for a free port). */
    public TileServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The port the server listens on. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Stops the server. */
    public void stop() {
        server.stop(0);
    }

    /** The ARGB pixel (i,j) of tile (z,x,y). */
    public static int pixel(int z, int x, int y, int i, int j) {
        // Tiles are color patterns computed from z, x and y, unlike the real tile services, which
        // serve map imagery. Tests can therefore compare decoded pixels against pixel() directly.
        int r = (i + 37 * x + 11 * z) & 0xFF;
        int g = (j + 53 * y + 7 * z) & 0xFF;
        int b = ((i >> 4) * 16 + (j >> 4) + 90 * z) & 0xFF;
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** The tile (z,x,y). */
    public static BufferedImage tile(int z, int x, int y) {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        for (int j = 0; j < 256; j++) {
            for (int i = 0; i < 256; i++) {
                image.setRGB(i, j, pixel(z, x, y, i, j));
            }
        }
        return image;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> map = new HashMap<String, String>();
        String q = exchange.getRequestURI().getRawQuery();
        if (q != null) {
            for (String part : q.split("&")) {
                int eq = part.indexOf('=');
                if (eq > 0) map.put(part.substring(0, eq).toUpperCase(), part.substring(eq + 1));
            }
        }
        return map;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> q = query(exchange);
            String[] p = path.substring(1).split("/");
            String base = "http://127.0.0.1:" + getPort();
            if (p[0].equals("zxy") && path.endsWith(".info")) {
                xml(exchange, "<TileInfo><level>" + p[1] + "</level><tileX>" + p[2] + "</tileX><tileY>"
                    + p[3].replace(".info", "") + "</tileY></TileInfo>");
            } else if (p[0].equals("zxy")) {
                sendTile(exchange, num(p[1]), num(p[2]), num(p[3].replaceAll("\\..*", "")), path.endsWith(".jpg"));
            } else if (p[0].equals("gm")) {
                sendTile(exchange, num(q.get("Z")), num(q.get("X")), num(q.get("Y")), false);
            } else if (p[0].equals("qk")) {
                String key = p[1].replace(".png", "");
                int x = 0, y = 0;
                for (char c : key.toCharArray()) {
                    x = (x << 1) | ((c - '0') & 1);
                    y = (y << 1) | ((c - '0') >> 1);
                }
                sendTile(exchange, key.length(), x, y, false);
            } else if (p[0].equals("oracle")) {
                if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
                    exchange.sendResponseHeaders(401, -1);
                    return;
                }
                int z = num(q.get("ZOOMLEVEL")) + 1;
                sendTile(exchange, z, num(q.get("MX")), (1 << z) - 1 - num(q.get("MY")), false);
            } else if (p[0].equals("tms") && p.length == 1) {
                StringBuilder sets = new StringBuilder();
                for (int z = 0; z < LEVELS; z++) {
                    sets.append("<TileSet href=\"" + base + "/tms/" + z + "\" units-per-pixel=\"" + (1 << (LEVELS - 1 - z))
                        + "\" order=\"" + z + "\"/>");
                }
                xml(exchange, "<TileMap version=\"1.0.0\"><Title>tiles</Title><SRS>EPSG:3857</SRS><Origin x=\"0\" y=\"1024\"/>"
                    + "<TileFormat width=\"256\" height=\"256\" mime-type=\"image/png\" extension=\"png\"/>"
                    + "<TileSets profile=\"none\">" + sets + "</TileSets></TileMap>");
            } else if (p[0].equals("tms")) {
                int z = num(p[1]);
                sendTile(exchange, z, num(p[2]), (1 << z) - 1 - num(p[3].replace(".png", "")), false);
            } else if (p[0].equals("wms") && "GetCapabilities".equalsIgnoreCase(q.get("REQUEST"))) {
                xml(exchange, "<WMT_MS_Capabilities version=\"1.1.1\"><Capability><Layer><Name>tiles</Name>"
                    + "<BoundingBox SRS=\"EPSG:3857\" minx=\"0\" miny=\"0\" maxx=\"1024\" maxy=\"1024\" resx=\"1\" resy=\"1\"/>"
                    + "</Layer></Capability></WMT_MS_Capabilities>");
            } else if (p[0].equals("wms")) {
                String[] box = q.get("BBOX").split(",");
                double minx = Double.parseDouble(box[0]), maxx = Double.parseDouble(box[2]), maxy = Double.parseDouble(box[3]);
                double size = maxx - minx;
                // A WMS server renders any BBOX at the requested WIDTH and HEIGHT, but this stub
                // ignores WIDTH, HEIGHT, SRS and LAYERS. It snaps the box to one 256x256 tile
                // instead. A box 256 units wide gives level 2 and a box 1024 wide gives level 0,
                // and a box that does not line up with a tile is rounded to the nearest one.
                int z = LEVELS - 1 - (int) Math.round(Math.log(size / 256) / Math.log(2));
                sendTile(exchange, z, (int) Math.round(minx / size), (int) Math.round((1024 - maxy) / size),
                    q.get("FORMAT").contains("jpeg"));
            } else if (p[0].equals("wmts")) {
                // WMTS GetTile also carries LAYER, TILEMATRIXSET and FORMAT. This stub ignores all
                // three and always answers with a PNG.
                sendTile(exchange, num(q.get("TILEMATRIX")), num(q.get("TILECOL")), num(q.get("TILEROW")), false);
            } else if (p[0].equals("ImageTileService")) {
                xml(exchange, "<TileInfo><levelCount>" + LEVELS + "</levelCount></TileInfo>");
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    private static int num(String s) {
        return Integer.parseInt(s);
    }

    private static void sendTile(HttpExchange exchange, int z, int x, int y, boolean jpeg) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(tile(z, x, y), jpeg ? "jpg" : "png", bytes);
        send(exchange, jpeg ? "image/jpeg" : "image/png", bytes.toByteArray());
    }

    private static void xml(HttpExchange exchange, String text) throws IOException {
        send(exchange, "text/xml", ("<?xml version=\"1.0\"?>" + text).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /** Runs a server on the port given as first argument (default 8321) until stopped. */
    public static void main(String[] args) throws IOException {
        TileServer server = new TileServer(args.length > 0 ? Integer.parseInt(args[0]) : 8321);
        System.out.println("Tile server on http://127.0.0.1:" + server.getPort());
    }
}
