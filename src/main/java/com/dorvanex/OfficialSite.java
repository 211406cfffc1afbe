/*
 * Talks to a fixed website to send feedback and check for updates. Every call goes through
 * request, which sends optional UTF-8 JSON over HttpURLConnection and returns the response body or
 * throws with the server's error text. Responses are read with small regex helpers that pull one
 * string, integer or true flag by key. feedbackBody and parseRelease build on these helpers to
 * form a feedback payload and to read a release manifest.
 */
package com.dorvanex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OfficialSite {
	static final String URL = "https://camera-site.example";
	static final String MESSAGES_URL = URL + "/api/messages";
	static final String VERSION_URL = URL + "/downloads/alphacamera-version.json";
	static final int NAME_MAX = 100;
	static final int EMAIL_MAX = 254;
	static final int MESSAGE_MAX = 5000;

	static final class Release {
		final int code;
		final String name;
		final String apk;
		Release(int code, String name, String apk) {
			this.code = code;
			this.name = name == null ? "" : name;
			this.apk = apk == null ? "" : apk;
		}
		/**
		 * Compares only the integer code; the version name plays no part.
		 */
		boolean newerThan(int current) { return code > current; }
	}

	static boolean canOpen() {
		String url = URL.trim();
		return url.startsWith("https://") || url.startsWith("http://");
	}

	static String clip(String value, int maximum) {
		if (value == null) return "";
		// Cuts by UTF-16 char count, so the limits count chars, not bytes.
		return value.length() > maximum ? value.substring(0, maximum) : value;
	}

	static String jsonEscape(String value) {
		StringBuilder out = new StringBuilder().append('"');
		String input = value == null ? "" : value;
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			// Escapes backslash, quote, newline, carriage return and tab, and any other control
			// character as its four-digit hex escape; every other character passes through as it is.
			if (c == '\\' || c == '"') out.append('\\').append(c);
			else if (c == '\n') out.append("\\n");
			else if (c == '\r') out.append("\\r");
			else if (c == '\t') out.append("\\t");
			else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
			else out.append(c);
		}
		return out.append('"').toString();
	}

	static String jsonString(String body, String key) {
		if (body == null || key == null) return "";
		// Pattern.quote makes the key match literally. The value group accepts escaped characters,
		// but only escaped quotes and backslashes are turned back, so the first match of "key":
		// "a\"b" yields a"b.
		Matcher match = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"")
				.matcher(body);
		return match.find() ? match.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : "";
	}

	static int jsonInt(String body, String key) {
		if (body == null || key == null) return 0;
		Matcher match = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(-?\\d+)").matcher(body);
		if (!match.find()) return 0;
		// A value too large for an int fails to parse and yields 0, the same as a missing key.
		try { return Integer.parseInt(match.group(1)); } catch (Exception ignored) { return 0; }
	}

	static boolean jsonTrue(String body, String key) {
		if (body == null || key == null) return false;
		return Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*true").matcher(body).find();
	}

	static String feedbackBody(String message, String contact) {
		String detail = message == null ? "" : message.trim();
		if (detail.isEmpty()) return null;
		String channel = contact == null ? "" : contact.trim();
		StringBuilder body = new StringBuilder("{");
		// A contact containing @ is sent as the email under a fixed default name. Any other
		// non-empty contact becomes the name, clipped to 100 chars.
		if (channel.contains("@")) {
			body.append("\"name\":").append(jsonEscape("Alphacamera"));
			body.append(",\"email\":").append(jsonEscape(clip(channel, EMAIL_MAX)));
		} else {
			body.append("\"name\":").append(jsonEscape(clip(channel.isEmpty() ? "Alphacamera" : channel, NAME_MAX)));
		}
		// The 14-char tag prefix counts toward the 5000-char clip, which leaves 4986 chars of the
		// message.
		body.append(",\"message\":").append(jsonEscape(clip("[Alphacamera]\n" + detail, MESSAGE_MAX)));
		return body.append("}").toString();
	}

	static boolean feedbackAccepted(String response) { return jsonTrue(response, "success"); }
	static String errorText(String response) { return jsonString(response, "error"); }

	static Release parseRelease(String manifest) {
		int code = jsonInt(manifest, "versionCode");
		// A missing, zero, negative or unparsable versionCode means there is no release. An empty
		// apk field falls back to downloadUrl.
		if (code <= 0) return null;
		String apk = jsonString(manifest, "apk");
		if (apk.isEmpty()) apk = jsonString(manifest, "downloadUrl");
		return new Release(code, jsonString(manifest, "versionName"), apk);
	}

	static String get(String url) throws IOException {
		return request("GET", url, null);
	}

	static String postJson(String url, String body) throws IOException {
		return request("POST", url, body);
	}

	static String request(String method, String url, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod(method);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setInstanceFollowRedirects(true);
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("User-Agent", "Alphacamera");
			if (body != null) {
				byte[] payload = body.getBytes("UTF-8");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				// The fixed length is the payload's UTF-8 byte count, not its char count.
				connection.setFixedLengthStreamingMode(payload.length);
				try (OutputStream out = connection.getOutputStream()) { out.write(payload); }
			}
			int status = connection.getResponseCode();
			// For status 400 and above, the error stream is read. The server's error field becomes
			// the IOException message, or "HTTP" and the status code if that field is empty.
			String text = readUtf8(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
			if (status >= 400) {
				String error = errorText(text);
				throw new IOException(error.isEmpty() ? "HTTP " + status : error);
			}
			return text;
		}
		finally {
			connection.disconnect();
		}
	}

	static String readUtf8(InputStream stream) throws IOException {
		// A null stream, which getErrorStream can return, reads as an empty string.
		if (stream == null) return "";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = stream.read(buffer)) >= 0) bytes.write(buffer, 0, count);
		return bytes.toString("UTF-8");
	}
}
