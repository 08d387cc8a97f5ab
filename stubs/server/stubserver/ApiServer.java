// Stand-in for the app's web API server (https://api.service.example/api/): a JDK HttpsServer that serves WebApiClient's endpoints from stubs/server/data.json.
package stubserver;

import com.sun.net.httpserver.*;
import java.io.*;
import java.lang.reflect.Field;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.*;
import java.util.*;
import javax.net.ssl.*;
import org.json.*;

/**
 * One server per JVM. Requests run one at a time under the class lock, which reset(), data() and
 * user() also take. All state (users with their tickets, charger statuses...) lives in data().
 */
public final class ApiServer {
	interface Handler { Object run(Req r) throws Exception; }

	private static HttpsServer server;
	private static JSONObject data;
	/** Session id to user_id; "" is a session without a login. */
	private static final Map<String, String> sessions = new HashMap<>();
	private static final Map<String, Handler> routes = new HashMap<>();
	/** Non-p/ calls that the app makes logged out; every other non-p/ path needs a session. */
	private static final List<String> OPEN = Arrays.asList("user/new/check", "user/new", "vehicle/list", "city/zip/list",
			"user/reset", "user/remind/id", "auth/login", "user/store/device");
	static long seq = 1000;

	static {
		UserApi.register();
		StationApi.register();
		TicketApi.register();
	}

	/** paths: '|'-separated; '*' matches one segment, handed over in Req.args. */
	static void on(String method, String paths, Handler h) {
		for (String p : paths.split("\\|")) routes.put(method + " " + p, h);
	}

	/**
	 * Starts the server once per JVM on the address in system property stub.ip (default 127.0.0.1), port stub.port (default 443).
	 * A copy of this class in another class loader (a new Robolectric sandbox) takes the running server over.
	 */
	public static synchronized void startOnce() throws Exception {
		if (server != null) return;
		reset();
		server = (HttpsServer) System.getProperties().get(ApiServer.class.getName());
		if (server != null) {
			server.removeContext("/");
			server.createContext("/", ApiServer::handle);
			return;
		}
		KeyStore ks = KeyStore.getInstance("JKS");
		char[] pw = System.getProperty("stub.keystore.password", "changeit").toCharArray();
		try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-api.jks"))) {
			ks.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.ip", "127.0.0.1"), Integer.getInteger("stub.port", 443)), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", ApiServer::handle);
		server.start();
		System.getProperties().put(ApiServer.class.getName(), server);
	}

	/** Reloads stubs/server/data.json and drops every session and all per-user state. */
	public static synchronized void reset() throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
		for (JSONObject u : list(data.getJSONArray("users")))
			for (JSONObject h : list(arr(u, "history"))) h.put("t", now() - h.getLong("days_ago") * 86400);
		sessions.clear();
	}

	/** The live data, e.g. data().getJSONObject("version").put("type", "force"). */
	public static synchronized JSONObject data() { return data; }

	/** A user's record in data() (profile, charging_ticket, diamond_ticket, reservation, history...), or null. */
	public static synchronized JSONObject user(String userId) throws Exception {
		return find(data.getJSONArray("users"), "user_id", userId);
	}

	private static void handle(HttpExchange ex) {
		int status = 200;
		String body, sid = null;
		byte[] image = null;
		synchronized (ApiServer.class) {
			try {
				String c = String.valueOf(ex.getRequestHeaders().getFirst("Cookie")).replaceAll(".*SID=\"?([^\";,\\s]*).*", "$1");
				if (sessions.containsKey(c)) sid = c;
				String path = ex.getRequestURI().getRawPath().replaceFirst("^/api/", "");
				Req r = new Req(ex, path);
				r.user = sid == null || sessions.get(sid).isEmpty() ? null : user(sessions.get(sid));
				Handler h = null;
				String[] seg = path.split("/");
				for (Map.Entry<String, Handler> e : routes.entrySet()) {
					String[] ps = e.getKey().startsWith(r.method + " ") ? e.getKey().substring(r.method.length() + 1).split("/") : new String[0];
					if (ps.length != seg.length) continue;
					List<String> args = new ArrayList<>();
					int i = 0;
					for (; i < ps.length && (ps[i].equals("*") || ps[i].equals(seg[i])); i++) if (ps[i].equals("*")) args.add(dec(seg[i]));
					if (i == ps.length) { h = e.getValue(); r.args = args.toArray(new String[0]); }
				}
				if (h == null) throw err(404, 1000, "No such API: " + r.method + " " + path);
				if (r.user == null && !path.startsWith("p/") && !OPEN.contains(path)) throw err(401, 1401, "Not logged in or the session has expired.");
				Object out = h.run(r);
				if (r.newSid != null) sessions.remove(String.valueOf(sid));
				sid = r.newSid != null ? r.newSid : sid != null ? sid : session(r, "");
				if (out instanceof byte[]) image = (byte[]) out;
				body = o("objects", out == null || image != null ? new JSONObject() : out).toString();
			} catch (Exception e) {
				ApiError a = e instanceof ApiError ? (ApiError) e : new ApiError(e instanceof JSONException ? 400 : 500, 0, String.valueOf(e));
				status = a.status;
				body = "{\"description\":" + JSONObject.quote(a.getMessage()) + ",\"code\":" + (a.code == 0 ? status * 10 : a.code) + "}";
			}
		}
		try {
			byte[] b = image != null ? image : body.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", image != null ? "image/png" : "application/json; charset=utf-8");
			if (status / 100 == 2) setCookie(ex.getResponseHeaders(), "SID=" + sid + "; Path=/");
			ex.sendResponseHeaders(status, b.length);
			try (OutputStream os = ex.getResponseBody()) { os.write(b); }
		} catch (Exception e) {
			ex.close();
		}
	}

	/**
	 * Headers.set would send "Set-cookie", but the JDK client's getHeaderFields() map, where the app
	 * looks for "Set-Cookie", is case-sensitive. So the exact name goes into Headers' own map.
	 */
	@SuppressWarnings("unchecked")
	private static void setCookie(Headers h, String value) {
		try {
			Field uf = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
			uf.setAccessible(true);
			Object u = uf.get(null);
			long off = (Long) u.getClass().getMethod("objectFieldOffset", Field.class).invoke(u, Headers.class.getDeclaredField("map"));
			((Map<String, List<String>>) u.getClass().getMethod("getObject", Object.class, long.class).invoke(u, h, off))
					.put("Set-Cookie", new ArrayList<>(Arrays.asList(value)));
		} catch (Exception e) {
			h.set("Set-Cookie", value);
		}
	}

	/** A new session for userId ("" = logged out); it replaces the client's old one in the response. */
	static String session(Req r, String userId) {
		sessions.put(r.newSid = UUID.randomUUID().toString().replace("-", ""), userId);
		return r.newSid;
	}

	static final class ApiError extends Exception {
		final int status, code;
		ApiError(int status, int code, String description) { super(description); this.status = status; this.code = code; }
	}

	static ApiError err(int status, int code, String description) { return new ApiError(status, code, description); }

	/** Percent-decoding only: '+' stays, as the app does not URL-encode values (time_zone "GMT+09:00"). */
	static String dec(String s) throws Exception { return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"); }

	static final class Req {
		final String method, path, body;
		final HttpExchange ex;
		final Map<String, String> q = new HashMap<>();
		String[] args;
		JSONObject user; // never null on logged-in paths: handle() answers 401 first
		String newSid;

		Req(HttpExchange ex, String path) throws Exception {
			this.ex = ex;
			this.path = path;
			method = ex.getRequestMethod();
			String raw = ex.getRequestURI().getRawQuery();
			for (String kv : raw == null ? new String[0] : raw.split("&"))
				if (kv.indexOf('=') > 0) q.put(kv.substring(0, kv.indexOf('=')), dec(kv.substring(kv.indexOf('=') + 1)));
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) bos.write(buf, 0, n);
			body = bos.toString("UTF-8");
		}

		/** Body as JSON whatever the Content-type says. */
		JSONObject json() throws Exception { return body.trim().isEmpty() ? new JSONObject() : new JSONObject(body); }

		String q(String name) throws ApiError {
			if (q.get(name) == null || q.get(name).isEmpty()) throw err(400, 1100, "Missing parameter: " + name);
			return q.get(name);
		}

		double qd(String name) throws ApiError {
			try { return Double.parseDouble(q(name).trim()); } catch (NumberFormatException e) { throw err(400, 1101, "Invalid number: " + name); }
		}

		/** A "lat,lng" parameter. */
		double[] ll(String name) throws ApiError {
			String[] p = q(name).split(",");
			try { return new double[] {Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())}; }
			catch (RuntimeException e) { throw err(400, 1101, "Invalid lat,lng: " + name); }
		}

		/** The client's zone from time_diff (UTC offset in hours), else the server's. */
		ZoneId zone() throws ApiError {
			return q.containsKey("time_diff") ? ZoneOffset.ofTotalSeconds((int) Math.round(qd("time_diff") * 3600)) : ZoneId.systemDefault();
		}
	}

	// ---- helpers shared by the API classes ----

	/** {"k1": v1, "k2": v2, ...}; a null value leaves its key out. */
	static JSONObject o(Object... kv) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	static List<JSONObject> list(JSONArray a) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
		return l;
	}

	static JSONObject find(JSONArray a, String key, String value) throws JSONException {
		for (JSONObject o : list(a)) if (o.optString(key).equals(value)) return o;
		return null;
	}

	static JSONArray arr(JSONObject o, String key) throws JSONException {
		if (!o.has(key)) o.put(key, new JSONArray());
		return o.getJSONArray(key);
	}

	static long now() { return System.currentTimeMillis() / 1000; }

	static LocalDateTime local(long epoch, ZoneId z) { return LocalDateTime.ofInstant(Instant.ofEpochSecond(epoch), z); }

	static long epoch(LocalDateTime t, ZoneId z) { return t.atZone(z).toEpochSecond(); }

	static double setting(String key) throws JSONException { return data.getJSONObject("settings").getDouble(key); }

	static List<JSONObject> sites() throws JSONException { return list(data.getJSONArray("sites")); }

	public static JSONObject site(String id) throws Exception {
		JSONObject s = find(data.getJSONArray("sites"), "site_id", id);
		if (s == null) throw err(404, 1200, "Unknown site: " + id);
		return s;
	}

	/** {site, charger} whose charger has this key (station_id, uid or asset_name); 404 if none. */
	static JSONObject[] charger(String key, String value) throws Exception {
		for (JSONObject s : sites()) {
			JSONObject c = find(s.getJSONArray("chargers"), key, value);
			if (c != null) return new JSONObject[] {s, c};
		}
		throw err(404, 2004, "Unknown charger: " + value);
	}

	static boolean isArc(JSONObject site) { return "DriveTheArc".equals(site.optString("network")); }

	/** Great-circle distance in miles. */
	static double miles(double lat1, double lng1, double lat2, double lng2) {
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 3958.8 * 2 * Math.asin(Math.sqrt(a));
	}

	static double miles(JSONObject site, double lat, double lng) { return miles(site.optDouble("lat"), site.optDouble("lng"), lat, lng); }

	static double round1(double v) { return Math.round(v * 10) / 10.0; }

	/** 0 = Sunday ... 6 = Saturday; listed holidays ("MM-dd") count as Sunday. */
	static int weekday(LocalDate d) throws JSONException {
		if (data.getJSONArray("holidays").toString().contains(String.format("\"%02d-%02d\"", d.getMonthValue(), d.getDayOfMonth()))) return 0;
		return d.getDayOfWeek().getValue() % 7;
	}

	/** Congestion 0-100 of a site at a local date and hour: the day's profile scaled by the site's "busy" %, plus a fixed per-date jitter. */
	static int congestion(JSONObject site, LocalDate d, int hour) throws JSONException {
		int wd = weekday(d), jitter = Math.floorMod((site.getString("site_id") + d + hour).hashCode(), 11) - 5;
		JSONArray prof = data.getJSONObject("congestion").getJSONArray(wd == 0 || wd == 6 ? "weekend" : "weekday");
		return Math.max(0, Math.min(100, prof.getInt(hour) * site.optInt("busy", 100) / 100 + jitter));
	}

	/** Expected wait in minutes (multiples of 5): none up to 50 % congestion, 60 at 100 %. */
	static int waitMinutes(JSONObject site, LocalDate d, int hour) throws JSONException {
		return Math.max(0, congestion(site, d, hour) - 50) * 6 / 25 * 5;
	}

	/** Discount rate from the site's rules {days [0-6], from, to (exclusive, may wrap past midnight), rate}; the highest match wins. */
	static int rate(JSONObject site, LocalDate d, int hour) throws JSONException {
		int best = 0, wd = weekday(d);
		for (JSONObject r : list(site.optJSONArray("discount") == null ? new JSONArray() : site.getJSONArray("discount"))) {
			int from = r.getInt("from"), to = r.getInt("to");
			if ((from <= to ? hour >= from && hour < to : hour >= from || hour < to) && r.getJSONArray("days").toString().matches(".*\\b" + wd + "\\b.*"))
				best = Math.max(best, r.getInt("rate"));
		}
		return best;
	}

	/** available, in_use, error or unavailable. */
	static String statusClass(String status) {
		return status.equals("Available") ? "available" : status.equals("Charging") ? "in_use" : status.equals("Error State") ? "error" : "unavailable";
	}
}
