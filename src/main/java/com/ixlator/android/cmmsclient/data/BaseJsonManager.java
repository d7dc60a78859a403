/*
 * Every perform method ends in execute, which builds a new DefaultHttpClient for each call,
 * applies the headers, cookie and JSON body, buffers the reply and then shuts the client down. A
 * reply's first Set-Cookie overwrites validationRequestCookieTmp, which subclasses read. Failures
 * carry status 0 when there was no reply and the HTTP status when it was 400 or above.
 * performHttpGet also parses the buffered body into JSON.
 */
package com.ixlator.android.cmmsclient.data;

import android.content.Context;

import com.ixlator.android.cmmsclient.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * JSON over HTTP for the CMMS client (Apache HttpClient): each request gets the given timeout,
 * JSON bodies and the extra headers. The cookie a reply sets is kept in
 * validationRequestCookieTmp (the validation call's cookie is sent back with signup). An I/O error
 * or an HTTP status of 400 and above throws JsonManagerException.
 */
public abstract class BaseJsonManager {

	private static final String TAG = "BaseJsonManager";
	private static final String JSON = "application/json";

	protected final Context context;
	protected String baseUrl;
	protected String baseUrlVersion;
	protected String domainName;
	/**
	 * Overwritten by any reply that sets a cookie, not only the validation reply.
	 */
	protected String validationRequestCookieTmp;
	protected String validationRequestCookieSaved;

	public BaseJsonManager(Context context) {
		this.context = context;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * Reads the stream to its end in 4 KB chunks and decodes all the bytes as UTF-8 at once, so a
	 * multi-byte character split across two chunks still decodes correctly. The stream is not
	 * closed here.
	 */
	protected String convertStreamToString(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = is.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		return out.toString("UTF-8");
	}

	/** GET with the extra headers; the reply's JSON (object or array). */
	protected Object performHttpGet(String url, Map<String, String> headers, int timeout) throws JsonManagerException {
		HttpResponse response = execute(new HttpGet(url), null, headers, null, timeout);
		try {
			// nextValue returns a JSONObject or a JSONArray depending on the body's first token.
			// An empty body, a non-JSON body or a missing entity falls into the catch and becomes
			// an exception with status 0.
			return new JSONTokener(convertStreamToString(response.getEntity().getContent())).nextValue();
		} catch (Exception e) {
			throw new JsonManagerException("GET reply unreadable: " + url, e);
		}
	}

	protected HttpResponse performHttpPut(String body, String url, int timeout) throws JsonManagerException {
		return execute(new HttpPut(url), body, null, null, timeout);
	}

	protected HttpResponse performHttpPut(JsonRequest body, String url, int timeout) throws JsonManagerException {
		return performHttpPut(body.toJsonString(), url, timeout);
	}

	protected HttpResponse performHttpPost(String body, String url, int timeout, Map<String, String> headers) throws JsonManagerException {
		return execute(new HttpPost(url), body, headers, null, timeout);
	}

	protected HttpResponse performHttpPost(JsonRequest body, String url, int timeout) throws JsonManagerException {
		// Sends the body with no cookie.
		return performHttpPost(body, url, timeout, (String) null);
	}

	protected HttpResponse performHttpPost(JsonRequest body, String url, int timeout, String cookie) throws JsonManagerException {
		return execute(new HttpPost(url), body.toJsonString(), null, cookie, timeout);
	}

	protected HttpResponse performHttpDelete(String url, int timeout) throws JsonManagerException {
		return execute(new HttpDelete(url), null, null, null, timeout);
	}

	private HttpResponse execute(HttpRequestBase request, String body, Map<String, String> headers, String cookie, int timeout)
			throws JsonManagerException {
		Log.d(TAG, "--->>> " + request.getMethod() + " URL " + request.getURI());
		HttpParams params = new BasicHttpParams();
		// The same timeout, in milliseconds, bounds both connecting and each wait for data.
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setSoTimeout(params, timeout);
		DefaultHttpClient client = new DefaultHttpClient(params);

		// Accept is set before the caller's map, so the map can replace it. The explicit cookie is
		// set after the map and overrides any Cookie entry in it.
		request.setHeader("Accept", JSON);
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				request.setHeader(header.getKey(), header.getValue());
			}
		}
		if (cookie != null) {
			request.setHeader("Cookie", cookie);
		}
		// Callers pass a body only with PUT and POST, whose requests can carry an entity; GET and
		// DELETE always get null here.
		if (body != null) {
			try {
				StringEntity entity = new StringEntity(body, "UTF-8");
				entity.setContentType(JSON);
				((HttpEntityEnclosingRequestBase) request).setEntity(entity);
			} catch (UnsupportedEncodingException e) {
				throw new JsonManagerException("request body", e);
			}
		}

		HttpResponse response;
		try {
			response = client.execute(request);
			if (response.getEntity() != null) {
				// The body is buffered into memory before the finally block shuts the connection
				// manager down, because reading the live stream after shutdown would fail.
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
			}
		} catch (IOException e) {
			throw new JsonManagerException(request.getMethod() + " failed: " + request.getURI(), e);
		} finally {
			// Each call owns its client, so shutting it down here releases the connection whether
			// the request succeeded or not.
			client.getConnectionManager().shutdown();
		}

		Header setCookie = response.getFirstHeader("Set-Cookie");
		if (setCookie != null) {
			// Keeps only the name=value part; for example, "ID=ab12; Path=/" gives "ID=ab12".
			validationRequestCookieTmp = setCookie.getValue().split(";")[0];
		}

		int status = response.getStatusLine().getStatusCode();
		// Statuses below 400, 304 included, return to the caller as success.
		if (status >= 400) {
			int errorCode = -1;
			try {
				// The error body is read on a best-effort basis. A missing entity, a non-JSON body
				// or an absent errorCode all leave -1, while {"errorCode":17} gives 17.
				errorCode = new JSONObject(convertStreamToString(response.getEntity().getContent())).optInt("errorCode", -1);
			} catch (Exception e) {
			}
			throw new JsonManagerException(request.getMethod() + " " + request.getURI() + " answered " + status, status, errorCode);
		}
		return response;
	}
}
