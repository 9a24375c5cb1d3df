// Stand-in for the taxi backend's web services (the /index.php/... JSON endpoints, the address
// search, the map events, the RSS feed): one method per endpoint, working on the Store. Test code
// only; not part of the app.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Error ids as the app reads them (util/Constantes): 0 ok, 1 parameters missing or malformed,
 * 2 no such record (login: wrong user or password), 3 user not yet activated, 4 user inactive,
 * 88 the service changed on the server, 89 the service is not this unit's, 99 general error.
 */
final class Api {

    static final double LIST_RADIUS_M = 10000;   // lists by coordinates: items within 10 km
    static final double RADAR_RADIUS_M = 1000;   // radar: the nearest item within 1 km
    static final ZoneId LIMA = ZoneId.of("America/Lima");
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter COMMENT_TS = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

    private Api() {
    }

    /** A request parameter was missing or malformed: answered with errorId 1. */
    static final class BadParam extends RuntimeException {
        private static final long serialVersionUID = 1L;

        BadParam(String message) {
            super(message);
        }
    }

    /** The form and query fields of one request. The text "null" (String.valueOf(null)) is absent. */
    static final class Params {
        final Map<String, String> m;

        Params(Map<String, String> m) {
            this.m = m;
        }

        String str(String k) {
            String v = m.get(k);
            return v == null || v.equals("null") ? null : v;
        }

        boolean has(String k) {
            String v = str(k);
            return v != null && !v.trim().isEmpty();
        }

        String need(String k) {
            if (!has(k)) throw new BadParam("Falta el parámetro " + k);
            return str(k);
        }

        long lng(String k) {
            try {
                return Long.parseLong(need(k).trim());
            } catch (NumberFormatException e) {
                throw new BadParam("Parámetro " + k + " inválido");
            }
        }

        long lng(String k, long def) {
            return has(k) ? lng(k) : def;
        }

        int integer(String k) {
            long v = lng(k);
            if (v < Integer.MIN_VALUE || v > Integer.MAX_VALUE) throw new BadParam("Parámetro " + k + " inválido");
            return (int) v;
        }

        int integer(String k, int def) {
            return has(k) ? integer(k) : def;
        }

        double dbl(String k) {
            try {
                double d = Double.parseDouble(need(k).trim());
                if (Double.isNaN(d) || Double.isInfinite(d)) throw new NumberFormatException();
                return d;
            } catch (NumberFormatException e) {
                throw new BadParam("Parámetro " + k + " inválido");
            }
        }

        double dbl(String k, double def) {
            return has(k) ? dbl(k) : def;
        }
    }

    // ---- envelope ---------------------------------------------------------------------------

    static JsonObject ok(String message) {
        return err(0, message);
    }

    static JsonObject err(int errorId, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("errorId", errorId);
        o.addProperty("message", message);
        return o;
    }

    static String now() {
        return LocalDateTime.now(LIMA).format(TS);
    }

    private static JsonArray arr(List<JsonObject> items) {
        JsonArray a = new JsonArray();
        for (JsonObject o : items) a.add(o);
        return a;
    }

    private static int limit(Params p, int def) {
        int l = p.integer("limit", def);
        return l <= 0 ? def : l;
    }

    private static int offset(Params p) {
        return Math.max(0, p.integer("offset", 0));
    }

    /** Records a request as received, for the lists of what the app sent. */
    private static JsonObject record(Params p, String source) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, String> e : p.m.entrySet()) o.addProperty(e.getKey(), e.getValue());
        o.addProperty("_source", source);
        o.addProperty("received_at", now());
        return o;
    }

    // ---- comment_service, agenda_service ------------------------------------------------------

    /** E1: the unit's comments, newest first, each with its author, paged by limit/offset. */
    static JsonObject comments(Store s, Params p) {
        long unitId = p.lng("unit_id");
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject c : s.comments) if (Store.num(c, "_unit_id") == unitId) mine.add(c);
        mine.sort(Comparator.comparing((JsonObject c) -> commentTime(Store.str(c, "comment_cre_date_s"))).reversed());
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : Store.page(mine, offset(p), limit(p, 50))) {
            JsonObject pc = Store.pubObj(c);
            JsonObject author = s.users.get(Store.num(c, "_user_id"));
            pc.add("user", author != null ? Store.pubObj(author) : new JsonObject());
            out.add(pc);
        }
        JsonObject r = ok("");
        r.add("lstComment", arr(out));
        return r;
    }

    private static LocalDateTime commentTime(String text) {
        try {
            return LocalDateTime.parse(text, COMMENT_TS);
        } catch (RuntimeException e) {
            return LocalDateTime.MIN;
        }
    }

    /** E2: the driver's contacts (passengers), by name. */
    static JsonObject contacts(Store s, Params p) {
        long userId = p.lng("user_id");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : s.contacts) if (Store.num(c, "user_id_driver") == userId) out.add(Store.pubObj(c));
        out.sort(Comparator.comparing((JsonObject c) -> fold(Store.str(c, "contact_name"))));
        JsonObject r = ok("");
        r.add("lstContact", arr(out));
        return r;
    }

    /**
     * E3: the phone book sent as a JSON array in contacts_phone is matched by phone number against
     * the registered passengers; each match not yet in the driver's contacts is added.
     */
    static JsonObject sync(Store s, Params p) {
        long userId = p.lng("user_id");
        if (!s.users.containsKey(userId)) return err(2, "Usuario no encontrado");
        JsonArray book;
        try {
            JsonElement e = JsonParser.parseString(p.need("contacts_phone"));
            if (!e.isJsonArray()) throw new IllegalStateException();
            book = e.getAsJsonArray();
        } catch (RuntimeException e) {
            if (e instanceof BadParam) throw e;
            throw new BadParam("contacts_phone no es una lista JSON");
        }
        int added = 0, matched = 0;
        for (JsonElement e : book) {
            if (!e.isJsonObject()) continue;
            String phone = phoneKey(Store.str(e.getAsJsonObject(), "contact_mobile_phone"));
            if (phone.isEmpty()) continue;
            for (JsonObject u : s.users.values()) {
                if (Store.num(u, "_usertype_id") != 1 || !phone.equals(phoneKey(Store.str(u, "_phone")))) continue;
                matched++;
                long passengerId = Store.num(u, "user_id");
                if (findContact(s, userId, passengerId) == null) {
                    String name = Store.str(e.getAsJsonObject(), "contact_name");
                    s.contacts.add(newContact(userId, u, name));
                    added++;
                }
            }
        }
        JsonObject r = ok(added + " contactos agregados, " + matched + " registrados de " + book.size());
        r.addProperty("state", 0);
        return r;
    }

    /** Digits only, and only the last nine (a Peruvian mobile number without +51). */
    private static String phoneKey(String phone) {
        if (phone == null) return "";
        String d = phone.replaceAll("[^0-9]", "");
        return d.length() > 9 ? d.substring(d.length() - 9) : d;
    }

    private static JsonObject findContact(Store s, long driverUserId, long passengerId) {
        for (JsonObject c : s.contacts) {
            if (Store.num(c, "user_id_driver") == driverUserId && Store.num(c, "user_id_passenger") == passengerId) return c;
        }
        return null;
    }

    private static JsonObject newContact(long driverUserId, JsonObject passenger, String name) {
        JsonObject c = new JsonObject();
        c.addProperty("user_id_driver", driverUserId);
        c.addProperty("user_id_passenger", Store.num(passenger, "user_id"));
        c.addProperty("contact_name", name != null && !name.isBlank() ? name
                : Store.str(passenger, "user_name") + " " + Store.str(passenger, "user_last_name"));
        c.addProperty("contact_mobile_phone", Store.str(passenger, "_phone"));
        c.addProperty("dridir_customer_memo", "");
        c.addProperty("dridir_customer_calification", 0);
        return c;
    }

    /** E4: stores the driver's memo and rating of a passenger. */
    static JsonObject memo(Store s, Params p) {
        long driverUserId = p.lng("user_id_driver");
        long passengerId = p.lng("user_id_passenger");
        int rating = p.integer("dridir_customer_calification", 0);
        if (rating < -1 || rating > 1) throw new BadParam("Calificación inválida");
        String memo = p.has("dridir_customer_memo") ? p.str("dridir_customer_memo").trim() : "";
        JsonObject c = findContact(s, driverUserId, passengerId);
        if (c == null) {
            JsonObject passenger = s.users.get(passengerId);
            if (passenger == null || !s.users.containsKey(driverUserId)) return err(2, "Contacto no encontrado");
            c = newContact(driverUserId, passenger, null);
            s.contacts.add(c);
        }
        c.addProperty("dridir_customer_memo", memo);
        c.addProperty("dridir_customer_calification", rating);
        return ok("Memo guardado");
    }

    // ---- service_service --------------------------------------------------------------------

    private static final Set<Integer> CLOSED = Set.of(7, 8, 9, 10);

    /** E5: the unit's open services (not done, closed, rejected or cancelled), newest first. */
    static JsonObject inbox(Store s, Params p) {
        long unitId = p.lng("unit_id");
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject sv : s.services.values()) {
            if (Store.num(sv, "unit_id") != unitId) continue;
            if (CLOSED.contains((int) Store.num(sv, "service_status"))) continue;
            if (p.has("company_id") && Store.num(sv, "company_id") != p.lng("company_id")) continue;
            if (p.has("responsible_type") && Store.num(sv, "responsible_type") != p.lng("responsible_type")) continue;
            mine.add(sv);
        }
        mine.sort(Comparator.comparing((JsonObject sv) -> String.valueOf(Store.str(sv, "service_cre_date_s")))
                .thenComparingLong(sv -> Store.num(sv, "service_id")).reversed());
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject sv : Store.page(mine, offset(p), limit(p, 25))) out.add(Store.pubObj(sv));
        JsonObject r = ok("");
        r.add("lstService", arr(out));
        return r;
    }

    /** Which stored statuses each status the app sends may follow (a repeat is always fine). */
    private static boolean allowed(int from, int to) {
        if (from == to) return true;
        switch (to) {
            case 3: return from == 0 || from == 1 || from == 2 || from == 9;   // accept
            case 6: return from == 3 || from == 4 || from == 5;                // start
            case 7: return from == 3 || from == 4 || from == 5 || from == 6;   // done
            case 9: return from == 0 || from == 1 || from == 2 || from == 3;   // reject
            default: return false;
        }
    }

    private static JsonObject withService(JsonObject r, JsonObject sv) {
        r.add("service", Store.pubObj(sv));
        return r;
    }

    /** Checks that the service exists and, when unit_id is sent, that it is that unit's. */
    private static JsonObject ownedService(Store s, Params p, JsonObject[] out) {
        JsonObject sv = s.services.get(p.lng("service_id"));
        if (sv == null) return err(2, "Servicio no encontrado");
        if (p.has("unit_id") && Store.num(sv, "unit_id") != p.lng("unit_id")) {
            return withService(err(89, "El servicio ya no está asignado a esta unidad"), sv);
        }
        out[0] = sv;
        return null;
    }

    /** E6: changes the service's status (3 accept, 6 start, 7 done, 9 reject, or the same one). */
    static JsonObject status(Store s, Params p) {
        int to = p.integer("status");
        JsonObject[] found = new JsonObject[1];
        JsonObject refused = ownedService(s, p, found);
        if (refused != null) return refused;
        JsonObject sv = found[0];
        int from = (int) Store.num(sv, "service_status");
        if (!allowed(from, to)) return withService(err(88, "El servicio ha sido modificado"), sv);
        sv.addProperty("service_status", to);
        if (p.has("notification_status")) sv.addProperty("notification_status", p.integer("notification_status"));
        if (p.has("passenger_email")) sv.addProperty("passenger_email", p.str("passenger_email").trim());
        String arrival = normalDate(p.str("arrival_date"));
        if (arrival != null && to == 3) sv.addProperty("service_arr_date_s", arrival);
        if (p.has("number_plate")) sv.addProperty("_number_plate", p.str("number_plate"));
        if (p.has("driver_name")) sv.addProperty("_driver_name", p.str("driver_name"));
        sv.addProperty("_status_date", now());
        return withService(ok("Estado actualizado"), sv);
    }

    /**
     * "yyyy-MM-dd HH:mm[:ss]" with any spacing (the app may send two spaces) as
     * "yyyy-MM-dd HH:mm:ss"; null when it is not such a date ("null null:00").
     */
    static String normalDate(String text) {
        if (text == null) return null;
        String t = text.trim().replaceAll("\\s+", " ");
        if (t.matches("\\d{4}-\\d{2}-\\d{2} \\d{1,2}:\\d{2}")) t = t + ":00";
        if (t.matches("\\d{4}-\\d{2}-\\d{2} \\d:\\d{2}:\\d{2}")) t = t.substring(0, 11) + "0" + t.substring(11);
        try {
            return LocalDateTime.parse(t, TS).format(TS);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** E7: stores the extra costs, coupon and driver's note of a service open to edition. */
    static JsonObject edit(Store s, Params p) {
        JsonObject sv = s.services.get(p.lng("service_id"));
        if (sv == null) return err(2, "Servicio no encontrado");
        double toll = p.dbl("toll_cost", Store.dbl(sv, "service_toll_cost"));
        double parking = p.dbl("parking_cost", Store.dbl(sv, "service_parking_cost"));
        double ac = p.dbl("ac_cost", Store.dbl(sv, "service_ac_cost"));
        if (toll < 0 || parking < 0 || ac < 0) throw new BadParam("Costo inválido");
        if (Store.num(sv, "service_status") == 10 || Store.num(sv, "service_enable_edition") == 0) {
            return withService(err(88, "El servicio ha sido modificado"), sv);
        }
        sv.addProperty("service_toll_cost", toll);
        sv.addProperty("service_parking_cost", parking);
        sv.addProperty("service_ac_cost", ac);
        sv.addProperty("service_coupon_number", p.has("coupon_number") ? p.str("coupon_number").trim() : "");
        sv.addProperty("service_driver_observation", p.has("driver_observation") ? p.str("driver_observation").trim() : "");
        return withService(ok("Servicio actualizado"), sv);
    }

    /** E8: the driver is at the pick-up point: an assigned service becomes 4 (UBICADO). */
    static JsonObject onplace(Store s, Params p) {
        JsonObject[] found = new JsonObject[1];
        JsonObject refused = ownedService(s, p, found);
        if (refused != null) return refused;
        JsonObject sv = found[0];
        int stored = (int) Store.num(sv, "service_status");
        if (stored != 3 && stored != 4 && stored != 5) return withService(err(88, "El servicio ha sido modificado"), sv);
        if (stored == 3) sv.addProperty("service_status", 4);
        if (p.has("passenger_email")) sv.addProperty("passenger_email", p.str("passenger_email").trim());
        sv.addProperty("_onplace_date", now());
        return withService(ok("Se notificó al pasajero"), sv);
    }

    /** E9: the stops of a service. */
    static JsonObject itinerary(Store s, Params p) {
        JsonObject sv = s.services.get(p.lng("service_id"));
        JsonObject r = ok("");
        JsonElement stops = sv == null ? null : sv.get("service_itinerary");
        r.add("lstItinerary", stops != null && stops.isJsonArray() ? Store.pub(stops) : new JsonArray());
        return r;
    }

    /** The unit's oldest notification not yet marked received, or null. */
    private static JsonObject pending(Store s, long unitId) {
        for (JsonObject n : s.notifications) {
            if (Store.num(n, "unit_id") == unitId && !n.get("received").getAsBoolean()) return n;
        }
        return null;
    }

    /** state (a NotificacionUnidad code, 0 when nothing is pending) and the unit's end data. */
    private static JsonObject unitState(Store s, JsonObject unit) {
        long unitId = Store.num(unit, "unit_id");
        JsonObject first = pending(s, unitId);
        JsonObject r = ok("");
        r.addProperty("state", first == null ? 0 : Store.num(first, "state"));
        r.addProperty("zone_id_end", Store.num(unit, "_zone_id_end"));
        if (Store.str(unit, "_zone_name_end") != null) r.addProperty("zone_name_end", Store.str(unit, "_zone_name_end"));
        if (Store.str(unit, "_time_end") != null) r.addProperty("time_end", Store.str(unit, "_time_end"));
        JsonArray list = new JsonArray();
        for (JsonObject n : s.notifications) {
            if (Store.num(n, "unit_id") == unitId && !n.get("received").getAsBoolean()) list.add(Store.pub(n));
        }
        r.add("lstNotification", list);
        if (first != null) r.addProperty("service_id", Store.num(first, "service_id"));
        return r;
    }

    /** E10: reads back the unit's notification state and end data. */
    static JsonObject check(Store s, Params p) {
        JsonObject unit = s.units.get(p.lng("unit_id"));
        return unit == null ? err(2, "Unidad no encontrada") : unitState(s, unit);
    }

    /** E24: reads back one service. */
    static JsonObject service(Store s, Params p) {
        JsonObject sv = s.services.get(p.lng("service_id"));
        if (sv == null) return err(2, "Servicio no encontrado");
        if (p.has("company_id") && p.lng("company_id") != 0 && Store.num(sv, "company_id") != p.lng("company_id")) {
            return err(2, "Servicio no encontrado");
        }
        return withService(ok(""), sv);
    }

    /** E18: sets the promised arrival time of a service. */
    static JsonObject setArrivalDate(Store s, Params p) {
        String when = normalDate(p.str("arrival_date"));
        if (when == null) throw new BadParam("Fecha de arribo inválida");
        JsonObject[] found = new JsonObject[1];
        JsonObject refused = ownedService(s, p, found);
        if (refused != null) return refused;
        JsonObject sv = found[0];
        if (CLOSED.contains((int) Store.num(sv, "service_status"))) {
            return withService(err(88, "El servicio ha sido modificado"), sv);
        }
        sv.addProperty("service_arr_date_s", when);
        return withService(ok("Hora de arribo actualizada"), sv);
    }

    // ---- geotaxi_service ----------------------------------------------------------------------

    /** E11: points of interest near the position sent. */
    static JsonObject info(Store s, Params p) {
        List<JsonObject> near = Store.near(s.pois, "_lat", "_lng", p.dbl("latitude"), p.dbl("longitude"), LIST_RADIUS_M);
        JsonObject r = ok("");
        r.add("lstPoi", arr(Store.page(near, offset(p), limit(p, 20))));
        return r;
    }

    private static List<JsonObject> validOffers(Store s) {
        String today = LocalDate.now(LIMA).toString();
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : s.offers) {
            String until = Store.str(o, "ofertaxi_valid_until_s");
            if (until == null || until.compareTo(today) >= 0) out.add(o);
        }
        return out;
    }

    /**
     * E12: current offers near the position, nearest first. The screen asks for limit rows and
     * shows "more" only when it gets more than limit, so one extra row is sent when there is one.
     */
    static JsonObject ofertaxi(Store s, Params p) {
        return nearby(validOffers(s), "ofertaxi", "lstOfertaxi", p, limit(p, 5) + 1);
    }

    /** E13: emergency places near the position. */
    static JsonObject panicolist(Store s, Params p) {
        return nearby(s.panic, "panico", "lstPanico", p, limit(p, 20));
    }

    /** E14: events near the position. */
    static JsonObject events(Store s, Params p) {
        return nearby(s.events, "event", "lstEvent", p, limit(p, 20));
    }

    /** E16: validation points near the position. */
    static JsonObject validadores(Store s, Params p) {
        return nearby(s.validadores, "validador", "lstValidador", p, limit(p, 20));
    }

    /** One page of the rows within LIST_RADIUS_M of the position (fields prefix_latitude/_longitude), nearest first. */
    private static JsonObject nearby(List<JsonObject> rows, String prefix, String listKey, Params p, int limit) {
        List<JsonObject> near = Store.near(rows, prefix + "_latitude", prefix + "_longitude",
                p.dbl("latitude"), p.dbl("longitude"), LIST_RADIUS_M);
        JsonObject r = ok("");
        r.add(listKey, arr(Store.page(near, offset(p), limit)));
        return r;
    }

    /** E15: stores a live report (1 police, 2 robbery, 3 protest, 4 traffic). */
    static JsonObject live(Store s, Params p) {
        double lat = p.dbl("latitude"), lng = p.dbl("longitude");
        int type = p.integer("type");
        long unitId = p.lng("unit_id", 0);
        if (type < 1 || type > 4) throw new BadParam("Tipo de reporte inválido");
        JsonObject last = s.lives.isEmpty() ? null : s.lives.get(s.lives.size() - 1);
        boolean repeat = last != null && Store.num(last, "unit_id") == unitId && Store.num(last, "live_type") == type
                && Store.dbl(last, "live_latitude") == lat && Store.dbl(last, "live_longitude") == lng;
        if (!repeat) {   // the app posts again when it could not read the first answer
            long id = 0;
            for (JsonObject l : s.lives) id = Math.max(id, Store.num(l, "live_id"));
            JsonObject l = new JsonObject();
            l.addProperty("live_id", id + 1);
            l.addProperty("live_latitude", lat);
            l.addProperty("live_longitude", lng);
            l.addProperty("unit_id", unitId);
            l.addProperty("live_type", type);
            l.addProperty("_date", now());
            s.lives.add(l);
        }
        return ok("Reporte registrado");
    }

    /**
     * E17: for each kind (fotopapeleta, event, offer, live) the nearest item within 1 km; when the
     * previous position is sent, only items the unit is getting closer to.
     */
    static JsonObject radar(Store s, Params p) {
        double lat = p.dbl("latitude"), lng = p.dbl("longitude");
        boolean moving = p.has("previous_latitude") && p.has("previous_longitude");
        double plat = moving ? p.dbl("previous_latitude") : 0, plng = moving ? p.dbl("previous_longitude") : 0;
        JsonObject r = ok("");
        putNearest(r, "fotopapeleta", s.fotopapeletas, "_lat", "_lng", lat, lng, moving, plat, plng);
        putNearest(r, "event", s.events, "event_latitude", "event_longitude", lat, lng, moving, plat, plng);
        putNearest(r, "ofertaxi", validOffers(s), "ofertaxi_latitude", "ofertaxi_longitude", lat, lng, moving, plat, plng);
        putNearest(r, "live", s.lives, "live_latitude", "live_longitude", lat, lng, moving, plat, plng);
        return r;
    }

    private static void putNearest(JsonObject r, String key, List<JsonObject> items, String latKey, String lngKey,
                                   double lat, double lng, boolean moving, double plat, double plng) {
        JsonObject best = null;
        double bestD = RADAR_RADIUS_M;
        for (JsonObject o : items) {
            double ilat = Store.dbl(o, latKey), ilng = Store.dbl(o, lngKey);
            if (Double.isNaN(ilat) || Double.isNaN(ilng)) continue;
            double d = Store.haversine(lat, lng, ilat, ilng);
            if (d > bestD) continue;
            if (moving && d > Store.haversine(plat, plng, ilat, ilng)) continue;   // left behind
            best = o;
            bestD = d;
        }
        if (best != null) {
            JsonObject c = Store.pubObj(best);
            c.addProperty("distance", (double) Math.round(bestD));
            r.add(key, c);
        }
    }

    /** E23: stores a panic alert. */
    static JsonObject geotaxiAlert(Store s, Params p) {
        p.integer("alert_type");
        p.dbl("latitude");
        p.dbl("longitude");
        s.alerts.add(record(p, "geotaxi_service/alert"));
        return ok("Alerta enviada");
    }

    /** E34: the fotopapeletas for the map, in the shape MapaActivity reads by hand. */
    static JsonObject mapevents(Store s, Params p) {
        JsonArray a = new JsonArray();
        for (JsonObject f : s.fotopapeletas) {
            JsonObject m = new JsonObject();
            m.addProperty("lat", Store.dbl(f, "_lat"));
            m.addProperty("lng", Store.dbl(f, "_lng"));
            m.addProperty("nombre", Store.str(f, "_name"));
            m.addProperty("address", Store.str(f, "fotopapeleta_address"));
            a.add(m);
        }
        JsonObject r = ok("");
        r.add("fotopapeleta", a);
        return r;
    }

    // ---- unit_service, service/zones ----------------------------------------------------------

    private static JsonObject unit(Store s, Params p) {
        return s.units.get(p.lng("unit_id"));
    }

    /** E19: sets the unit's availability (0 out of service, 1 free, 2 busy, 3 logged out). */
    static JsonObject state(Store s, Params p) {
        int state = p.integer("state");
        if (state < 0 || state > 3) throw new BadParam("Estado inválido");
        JsonObject u = unit(s, p);
        if (u == null) return err(2, "Unidad no encontrada");
        u.addProperty("unit_availability", state);
        return ok("Estado de la unidad actualizado");
    }

    /** E20: the zones of a company. */
    static JsonObject zones(Store s, Params p) {
        long companyId = p.lng("company_id");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject z : s.zones) if (Store.num(z, "_company_id") == companyId) out.add(Store.pubObj(z));
        JsonObject r = ok("");
        r.add("lstZone", arr(out));
        return r;
    }

    /** E21: stores where and when the unit ends its shift. */
    static JsonObject updateEnd(Store s, Params p) {
        JsonObject u = unit(s, p);
        if (u == null) return err(2, "Unidad no encontrada");
        int zoneId = p.integer("zone_id", 0);
        String zoneName = p.has("zone_name") ? p.str("zone_name").trim() : null;
        if (zoneId != 0) {
            JsonObject zone = null;
            for (JsonObject z : s.zones) {
                if (Store.num(z, "zone_id") == zoneId && Store.num(z, "_company_id") == Store.num(u, "company_id")) zone = z;
            }
            if (zone == null) return err(2, "Zona no encontrada");
            if (zoneName == null) zoneName = Store.str(zone, "zone_name");
        }
        String time = p.has("end_time") ? p.str("end_time").trim() : null;
        if (time != null) {
            try {
                time = LocalTime.parse(time.length() == 4 ? "0" + time : time, DateTimeFormatter.ofPattern("HH:mm"))
                        .format(DateTimeFormatter.ofPattern("HH:mm"));
            } catch (DateTimeParseException e) {
                throw new BadParam("Hora de fin inválida");
            }
        }
        u.addProperty("_zone_id_end", zoneId);
        if (zoneName != null) u.addProperty("_zone_name_end", zoneName); else u.remove("_zone_name_end");
        if (time != null) u.addProperty("_time_end", time); else u.remove("_time_end");
        return ok("Fin de turno registrado");
    }

    /** E22: the unit's pending notifications (state is the oldest one's code, 0 when none). */
    static JsonObject notification(Store s, Params p) {
        JsonObject u = unit(s, p);
        if (u == null) return err(2, "Unidad no encontrada");
        if (p.has("imei")) u.addProperty("_imei", p.str("imei"));
        u.addProperty("_notification_poll", now());
        JsonObject r = unitState(s, u);
        long userId = p.lng("user_id", 0), holder = Store.num(u, "_taken_by");
        if (userId > 0 && holder > 0 && holder != userId) {   // another driver has taken the unit
            r.addProperty("state", 99);
            r.addProperty("message", "La unidad está en uso por otro conductor");
        }
        return r;
    }

    /** E25: marks received the notification the poll reported, the unit's oldest pending one. */
    static JsonObject notificationReceived(Store s, Params p) {
        JsonObject u = unit(s, p);
        if (u == null) return err(2, "Unidad no encontrada");
        JsonObject x = pending(s, Store.num(u, "unit_id"));
        if (x == null) return ok("Sin notificaciones pendientes");
        x.addProperty("received", true);
        x.addProperty("received_at", now());
        return ok("Notificación recibida");
    }

    /** E31: stores a position; the unit's position, availability and driver follow it. */
    static JsonObject tracking(Store s, Params p) {
        double lat = p.dbl("latitude"), lng = p.dbl("longitude");
        long unitId = p.lng("unit_id", 0);
        s.tracking.add(record(p, "unit_service/tracking"));
        JsonObject u = s.units.get(unitId);
        if (u == null) {
            JsonObject r = ok("Posición registrada");
            r.addProperty("state", 0);
            return r;
        }
        u.addProperty("_lat", lat);
        u.addProperty("_lng", lng);
        int status = p.integer("status", -1);
        if (status >= 0 && status <= 3) u.addProperty("unit_availability", status);
        long userId = p.lng("user_id", 0);
        if (userId > 0 && s.users.containsKey(userId)) u.addProperty("_taken_by", userId);
        u.addProperty("tracking_sent_date_s", now());
        JsonObject r = unitState(s, u);
        r.addProperty("message", "Posición registrada");
        return r;
    }

    /** E32: stores a help alert of a unit. */
    static JsonObject unitAlert(Store s, Params p) {
        p.lng("unit_id");
        s.alerts.add(record(p, "unit_service/alert"));
        return ok("Alerta de auxilio enviada");
    }

    // ---- service (login and account) -----------------------------------------------------------

    private static JsonObject userByLogin(Store s, String login) {
        for (JsonObject u : s.users.values()) {
            if (login.trim().equalsIgnoreCase(Store.str(u, "user_login"))) return u;
        }
        return null;
    }

    /** The user as the app reads it: user_units with each unit and who else holds it. */
    private static JsonObject userWithUnits(Store s, JsonObject u) {
        JsonObject out = Store.pubObj(u);
        JsonArray units = new JsonArray();
        JsonArray ids = u.getAsJsonArray("_unit_ids");
        if (ids != null) {
            for (JsonElement id : ids) {
                JsonObject unit = s.units.get(id.getAsLong());
                if (unit == null) continue;
                JsonObject pu = Store.pubObj(unit);
                long holder = Store.num(unit, "_taken_by");
                if (holder != 0 && holder != Store.num(u, "user_id") && s.users.containsKey(holder)) {
                    pu.add("user_taken", Store.pubObj(s.users.get(holder)));
                }
                units.add(pu);
            }
        }
        out.add("user_units", units);
        return out;
    }

    /** E26: checks the stored password; answers with the user and units, or a LoginErrorCode. */
    static JsonObject login(Store s, Params p) {
        if (!p.has("user_login") || !p.has("user_pwd")) return err(1, "Ingrese usuario y contraseña");
        JsonObject u = userByLogin(s, p.str("user_login"));
        if (u == null || !p.str("user_pwd").equals(Store.str(u, "_password"))) {
            return err(2, "Usuario o contraseña inválidos");
        }
        if (p.has("usertype_id") && p.lng("usertype_id") != Store.num(u, "_usertype_id")) {
            return err(2, "Usuario o contraseña inválidos");
        }
        String status = Store.str(u, "_status");
        if ("not_activated".equals(status)) return err(3, "El usuario aún no ha sido activado");
        if ("inactive".equals(status)) return err(4, "El usuario está inactivo");
        if (p.has("imei")) u.addProperty("_imei", p.str("imei"));
        if (p.has("app_version")) u.addProperty("_app_version", p.str("app_version"));
        u.addProperty("_last_login", now());
        JsonObject r = ok("Bienvenido");
        r.add("user", userWithUnits(s, u));
        return r;
    }

    /** E27: records a password reminder for a known user. */
    static JsonObject rememberPwd(Store s, Params p) {
        JsonObject u = userByLogin(s, p.need("user_login"));
        if (u == null) return err(2, "Usuario no encontrado");
        s.reminders.add(record(p, "service/user_remember_pwd"));
        return ok("Se envió un recordatorio al correo registrado");
    }

    /** E28: checks the current password and stores the new one. */
    static JsonObject changePwd(Store s, Params p) {
        if (!p.has("user_login") || !p.has("user_pwd_current") || !p.has("user_pwd_new")) {
            return err(1, "Faltan datos");
        }
        JsonObject u = userByLogin(s, p.str("user_login"));
        if (u == null) return err(99, "Usuario no encontrado");
        if (!p.str("user_pwd_current").equals(Store.str(u, "_password"))) return err(2, "La contraseña actual no coincide");
        u.addProperty("_password", p.str("user_pwd_new"));
        return ok("Contraseña actualizada");
    }

    private static boolean ownsUnit(JsonObject user, long unitId) {
        JsonArray ids = user.getAsJsonArray("_unit_ids");
        if (ids != null) for (JsonElement id : ids) if (id.getAsLong() == unitId) return true;
        return false;
    }

    /** E29: the user takes one of its units. */
    static JsonObject loginExtra(Store s, Params p) {
        JsonObject user = s.users.get(p.lng("user_id"));
        long unitId = p.lng("unit_id");
        if (user == null || !s.units.containsKey(unitId) || !ownsUnit(user, unitId)) return err(2, "Usuario o unidad no encontrados");
        JsonObject unit = s.units.get(unitId);
        unit.addProperty("_taken_by", Store.num(user, "user_id"));
        if (p.has("imei")) unit.addProperty("_imei", p.str("imei"));
        return ok("");
    }

    /** E30: the user leaves its unit: the unit is logged out (3) and no longer held by the user. */
    static JsonObject logout(Store s, Params p) {
        JsonObject user = s.users.get(p.lng("user_id"));
        long unitId = p.lng("unit_id");
        if (user == null || !s.units.containsKey(unitId) || !ownsUnit(user, unitId)) return err(2, "Usuario o unidad no encontrados");
        JsonObject unit = s.units.get(unitId);
        unit.addProperty("unit_availability", 3);
        if (Store.num(unit, "_taken_by") == Store.num(user, "user_id")) unit.addProperty("_taken_by", 0);
        return ok("Sesión cerrada");
    }

    /** E33: stores the device's push id, one per IMEI. */
    static JsonObject gcmRegister(Store s, Params p) {
        String imei = p.need("imei"), gcmId = p.need("gcm_id");
        s.devices.removeIf(d -> imei.equals(Store.str(d, "imei")));
        s.devices.add(record(p, "gcm_service/register"));
        return ok("Dispositivo registrado");
    }

    // ---- third-party stand-ins -----------------------------------------------------------------

    /** X1: places whose name holds every word asked (case and accents ignored), at most 10. */
    static JsonObject addressSearch(Store s, Params p) {
        String q = fold(p.str("s")).trim();
        JsonArray results = new JsonArray();
        if (!q.isEmpty()) {
            String[] words = q.split("\\s+");
            for (JsonObject pl : s.places) {
                String name = fold(Store.str(pl, "nombre"));
                boolean all = true;
                for (String w : words) all &= name.contains(w);
                if (all && results.size() < 10) results.add(Store.pub(pl));
            }
        }
        JsonObject r = new JsonObject();
        r.add("results", results);
        return r;
    }

    static String fold(String text) {
        if (text == null) return "";
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /** X2: the RSS 2.0 feed of the seed's news items. */
    static String rss(Store s) {
        StringBuilder b = new StringBuilder();
        b.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>")
                .append("<title>Noticias</title><link>http://elcomercio.feedsportal.com/</link>")
                .append("<description>Noticias para taxistas</description><language>es-pe</language>\n");
        for (JsonObject i : s.rss) {
            b.append("<item><title>").append(xml(Store.str(i, "title"))).append("</title>")
                    .append("<link>").append(xml(Store.str(i, "link"))).append("</link>")
                    .append("<description>").append(xml(Store.str(i, "description"))).append("</description>")
                    .append("<pubDate>").append(xml(Store.str(i, "pubDate"))).append("</pubDate></item>\n");
        }
        return b.append("</channel></rss>\n").toString();
    }

    private static String xml(String t) {
        if (t == null) return "";
        return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
