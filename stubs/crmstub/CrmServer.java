// Stand-in for the CRM's web service (webservice.php), which can't be had here: a small HTTP
// server on 127.0.0.1 with the operations that the app calls. Its users, version, modules and
// delivery labels come from crm-data.json beside it; the working-hour records and positions that
// it receives are kept in memory and logged.
// Run: mvn -q compile exec:java -Dexec.mainClass=crmstub.CrmServer -Dexec.classpathScope=compile -Dexec.args="PORT [DATA]"
package crmstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CrmServer {
    private static final long TOKEN_LIFE_SECONDS = 300;
    private final JSONObject data;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final List<JSONObject> workingHours = new ArrayList<>();
    private final List<JSONObject> positions = new ArrayList<>();

    public CrmServer(int port, String dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        CrmServer crm = new CrmServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/crmstub/crm-data.json");
        System.out.println("CRM stand-in at " + crm.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<JSONObject> workingHours() {
        return new ArrayList<>(workingHours);
    }

    public synchronized List<JSONObject> positions() {
        return new ArrayList<>(positions);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            // Paths other than /webservice.php still get status 200 with a NOT_FOUND failure in
            // the body, where a web server answers a missing page with 404.
            if (!exchange.getRequestURI().getPath().endsWith("/webservice.php")) {
                answer = failure("NOT_FOUND", "No such page");
            } else {
                answer = operate(params);
            }
        } catch (JSONException e) {
            answer = new JSONObject();
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject operate(Map<String, String> params) throws JSONException {
        String operation = String.valueOf(params.get("operation"));
        switch (operation) {
            case "getchallenge": {
                String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
                long now = System.currentTimeMillis() / 1000;
                tokens.put(token, now + TOKEN_LIFE_SECONDS);
                return success(new JSONObject().put("token", token).put("serverTime", now).put("expireTime", now + TOKEN_LIFE_SECONDS));
            }
            case "login":
                return login(params.get("username"), params.get("accessKey"));
            case "getcrmtogoversion": {
                JSONObject user = user(params.get("username"));
                return success(new JSONObject().put("version", data.getString("version"))
                        .put("user", user == null ? 0 : user.getInt("id"))
                        .put("listenablemodule", data.getString("modules")));
            }
            default:
                break;
        }
        JSONObject user = sessions.get(params.get("sessionName"));
        if (user == null) {
            return failure("INVALID_SESSIONID", "Session Identifier provided is Invalid");
        }
        switch (operation) {
            case "getcrmcustominformation":
                return customInformation(user, params.get("type"), new JSONObject(String.valueOf(params.get("element"))));
            case "addRecordWorkingHour":
                return addWorkingHour(user);
            case "addgeoposition":
                return addPosition(user, params);
            default:
                return failure("INVALID_OPERATION", "Unknown operation " + operation);
        }
    }

    private JSONObject login(String username, String accessKey) throws JSONException {
        JSONObject user = user(username);
        long now = System.currentTimeMillis() / 1000;
        tokens.values().removeIf(expiry -> expiry < now);
        if (user != null && accessKey != null) {
            for (String token : tokens.keySet()) {
                if (md5(token + user.getString("accesskey")).equals(accessKey)) {
                    tokens.remove(token);
                    String session = Long.toHexString(random.nextLong()) + Long.toHexString(now);
                    sessions.put(session, user);
                    return success(new JSONObject().put("sessionName", session).put("userId", "19x" + user.getInt("id")));
                }
            }
        }
        return failure("INVALID_USER_CREDENTIALS", "Invalid username or password");
    }

    private JSONObject customInformation(JSONObject user, String type, JSONObject element) throws JSONException {
        JSONObject found = new JSONObject();
        String msg = "";
        boolean ok = true;
        if ("getLastWorkingHourRecord".equals(type)) {
            JSONObject last = lastWorkingHour(element.optString("username"));
            found.put("workinghourtype", last == null ? "Undefined" : last.getString("workinghourtype"));
        } else if ("getEtiquetaInformationByReference".equals(type)) {
            JSONObject label = null;
            JSONArray labels = data.getJSONArray("labels");
            for (int i = 0; i < labels.length(); i++) {
                if (labels.getJSONObject(i).getString("reference").equals(element.optString("reference"))) {
                    label = labels.getJSONObject(i);
                }
            }
            if (label == null) {
                ok = false;
                msg = "No existe ninguna etiqueta con la referencia " + element.optString("reference");
            } else {
                found.put("assigneduserid", "19x" + label.getInt("assigneduserid"))
                        .put("ismydelivery", label.getInt("assigneduserid") == user.getInt("id"))
                        .put("deliveryphase", label.getString("deliveryphase"))
                        .put("etiquetasid", label.getString("etiquetasid"))
                        .put("referencetodelivery", label.getString("reference"));
            }
        } else {
            ok = false;
            msg = "Tipo de consulta desconocido";
        }
        return new JSONObject().put("success", ok).put("result", new JSONObject().put("msg", msg).put("data", found));
    }

    private JSONObject lastWorkingHour(String username) throws JSONException {
        JSONObject last = null;
        for (JSONObject record : workingHours) {
            if (record.getString("username").equals(username)) last = record;
        }
        return last;
    }

    private JSONObject addWorkingHour(JSONObject user) throws JSONException {
        JSONObject last = lastWorkingHour(user.getString("username"));
        String type = last != null && last.getString("workinghourtype").equals("checkin") ? "checkout" : "checkin";
        JSONObject record = new JSONObject().put("username", user.getString("username")).put("workinghourtype", type)
                .put("time", System.currentTimeMillis() / 1000);
        workingHours.add(record);
        System.out.println("CRM stand-in: working hour " + record);
        String msg = type.equals("checkin") ? "Entrada registrada" : "Salida registrada";
        return success(new JSONObject().put("msg", msg).put("workinghourtype", type));
    }

    private JSONObject addPosition(JSONObject user, Map<String, String> params) throws JSONException {
        String error = "";
        try {
            double lat = Double.parseDouble(params.get("latitud"));
            double lng = Double.parseDouble(params.get("longitud"));
            double accuracy = Double.parseDouble(params.get("accuracy"));
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            format.setLenient(false);
            format.parse(params.get("time"));
            if (lat < -90 || lat > 90 || lng < -180 || lng > 180) {
                error = "Posición fuera de rango";
            } else if (accuracy < 0) {
                error = "Precisión no válida";
            } else if (!"A".equals(params.get("tipo")) && !"M".equals(params.get("tipo"))) {
                error = "Tipo de posición no válido";
            }
        } catch (NumberFormatException | NullPointerException | ParseException e) {
            error = "Valores de posición no válidos";
        }
        if (error.isEmpty()) {
            JSONObject position = new JSONObject().put("username", user.getString("username"));
            for (String key : new String[]{"latitud", "longitud", "tipo", "accuracy", "time"}) {
                position.put(key, params.get(key));
            }
            positions.add(position);
            System.out.println("CRM stand-in: position " + position);
        }
        return success(new JSONObject().put("error_message", error));
    }

    private JSONObject user(String username) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("username").equals(username)) return users.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject success(JSONObject result) throws JSONException {
        return new JSONObject().put("success", true).put("result", result);
    }

    private static JSONObject failure(String code, String message) throws JSONException {
        return new JSONObject().put("success", false).put("error", new JSONObject().put("code", code).put("message", message));
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return params;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    static String md5(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
