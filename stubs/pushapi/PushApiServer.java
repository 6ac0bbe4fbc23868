// Stand-in for the push API server that com.calvotor.pnote.PnoteUtil posts to (the service itself
// is not part of this project): a small working server on 127.0.0.1. It checks each request's
// OAuth 1.0 HMAC-SHA1 signature against the app's secret and refuses a bad one (401), keeps the
// registered devices and their tags, the messages, their open counters and the notifications,
// and answers in JSON from them. PnoteUtil is pointed at it by PnoteUtil.setBaseURL or, for the
// GCM plug-in, PnoteDefinition.setBaseurl.
package pushapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PushApiServer {
	private static final int PAGE_SIZE = 20;

	private final HttpServer mServer;
	private final Map<String, String> mSecrets = new HashMap<String, String>();

	private final Map<String, Map<String, String>> mDevices = new LinkedHashMap<String, Map<String, String>>();
	private final Map<String, Map<String, String>> mMessages = new LinkedHashMap<String, Map<String, String>>();
	private final Map<String, Integer> mCounters = new HashMap<String, Integer>();
	private final List<Map<String, String>> mNotifications = new ArrayList<Map<String, String>>();
	private final Map<String, List<Map<String, String>>> mReceived = new HashMap<String, List<Map<String, String>>>();
	private int mRefused;

	/** Binds 127.0.0.1 on the port given; 0 takes a free one. */
	public PushApiServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
	}

	public synchronized PushApiServer addApp(String appId, String secret) {
		mSecrets.put(appId, secret);
		return this;
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	public String getBaseURL() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	/** The body fields of each accepted request to api, in order. */
	public synchronized List<Map<String, String>> received(String api) {
		List<Map<String, String>> list = mReceived.get(api);
		return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(list);
	}

	/** How many requests were refused for their signature. */
	public synchronized int refused() {
		return mRefused;
	}

	private void handle(HttpExchange exchange) throws IOException {
		int code;
		JSONObject answer;
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> body = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
			Map<String, String> oauth = parseAuthorization(exchange.getRequestHeaders().getFirst("Authorization"));
			String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + path;
			synchronized (this) {
				if (!"POST".equals(exchange.getRequestMethod())) {
					code = 405;
					answer = error("POST only");
				} else if (!verify(url, oauth, body)) {
					mRefused++;
					code = 401;
					answer = error("invalid signature");
				} else {
					String api = path.substring(1);
					// A base URL with a path of its own ends in the same two segments.
					String[] parts = api.split("/");
					if (parts.length >= 2) {
						api = parts[parts.length - 2] + "/" + parts[parts.length - 1];
					}
					List<Map<String, String>> list = mReceived.get(api);
					if (list == null) {
						list = new ArrayList<Map<String, String>>();
						mReceived.put(api, list);
					}
					list.add(body);
					answer = answer(api, body);
					code = answer.optString("result").equals("ok") ? 200 : answer.optInt("code", 400);
					answer.remove("code");
				}
			}
		} catch (Exception e) {
			code = 500;
			answer = error(String.valueOf(e));
		}
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private JSONObject answer(String api, Map<String, String> body) throws Exception {
		Map<String, String> fields = new TreeMap<String, String>(body);
		fields.remove("app_id");
		fields.remove("api_version");
		String deviceId = fields.get("device_id");

		if (api.equals("device/regist")) {
			if (empty(deviceId) || empty(fields.get("device_token"))) {
				return error("device_id and device_token are needed");
			}
			Map<String, String> device = mDevices.get(deviceId);
			if (device == null) {
				device = new TreeMap<String, String>();
				mDevices.put(deviceId, device);
			}
			device.putAll(fields);
			return ok(device).put("devices", mDevices.size());
		}
		if (api.equals("device/unregist")) {
			if (mDevices.remove(deviceId) == null) {
				return notFound("device " + deviceId);
			}
			return ok(null).put("device_id", deviceId).put("devices", mDevices.size());
		}
		if (api.equals("message/regist")) {
			if (empty(fields.get("message"))) {
				return error("message is needed");
			}
			// PnoteUtil sends the message URL-encoded once more than the form itself.
			fields.put("message", URLDecoder.decode(fields.get("message"), "UTF-8"));
			boolean byNoahId = fields.containsKey("receiver_noahids");
			String key = byNoahId ? "noah_id" : "guid";
			List<String> to = List.of(String.valueOf(fields.get(byNoahId ? "receiver_noahids" : "receiver_guids")).split(","));
			JSONArray receivers = new JSONArray();
			for (Map<String, String> device : mDevices.values()) {
				if (device.get(key) != null && to.contains(device.get(key))) {
					receivers.put(device.get("device_id"));
				}
			}
			String mid = String.valueOf(mMessages.size() + 1);
			fields.put("mid", mid);
			mMessages.put(mid, fields);
			return ok(fields).put("receivers", receivers);
		}
		if (api.equals("message/counter")) {
			String mid = fields.get("mid");
			if (empty(mid) || empty(deviceId)) {
				return error("mid and device_id are needed");
			}
			Integer count = mCounters.get(mid);
			count = count == null ? 1 : count + 1;
			mCounters.put(mid, count);
			return ok(null).put("mid", mid).put("count", count);
		}
		if (api.equals("tag/regist")) {
			Map<String, String> device = mDevices.get(deviceId);
			if (device == null) {
				return notFound("device " + deviceId);
			}
			device.putAll(fields);
			return ok(device);
		}
		if (api.equals("notification/regist")) {
			if (empty(fields.get("message")) || empty(fields.get("send_os"))) {
				return error("message and send_os are needed");
			}
			fields.put("id", String.valueOf(mNotifications.size() + 1));
			mNotifications.add(fields);
			return ok(fields);
		}
		if (api.equals("notification/list")) {
			// "by" names the field the list is ordered by, "start" and "end" bound that field, and
			// "status" picks the notifications whose status is that.
			final String by = fields.get("by");
			String status = fields.get("status");
			String start = fields.get("start");
			String end = fields.get("end");
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			for (Map<String, String> notification : mNotifications) {
				String value = empty(by) ? null : notification.get(by);
				if ((empty(status) || status.equals(notification.get("status")))
						&& (empty(start) || (value != null && value.compareTo(start) >= 0))
						&& (empty(end) || (value != null && value.compareTo(end) <= 0))) {
					list.add(notification);
				}
			}
			if (!empty(by)) {
				list.sort((a, b) -> String.valueOf(a.get(by)).compareTo(String.valueOf(b.get(by))));
			}
			int page = empty(fields.get("page")) ? 1 : Integer.parseInt(fields.get("page"));
			JSONArray items = new JSONArray();
			for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < list.size() && i < page * PAGE_SIZE; i++) {
				items.put(new JSONObject(list.get(i)));
			}
			return ok(null).put("page", page).put("total", list.size()).put("notifications", items);
		}
		return notFound("api " + api);
	}

	private boolean verify(String url, Map<String, String> oauth, Map<String, String> body) throws Exception {
		String appId = oauth.get("oauth_consumer_key");
		String secret = appId == null ? null : mSecrets.get(appId);
		String signature = oauth.get("oauth_signature");
		if (secret == null || signature == null || !"HMAC-SHA1".equals(oauth.get("oauth_signature_method"))
				|| !appId.equals(body.get("app_id"))) {
			return false;
		}
		// The parameters are the header's oauth_ fields but the signature, and the body's fields,
		// each encoded, ordered by name, and joined as name=value with "&".
		TreeMap<String, String> params = new TreeMap<String, String>();
		for (Map.Entry<String, String> e : oauth.entrySet()) {
			if (!e.getKey().equals("oauth_signature")) {
				params.put(encode(e.getKey()), encode(e.getValue()));
			}
		}
		for (Map.Entry<String, String> e : body.entrySet()) {
			params.put(encode(e.getKey()), encode(e.getValue()));
		}
		StringBuilder joined = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			joined.append(joined.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
		}
		String base = "POST&" + encode(url) + "&" + encode(joined.toString());
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec((encode(secret) + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		byte[] expected = mac.doFinal(base.getBytes(StandardCharsets.UTF_8));
		byte[] given;
		try {
			given = Base64.getDecoder().decode(signature);
		} catch (IllegalArgumentException e) {
			return false;
		}
		return MessageDigest.isEqual(expected, given);
	}

	/** Percent-encodes all but the unreserved characters (RFC 3986), as OAuth 1.0 asks. */
	static String encode(String s) {
		StringBuilder out = new StringBuilder();
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (b & 0xff);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
					|| c == '-' || c == '.' || c == '_' || c == '~') {
				out.append(c);
			} else {
				out.append(String.format("%%%02X", b & 0xff));
			}
		}
		return out.toString();
	}

	private static Map<String, String> parseForm(String form) throws Exception {
		Map<String, String> fields = new TreeMap<String, String>();
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return fields;
	}

	/** OAuth name="value", name="value", ... */
	private static Map<String, String> parseAuthorization(String header) throws Exception {
		Map<String, String> fields = new HashMap<String, String>();
		if (header == null || !header.startsWith("OAuth ")) {
			return fields;
		}
		for (String part : header.substring(6).split(",")) {
			String p = part.trim();
			int eq = p.indexOf('=');
			if (eq > 0 && p.length() >= eq + 3 && p.charAt(eq + 1) == '"' && p.endsWith("\"")) {
				fields.put(URLDecoder.decode(p.substring(0, eq), "UTF-8"),
						URLDecoder.decode(p.substring(eq + 2, p.length() - 1), "UTF-8"));
			}
		}
		return fields;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	private static JSONObject ok(Map<String, String> fields) throws Exception {
		JSONObject answer = fields == null ? new JSONObject() : new JSONObject(fields);
		return answer.put("result", "ok");
	}

	private static JSONObject error(String message) {
		try {
			return new JSONObject().put("result", "error").put("message", message);
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	private static JSONObject notFound(String what) throws Exception {
		return error(what + " not found").put("code", 404);
	}
}
