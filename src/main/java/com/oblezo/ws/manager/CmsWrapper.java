/*
 * Sends each CMS request through one path: a public call builds its URL and body, then exchange
 * (JSON POST) or download (GET of a file) opens the connection with open, which resets the last
 * error and adds the brand, token, user and version headers, and the reply is parsed into a result
 * wrapper. All state lives in static fields shared by every call: init and the setters must run
 * before the first request, and getToken stores the token that later headers carry. Failures end
 * in failByReply or fail, which overwrite lastError and make the call return null.
 */
package com.oblezo.ws.manager;

import android.content.Context;
import android.util.Base64;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS.FieldVisibilityStatus;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV3;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAdditionalClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAuthenticateResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BClientVoipPolicyRule;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCodec;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BConfigurationVisibility;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSipConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUpdatePushTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v8.UpdateUserResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v8.ValidateUserResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;
import com.oblezo.ws.hostlynx.services.integration.client.v2.NumberManipulationResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ReactivateServiceResultWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Static client of the CMS web services: the token service, the distribution service
 * ({cms}/distribution/&lt;operation&gt;), the integration service ({cms}/integration/&lt;operation&gt;)
 * and the resource servlets. Every CMS version is served by one transport, JSON over HTTP; the
 * token, brand and unique user identifier travel in the X-Token, X-Brand and X-UUID headers.
 * A call that fails (I/O error, error status, unreadable reply) returns null and sets the last
 * error, whose reason comes from the reply's "fr" when it has one.
 */
public class CmsWrapper {

    private static final String TAG = "CmsWrapper";
    /**
     * Used for both the connect and the read timeout, in milliseconds as HttpURLConnection
     * expects, so each phase may take up to 15 seconds.
     */
    private static final int TIMEOUT = 15000;

    /**
     * Only the constant's name is used, sent in the X-CMS-Version header; no constant changes the
     * URL, body or transport.
     */
    public enum CMSVersion {
        version4, version5, version5JSON, version6, version7, version8
    }

    /**
     * The failure of the last call; NONE when it worked.
     */
    public static class CmsError {
        private final OperationFailureReasons failureReason;
        private final String message;

        /**
         * Package-private, so callers outside this package only receive errors through
         * getLastErrorFromCMS and never build one.
         */
        CmsError(OperationFailureReasons failureReason, String message) {
            this.failureReason = failureReason;
            this.message = message;
        }

        public OperationFailureReasons getFailureReason() {
            return failureReason;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * The version sent when setCMSVersion is never called.
     */
    private static CMSVersion cmsVersion = CMSVersion.version5JSON;
    /**
     * Set by init; every call except getToken builds its URL from it, including the integration
     * call and the resource servlets.
     */
    private static String distributionUrl;
    private static String tokenUrl;
    private static String brand;
    private static boolean useBase64Headers;
    /**
     * Set only by a getToken reply that reports success and cleared by init; while null, header()
     * leaves X-Token out of the request.
     */
    private static String token;
    private static String uniqueUserIdentifier;
    /**
     * Replaced, never changed in place: open resets it to NONE before each request and failByReply
     * or fail overwrite it on failure.
     */
    private static CmsError lastError = new CmsError(OperationFailureReasons.NONE, null);

    public static void setCMSVersion(CMSVersion version) {
        cmsVersion = version;
    }

    /**
     * Sets the services' base URLs and the brand and drops the token of an earlier brand. https
     * connections are checked by the platform's trust manager: the certificate issuer filter and
     * the trust manager choice are not applied.
     */
    public static void init(String distUrl, String tokenServiceUrl, Context ctx, String brandName,
            List<String> sslCertificateIssuerFilter, boolean useNativeTrustManager) {
        distributionUrl = distUrl;
        tokenUrl = tokenServiceUrl;
        brand = brandName;
        // With the token gone, requests go without X-Token until getToken runs again for the new
        // brand.
        token = null;
    }

    /**
     * With true, header values are sent base64-encoded (marked by the header X-Encoding: base64).
     */
    public static void setUseBase64Headers(boolean base64) {
        useBase64Headers = base64;
    }

    /**
     * Sent as X-UUID on every later request; null leaves the header out.
     */
    public static void setUniqueUserIdentifier(String uuid) {
        uniqueUserIdentifier = uuid;
    }

    /**
     * Describes only the most recent request, because open resets it before each one.
     */
    public static CmsError getLastErrorFromCMS() {
        return lastError;
    }

    /**
     * Asks the token service for the brand's token and keeps it for the later calls.
     */
    public static BTokenResultWrapper getToken() {
        // The brand travels both in the body and, through open, in the X-Brand header; a token
        // obtained earlier is still sent as X-Token on this request.
        JSONObject json = exchange(tokenUrl + "/token", body("brand", brand));
        if (json == null) {
            return null;
        }
        BTokenResultWrapper trw = new BTokenResultWrapper(json);
        // A reply that parses but reports failure is returned without touching the stored token,
        // so the caller learns of it from the wrapper itself.
        if (trw.isOperationResult()) {
            token = trw.getToken();
        }
        return trw;
    }

    public static ValidateUserResultWrapper validateUser(String accessToken) {
        // Null means the HTTP exchange or parsing failed; any 2xx JSON reply becomes a wrapper,
        // even one that reports a failure.
        JSONObject json = callDistribution("validateUser", "accessToken", accessToken);
        return json == null ? null : new ValidateUserResultWrapper(json);
    }

    public static BActivateResultWrapperV3 activate(String phoneNumber) {
        JSONObject json = callDistribution("activate", "phoneNumber", phoneNumber);
        return json == null ? null : new BActivateResultWrapperV3(json);
    }

    public static UpdateUserResultWrapper updateUserData(String email, String phoneNumber, String loginPhoneNumber) {
        JSONObject json = callDistribution("updateUserData", "email", email, "phoneNumber", phoneNumber,
                "loginPhoneNumber", loginPhoneNumber);
        return json == null ? null : new UpdateUserResultWrapper(json);
    }

    public static BUpdatePushTokenResultWrapper updatePushToken(String pushToken, String packageName) {
        JSONObject json = callDistribution("updatePushToken", "token", pushToken, "packageName", packageName);
        return json == null ? null : new BUpdatePushTokenResultWrapper(json);
    }

    public static BAuthenticateResultWrapper secondAuthenticate(String username, String domain) {
        JSONObject json = callDistribution("secondAuthenticate", "username", username, "domain", domain);
        return json == null ? null : new BAuthenticateResultWrapper(json);
    }

    public static ReactivateServiceResultWrapper resetService(String customerId) {
        // Posts to the integration path directly instead of through callDistribution, but shares
        // exchange's headers and error handling.
        JSONObject json = exchange(distributionUrl + "/integration/resetService", body("customerId", customerId));
        return json == null ? null : new ReactivateServiceResultWrapper(json);
    }

    /**
     * The combined login of the user set by setUniqueUserIdentifier.
     */
    public static BCombinedLoginResultWrapper combinedLogin() {
        // No body keys are sent, so the body is {} and the user is identified only by the X-UUID
        // and X-Token headers.
        JSONObject json = callDistribution("combinedLogin");
        try {
            return json == null ? null : readClrw(json);
        } catch (RuntimeException e) {
            fail(OperationFailureReasons.GENERAL_ERROR, e);
            return null;
        }
    }

    /**
     * Downloads the language file into filePath unless the server's version is not newer than
     * version (then NOT_MODIFIED).
     */
    public static ClientLanguageResourceResultWrapper getClientLanguageResource(String domain, String languageCode,
            String platform, String version, String filePath) {
        // Each parameter is URL-encoded separately; a null one becomes the text "null" through
        // String.valueOf in encode.
        return download(distributionUrl + "/ClientLanguageResourceServlet?domain=" + encode(domain)
                + "&languageCode=" + encode(languageCode) + "&platform=" + encode(platform)
                + "&version=" + encode(version), filePath, new ClientLanguageResourceResultWrapper());
    }

    public static NumberManipulationResourceResultWrapper getNumberManipulationResource(String domain, String version,
            String filePath) {
        return download(distributionUrl + "/NumberManipulationResourceServlet?domain=" + encode(domain)
                + "&version=" + encode(version), filePath, new NumberManipulationResourceResultWrapper());
    }

    /**
     * Posts the operation of the distribution service with a body of key/value pairs; its JSON
     * reply, or null on failure.
     */
    public static JSONObject callDistribution(String operation, String... keysAndValues) {
        // Public so other managers such as CmsManager reuse the same headers, token and error
        // handling; keysAndValues alternate key, value, key, value.
        return exchange(distributionUrl + "/distribution/" + operation, body(keysAndValues));
    }

    /**
     * Walks the arguments two at a time; the test i + 1 < length drops an odd last key, e.g. ("a",
     * "1", "b") gives {"a":"1"}.
     */
    private static JSONObject body(String... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                json.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            Log.e(TAG, "body", e);
        }
        return json;
    }

    /**
     * Writes the body as UTF-8 after open has set the headers and reset lastError; any status
     * outside 200 to 299 goes to failByReply.
     */
    private static JSONObject exchange(String url, JSONObject body) {
        HttpURLConnection con = null;
        try {
            con = open(url);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = con.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int status = con.getResponseCode();
            // Integer division groups statuses by hundreds, e.g. 204 / 100 is 2 and passes, while
            // 304 or 401 give 3 or 4 and fail.
            if (status / 100 != 2) {
                failByReply(con, status);
                return null;
            }
            // A body that is not a JSON object, including an empty one, throws JSONException and
            // ends as GENERAL_ERROR.
            return new JSONObject(read(con.getInputStream()));
        } catch (JSONException e) {
            fail(OperationFailureReasons.GENERAL_ERROR, e);
        } catch (IOException e) {
            // IOException also covers connect and read timeouts and unreachable hosts, all
            // reported as COMMUNICATION_ERROR.
            fail(OperationFailureReasons.COMMUNICATION_ERROR, e);
        } finally {
            // Runs on every path, including the early return after failByReply.
            if (con != null) {
                con.disconnect();
            }
        }
        // Reached only after one of the catch blocks has set lastError.
        return null;
    }

    /**
     * Sends a GET (the connection's default method) and fills in and returns the given result for
     * 200 and 304; only 200 writes the body to filePath and reads the language code and version
     * from the reply headers.
     */
    private static <T extends ClientLanguageResourceResultWrapper> T download(String url, String filePath, T result) {
        HttpURLConnection con = null;
        try {
            con = open(url);
            int status = con.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                File file = new File(filePath);
                // Missing parent folders are created first; a bare file name has no parent and is
                // opened relative to the working directory.
                if (file.getParentFile() != null) {
                    file.getParentFile().mkdirs();
                }
                // A file that can't be opened or written also lands in the IOException branch and
                // is reported as COMMUNICATION_ERROR.
                OutputStream out = new FileOutputStream(file);
                out.write(readBytes(con.getInputStream()));
                out.close();
                // Either header may be absent, leaving the code or version null.
                result.setLanguageCode(con.getHeaderField("X-language-code"));
                result.setLanguageVerion(con.getHeaderField("X-language-version"));
            } else if (status != HttpURLConnection.HTTP_NOT_MODIFIED) {
                // Any other status, e.g. 404, returns null rather than a wrapper, so findValue
                // below only ever sees 200 or 304 and yields NONE or NOT_MODIFIED.
                failByReply(con, status);
                return null;
            }
            result.setOperationResult(true);
            result.setFailureReason(LanguageResourceFailureReason.findValue(status));
            Log.d(TAG, url + " -> " + status);
            return result;
        } catch (IOException e) {
            fail(OperationFailureReasons.COMMUNICATION_ERROR, e);
            return null;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        // Resetting here makes each request start clean, so an error read after a call belongs to
        // that call.
        lastError = new CmsError(OperationFailureReasons.NONE, null);
        // openConnection does not connect yet, which lets the headers below be set before the
        // first write or getResponseCode.
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(TIMEOUT);
        con.setReadTimeout(TIMEOUT);
        if (useBase64Headers) {
            // The marker itself is set directly and stays plain, so the server can tell how to
            // read the other headers.
            con.setRequestProperty("X-Encoding", "base64");
        }
        header(con, "X-Brand", brand);
        header(con, "X-Token", token);
        header(con, "X-UUID", uniqueUserIdentifier);
        header(con, "X-CMS-Version", cmsVersion.name());
        return con;
    }

    /**
     * Skips null values so absent settings send no header at all. getBytes uses the platform
     * default charset, UTF-8 on Android; NO_WRAP keeps the value on one line, e.g. "abc" becomes
     * "YWJj".
     */
    private static void header(HttpURLConnection con, String name, String value) {
        if (value != null) {
            con.setRequestProperty(name, useBase64Headers
                    ? Base64.encodeToString(value.getBytes(), Base64.NO_WRAP) : value);
        }
    }

    /**
     * Reads the error body, when there is one, as JSON and maps its "fr" name through
     * OperationFailureReasons.findValue; no body or a failure while reading keeps GENERAL_ERROR.
     */
    private static void failByReply(HttpURLConnection con, int status) {
        OperationFailureReasons fr = OperationFailureReasons.GENERAL_ERROR;
        try {
            InputStream err = con.getErrorStream();
            if (err != null) {
                fr = OperationFailureReasons.findValue(new JSONObject(read(err)).optString("fr", "GENERAL_ERROR"));
            }
        } catch (Exception e) {
            // not a JSON reply: keep GENERAL_ERROR
        }
        // The message holds only the status, e.g. "HTTP 401", while the reason carries the
        // server's explanation.
        lastError = new CmsError(fr, "HTTP " + status);
        Log.e(TAG, con.getURL() + " -> HTTP " + status + " " + fr);
    }

    private static void fail(OperationFailureReasons fr, Exception e) {
        // The message is the exception's toString, its class name followed by its message when it
        // has one.
        lastError = new CmsError(fr, String.valueOf(e));
        Log.e(TAG, "CMS call failed: " + fr, e);
    }

    /**
     * Reads to the end of the stream in 4096-byte chunks, then closes it, so the caller must not
     * reuse the stream.
     */
    private static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) != -1) {
            bytes.write(buf, 0, len);
        }
        in.close();
        return bytes.toByteArray();
    }

    private static String read(InputStream in) throws IOException {
        // Decodes as UTF-8 whatever charset the reply declares.
        return new String(readBytes(in), "UTF-8");
    }

    /**
     * Java guarantees UTF-8 support, so the catch is not expected to run; spaces become plus
     * signs, e.g. "en US" gives "en+US".
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    private static String text(JSONObject json, String key) {
        // Maps both a missing key and a JSON null to Java null; other values become their string
        // form, e.g. the number 5 gives "5".
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Matches the constant name exactly, case included; an unknown name is logged and read as null
     * instead of failing the whole reply.
     */
    private static <E extends Enum<E>> E enumValue(Class<E> type, JSONObject json, String key) {
        String name = text(json, key);
        try {
            return name == null ? null : Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "unknown " + key + ": " + name);
            return null;
        }
    }

    /**
     * Copies the reply's short keys into the wrapper field by field; booleans and ints absent from
     * the JSON read as false and 0, strings as null.
     */
    private static BCombinedLoginResultWrapper readClrw(JSONObject json) {
        BCombinedLoginResultWrapper clrw = new BCombinedLoginResultWrapper();
        clrw.setOr(json.optBoolean("or"));
        // text() hands findValue null when "fr" is missing or JSON null.
        clrw.setFr(OperationFailureReasons.findValue(text(json, "fr")));
        clrw.setAt(text(json, "at"));
        clrw.setSt(text(json, "st"));
        clrw.setUa(json.optBoolean("ua"));
        clrw.setCu(json.optBoolean("cu"));
        clrw.setUl(text(json, "ul"));
        clrw.setUvfi(text(json, "uvfi"));
        clrw.setEka(json.optBoolean("eka"));
        clrw.setKasi(json.optInt("kasi"));

        // A missing "cc" object leaves the wrapper's client configuration unset rather than empty.
        JSONObject c = json.optJSONObject("cc");
        if (c != null) {
            BSimplifiedBasicClientConfiguration cc = new BSimplifiedBasicClientConfiguration();
            cc.setAsm(enumValue(DistributionEnums.AutoStartupMode.class, c, "asm"));
            cc.setEci(c.optBoolean("eci"));
            cc.setDsm(enumValue(DistributionEnums.DtmfSendMode.class, c, "dsm"));
            cc.setCpl(enumValue(DistributionEnums.ConnectionPolicy.class, c, "cpl"));
            // readCodecs returns an empty list, never null, when an array is missing, so each of
            // the three codec lists is always set.
            cc.setCp(readCodecs(c.optJSONArray("cp")));
            cc.setCpWifi(readCodecs(c.optJSONArray("cpWifi")));
            cc.setCp3G(readCodecs(c.optJSONArray("cp3G")));
            cc.setEsms(c.optBoolean("esms"));
            cc.setSmst(enumValue(DistributionEnums.FeatureTransportTypes.class, c, "smst"));
            cc.setOvl(readSet(c.optJSONArray("ovl")));
            cc.setOml(readSet(c.optJSONArray("oml")));
            clrw.setCc(cc);
        }

        // As with "cc", a missing "acc" leaves the additional configuration unset, and inside it a
        // missing "sc" or "fv" leaves that part unset.
        JSONObject a = json.optJSONObject("acc");
        if (a != null) {
            BAdditionalClientConfiguration acc = new BAdditionalClientConfiguration();
            JSONObject s = a.optJSONObject("sc");
            if (s != null) {
                BSipConfiguration sc = new BSipConfiguration();
                sc.setUn(text(s, "un"));
                sc.setAn(text(s, "an"));
                sc.setAp(text(s, "ap"));
                sc.setDn(text(s, "dn"));
                sc.setSsa(text(s, "ssa"));
                sc.setSsp(s.optInt("ssp"));
                sc.setSst(enumValue(TransportType.class, s, "sst"));
                sc.setRe(s.optInt("re"));
                acc.setSc(sc);
            }
            JSONObject f = a.optJSONObject("fv");
            if (f != null) {
                BConfigurationVisibility fv = new BConfigurationVisibility();
                fv.setUv(enumValue(FieldVisibilityStatus.class, f, "uv"));
                fv.setDnv(enumValue(FieldVisibilityStatus.class, f, "dnv"));
                fv.setAnv(enumValue(FieldVisibilityStatus.class, f, "anv"));
                fv.setApv(enumValue(FieldVisibilityStatus.class, f, "apv"));
                fv.setSsav(enumValue(FieldVisibilityStatus.class, f, "ssav"));
                fv.setSspv(enumValue(FieldVisibilityStatus.class, f, "sspv"));
                fv.setSstv(enumValue(FieldVisibilityStatus.class, f, "sstv"));
                acc.setFv(fv);
            }
            // The rule list is always set, empty when the reply has no "vpr" array.
            List<BClientVoipPolicyRule> vpr = new ArrayList<BClientVoipPolicyRule>();
            JSONArray rules = a.optJSONArray("vpr");
            for (int i = 0; rules != null && i < rules.length(); i++) {
                JSONObject r = rules.optJSONObject(i);
                vpr.add(new BClientVoipPolicyRule(text(r, "mcc"), text(r, "mnc"), r.optBoolean("wifi"),
                        r.optBoolean("mobileData")));
            }
            acc.setVpr(vpr);
            clrw.setAcc(acc);
        }

        JSONObject attributes = json.optJSONObject("attributes");
        if (attributes != null) {
            // Every attribute key is copied with its value as text, null for a JSON null.
            for (Iterator<String> keys = attributes.keys(); keys.hasNext();) {
                String key = keys.next();
                clrw.setAttribute(key, text(attributes, key));
            }
        }
        return clrw;
    }

    /**
     * Builds one codec per array element; pt and ptm read as 0 when absent, cdc and pr as null.
     */
    private static List<BCodec> readCodecs(JSONArray array) {
        List<BCodec> codecs = new ArrayList<BCodec>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject c = array.optJSONObject(i);
            BCodec codec = new BCodec();
            codec.setCdc(text(c, "cdc"));
            codec.setPt(c.optInt("pt"));
            codec.setPtm(c.optInt("ptm"));
            codec.setPr(text(c, "pr"));
            codecs.add(codec);
        }
        return codecs;
    }

    /**
     * Duplicates collapse and order is lost, e.g. ["a","a","b"] gives a set of two.
     */
    private static Set<String> readSet(JSONArray array) {
        Set<String> set = new HashSet<String>();
        for (int i = 0; array != null && i < array.length(); i++) {
            set.add(array.optString(i));
        }
        return set;
    }
}
