package com.oblezo.stubs.cms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the CMS web-service server (token, distribution and integration services and the
 * resource servlets) that com.oblezo.ws.manager.CmsWrapper calls; on 127.0.0.1, under any base
 * path (the app's R.string.cms, e.g. http://127.0.0.1:18080/cms).
 *
 * Data folder: state.json {"brands":[...], "accounts":[{"accessToken", "mobileNumbers":[...],
 * "username", "domain", "clrw":{combined login reply}}]}, languages/&lt;domain&gt;/&lt;lang&gt;.xml and
 * nm/&lt;domain&gt;.xml (each with a version="n" attribute). What requests store is kept in memory.
 *
 * Protocol (JSON bodies; every reply carries "or" (operation result) and "fr" (failure reason,
 * NONE on success); a refusal is a 4xx status with {"or":false,"fr":REASON}):
 * - POST {base}/token {"brand"} -> {"tok"} for a listed brand, else 403 ACCESS_DENIED.
 * Later calls carry the headers X-Token, X-Brand, X-UUID (base64 values when X-Encoding: base64);
 * without a known token they get 401 AUTHORIZATION_REQUIRED.
 * - POST {base}/distribution/validateUser {"accessToken"} -> {"mn":[mobile numbers], "gec":-1};
 *   an unknown access token: 403 ACCESS_DENIED.
 * - .../activate {"phoneNumber"} (one of the numbers validated with this token) -> {"uui"}: the
 *   new unique user identifier, now activated; else 403 ACCESS_DENIED.
 * - .../updateUserData {"email","phoneNumber","loginPhoneNumber"} stored with the account of the
 *   login number; an unknown number: 404 INVALID_PARAMETERS.
 * These need X-UUID activated, else 403 USER_NOT_ACTIVATED:
 * - .../combinedLogin -> the account's "clrw": "at","st" tokens; "ua","cu","ul","uvfi" update
 *   available, critical, link, version; "eka","kasi" keep-alive and its seconds; "cc" {"asm",
 *   "eci","dsm","cpl","esms","smst","cp","cpWifi","cp3G" (codecs {"cdc","pt","ptm","pr"}),"ovl",
 *   "oml"}; "acc" {"sc" {"un","an","ap","dn","ssa","ssp","sst","re"}, "fv" {"uv","dnv","anv","apv",
 *   "ssav","sspv","sstv"}, "vpr" [{"mcc","mnc","wifi","mobileData"}]}; "attributes" {name: value}.
 * - .../updatePushToken {"token","packageName"}, .../sendSms {"to","message"}: stored.
 * - .../secondAuthenticate {"username","domain"}: the activated account's, else 401
 *   AUTHORIZATION_REQUIRED.
 * - POST {base}/integration/resetService {"customerId"} (one of the account's numbers) gives the
 *   SIP account a new password; else 403 ACCESS_DENIED.
 * - GET {base}/ClientLanguageResourceServlet?domain&languageCode&platform&version and
 *   {base}/NumberManipulationResourceServlet?domain&version: 200 with the file and the headers
 *   X-language-code, X-language-version; 304 when version is not older; 404 for an unknown domain.
 *   A language the domain lacks falls back to its "en" file.
 *
 * Run alone: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=com.oblezo.stubs.cms.CmsServer -Dexec.args="stubs/data/cms 18080"
 */
public class CmsServer {

    private static final Pattern VERSION = Pattern.compile("version=\"(\\d+)\"");

    private final HttpServer server;
    private final File data;
    private final JSONArray accounts;
    private final JSONArray brands;
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Map<String, JSONObject> validated = new HashMap<String, JSONObject>();
    private final Map<String, JSONObject> activated = new HashMap<String, JSONObject>();

    public CmsServer(File dataDir, int port) throws IOException, JSONException {
        data = dataDir;
        JSONObject state = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "state.json").toPath()), "UTF-8"));
        accounts = state.getJSONArray("accounts");
        brands = state.getJSONArray("brands");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The account with this access token, holding what requests stored. */
    public synchronized JSONObject account(String accessToken) {
        return find("accessToken", accessToken);
    }

    private JSONObject find(String key, String value) {
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.optJSONObject(i);
            if (value != null && (value.equals(account.optString(key)) || has(account.optJSONArray(key), value))) {
                return account;
            }
        }
        return null;
    }

    private static boolean has(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String op = path.substring(path.lastIndexOf('/') + 1);
            if (op.endsWith("ResourceServlet")) {
                resource(ex, op.startsWith("Client"));
                return;
            }
            JSONObject body = new JSONObject(new String(read(ex.getRequestBody()), "UTF-8"));
            if (op.equals("token")) {
                if (!has(brands, body.optString("brand"))) {
                    refuse(ex, 403, "ACCESS_DENIED");
                    return;
                }
                String tok = UUID.randomUUID().toString();
                tokens.put(tok, body.optString("brand"));
                reply(ex, 200, ok().put("tok", tok));
                return;
            }
            if (!path.contains("/distribution/") && !path.contains("/integration/")) {
                refuse(ex, 404, "INVALID_PARAMETERS");
                return;
            }
            String tok = header(ex, "X-Token");
            if (tok == null || !tokens.containsKey(tok)) {
                refuse(ex, 401, "AUTHORIZATION_REQUIRED");
                return;
            }
            JSONObject user = activated.get(String.valueOf(header(ex, "X-UUID")));
            switch (op) {
            case "validateUser": {
                JSONObject account = find("accessToken", body.optString("accessToken"));
                if (account == null) {
                    refuse(ex, 403, "ACCESS_DENIED");
                } else {
                    validated.put(tok, account);
                    reply(ex, 200, ok().put("mn", account.getJSONArray("mobileNumbers")).put("gec", -1));
                }
                return;
            }
            case "activate": {
                JSONObject account = validated.get(tok);
                if (account == null || !has(account.getJSONArray("mobileNumbers"), body.optString("phoneNumber"))) {
                    refuse(ex, 403, "ACCESS_DENIED");
                } else {
                    String uuid = UUID.randomUUID().toString();
                    activated.put(uuid, account);
                    reply(ex, 200, ok().put("uui", uuid));
                }
                return;
            }
            case "updateUserData": {
                JSONObject account = find("mobileNumbers", body.optString("loginPhoneNumber"));
                if (account == null) {
                    refuse(ex, 404, "INVALID_PARAMETERS");
                } else {
                    account.put("userData", body);
                    reply(ex, 200, ok());
                }
                return;
            }
            default:
                break;
            }
            if (user == null) {
                refuse(ex, 403, "USER_NOT_ACTIVATED");
                return;
            }
            switch (op) {
            case "combinedLogin":
                reply(ex, 200, new JSONObject(user.getJSONObject("clrw").toString()).put("or", true).put("fr", "NONE"));
                break;
            case "updatePushToken":
                user.put("pushToken", body.optString("token"));
                reply(ex, 200, ok());
                break;
            case "sendSms":
                user.append("sms", body);
                reply(ex, 200, ok());
                break;
            case "secondAuthenticate":
                if (body.optString("username").equals(user.optString("username"))
                        && body.optString("domain").equals(user.optString("domain"))) {
                    reply(ex, 200, ok());
                } else {
                    refuse(ex, 401, "AUTHORIZATION_REQUIRED");
                }
                break;
            case "resetService":
                if (has(user.getJSONArray("mobileNumbers"), body.optString("customerId"))) {
                    user.getJSONObject("clrw").getJSONObject("acc").getJSONObject("sc")
                            .put("ap", UUID.randomUUID().toString().substring(0, 8));
                    reply(ex, 200, ok());
                } else {
                    refuse(ex, 403, "ACCESS_DENIED");
                }
                break;
            default:
                refuse(ex, 404, "INVALID_PARAMETERS");
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private void resource(HttpExchange ex, boolean language) throws IOException, JSONException {
        Map<String, String> q = new HashMap<String, String>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String domain = String.valueOf(q.get("domain"));
        File file = new File(data, "nm/" + domain + ".xml");
        String code = domain;
        if (language) {
            File dir = new File(data, "languages/" + domain);
            code = q.get("languageCode");
            if (!new File(dir, code + ".xml").isFile()) {
                code = "en";
            }
            file = new File(dir, code + ".xml");
        }
        if (domain.contains("..") || !file.isFile()) {
            refuse(ex, 404, "INVALID_PARAMETERS");
            return;
        }
        byte[] content = Files.readAllBytes(file.toPath());
        Matcher m = VERSION.matcher(new String(content, "UTF-8"));
        int version = m.find() ? Integer.parseInt(m.group(1)) : 0;
        int asked;
        try {
            asked = Integer.parseInt(q.get("version"));
        } catch (NumberFormatException e) {
            asked = -1;
        }
        if (asked >= version) {
            ex.sendResponseHeaders(304, -1);
            return;
        }
        ex.getResponseHeaders().add("X-language-code", code);
        ex.getResponseHeaders().add("X-language-version", String.valueOf(version));
        ex.sendResponseHeaders(200, content.length);
        ex.getResponseBody().write(content);
    }

    private static String header(HttpExchange ex, String name) {
        String value = ex.getRequestHeaders().getFirst(name);
        if (value != null && "base64".equals(ex.getRequestHeaders().getFirst("X-Encoding"))) {
            value = new String(Base64.getDecoder().decode(value));
        }
        return value;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("or", true).put("fr", "NONE");
    }

    private static void refuse(HttpExchange ex, int status, String reason) throws IOException, JSONException {
        reply(ex, status, new JSONObject().put("or", false).put("fr", reason));
    }

    private static void reply(HttpExchange ex, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes("UTF-8");
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) != -1) {
            bytes.write(buf, 0, len);
        }
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "stubs/data/cms");
        CmsServer cms = new CmsServer(dir, args.length > 1 ? Integer.parseInt(args[1]) : 18080);
        System.out.println("CMS stand-in on http://127.0.0.1:" + cms.getPort() + "/cms, data " + dir);
    }
}
