// Stand-in for the taxi backend's database: the in-memory state of the stand-in server, loaded
// from stubs/seed.json at start (and again on Backend.reset()). Test code only; not part of the app.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain maps and lists of the seed's JSON objects. Keys without a leading '_' are the app's JSON
 * keys and go out as they are; keys with a leading '_' stay on the server (see {@link #pub}).
 * Every read or change of these collections is made while holding the Store's monitor.
 */
public final class Store {

    public final Map<Long, JsonObject> users = new LinkedHashMap<>();      // by user_id
    public final Map<Long, JsonObject> units = new LinkedHashMap<>();      // by unit_id
    public final Map<Long, JsonObject> services = new LinkedHashMap<>();   // by service_id
    public final List<JsonObject> zones = new ArrayList<>();
    public final List<JsonObject> contacts = new ArrayList<>();
    public final List<JsonObject> comments = new ArrayList<>();
    public final List<JsonObject> events = new ArrayList<>();
    public final List<JsonObject> offers = new ArrayList<>();
    public final List<JsonObject> panic = new ArrayList<>();
    public final List<JsonObject> validadores = new ArrayList<>();
    public final List<JsonObject> pois = new ArrayList<>();
    public final List<JsonObject> fotopapeletas = new ArrayList<>();
    public final List<JsonObject> lives = new ArrayList<>();
    public final List<JsonObject> notifications = new ArrayList<>();
    public final List<JsonObject> places = new ArrayList<>();
    public final List<JsonObject> rss = new ArrayList<>();

    // What the app sent, kept as received (form fields plus "received_at").
    public final List<JsonObject> tracking = new ArrayList<>();
    public final List<JsonObject> alerts = new ArrayList<>();      // geotaxi_service/alert and unit_service/alert
    public final List<JsonObject> devices = new ArrayList<>();     // gcm_service/register
    public final List<JsonObject> reminders = new ArrayList<>();   // service/user_remember_pwd

    static Store load(Path seedFile) {
        JsonObject seed;
        try (Reader r = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(r).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read seed " + seedFile.toAbsolutePath(), e);
        }
        Store s = new Store();
        for (JsonObject o : list(seed, "users")) s.users.put(o.get("user_id").getAsLong(), o);
        for (JsonObject o : list(seed, "units")) s.units.put(o.get("unit_id").getAsLong(), o);
        for (JsonObject o : list(seed, "services")) s.services.put(o.get("service_id").getAsLong(), o);
        s.zones.addAll(list(seed, "zones"));
        s.contacts.addAll(list(seed, "contacts"));
        s.comments.addAll(list(seed, "comments"));
        s.events.addAll(list(seed, "events"));
        s.offers.addAll(list(seed, "offers"));
        s.panic.addAll(list(seed, "panic"));
        s.validadores.addAll(list(seed, "validadores"));
        s.pois.addAll(list(seed, "pois"));
        s.fotopapeletas.addAll(list(seed, "fotopapeletas"));
        s.lives.addAll(list(seed, "lives"));
        s.notifications.addAll(list(seed, "notifications"));
        s.places.addAll(list(seed, "places"));
        s.rss.addAll(list(seed, "rss"));
        return s;
    }

    private static List<JsonObject> list(JsonObject seed, String key) {
        List<JsonObject> out = new ArrayList<>();
        JsonArray a = seed.getAsJsonArray(key);
        if (a != null) for (JsonElement e : a) out.add(e.getAsJsonObject());
        return out;
    }

    // ---- helpers shared by the endpoints ------------------------------------------------------

    /** Deep copy without the server-only keys (those starting with '_'). */
    public static JsonElement pub(JsonElement e) {
        if (e == null || e.isJsonNull()) return e;
        if (e.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) out.add(pub(x));
            return out;
        }
        if (e.isJsonObject()) {
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                if (!en.getKey().startsWith("_")) out.add(en.getKey(), pub(en.getValue()));
            }
            return out;
        }
        return e.deepCopy();
    }

    public static JsonObject pubObj(JsonObject o) {
        return (JsonObject) pub(o);
    }

    static long num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    static double dbl(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? Double.NaN : e.getAsDouble();
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** Great-circle distance in metres (haversine, mean Earth radius). */
    public static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371000.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    /**
     * Public copies of the items within maxMetres of (lat, lng), each with "distance" (whole
     * metres) set, nearest first. latKey/lngKey name the item's coordinates.
     */
    static List<JsonObject> near(List<JsonObject> items, String latKey, String lngKey,
                                 double lat, double lng, double maxMetres) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : items) {
            double ilat = dbl(o, latKey), ilng = dbl(o, lngKey);
            if (Double.isNaN(ilat) || Double.isNaN(ilng)) continue;
            double d = haversine(lat, lng, ilat, ilng);
            if (d > maxMetres) continue;
            JsonObject p = pubObj(o);
            p.addProperty("distance", (double) Math.round(d));
            out.add(p);
        }
        out.sort(Comparator.comparingDouble(p -> p.get("distance").getAsDouble()));
        return out;
    }

    /** The rows [offset, offset + count) of a list, clamped. */
    static <T> List<T> page(List<T> all, int offset, int count) {
        int from = Math.max(0, Math.min(offset, all.size()));
        int to = count < 0 ? all.size() : (int) Math.min((long) from + count, all.size());
        return new ArrayList<>(all.subList(from, to));
    }
}
