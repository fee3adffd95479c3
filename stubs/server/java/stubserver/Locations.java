// Stand-in for the app's back end (location data and geocoder), used by the tests and the
// start of the app; not part of the app. Reads /locations.json from the class path.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static stubserver.Store.obj;

/** Countries, states and cities of the data file, with lookups by id and by name. */
final class Locations {
    final List<JsonObject> countries = new ArrayList<>();
    final List<JsonObject> states = new ArrayList<>();
    final List<JsonObject> cities = new ArrayList<>();

    static Locations load() throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("/locations.json");
        if (in == null) {
            throw new IOException("locations.json is not on the class path");
        }
        Locations l = new Locations();
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
            root.getAsJsonArray("countries").forEach(e -> l.countries.add(e.getAsJsonObject()));
            root.getAsJsonArray("states").forEach(e -> l.states.add(e.getAsJsonObject()));
            root.getAsJsonArray("cities").forEach(e -> l.cities.add(e.getAsJsonObject()));
        }
        return l;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    JsonObject country(String id) { return byId(countries, id); }
    JsonObject state(String id) { return byId(states, id); }
    JsonObject city(String id) { return byId(cities, id); }

    List<JsonObject> statesOf(String countryId) { return children(states, "country_id", countryId); }
    List<JsonObject> citiesOf(String stateId) { return children(cities, "state_id", stateId); }

    /** The place whose name or short code (iso, short_name) equals name, ignoring case; or null. */
    static JsonObject byName(List<JsonObject> among, String name) {
        for (JsonObject o : among) {
            String n = name.trim();
            if (n.equalsIgnoreCase(str(o, "name")) || n.equalsIgnoreCase(str(o, "iso")) || n.equalsIgnoreCase(str(o, "short_name"))) {
                return o;
            }
        }
        return null;
    }

    /**
     * A city by name among the given cities: an exact match (ignoring case) first, then one whose
     * name contains the given name or is contained in it; null when nothing is close.
     */
    static JsonObject cityByName(List<JsonObject> among, String name) {
        String n = name.trim().toLowerCase();
        if (n.isEmpty()) {
            return null;
        }
        for (JsonObject c : among) {
            if (str(c, "name").equalsIgnoreCase(n)) {
                return c;
            }
        }
        for (JsonObject c : among) {
            String cn = str(c, "name").toLowerCase();
            if (cn.contains(n) || n.contains(cn)) {
                return c;
            }
        }
        return null;
    }

    List<JsonObject> citiesOfCountry(String countryId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject s : statesOf(countryId)) {
            out.addAll(citiesOf(str(s, "id")));
        }
        return out;
    }

    /** The city of the data file closest to the point (great-circle distance). */
    JsonObject nearestCity(double lat, double lng) {
        JsonObject best = null;
        double bestDist = Double.MAX_VALUE;
        for (JsonObject c : cities) {
            double d = distanceKm(lat, lng, c.get("lat").getAsDouble(), c.get("lng").getAsDouble());
            if (d < bestDist) {
                bestDist = d;
                best = c;
            }
        }
        return best;
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Answers a reverse-geocoding request "lat,lng" in the shape of the public geocoder: two
     * results (the app reads results[0]), each listing locality, administrative_area_level_1 and
     * country components whose first type names the level.
     */
    JsonObject geocode(String latlng) {
        JsonArray results = new JsonArray();
        JsonObject out = obj("results", results);
        String[] parts = latlng == null ? new String[0] : latlng.split(",");
        double lat, lng;
        try {
            lat = Double.parseDouble(parts[0].trim());
            lng = Double.parseDouble(parts[1].trim());
        } catch (RuntimeException e) {
            out.addProperty("status", "INVALID_REQUEST");
            return out;
        }
        JsonObject city = nearestCity(lat, lng);
        if (city == null) {
            out.addProperty("status", "ZERO_RESULTS");
            return out;
        }
        JsonObject state = state(str(city, "state_id"));
        JsonObject country = country(str(state, "country_id"));
        JsonArray components = new JsonArray();
        components.add(component(str(city, "name"), str(city, "name"), "locality"));
        components.add(component(str(state, "name"), str(state, "short_name"), "administrative_area_level_1"));
        components.add(component(str(country, "name"), str(country, "iso"), "country"));
        String address = str(city, "name") + ", " + str(state, "short_name") + ", " + str(country, "name");
        results.add(result(components, address, "street_address", lat, lng));
        results.add(result(components, address, "locality", city.get("lat").getAsDouble(), city.get("lng").getAsDouble()));
        out.addProperty("status", "OK");
        return out;
    }

    private static JsonObject component(String longName, String shortName, String type) {
        return obj("long_name", longName, "short_name", shortName, "types", strings(type, "political"));
    }

    private static JsonObject result(JsonArray components, String address, String type, double lat, double lng) {
        return obj("address_components", components.deepCopy(), "formatted_address", address,
                "geometry", obj("location", obj("lat", lat, "lng", lng)), "types", strings(type));
    }

    private static JsonArray strings(String... values) {
        JsonArray a = new JsonArray();
        for (String v : values) {
            a.add(v);
        }
        return a;
    }

    private static JsonObject byId(List<JsonObject> list, String id) {
        for (JsonObject o : list) {
            if (str(o, "id").equals(id)) {
                return o;
            }
        }
        return null;
    }

    private static List<JsonObject> children(List<JsonObject> list, String key, String parentId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list) {
            if (str(o, key).equals(parentId)) {
                out.add(o);
            }
        }
        return out;
    }
}
