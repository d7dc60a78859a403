package com.oblezo.stubs.contentsharing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Stand-in for the content-sharing server (not available here): a small HTTP server on 127.0.0.1
 * answering /v1.0/<endPoint>/<op> as CSManager calls it. Users and passwords come from
 * users.properties in its data folder; an upload is kept in memory under a new access token.
 * Status answers 202 while the upload is processed, then 200; a thumbnail is made for images.
 * Wrong user or password: 401; unknown token: 404.
 * Run alone: ContentSharingServer [port] [data folder] (default 8089, src/test/resources/contentsharing).
 */
public class ContentSharingServer {

	private static class Upload {
		String fileName;
		byte[] content;
		byte[] thumbnail;
		Map<String, String> fields = new HashMap<String, String>();
		long readyAt;
	}

	private final HttpServer server;
	private final Properties users = new Properties();
	private final Map<String, Upload> uploads = new ConcurrentHashMap<String, Upload>();
	private final long processingMillis;

	public ContentSharingServer(int port, File dataFolder, long processingMillis) throws IOException {
		this.processingMillis = processingMillis;
		try (InputStream in = new FileInputStream(new File(dataFolder, "users.properties"))) {
			users.load(in);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/v1.0/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The bytes stored under a token, or null. */
	public byte[] getStored(String accessToken) {
		Upload upload = uploads.get(accessToken);
		return upload == null ? null : upload.content;
	}

	/** A form field sent with an upload (type, description, format), or null. */
	public String getField(String accessToken, String name) {
		Upload upload = uploads.get(accessToken);
		return upload == null ? null : upload.fields.get(name);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String op = path.substring(path.lastIndexOf('/') + 1);
			String password = ex.getRequestHeaders().getFirst("password");
			String user = ex.getRequestHeaders().getFirst("userName");
			if (user == null || password == null || !password.equals(users.getProperty(user))) {
				send(ex, 401, null);
				return;
			}
			byte[] body = ex.getRequestBody().readAllBytes();
			if (op.equals("uploadContent") && ex.getRequestMethod().equals("POST")) {
				upload(ex, body);
				return;
			}
			String token = ex.getRequestHeaders().getFirst("accessToken");
			Upload upload = token == null ? null : uploads.get(token);
			if (upload == null) {
				send(ex, 404, null);
			} else if (op.equals("getStatus")) {
				send(ex, System.currentTimeMillis() < upload.readyAt ? 202 : 200, null);
			} else if (op.equals("getThumbnail")) {
				send(ex, upload.thumbnail == null ? 404 : 200, upload.thumbnail);
			} else if (op.equals("getContent")) {
				send(ex, 200, upload.content);
			} else if (op.equals("getMetaData")) {
				StringBuilder json = new StringBuilder("{\"fileName\":\"" + upload.fileName + "\",\"size\":" + upload.content.length);
				for (Map.Entry<String, String> field : upload.fields.entrySet()) {
					json.append(",\"").append(field.getKey()).append("\":\"").append(field.getValue().replace("\"", "\\\"")).append('"');
				}
				send(ex, 200, json.append('}').toString().getBytes(StandardCharsets.UTF_8));
			} else if (op.equals("deleteContent") && ex.getRequestMethod().equals("DELETE")) {
				uploads.remove(token);
				send(ex, 200, null);
			} else {
				send(ex, 404, null);
			}
		} catch (RuntimeException e) {
			send(ex, 500, null);
		}
	}

	/** Reads a multipart/form-data body: the part with a file name is the content, the others fields. */
	private void upload(HttpExchange ex, byte[] body) throws IOException {
		String contentType = ex.getRequestHeaders().getFirst("Content-Type");
		int b = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (b == -1) {
			send(ex, 400, null);
			return;
		}
		String delimiter = "--" + contentType.substring(b + 9).replace("\"", "").trim();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		Upload upload = new Upload();
		int start = text.indexOf(delimiter);
		while (start != -1) {
			int next = text.indexOf("\r\n" + delimiter, start + delimiter.length());
			if (next == -1) {
				break;
			}
			String part = text.substring(start + delimiter.length() + 2, next);
			int headersEnd = part.indexOf("\r\n\r\n");
			String headers = part.substring(0, headersEnd);
			String value = part.substring(headersEnd + 4);
			String name = attribute(headers, "name");
			String fileName = attribute(headers, "filename");
			if (fileName != null) {
				upload.fileName = fileName;
				upload.content = value.getBytes(StandardCharsets.ISO_8859_1);
			} else if (name != null) {
				upload.fields.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
			start = next + 2;
		}
		if (upload.content == null) {
			send(ex, 400, null);
			return;
		}
		upload.thumbnail = thumbnail(upload.content);
		upload.readyAt = System.currentTimeMillis() + processingMillis;
		String token = UUID.randomUUID().toString();
		uploads.put(token, upload);
		ex.getResponseHeaders().add("accessToken", token);
		send(ex, 200, null);
	}

	private static String attribute(String headers, String name) {
		int i = headers.indexOf(" " + name + "=\"");
		if (i == -1) {
			i = headers.indexOf(";" + name + "=\"");
		}
		if (i == -1) {
			return null;
		}
		int from = i + name.length() + 3;
		return headers.substring(from, headers.indexOf('"', from));
	}

	/** A JPEG at most 96 pixels wide or high, or null when the content is no image. */
	private static byte[] thumbnail(byte[] content) throws IOException {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(content));
		if (image == null) {
			return null;
		}
		double scale = Math.min(1.0, 96.0 / Math.max(image.getWidth(), image.getHeight()));
		int w = Math.max(1, (int) (image.getWidth() * scale));
		int h = Math.max(1, (int) (image.getHeight() * scale));
		BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		small.getGraphics().drawImage(image.getScaledInstance(w, h, java.awt.Image.SCALE_FAST), 0, 0, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(small, "jpg", out);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
		if (body != null && body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		File data = new File(args.length > 1 ? args[1] : "src/test/resources/contentsharing");
		ContentSharingServer server = new ContentSharingServer(port, data, 1000);
		System.out.println("Content-sharing server on 127.0.0.1:" + server.getPort());
	}
}
