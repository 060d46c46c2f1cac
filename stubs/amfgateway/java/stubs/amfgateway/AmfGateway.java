// Stand-in for the translation gateway (AMF remoting of TranslationService and LanguageService) that the translation tools call.
package stubs.amfgateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.ASObject;
import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.amf.ActionMessage;
import flex.messaging.io.amf.AmfMessageDeserializer;
import flex.messaging.io.amf.AmfMessageSerializer;
import flex.messaging.io.amf.MessageBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * An AMF gateway on 127.0.0.1 that keeps users, languages, modules and translations in memory, read from
 * a data file of lines (blank lines and lines starting with # are skipped):
 * <pre>
 * user &lt;name&gt; &lt;password&gt; &lt;display name...&gt;
 * language &lt;id&gt; &lt;name&gt; &lt;culture&gt; &lt;culture_flash&gt; &lt;username&gt;
 * module &lt;name&gt;
 * translation &lt;module&gt; &lt;language&gt; &lt;code&gt; &lt;modified, seconds&gt; &lt;text...&gt;
 * </pre>
 * Each call body "Service.method" is answered with "/onResult", or "/onStatus" when it fails (wrong
 * password, unknown token, language or format). Times are the latest translation time in seconds.
 */
public class AmfGateway {

    private final Map<String, String[]> users = new HashMap<>();
    private final Map<String, String[]> languages = new LinkedHashMap<>();
    private final List<String> modules = new ArrayList<>();
    /** module -> language -> code -> {modified, text} */
    private final Map<String, Map<String, TreeMap<String, String[]>>> translations = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private HttpServer server;

    /** Reads the data file. */
    public AmfGateway(File data) throws IOException {
        for (String line : Files.readAllLines(data.toPath())) {
            String[] f = line.trim().split("\\s+", 6);
            if (f[0].isEmpty() || f[0].startsWith("#")) {
                continue;
            }
            switch (f[0]) {
                case "user": users.put(f[1], new String[] {f[2], line.trim().split("\\s+", 4)[3]}); break;
                case "language": languages.put(f[2], Arrays.copyOfRange(f, 1, 6)); break;
                case "module": modules.add(f[1]); break;
                case "translation":
                    translations.computeIfAbsent(f[1], k -> new HashMap<>()).computeIfAbsent(f[2], k -> new TreeMap<>())
                            .put(f[3], new String[] {f[4], f[5]});
                    break;
                default: throw new IOException("Unknown line: " + line);
            }
        }
    }

    /** Listens on 127.0.0.1:port (0 picks a free port) and returns the gateway URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/amf/gateway";
    }

    /** Stops listening. */
    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            SerializationContext ctx = new SerializationContext();
            ActionMessage req = new ActionMessage();
            AmfMessageDeserializer in = new AmfMessageDeserializer();
            in.initialize(ctx, ex.getRequestBody(), null);
            in.readMessage(req, new ActionContext());
            ActionMessage resp = new ActionMessage(req.getVersion());
            for (int i = 0; i < req.getBodyCount(); i++) {
                MessageBody b = req.getBody(i);
                Object d = b.getData();
                List<?> args = d instanceof Object[] ? Arrays.asList((Object[]) d) : (List<?>) d;
                try {
                    resp.addBody(new MessageBody(b.getResponseURI() + "/onResult", "null", call(b.getTargetURI(), args)));
                } catch (RuntimeException e) {
                    ASObject status = new ASObject();
                    status.put("code", "Server.Error");
                    status.put("level", "error");
                    status.put("description", e.getMessage());
                    resp.addBody(new MessageBody(b.getResponseURI() + "/onStatus", "null", status));
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            AmfMessageSerializer out = new AmfMessageSerializer();
            out.initialize(ctx, bytes, null);
            out.writeMessage(resp);
            ex.getResponseHeaders().set("Content-Type", "application/x-amf");
            ex.sendResponseHeaders(200, bytes.size());
            try (OutputStream os = ex.getResponseBody()) {
                bytes.writeTo(os);
            }
        } catch (ClassNotFoundException | IOException e) {
            ex.sendResponseHeaders(400, -1);
        } finally {
            ex.close();
        }
    }

    private Object call(String target, List<?> a) {
        if (target.startsWith("TranslationService.") && !target.endsWith(".login") && !tokens.contains(a.get(0))) {
            throw new RuntimeException("Not logged in.");
        }
        switch (target) {
            case "LanguageService.listLanguages": {
                List<Object> list = new ArrayList<>();
                for (String[] l : languages.values()) {
                    ASObject o = new ASObject("language.Language");
                    o.put("id", Integer.valueOf(l[0]));
                    o.put("name", l[1]);
                    o.put("culture", l[2]);
                    o.put("culture_flash", l[3]);
                    o.put("username", l[4]);
                    list.add(o);
                }
                return list;
            }
            case "TranslationService.login": {
                String[] u = users.get((String) a.get(0));
                if (u == null || !u[0].equals(a.get(1))) {
                    throw new RuntimeException("Login failed: wrong username or password.");
                }
                ASObject o = new ASObject("login.UserLogin");
                o.put("id", a.get(0));
                o.put("username", a.get(0));
                o.put("userDisplayName", u[1]);
                o.put("loginIdentifier", UUID.randomUUID().toString());
                tokens.add((String) o.get("loginIdentifier"));
                return o;
            }
            case "TranslationService.logout": return tokens.remove(a.get(0));
            case "TranslationService.getLanguageLastModified": return lastModified(texts(null, lang(a.get(1))));
            case "TranslationService.getLanguageExport": return export(null, lang(a.get(1)), (String) a.get(2));
            case "TranslationService.getModuleLastModified": {
                String lang = (String) a.get(1);
                String module = (String) a.get(2);
                return !modules.contains(module) ? -1 : !languages.containsKey(lang) ? -2 : lastModified(texts(module, lang));
            }
            case "TranslationService.getModuleExport": {
                String lang = (String) a.get(1);
                String module = (String) a.get(2);
                return modules.contains(module) && languages.containsKey(lang) ? export(module, lang, (String) a.get(3)) : null;
            }
            default: throw new RuntimeException("Unknown operation " + target);
        }
    }

    private String lang(Object name) {
        if (!languages.containsKey(name)) {
            throw new RuntimeException("Unknown language '" + name + "'.");
        }
        return (String) name;
    }

    /** module -> (code -> {modified, text}) of one language, for one module or (module null) all. */
    private Map<String, TreeMap<String, String[]>> texts(String module, String lang) {
        Map<String, TreeMap<String, String[]>> r = new TreeMap<>();
        for (String m : modules) {
            TreeMap<String, String[]> t = translations.getOrDefault(m, Map.of()).get(lang);
            if (t != null && (module == null || module.equals(m))) {
                r.put(m, t);
            }
        }
        return r;
    }

    private static int lastModified(Map<String, TreeMap<String, String[]>> texts) {
        int max = 0;
        for (TreeMap<String, String[]> t : texts.values()) {
            for (String[] v : t.values()) {
                max = Math.max(max, Integer.parseInt(v[0]));
            }
        }
        return max;
    }

    /** The export as ini ([module] sections when all modules, code=text lines) or xml. */
    private String export(String module, String lang, String format) {
        boolean xml = "xml".equals(format);
        if (!xml && !"ini".equals(format)) {
            throw new RuntimeException("Unknown format '" + format + "'.");
        }
        StringBuilder sb = new StringBuilder(xml ? "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<language name=\"" + lang + "\">\n" : "");
        for (Map.Entry<String, TreeMap<String, String[]>> m : texts(module, lang).entrySet()) {
            sb.append(xml ? "  <module name=\"" + m.getKey() + "\">\n" : module == null ? "[" + m.getKey() + "]\n" : "");
            for (Map.Entry<String, String[]> t : m.getValue().entrySet()) {
                String text = t.getValue()[1];
                sb.append(xml ? "    <text code=\"" + t.getKey() + "\">" + text.replace("&", "&amp;").replace("<", "&lt;") + "</text>\n"
                        : t.getKey() + "=" + text + "\n");
            }
            sb.append(xml ? "  </module>\n" : "");
        }
        return sb.append(xml ? "</language>\n" : "").toString();
    }

    /** Runs the gateway: {@code AmfGateway <data file> [port]}; prints the URL. */
    public static void main(String[] args) throws IOException {
        System.out.println(new AmfGateway(new File(args[0])).start(args.length > 1 ? Integer.parseInt(args[1]) : 0));
    }
}
