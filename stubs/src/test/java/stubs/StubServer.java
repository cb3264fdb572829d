/*
 * Stands in for the servers the app calls: api.example (region config, relations lists,
 * attraction pictures and gallery JSON), maps-api.example (main menu getMainMenuV2),
 * maps-server.example (region database, offline map archive), catalog.example (store list),
 * api.mt.example (getPics), and the two geocoders geocode-maps.yandex.ru and dev.virtualearth.net,
 * which answer by searching this server's own address list. Data: stubs/data, built by StubData.
 * It is an HTTP proxy on 127.0.0.1: it takes absolute-form requests ("GET http://api.example/...")
 * and CONNECT tunnels to the same hosts (TLS with a certificate made by keytool), so no URL in the
 * app changes; useAsProxy() routes this JVM's requests for those hosts to it.
 * Start: mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.StubServer [-Dstub.port=8089]
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class StubServer {

    static final List<String> HOSTS = Arrays.asList("api.example", "maps-server.example", "maps-api.example",
            "catalog.example", "api.mt.example", "geocode-maps.yandex.ru", "dev.virtualearth.net");
    private static final char[] PASS = "stubpass".toCharArray();
    private static final Pattern PIC = Pattern.compile("/files/jsonsGuidePreview/(\\d+)/pics/(\\d+)/(\\d+)x(\\d+)\\.jpg");
    private static final Pattern INFO = Pattern.compile("/files/jsonsGuidePreview/(\\d+)/info/(\\d+)\\.json");
    private static final Pattern BANNER = Pattern.compile("/files/banners/(\\d+)/(\\d+)x(\\d+)\\.jpg");
    private static final Pattern DB = Pattern.compile("/files/sqliteForAll/(\\d+)/main\\.sqlite");
    private static final Pattern MAP = Pattern.compile("/files/maps/offlineMap(\\d+)(-v3)?\\.zip");

    private static ServerSocket server;
    private static ExecutorService pool;
    private static StubData data;
    private static KeyManager[] tls;

    private StubServer() {
    }

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", 8089));
        System.out.println("Stand-in servers on 127.0.0.1:" + port + " (HTTP proxy for " + HOSTS + ")");
        System.out.println("App JVM: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + port + ", or call StubServer.useAsProxy(" + port + ")");
        synchronized (StubServer.class) {
            while (server != null) StubServer.class.wait();
        }
    }

    /** Starts on the port of -Dstub.port (default 8089). */
    public static int start() throws Exception {
        return start(Integer.getInteger("stub.port", 8089));
    }

    /** Builds the data if needed and listens on 127.0.0.1:port (0 = any free port); returns the port. */
    public static synchronized int start(int port) throws Exception {
        if (server != null) return server.getLocalPort();
        File work = workDir();
        data = new StubData(new File(System.getProperty("stub.data", "stubs/data")), work);
        tls = tlsContext(work);
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        final ServerSocket listening = server;
        pool.execute(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket s = listening.accept();
                    pool.execute(() -> serve(s));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        return server.getLocalPort();
    }

    public static synchronized void stop() throws IOException {
        if (server == null) return;
        server.close();
        pool.shutdownNow();
        server = null;
        StubServer.class.notifyAll();
    }

    public static synchronized int port() {
        return server == null ? -1 : server.getLocalPort();
    }

    /** Routes this JVM's requests for the stand-in hosts to the running server. */
    public static void useAsProxy() throws Exception {
        useAsProxy(port());
    }

    /**
     * Routes this JVM's http and https requests for the stand-in hosts (only those) to
     * 127.0.0.1:port, and makes the default trust store also trust the server's certificate.
     */
    public static void useAsProxy(int port) throws Exception {
        final ProxySelector previous = ProxySelector.getDefault();
        final List<Proxy> stub = Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (HOSTS.contains(uri.getHost())) return stub;
                return previous != null ? previous.select(uri) : Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                if (previous != null) previous.connectFailed(uri, address, e);
            }
        });
        File work = workDir();
        tlsContext(work);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(System.getProperty("java.home"), "lib/security/cacerts"))) {
            trust.load(in, "changeit".toCharArray());
        }
        KeyStore own = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(work, "stub-tls.p12"))) {
            own.load(in, PASS);
        }
        trust.setCertificateEntry("stubs", own.getCertificate("stubs"));
        File store = new File(work, "stub-trust.p12");
        try (OutputStream o = Files.newOutputStream(store.toPath())) {
            trust.store(o, PASS);
        }
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASS));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private static File workDir() {
        File work = new File(System.getProperty("stub.work", "target/stubdata"));
        work.mkdirs();
        return work;
    }

    /** Server TLS key for the stand-in hosts, made once with the JDK's keytool. */
    private static synchronized KeyManager[] tlsContext(File work) throws Exception {
        File ks = new File(work, "stub-tls.p12");
        if (!ks.exists()) {
            StringBuilder san = new StringBuilder("SAN=");
            for (String h : HOSTS) san.append(san.length() > 4 ? ",dns:" : "dns:").append(h);
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                    "-alias", "stubs", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=stand-in servers",
                    "-ext", san.toString(), "-storetype", "PKCS12", "-keystore", ks.getPath(),
                    "-storepass", new String(PASS), "-keypass", new String(PASS)).inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore k = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            k.load(in, PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(k, PASS);
        return kmf.getKeyManagers();
    }

    private static void serve(Socket s) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String[] line = readLine(in).split(" ");
            Map<String, String> headers = readHeaders(in);
            if (line.length == 3 && line[0].equals("CONNECT")) {
                String host = line[1].replaceAll(":\\d+$", "");
                if (!HOSTS.contains(host)) {
                    respond(out, false, 403, "text/plain", ("no stand-in for " + host).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                // the TLS provider first in line now (Robolectric puts Conscrypt first, which the JDK's own TLS can't run beside)
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(tls, null, null);
                SSLSocket ssl = (SSLSocket) context.getSocketFactory().createSocket(socket, host, socket.getPort(), true);
                ssl.setUseClientMode(false);
                ssl.startHandshake();
                in = ssl.getInputStream();
                out = ssl.getOutputStream();
                line = readLine(in).split(" ");
                headers = readHeaders(in);
            }
            if (line.length != 3) return;
            URI uri = URI.create(line[1]);
            String host = uri.getHost() != null ? uri.getHost() : headers.getOrDefault("host", "").replaceAll(":\\d+$", "");
            answer(out, line[0].equals("HEAD"), host, uri.getRawPath(), query(uri.getRawQuery()));
            out.flush();
        } catch (Exception e) {
            System.err.println("stub server: " + e);
        }
    }

    private static void answer(OutputStream out, boolean head, String host, String path, Map<String, String> q) throws Exception {
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        Matcher m;
        String action = q.getOrDefault("action", "");
        String appId = q.getOrDefault("appId", "");
        byte[] json = null;
        if (host.equals("api.example") && path.equals("/api/GetDetailsJ") && data.region(appId) != null) {
            json = data.read("details.json").getBytes(StandardCharsets.UTF_8);
        } else if (host.equals("api.example") && (path.startsWith("/appsRelations/api/getList/module/35561/v/1")
                || path.equals("/api.php") && action.equals("getRelation") && q.containsKey("lang"))) {
            json = data.read("regions.json").getBytes(StandardCharsets.UTF_8);
        } else if (host.equals("maps-api.example") && path.equals("/api.php") && action.equals("getMainMenuV2") && data.region(appId) != null) {
            json = gson.toJson(mainMenu(appId)).getBytes(StandardCharsets.UTF_8);
        } else if (host.equals("catalog.example") && path.matches("/appsRelations/api/getlist/lang/\\w+/module/5868/v/2/?")) {
            json = data.read("catalog.json").getBytes(StandardCharsets.UTF_8);
        } else if (host.equals("api.mt.example") && path.equals("/api.php") && action.equals("getPics") && appId.equals(StubData.REGION)) {
            json = gson.toJson(Collections.singletonMap("gallery", gallery(null))).getBytes(StandardCharsets.UTF_8);
        } else if (host.equals("api.example") && (m = INFO.matcher(path)).matches() && m.group(1).equals(StubData.REGION)
                && data.markers.containsKey(m.group(2))) {
            json = gson.toJson(Collections.singletonMap("gallery", gallery(m.group(2)))).getBytes(StandardCharsets.UTF_8);
        } else if (host.equals("geocode-maps.yandex.ru") && path.startsWith("/1.x")) {
            // Unlike Yandex's geocoder, which needs an apikey and honours options such as lang,
            // bbox or skip, only geocode and results are read here and any key is ignored. A
            // coordinate pair in geocode is not reverse-geocoded: it is split into number words
            // like any other text, so it matches only addresses that contain those numbers.
            json = gson.toJson(yandex(q.getOrDefault("geocode", ""), intParam(q.get("results"), 10))).getBytes(StandardCharsets.UTF_8);
        } else if (host.equals("dev.virtualearth.net") && path.startsWith("/REST/v1/Locations")) {
            // Unlike Bing Maps, which needs a key and answers a missing or wrong one with an error
            // status, any key is ignored here and statusCode is always 200. Only the query
            // parameter is read, so a point lookup such as /REST/v1/Locations/47.6,-122.1 has an
            // empty query and returns no resources instead of the address at that point.
            json = gson.toJson(bing(q.getOrDefault("query", ""), intParam(q.get("maxResults"), 5))).getBytes(StandardCharsets.UTF_8);
        }
        if (json != null) {
            respond(out, head, 200, "application/json; charset=utf-8", json);
        } else if (host.equals("api.example") && (m = PIC.matcher(path)).matches() && m.group(1).equals(StubData.REGION)
                && data.markers.containsKey(m.group(2))) {
            respond(out, head, 200, "image/jpeg", picture(path, Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4))));
        } else if (host.equals("api.example") && (m = BANNER.matcher(path)).matches() && data.region(m.group(1)) != null) {
            respond(out, head, 200, "image/jpeg", picture(path, Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))));
        } else if (host.equals("maps-server.example") && (m = DB.matcher(path)).matches() && m.group(1).equals(StubData.REGION)) {
            respond(out, head, 200, "application/octet-stream", Files.readAllBytes(data.db.toPath()));
        } else if (host.equals("maps-server.example") && (m = MAP.matcher(path)).matches() && m.group(1).equals(StubData.REGION)) {
            respond(out, head, 200, "application/zip", Files.readAllBytes(data.zip.toPath()));
        } else {
            respond(out, head, HOSTS.contains(host) ? 404 : 502, "text/plain", ("no such resource: " + host + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Main config JSON of a region (keys JsonStorage.applyConfig reads). */
    private static Map<String, Object> mainMenu(String appId) {
        Map<String, Object> r = data.region(appId);
        String base = "http://maps-server.example/files/";
        boolean home = appId.equals(StubData.REGION);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("isset_routers", "0");
        m.put("banner_author", r.get("name") + " tourist office");
        m.put("banner_url", "http://api.example/files/banners/" + appId + "/640x200.jpg");
        m.put("default_languages", r.get("default_languages"));
        m.put("style_level", "1");
        Map<String, Object> borders = new LinkedHashMap<>();
        borders.put("ca_left_up", r.get("coordinate_1"));
        borders.put("ca_left_down", r.get("coordinate_2"));
        borders.put("ca_right_down", r.get("coordinate_3"));
        borders.put("ca_right_up", r.get("coordinate_4"));
        m.put("map_borders", borders);
        List<Map<String, Object>> popUps = new ArrayList<>();
        List<Map<String, Object>> others = new ArrayList<>();
        for (Map<String, Object> o : data.regions) {
            if (o == r) continue;
            Map<String, Object> city = new LinkedHashMap<>();
            city.put("id", o.get("id"));
            city.put("name", o.get("name"));
            others.add(city);
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("title", o.get("name") + " guide");
            p.put("subtitle", "Offline map and sights of " + o.get("name"));
            p.put("uri", "market://details?id=com.example.guide." + o.get("name").toString().toLowerCase(Locale.ROOT));
            p.put("type", "2");
            popUps.add(p);
        }
        m.put("pop_up_items", popUps);
        m.put("pop_up_game_items", new ArrayList<>());
        if (home) {
            long size = data.zip.length();
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("fileSize_v2", String.valueOf(size));
            map.put("fileSize_v3", String.valueOf(size));
            map.put("fileTime_v3", StubData.time(data.zip));
            map.put("url", base + "maps/offlineMap" + appId + ".zip");
            map.put("name", "offlineMap" + appId + ".zip");
            map.put("fileSize", String.valueOf(size));
            map.put("vector_url", base + "maps/offlineMap" + appId + ".zip");
            map.put("vector_name", "offlineMap" + appId + ".zip");
            map.put("vector_fileSize", String.valueOf(size));
            m.put("offlineMap", map);
        } else {
            m.put("offlineMap", "");
        }
        m.put("active", "1");
        m.put("show_map", "1");
        m.put("latitude_center", String.valueOf(StubData.center(r, 2, 4)));
        m.put("longitude_center", String.valueOf(StubData.center(r, 1, 3)));
        List<Integer> rgb = new ArrayList<>();
        for (Object c : (List<?>) r.get("navbar_background")) rgb.add(((Number) c).intValue());
        m.put("navbar_background", rgb);
        m.put("is_offline_map_paid", "1");
        m.put("is_show_ads", "1");
        m.put("admob_number", "ca-app-pub-0000000000000000/1000000001");
        m.put("admob_number_banner", "ca-app-pub-0000000000000000/1000000002");
        m.put("admob_number_banner_guide", "ca-app-pub-0000000000000000/1000000003");
        m.put("admob_number_guide", "ca-app-pub-0000000000000000/1000000004");
        m.put("native_offline", "ca-app-pub-0000000000000000/1000000005");
        m.put("native_guide", "ca-app-pub-0000000000000000/1000000006");
        m.put("other_cities", Collections.singletonMap("guide", others));
        m.put("map_setting_type_server", "1");
        if (home) {
            m.put("sqlite_time", StubData.time(data.db));
            m.put("sqlite_size", String.valueOf(data.db.length()));
        }
        return m;
    }

    /** Gallery entries of one marker, or of every marker with pictures when serverId is null. */
    private static List<Map<String, Object>> gallery(String serverId) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map.Entry<String, String[]> e : data.markers.entrySet()) {
            if (serverId != null && !serverId.equals(e.getKey())) continue;
            int count = intParam(e.getValue()[0], 0);
            String[] author = data.authors.getOrDefault(e.getValue()[1], new String[]{"", "", ""});
            for (int i = 0; i < count; i++) {
                String pics = "http://api.example/files/jsonsGuidePreview/" + StubData.REGION + "/pics/" + e.getKey() + "/";
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("picture_url", pics + (640 + i) + "x480.jpg");
                item.put("picLink", pics + (1280 + i) + "x960.jpg");
                item.put("author", author[0]);
                item.put("authorLink", author[1]);
                item.put("pictureLicense", author[2]);
                item.put("server_id", e.getKey());
                items.add(item);
            }
        }
        return items;
    }

    /** Addresses of the list whose words hold every word of the query (the last one as a prefix). */
    private static List<Object[]> search(String query, int limit) {
        List<String> words = new ArrayList<>();
        for (String w : query.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) if (!w.isEmpty()) words.add(w);
        List<Object[]> found = new ArrayList<>();
        for (Object[] a : data.addresses) {
            List<String> own = Arrays.asList(a[0].toString().toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"));
            boolean all = !words.isEmpty();
            for (int i = 0; i < words.size() && all; i++) {
                String w = words.get(i);
                all = own.contains(w) || i == words.size() - 1 && own.stream().anyMatch(o -> o.startsWith(w));
            }
            if (all && found.size() < limit) found.add(a);
        }
        return found;
    }

    private static Map<String, Object> yandex(String query, int limit) {
        List<Object> members = new ArrayList<>();
        for (Object[] a : search(query, limit)) {
            Map<String, Object> geo = new LinkedHashMap<>();
            Map<String, Object> meta = new LinkedHashMap<>();
            // kind and precision are fixed for every result, whereas Yandex sets them per match
            // (street, locality, near, and so on).
            meta.put("kind", "house");
            meta.put("text", a[0]);
            meta.put("precision", "exact");
            geo.put("metaDataProperty", Collections.singletonMap("GeocoderMetaData", meta));
            geo.put("name", a[0].toString().split(", ")[0]);
            geo.put("Point", Collections.singletonMap("pos", a[2] + " " + a[1]));
            members.add(Collections.singletonMap("GeoObject", geo));
        }
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("request", query);
        // This is the number of results returned, which is capped at limit, while Yandex reports
        // the total number of matches here. With results=2 and five matching addresses, found is
        // "2".
        meta.put("found", String.valueOf(members.size()));
        meta.put("results", String.valueOf(limit));
        Map<String, Object> collection = new LinkedHashMap<>();
        collection.put("metaDataProperty", Collections.singletonMap("GeocoderResponseMetaData", meta));
        collection.put("featureMember", members);
        return Collections.singletonMap("response", Collections.singletonMap("GeoObjectCollection", collection));
    }

    private static Map<String, Object> bing(String query, int limit) {
        List<Object> resources = new ArrayList<>();
        for (Object[] a : search(query, limit)) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("name", a[0]);
            Map<String, Object> point = new LinkedHashMap<>();
            point.put("type", "Point");
            point.put("coordinates", Arrays.asList(a[1], a[2]));
            r.put("point", point);
            r.put("address", Collections.singletonMap("formattedAddress", a[0]));
            // confidence and entityType are fixed for every result, whereas Bing sets them per
            // match (for example Medium, or PopulatedPlace for a town).
            r.put("confidence", "High");
            r.put("entityType", "Address");
            resources.add(r);
        }
        Map<String, Object> set = new LinkedHashMap<>();
        // This is the number of resources returned, which is capped at limit, not Bing's estimate
        // of all matches.
        set.put("estimatedTotal", resources.size());
        set.put("resources", resources);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("statusCode", 200);
        m.put("statusDescription", "OK");
        m.put("resourceSets", Collections.singletonList(set));
        return m;
    }

    /** A small JPEG whose colours follow the path, at most 1280 px wide. */
    private static byte[] picture(String path, int width, int height) throws IOException {
        System.setProperty("java.awt.headless", "true");
        width = Math.max(1, Math.min(width, 1280));
        height = Math.max(1, Math.min(height, 960));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color color = new Color(path.hashCode() & 0xffffff);
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.setColor(color.darker());
        g.fillRect(0, height * 2 / 3, width, height / 3);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", bytes);
        return bytes.toByteArray();
    }

    private static int intParam(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static void respond(OutputStream out, boolean head, int code, String type, byte[] body) throws IOException {
        String reason = code == 200 ? "OK" : code == 404 ? "Not Found" : code == 403 ? "Forbidden" : "Bad Gateway";
        out.write(("HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        if (!head) out.write(body);
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') sb.append((char) c);
        return sb.toString();
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
            int colon = h.indexOf(':');
            if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
        }
        return headers;
    }
}
