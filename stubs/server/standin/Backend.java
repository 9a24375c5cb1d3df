// Stand-in for every server the app talks to (the taxi backend on its five host names, the address
// search, the RSS feed, the traffic tiles): one JDK com.sun.net.httpserver server on 127.0.0.1:80
// (http) and 127.0.0.1:443 (https, certificate for the four backend host names from stubs/server.jks),
// routing by path whatever Host is asked. Test code only; not part of the app.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;

public final class Backend {

    /** 127.0.0.1 unless -Dstandin.ip names another loopback address (with a hosts file to match). */
    public static final String HTTP_HOST = System.getProperty("standin.ip", "127.0.0.1");
    public static final int HTTP_PORT = 80;
    public static final int HTTPS_PORT = 443;
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();

    /**
     * JVM-wide, under this system property: the handler the running listeners call. A class loader
     * (a Robolectric sandbox) that calls start() after another one has bound the ports points the
     * listeners at its own handler and Store instead of binding again.
     */
    private static final String ACTIVE_KEY = "standin.backend.handler";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Map<String, BiFunction<Store, Api.Params, JsonObject>> ROUTES = new LinkedHashMap<>();

    static {
        ROUTES.put("/index.php/comment_service/comments", Api::comments);
        ROUTES.put("/index.php/agenda_service/contacts", Api::contacts);
        ROUTES.put("/index.php/agenda_service/sync", Api::sync);
        ROUTES.put("/index.php/agenda_service/memo", Api::memo);
        ROUTES.put("/index.php/service_service/inbox", Api::inbox);
        ROUTES.put("/index.php/service_service/status", Api::status);
        ROUTES.put("/index.php/service_service/edit", Api::edit);
        ROUTES.put("/index.php/service_service/onplace", Api::onplace);
        ROUTES.put("/index.php/service_service/itinerary", Api::itinerary);
        ROUTES.put("/index.php/service_service/check", Api::check);
        ROUTES.put("/index.php/service_service/service", Api::service);
        ROUTES.put("/index.php/service_service/set_arrival_date", Api::setArrivalDate);
        ROUTES.put("/index.php/geotaxi_service/info", Api::info);
        ROUTES.put("/index.php/geotaxi_service/ofertaxi", Api::ofertaxi);
        ROUTES.put("/index.php/geotaxi_service/panicolist", Api::panicolist);
        ROUTES.put("/index.php/geotaxi_service/events", Api::events);
        ROUTES.put("/index.php/geotaxi_service/live", Api::live);
        ROUTES.put("/index.php/geotaxi_service/validadores", Api::validadores);
        ROUTES.put("/index.php/geotaxi_service/radar", Api::radar);
        ROUTES.put("/index.php/geotaxi_service/alert", Api::geotaxiAlert);
        ROUTES.put("/index.php/geotaxi_service/mapevents", Api::mapevents);
        ROUTES.put("/index.php/unit_service/state", Api::state);
        ROUTES.put("/index.php/unit_service/update_end", Api::updateEnd);
        ROUTES.put("/index.php/unit_service/notification", Api::notification);
        ROUTES.put("/index.php/unit_service/notification_received", Api::notificationReceived);
        ROUTES.put("/index.php/unit_service/tracking", Api::tracking);
        ROUTES.put("/index.php/unit_service/alert", Api::unitAlert);
        ROUTES.put("/index.php/service/zones", Api::zones);
        ROUTES.put("/index.php/service/login", Api::login);
        ROUTES.put("/index.php/service/user_remember_pwd", Api::rememberPwd);
        ROUTES.put("/index.php/service/change_pwd", Api::changePwd);
        ROUTES.put("/index.php/service/login_extra", Api::loginExtra);
        ROUTES.put("/index.php/service/logout", Api::logout);
        ROUTES.put("/index.php/gcm_service/register", Api::gcmRegister);
        ROUTES.put("/rest/api/v2/predictions/address", Api::addressSearch);   // ws.mapcity.pe
    }

    private static volatile Store store;
    private static boolean started;
    private static byte[] blankPng;
    /** The backend paths asked over plain http since the last reset. */
    public static final Set<String> PLAIN_HTTP = ConcurrentHashMap.newKeySet();
    private static final Set<String> STALL_NEXT = ConcurrentHashMap.newKeySet();

    private Backend() {
    }

    /** The next request on this path gets no reply for a minute (until the next reset), as from a stalled server. */
    public static void stallNext(String path) {
        STALL_NEXT.add(path);
    }

    /** Starts the http and https listeners once per JVM; later calls do nothing. */
    @SuppressWarnings("unchecked")
    public static synchronized void start() {
        if (started) return;
        Path dir = stubsDir();
        store = Store.load(dir.resolve("seed.json"));
        blankPng = blankPng();
        HttpHandler mine = Backend::handle;
        synchronized (System.getProperties()) {
            Object active = System.getProperties().get(ACTIVE_KEY);
            if (active instanceof AtomicReference) {   // bound already, from another class loader
                ((AtomicReference<HttpHandler>) active).set(mine);
                started = true;
                return;
            }
            AtomicReference<HttpHandler> ref = new AtomicReference<>(mine);
            HttpHandler entry = ex -> ref.get().handle(ex);
            ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "standin-backend");
                t.setDaemon(true);
                return t;
            });
            HttpServer http = null;
            try {
                InetAddress lo = InetAddress.getByName(HTTP_HOST);
                SSLContext tls = sslContext(dir.resolve("server.jks"));
                http = HttpServer.create(new InetSocketAddress(lo, HTTP_PORT), 50);
                HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, HTTPS_PORT), 50);
                https.setHttpsConfigurator(new HttpsConfigurator(tls));
                for (HttpServer s : new HttpServer[] {http, https}) {
                    s.createContext("/", entry);
                    s.setExecutor(pool);
                }
                // Each server's dispatcher thread takes the daemon flag of the thread that starts it.
                HttpServer plain = http;
                Thread starter = new Thread(() -> {
                    plain.start();
                    https.start();
                }, "standin-backend-start");
                starter.setDaemon(true);
                starter.start();
                starter.join();
            } catch (InterruptedException e) {
                pool.shutdownNow();
                Thread.currentThread().interrupt();
                throw new IllegalStateException("stand-in backend: interrupted while starting", e);
            } catch (IOException e) {
                if (http != null) http.stop(0);   // :80 was bound, :443 was not
                pool.shutdownNow();
                throw new UncheckedIOException("stand-in backend: cannot listen on " + HTTP_HOST + ":"
                        + HTTP_PORT + " and :" + HTTPS_PORT + " (run as root, nothing else on those ports)", e);
            }
            System.getProperties().put(ACTIVE_KEY, ref);
            started = true;
        }
    }

    /** The state being served, for tests to read. */
    public static Store store() {
        return store;
    }

    /** Reloads the seed, dropping every change made since. */
    public static synchronized void reset() {
        if (!started) {
            start();
            return;
        }
        store = Store.load(stubsDir().resolve("seed.json"));
        PLAIN_HTTP.clear();
        STALL_NEXT.clear();
        synchronized (STALL_NEXT) {
            STALL_NEXT.notifyAll();
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stand-in backend on http://" + HTTP_HOST + ":" + HTTP_PORT + " and https://" + HTTP_HOST + ":" + HTTPS_PORT);
        Thread.currentThread().join();
    }

    /** stubs/ from -Dstandin.stubs, else the first "stubs" with a seed.json from the working directory up. */
    static Path stubsDir() {
        String set = System.getProperty("standin.stubs");
        if (set != null) return Paths.get(set);
        for (Path d = Paths.get("").toAbsolutePath(); d != null; d = d.getParent()) {
            if (Files.isRegularFile(d.resolve("stubs").resolve("seed.json"))) return d.resolve("stubs");
        }
        throw new IllegalStateException("stubs/seed.json not found from " + Paths.get("").toAbsolutePath());
    }

    private static SSLContext sslContext(Path keyStoreFile) throws IOException {
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(in, STORE_PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, STORE_PASSWORD);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot use " + keyStoreFile, e);
        }
    }

    private static byte[] blankPng() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB), "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- one request ---------------------------------------------------------------------------

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, params);
            byte[] body = ex.getRequestBody().readAllBytes();
            if (body.length > 0) parseForm(new String(body, StandardCharsets.ISO_8859_1), formCharset(ex), params);
            if (Boolean.getBoolean("standin.log")) {
                System.err.println("standin " + ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + path + " " + params);
            }

            BiFunction<Store, Api.Params, JsonObject> route = ROUTES.get(path);
            if (route != null && !(ex instanceof HttpsExchange)) PLAIN_HTTP.add(path);
            if (STALL_NEXT.remove(path)) {
                synchronized (STALL_NEXT) {
                    STALL_NEXT.wait(60000);
                }
                return;   // closed with no reply
            }
            if (route != null) {
                JsonObject reply;
                Store s = store;
                try {
                    synchronized (s) {
                        reply = route.apply(s, new Api.Params(params));
                    }
                } catch (Api.BadParam e) {
                    reply = Api.err(1, e.getMessage());
                } catch (RuntimeException e) {
                    reply = Api.err(99, "Error general: " + e);
                }
                send(ex, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/rss/elecciones/municipales.xml")) {
                String xml;
                synchronized (store) {
                    xml = Api.rss(store);
                }
                send(ex, "application/rss+xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/wms/mapserv") || path.startsWith("/img/")) {   // traffic tiles, pictures
                // Every tile or picture request gets the same transparent 128×128 PNG, whatever
                // its query asks for. A WMS server would instead draw the requested bounding box
                // and layers at the requested WIDTH and HEIGHT, so anything that checks the
                // image's size or content will see different results here.
                send(ex, "image/png", blankPng);
            } else if (path.equals("/gtaxi/index.php/main/terminosycondiciones")) {
                send(ex, "text/html; charset=utf-8", ("<!DOCTYPE html><html lang=\"es\"><head><meta charset=\"utf-8\">"
                        + "<title>Términos y condiciones</title></head><body><h1>Términos y condiciones</h1>"
                        + "<p>Página de prueba.</p></body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, "application/json; charset=utf-8",
                        GSON.toJson(Api.err(1, "Ruta desconocida: " + path)).getBytes(StandardCharsets.UTF_8));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            send(ex, "application/json; charset=utf-8",
                    GSON.toJson(Api.err(99, "Error general: " + e)).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** The charset of a form body: the Content-Type's, else ISO-8859-1 (what the app's client sends). */
    private static Charset formCharset(HttpExchange ex) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null) {
            for (String part : type.split(";")) {
                String p = part.trim();
                if (p.regionMatches(true, 0, "charset=", 0, 8)) {
                    try {
                        return Charset.forName(p.substring(8).replace("\"", "").trim());
                    } catch (RuntimeException ignored) {
                        // unknown charset: fall back
                    }
                }
            }
        }
        return StandardCharsets.ISO_8859_1;
    }

    private static void parseForm(String raw, Charset cs, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k, cs), decode(v, cs));
        }
    }

    private static String decode(String s, Charset cs) {
        try {
            return URLDecoder.decode(s, cs);
        } catch (IllegalArgumentException e) {   // a stray '%': keep the text as sent
            return s;
        }
    }

    private static void send(HttpExchange ex, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
