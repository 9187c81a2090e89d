/*
 * Stand-in for the company's web services (webservices/_awb.php, _awb_test2.php, _awb_test4.php and
 * the advertisement image) and for the call-centre service (actions.asmx/carshare), which can't be
 * had here. It listens on 127.0.0.1 and answers from one in-memory state seeded by seed.json beside
 * it: users, cars, holds (reservations, trips, parkings), booking history, rates and promo codes.
 * start() points the app at it through the settings twist.webservices and twist.callcenter.
 */
package standin.webservices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class CarshareWebServices implements HttpHandler {

    private static final String[] CAR_FIELDS = {"targa", "lat", "lon", "livello_carburante", "modello", "marca",
            "numero", "passAreaC", "pulizia_ext", "pulizia_int", "address"};

    private static CarshareWebServices running;

    private final HttpServer server;
    private final String seedText;

    private JSONObject seed;
    private Map<String, JSONObject> users;
    private Map<String, JSONObject> cars;
    /** Who holds each car, by plate: user, state (reserved, running, parked), made (ms). */
    private Map<String, Hold> holds;
    private Map<String, List<JSONObject>> history;
    private Map<String, Set<String>> usedPromoCodes;

    private static class Hold {
        String user;
        String state;
        long made;
    }

    private CarshareWebServices() throws IOException {
        seedText = new String(read(CarshareWebServices.class.getResourceAsStream("seed.json")), "UTF-8");
        reset();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "carshare-standin");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /**
     * Starts the stand-in once and points the app's settings at it.
     */
    public static synchronized CarshareWebServices start() throws IOException {
        if (running == null) {
            running = new CarshareWebServices();
            String address = "http://127.0.0.1:" + running.server.getAddress().getPort();
            System.setProperty("twist.webservices", address + "/webservices");
            System.setProperty("twist.callcenter", address);
        }
        return running;
    }

    /**
     * Back to the seed's state.
     */
    public synchronized void reset() {
        try {
            seed = new JSONObject(seedText);
            users = new HashMap<>();
            JSONArray u = seed.getJSONArray("users");
            for (int i = 0; i < u.length(); i++) {
                users.put(u.getJSONObject(i).getString("login").toLowerCase(), u.getJSONObject(i));
            }
            cars = new LinkedHashMap<>();
            JSONArray c = seed.getJSONArray("cars");
            for (int i = 0; i < c.length(); i++) {
                cars.put(c.getJSONObject(i).getString("targa"), c.getJSONObject(i));
            }
            holds = new HashMap<>();
            history = new HashMap<>();
            JSONObject h = seed.getJSONObject("history");
            for (String login : users.keySet()) {
                List<JSONObject> list = new ArrayList<>();
                JSONArray entries = h.optJSONArray(login);
                for (int i = 0; entries != null && i < entries.length(); i++) {
                    list.add(entries.getJSONObject(i));
                }
                history.put(login, list);
            }
            usedPromoCodes = new HashMap<>();
        } catch (JSONException e) {
            throw new IllegalStateException("bad seed.json", e);
        }
    }

    /**
     * The live state's settings and records (users, cars, minimumVersion …), to change in place.
     */
    public synchronized JSONObject seed() {
        return seed;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        byte[] body;
        String type = "application/json; charset=utf-8";
        int code = 200;
        try {
            if (path.startsWith("/webservices/advertisement/")) {
                body = read(CarshareWebServices.class.getResourceAsStream("advertisement.png"));
                type = "image/png";
            } else if (path.equals("/actions.asmx/carshare")) {
                body = callCentre(params).getBytes("UTF-8");
                type = "text/xml; charset=utf-8";
            } else if (path.matches("/webservices/_awb(_test[234])?\\.php")) {
                synchronized (this) {
                    body = answer(params).toString().getBytes("UTF-8");
                }
            } else {
                code = 404;
                body = "not found".getBytes("UTF-8");
            }
        } catch (JSONException e) {
            code = 500;
            body = e.toString().getBytes("UTF-8");
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private JSONObject answer(Map<String, String> p) throws JSONException {
        String command = p.get("command");
        String login = p.containsKey("login") ? p.get("login").toLowerCase() : "";
        JSONObject user = users.get(login);
        boolean guest = login.equalsIgnoreCase(seed.getJSONObject("guest").getString("login"))
                && seed.getJSONObject("guest").getString("password").equals(p.get("password"));
        if (user != null && !user.getString("password").equals(p.get("password"))) {
            user = null;
        }
        if (user == null && !guest) {
            return reply(401, "Wrong login or password", null);
        }
        expireReservations();
        JSONObject data = new JSONObject();
        switch (command == null ? "" : command) {
            case "getvalidver":
                data.put("version", new JSONObject().put("android", new JSONArray().put(seed.getInt("minimumVersion"))));
                return reply(200, "", data);
            case "getuserbyid":
                if (user == null) {
                    return reply(401, "Wrong login or password", null);
                }
                data.put("user", new JSONObject().put("nome", user.get("nome")).put("cognome", user.get("cognome"))
                        .put("citta", user.get("citta")).put("cf", user.get("cf")).put("card associata", user.get("card"))
                        .put("cap", user.get("cap")).put("cellulare", user.get("cellulare"))
                        .put("codice_card", user.get("codice_card")).put("email", user.get("email"))
                        .put("patente", user.get("patente")).put("pin", user.get("pin"))
                        .put("scadenza_patente", user.get("scadenza_patente")));
                return reply(user.getInt("code"), user.getString("reason"), data);
            case "getfreecars":
                List<JSONObject> free = new ArrayList<>();
                for (JSONObject car : cars.values()) {
                    if (!holds.containsKey(car.getString("targa"))) {
                        free.add(car);
                    }
                }
                return reply(200, "", data.put("car", carArrays(free)));
            case "getcarbyid": {
                JSONObject car = cars.get(p.get("carid"));
                Hold hold = car == null ? null : holds.get(car.getString("targa"));
                if (car == null || (hold != null && !hold.user.equals(login))) {
                    return reply(404, "Car not available", data.put("car", carArrays(new ArrayList<JSONObject>())));
                }
                List<JSONObject> one = new ArrayList<>();
                one.add(car);
                return reply(200, "", data.put("car", carArrays(one)));
            }
            default:
                if (user == null) {
                    return command != null && command.equals("getprices") ? prices(p) : reply(401, "Login required", null);
                }
                return userCommand(command, login, user, p);
        }
    }

    private JSONObject userCommand(String command, String login, JSONObject user, Map<String, String> p) throws JSONException {
        JSONObject data = new JSONObject();
        String held = heldBy(login);
        Hold hold = held == null ? null : holds.get(held);
        switch (command == null ? "" : command) {
            case "setcar": {
                String carId = p.get("carid");
                if (!user.getString("code").equals("200")) {
                    return reply(user.getInt("code"), user.getString("reason"), null);
                }
                if (carId != null && carId.equals(held) && hold.state.equals("reserved")) {
                    return reply(200, "", null);
                }
                if (held != null) {
                    return reply(409, "You already hold a car", null);
                }
                if (!cars.containsKey(carId) || holds.containsKey(carId)) {
                    return reply(409, "Car not available", null);
                }
                Hold h = new Hold();
                h.user = login;
                h.state = "reserved";
                h.made = System.currentTimeMillis();
                holds.put(carId, h);
                return reply(200, "", null);
            }
            case "getresstatus": {
                if (hold == null) {
                    return reply(404, "No reservation", null);
                }
                if (!hold.state.equals("reserved")) {
                    return reply(405, "Reservation already used", null);
                }
                List<JSONObject> one = new ArrayList<>();
                one.add(cars.get(held));
                data.put("prenotazione", new JSONObject().put("targa", held)
                        .put("durata", new JSONArray().put(seed.getInt("reservationSeconds")))
                        .put("time", new JSONArray().put(format(hold.made)))
                        .put("car", carArrays(one)));
                return reply(200, "", data);
            }
            case "freecar":
                if (hold == null) {
                    // nothing held (as after a closed trip): nothing left to free
                    return reply(200, "", null);
                }
                if (!held.equals(p.get("carid")) || !hold.state.equals("reserved")) {
                    return reply(404, "No reservation for this car", null);
                }
                end(held, "user_cancelled");
                return reply(200, "", null);
            case "opentrip":
                if (hold == null || !held.equals(p.get("targa")) || !hold.state.equals("reserved")) {
                    return reply(404, "No reservation for this car", null);
                }
                hold.state = "running";
                return reply(200, "", null);
            case "carclose": {
                String reason;
                String result = "200";
                if (hold == null || !held.equals(p.get("targa")) || hold.state.equals("reserved")) {
                    result = "404";
                    reason = "No trip for this car";
                } else if (hold.state.equals("parked")) {
                    hold.state = "running";
                    reason = "Car unparked";
                } else if (insideArea(cars.get(held))) {
                    end(held, "inuse");
                    reason = "Trip closed";
                } else {
                    hold.state = "parked";
                    reason = "Car parked";
                }
                data.put("carclose", new JSONObject().put("result", new JSONArray().put(result)).put("reason", reason));
                return reply(200, "", data);
            }
            case "getcarstatus": {
                JSONObject status = new JSONObject();
                JSONObject car = held == null ? null : cars.get(held);
                status.put("status", new JSONArray().put(hold == null ? "no car" : "car " + hold.state));
                String[][] names = {{"plate", "targa"}, {"lat", "lat"}, {"lon", "lon"}, {"modello", "modello"},
                        {"marca", "marca"}, {"pulizia_ext", "pulizia_ext"}, {"pulizia_int", "pulizia_int"},
                        {"passareac", "passAreaC"}, {"address", "address"}, {"numero", "numero"}};
                for (String[] name : names) {
                    status.put(name[0], new JSONArray().put(car == null ? "" : car.get(name[1])));
                }
                status.put("livello_carburante", new JSONArray().put(car == null ? "" : car.get("litri")));
                return reply(200, "", data.put("getcarstatus", status));
            }
            case "getprices":
                return prices(p);
            case "getreshis": {
                List<JSONObject> list = new ArrayList<>(history.get(login));
                list.sort((a, b) -> b.optString("inizio").compareTo(a.optString("inizio")));
                int count = Math.min(list.size(), Integer.parseInt(p.get("reservation")));
                JSONObject pren = new JSONObject();
                for (String field : new String[]{"targa", "durata", "inizio", "fine", "azione"}) {
                    JSONArray values = new JSONArray();
                    for (int i = 0; i < count; i++) {
                        values.put(list.get(i).get(field));
                    }
                    pren.put(field, values);
                }
                return reply(200, "", data.put("prenotazione", pren));
            }
            case "promocode": {
                String code = p.get("promocode") == null ? "" : p.get("promocode").toUpperCase();
                Set<String> used = usedPromoCodes.computeIfAbsent(login, k -> new HashSet<String>());
                boolean valid = false;
                JSONArray codes = seed.getJSONArray("promoCodes");
                for (int i = 0; i < codes.length(); i++) {
                    valid |= codes.getString(i).equals(code);
                }
                if (!valid || !used.add(code)) {
                    return reply(404, "Promo code not valid", null);
                }
                return reply(200, "", null);
            }
            default:
                return reply(400, "Unknown command", null);
        }
    }

    private JSONObject prices(Map<String, String> p) throws JSONException {
        JSONObject company = seed.getJSONObject("prices").optJSONObject(String.valueOf(p.get("id_azienda")));
        if (company == null) {
            return reply(404, "Unknown company", null);
        }
        return reply(200, "", new JSONObject().put("getprices", company));
    }

    /** Reservations not turned into a trip in time expire, and their car is free again. */
    private void expireReservations() throws JSONException {
        long limit = System.currentTimeMillis() - seed.getInt("reservationSeconds") * 1000L;
        for (String plate : new ArrayList<>(holds.keySet())) {
            Hold hold = holds.get(plate);
            if (hold.state.equals("reserved") && hold.made < limit) {
                end(plate, "expired");
            }
        }
    }

    /** The car is free where it stands; the user's history gets the reservation. */
    private void end(String plate, String action) throws JSONException {
        Hold hold = holds.remove(plate);
        long now = System.currentTimeMillis();
        history.get(hold.user).add(new JSONObject().put("targa", plate).put("durata", (now - hold.made) / 1000)
                .put("inizio", format(hold.made)).put("fine", format(now)).put("azione", action));
    }

    private String heldBy(String login) {
        for (Map.Entry<String, Hold> entry : holds.entrySet()) {
            if (entry.getValue().user.equals(login)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private boolean insideArea(JSONObject car) throws JSONException {
        JSONObject area = seed.getJSONObject("area");
        double lat = car.getDouble("lat");
        double lon = car.getDouble("lon");
        return lat >= area.getDouble("south") && lat <= area.getDouble("north")
                && lon >= area.getDouble("west") && lon <= area.getDouble("east");
    }

    private static JSONObject carArrays(List<JSONObject> list) throws JSONException {
        JSONObject result = new JSONObject();
        for (String field : CAR_FIELDS) {
            JSONArray values = new JSONArray();
            for (JSONObject car : list) {
                values.put(car.get(field.equals("livello_carburante") ? "litri" : field));
            }
            result.put(field, values);
        }
        return result;
    }

    private JSONObject reply(int code, String reason, JSONObject data) throws JSONException {
        JSONObject answer = new JSONObject().put("status", new JSONObject().put("code", code).put("reason", reason)
                .put("time", format(System.currentTimeMillis())));
        if (data != null) {
            answer.put("data", data);
        }
        if (reason != null && reason.length() > 0) {
            answer.put("reason", reason);
        }
        return new JSONObject().put("answer", answer);
    }

    private String callCentre(Map<String, String> p) {
        String surname = p.get("chCustSurName");
        String plate = p.get("chCustLicensePlate");
        String message;
        if (surname == null || plate == null || !surname.startsWith("\u00A7phe\u00A7") || !plate.startsWith("\u00A7carshare\u00A7")) {
            message = "ACCESSO NON AUTORIZZATO";
        } else if (surname.length() == 5) {
            message = "COGNOME CLIENTE NON VALIDO";
        } else if (p.get("chCustName") == null || p.get("chCustName").isEmpty()) {
            message = "NOME CLIENTE NON VALIDO";
        } else if (p.get("chCustTelNo") == null || !p.get("chCustTelNo").matches("\\+?[0-9]{6,15}")) {
            message = "TELEFONO CLIENTE NON VALIDO";
        } else if (!cars.containsKey(plate.substring(10))) {
            message = "TARGA AUTO CLIENTE NON VALIDA";
        } else {
            message = "OK. DATI RICEVUTI";
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string xmlns=\"http://tempuri.org/\">" + message + "</string>";
    }

    private static String format(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> result = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return result;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
