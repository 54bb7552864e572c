// Stand-in for the app's backend (services/app.php, the Stripe bridge and the Epson fiscal printer), which
// can't be had: a JDK HttpServer on 127.0.0.1 serving every action the app calls, every answer computed
// from the data file (data.json) and what earlier calls stored, and the placeholder pictures in www/ by their
// URL paths. Runs inside the test JVM.
package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BackendServer {
    /** The loaded data file; tests may change it. Sign-ups are added to its "Utenti" array. */
    public JSONObject data;
    /** Every service and Stripe-bridge call's merged parameters (query string and form body), incl. "action". */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** The last body the fiscal printer received. */
    public volatile String lastFiscalReceipt;
    private final List<Map<String, String>> orders = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final HttpServer http;
    // Location keys that getLocation does not send.
    private static final List<String> PRIVATE = Arrays.asList("Catena", "Zone", "TipiPagamento", "Menu", "Impostazioni");
    private static final Path WWW = Paths.get("stubs/standin/backend/www");

    public static BackendServer start(String dataFile) throws IOException {
        return new BackendServer(dataFile == null ? "stubs/standin/backend/data.json" : dataFile);
    }

    private BackendServer(String dataFile) throws IOException {
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    public void stop() { http.stop(0); }

    /** The stored orders, oldest first: every inviaOrdine parameter plus IDOrdine, Pagato ("0"), Totale, Data. Live maps. */
    public List<Map<String, String>> orders() { return orders; }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        String body = new String(buf.toByteArray(), StandardCharsets.UTF_8);
        String type = "application/json; charset=utf-8", out;
        byte[] file = null;
        int code = 200;
        try {
            if (path.equals("cgi-bin/fpmate.cgi")) {
                lastFiscalReceipt = body;
                type = "text/xml; charset=utf-8";
                out = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                        + "<soapenv:Body><response success=\"" + body.contains("<printerFiscalReceipt")
                        + "\" code=\"\" status=\"2\"/></soapenv:Body></soapenv:Envelope>";
            } else if (ex.getRequestMethod().equals("GET") && Files.isRegularFile(WWW.resolve(path))) {
                type = path.endsWith(".png") ? "image/png" : "image/jpeg";
                file = Files.readAllBytes(WWW.resolve(path));
                out = null;
            } else {
                Map<String, String> p = new LinkedHashMap<>();
                parse(ex.getRequestURI().getRawQuery(), p);
                String ct = ex.getRequestHeaders().getFirst("Content-Type");
                if (ct == null || ct.contains("urlencoded")) parse(body, p);
                if (path.equals("services/app.php")) {
                    requests.add(p);
                    out = service(p).toString();
                } else if (path.equals("admin/stripesyf/public/testStripe.php")) {
                    requests.add(p);
                    out = stripe(p).toString();
                } else {
                    code = 404;
                    out = "{\"error\":\"not found\"}";
                }
            }
        } catch (Exception e) {
            code = 500;
            out = "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] bytes = file != null ? file : out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static void parse(String s, Map<String, String> p) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8");
            if (!k.isEmpty()) p.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    private Object service(Map<String, String> p) throws JSONException {
        String a = get(p, "action");
        JSONObject loc = location(get(p, "IDLocation"));
        String lang = lang(loc, get(p, "IDLang"));
        JSONArray r = new JSONArray();
        switch (a) {
            case "getLocaliCatena":
                JSONArray all = data.getJSONArray("Locali");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject l = all.getJSONObject(i);
                    if (l.getString("Catena").equals(get(p, "catena")))
                        r.put(pick(l, "IDLocation", "Name", "Indirizzo", "ServizioAttivo", "ImageCopertina"));
                }
                return r;
            case "getLocation":
                if (loc == null) return r;
                JSONObject o = new JSONObject(loc.toString());
                for (String k : PRIVATE) o.remove(k);
                return r.put(o);
            case "getLabels": {
                JSONObject lbl = new JSONObject(), t = data.getJSONObject("Etichette").optJSONObject(lang);
                if (t != null) copy(t, lbl);
                if (loc != null) {
                    lbl.put("LATITUDINE", loc.getString("Lat")).put("LONGITUDINE", loc.getString("Lon"));
                    copy(loc.getJSONObject("Impostazioni"), lbl);
                }
                return lbl.put("FISCALEPSONURL", baseUrl() + "cgi-bin/fpmate.cgi");
            }
            case "getMenu":
                if (loc == null) return r;
                JSONArray menu = loc.getJSONArray("Menu");
                for (int i = 0; i < menu.length(); i++) {
                    JSONObject m = new JSONObject(menu.getJSONObject(i).toString());
                    JSONObject tr = (JSONObject) m.remove("lang");
                    if (tr != null && tr.has(lang)) copy(tr.getJSONObject(lang), m);
                    r.put(m);
                }
                return r;
            case "getAllTipiPagamento":
                return loc == null ? r : loc.getJSONArray("TipiPagamento");
            case "checkGeofence":
                if (loc == null) return r;
                double lat, lon;
                try {
                    lat = Double.parseDouble(get(p, "Lat"));
                    lon = Double.parseDouble(get(p, "Lon"));
                } catch (NumberFormatException e) {
                    return r;
                }
                JSONArray zone = loc.getJSONArray("Zone");
                for (int i = 0; i < zone.length(); i++) {
                    JSONObject z = zone.getJSONObject(i);
                    if (inside(z.getJSONArray("Poligono"), lat, lon)) r.put(pick(z, "IDZona", "NomeZona", "Extra", "ImportoMinZona"));
                }
                return r;
            case "joinUserLocation": {
                JSONObject u = user("token", get(p, "token"));
                if (u == null || loc == null) return new JSONObject().put("res", "KO");
                JSONArray joined = u.optJSONArray("Locali");
                if (joined == null) u.put("Locali", joined = new JSONArray());
                if (!joined.toString().contains("\"" + loc.getString("IDLocation") + "\"")) joined.put(loc.getString("IDLocation"));
                return new JSONObject().put("res", "OK");
            }
            case "getOrdiniUser": {
                List<Map<String, String>> mine = new ArrayList<>();
                String token = get(p, "token");
                if (!token.isEmpty()) for (Map<String, String> ord : orders) if (token.equals(ord.get("token"))) mine.add(0, ord);
                int start = num(get(p, "start"), 0), limit = num(get(p, "limit"), mine.size());
                for (int i = Math.max(start, 0); i < mine.size() && i < start + limit; i++)
                    r.put(pick(new JSONObject(mine.get(i)), "IDOrdine", "Pagato", "Totale", "Data"));
                return r;
            }
            case "inviaOrdine":
                return inviaOrdine(p, loc);
            case "registraUtente": {
                String email = get(p, "email").trim();
                if (email.isEmpty()) return new JSONObject().put("error", "Email obbligatoria");
                JSONObject u = user("email", email);
                if (u == null) {
                    JSONArray users = data.getJSONArray("Utenti");
                    int id = 1;
                    for (int i = 0; i < users.length(); i++) id = Math.max(id, users.getJSONObject(i).getInt("IDPerson") + 1);
                    u = new JSONObject().put("IDPerson", "" + id).put("nome", get(p, "nome")).put("email", email)
                            .put("telefono", get(p, "telefono")).put("token", "tk" + id + Integer.toHexString(email.hashCode()))
                            .put("Locali", new JSONArray());
                    users.put(u);
                }
                return pick(u, "IDPerson", "token");
            }
            case "getUpdayUrl":
            case "getNexiUrl":
                String id = get(p, "IDOrdine");
                for (Map<String, String> ord : orders)
                    if (ord.get("IDOrdine").equals(id))
                        return new JSONObject().put("res", baseUrl() + "pay/" + (a.equals("getNexiUrl") ? "nexi" : "upday") + ".php?IDOrdine=" + id);
                return new JSONObject().put("error", "Ordine sconosciuto");
            default:
                return new JSONObject().put("error", "Azione sconosciuta: " + a);
        }
    }

    private JSONObject inviaOrdine(Map<String, String> p, JSONObject loc) throws JSONException {
        JSONObject err = new JSONObject();
        if (loc == null) return err.put("error", "Locale sconosciuto");
        JSONArray righe;
        try {
            righe = new JSONArray(get(p, "pietanze"));
        } catch (JSONException e) {
            return err.put("error", "Pietanze mancanti");
        }
        if (righe.length() == 0) return err.put("error", "Pietanze mancanti");
        String menu = loc.getJSONArray("Menu").toString();
        for (int i = 0; i < righe.length(); i++) {
            String c = righe.getJSONObject(i).optString("code");
            if (!menu.contains("\"code\":" + JSONObject.quote(c))) return err.put("error", "Prodotto sconosciuto: " + c);
        }
        int id = 1;
        for (Map<String, String> ord : orders) id = Math.max(id, Integer.parseInt(ord.get("IDOrdine")) + 1);
        Map<String, String> ord = new LinkedHashMap<>(p);
        ord.put("IDOrdine", "" + id);
        ord.put("Pagato", "0");
        ord.put("Totale", get(p, "totale"));
        ord.put("Data", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        orders.add(ord);
        return new JSONObject().put("IDOrdine", "" + id);
    }

    private Object stripe(Map<String, String> p) throws JSONException {
        switch (get(p, "action")) {
            case "getCardInfo":
                JSONArray cards = data.getJSONObject("Carte").optJSONArray(get(p, "IDPerson"));
                return cards == null ? new JSONArray() : cards;
            case "doPayment":
                // Billing stand-in: a saved card is never charged, so the order stays unpaid.
                return new JSONArray().put(new JSONObject().put("res", "KO"));
            default:
                return new JSONObject().put("error", "Azione sconosciuta");
        }
    }

    private static String get(Map<String, String> p, String k) {
        String v = p.get(k);
        return v == null ? "" : v;
    }

    private static int num(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private JSONObject location(String id) throws JSONException {
        JSONArray all = data.getJSONArray("Locali");
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("IDLocation").equals(id)) return all.getJSONObject(i);
        return null;
    }

    private JSONObject user(String key, String value) throws JSONException {
        JSONArray users = data.getJSONArray("Utenti");
        for (int i = 0; i < users.length(); i++) if (users.getJSONObject(i).optString(key).equals(value)) return users.getJSONObject(i);
        return null;
    }

    // The asked language when the location (or, with no location, the label table) has it, else its first one.
    private String lang(JSONObject loc, String want) throws JSONException {
        JSONArray langs = loc != null ? loc.getJSONArray("Lingue") : data.getJSONObject("Etichette").names();
        for (int i = 0; i < langs.length(); i++) if (langs.getString(i).equals(want)) return want;
        return langs.length() > 0 ? langs.getString(0) : want;
    }

    private static JSONObject pick(JSONObject from, String... keys) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : keys) o.put(k, from.opt(k));
        return o;
    }

    private static void copy(JSONObject from, JSONObject to) throws JSONException {
        JSONArray names = from.names();
        for (int i = 0; names != null && i < names.length(); i++) to.put(names.getString(i), from.get(names.getString(i)));
    }

    // Ray casting over a polygon of [lat, lon] points.
    private static boolean inside(JSONArray poly, double lat, double lon) throws JSONException {
        boolean in = false;
        for (int i = 0, j = poly.length() - 1; i < poly.length(); j = i++) {
            double yi = poly.getJSONArray(i).getDouble(0), xi = poly.getJSONArray(i).getDouble(1);
            double yj = poly.getJSONArray(j).getDouble(0), xj = poly.getJSONArray(j).getDouble(1);
            if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi) in = !in;
        }
        return in;
    }
}
