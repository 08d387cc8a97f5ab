// Stand-in for the app's web API server: station search and status, activation, reservations, routes and congestion, computed from data.json.
package stubserver;

import static stubserver.ApiServer.*;

import java.io.ByteArrayOutputStream;
import java.nio.file.*;
import java.time.*;
import java.time.format.*;
import java.time.temporal.*;
import java.util.*;
import java.util.zip.GZIPOutputStream;
import org.json.*;

final class StationApi {
	private static final List<String> FAILURE_TYPES = Arrays.asList("Charger Cable/Plug Problem", "Charger Display/Operation Problem",
			"SmartPhone App Charge Activation Problem", "Other Problem");
	private static final int SLOT_MINUTES = 30, SLOTS = 12;
	private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH);

	static void register() {
		on("GET", "stations/search|p/stations/search", r -> {
			JSONArray out = new JSONArray();
			for (JSONObject s : sites()) {
				if (miles(s, r.qd("lat"), r.qd("lng")) > setting("search_radius_miles")) continue;
				boolean l2 = true;
				JSONObject avail = new JSONObject();
				for (JSONObject c : list(s.getJSONArray("chargers"))) {
					avail.put(network(s, c), avail.optBoolean(network(s, c)) | c.getString("status").equals("Available"));
					for (JSONObject con : list(connectors(c))) l2 &= con.getString("standard").equals("IEC_62196_T1");
				}
				out.put(o("site_id", s.get("site_id"), "name", s.get("name"), "address", s.get("address"), "address2", s.opt("address2"),
						"location", o("lat", s.get("lat"), "lng", s.get("lng")), "available", avail, "L2", l2));
			}
			if (!"gzip".equals(r.q.get("c"))) return out;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(bos)) { gz.write(out.toString().getBytes("UTF-8")); }
			return Base64.getEncoder().encodeToString(bos.toByteArray());
		});
		on("GET", "charger/status/*/*|p/charger/status/*/*", r -> {
			JSONObject s = site(r.args[0]);
			JSONArray out = new JSONArray();
			Set<String> images = new LinkedHashSet<>();
			for (JSONObject c : list(s.getJSONArray("chargers"))) if (network(s, c).equals(r.args[1])) {
				out.put(o("uid", c.get("uid"), "station_id", c.get("station_id"), "type", network(s, c), "status", c.get("status"),
						"asset_name", c.get("asset_name"), "connectors", connectors(c), "reservation", c.optBoolean("reservable")));
				images.add("https://" + r.ex.getRequestHeaders().getFirst("Host") + "/api/p/charger/image/" + c.getString("model"));
			}
			return o("stations", out, "images", new JSONArray(images));
		});
		// A photo of each charger model that the site has, as the status lists them.
		on("GET", "p/charger/image/*", r -> Files.readAllBytes(Paths.get("stubs/server/images", r.args[0].replaceAll("\\W", "") + ".png")));
		on("GET", "stations/geofence/validation", r -> o("result", inFence(site(r.q("site_id")), r) ? 0 : 1));
		on("GET", "charger/activate/geofence/validation", r -> {
			// With reservation=true the car must be at the reserved site; otherwise at any site.
			JSONObject res = r.user.optJSONObject("reservation");
			boolean ok = false;
			for (JSONObject s : sites()) ok |= inFence(s, r) && ("true".equals(r.q.get("reservation")) && res != null ? s.get("site_id").equals(res.get("site_id")) : true);
			return o("result", ok ? 0 : 1, "reason", ok ? "" : "You are not at the charging station. Please activate the charger at the station.");
		});
		on("POST", "stations/failure/message/*", r -> {
			JSONObject b = r.json(), c = charger("station_id", r.args[0])[1];
			if (!FAILURE_TYPES.contains(b.getString("type"))) throw err(400, 2100, "Unknown problem type.");
			arr(c, "reports").put(b.put("t", now()).put("user_id", r.user.get("user_id")));
			return null;
		});
		on("GET", "p/charger/history/status/*/*", r -> {
			JSONObject[] sc = charger("station_id", r.args[1]);
			if (!sc[0].getString("site_id").equals(r.args[0])) throw err(404, 2004, "Unknown charger: " + r.args[1]);
			List<JSONObject> log = list(arr(sc[1], "log"));
			Collections.reverse(log);
			return o("histories", new JSONArray(log));
		});
		on("POST", "charger/activate/*", StationApi::activate);
		on("GET", "charger/reservation/*", r -> {
			JSONObject[] sc = charger("station_id", r.args[0]);
			JSONObject c = sc[1];
			ZoneId z = r.zone();
			LocalDateTime t = local(now(), z).truncatedTo(ChronoUnit.HOURS);
			while (epoch(t, z) <= now()) t = t.plusMinutes(SLOT_MINUTES);
			boolean usable = reservable(c);
			JSONArray days = new JSONArray();
			JSONObject day = null;
			for (int i = 0; i < SLOTS; i++, t = t.plusMinutes(SLOT_MINUTES)) {
				String date = t.getYear() + "/" + t.getMonthValue() + "/" + t.getDayOfMonth();
				if (day == null || !day.getString("date").equals(date)) days.put(day = o("date", date, "times", new JSONArray()));
				String holder = holder(c.getString("station_id"), epoch(t, z), epoch(t.plusMinutes(SLOT_MINUTES), z));
				day.getJSONArray("times").put(o("time", HM.format(t) + " - " + HM.format(t.plusMinutes(SLOT_MINUTES)),
						"val", !usable ? 3 : holder == null ? 0 : holder.equals(r.user.getString("user_id")) ? 1 : 2));
			}
			return o("asset_name", c.get("asset_name"), "name", sc[0].get("name"), "reservations", days);
		});
		on("POST", "charger/reservation/*", r -> {
			JSONObject[] sc = charger("station_id", r.args[0]);
			JSONObject b = r.json(), c = sc[1];
			long st = Long.parseLong(b.getString("start_ts")), en = Long.parseLong(b.getString("end_ts"));
			if (en <= st || en <= now()) throw err(400, 2200, "Invalid reservation time.");
			if (!reservable(c)) throw err(400, 2201, "This charger cannot be reserved.");
			String holder = holder(c.getString("station_id"), st, en);
			if (holder != null && !holder.equals(r.user.getString("user_id"))) throw err(409, 2202, "This time slot is already reserved.");
			TicketApi.close(r.user, "reservation", "canceled");
			r.user.put("reservation", o("site_id", sc[0].get("site_id"), "charger_id", c.get("station_id"), "asset_id", c.get("asset_name"),
					"station_name", sc[0].get("name"), "start_ts", st, "end_ts", en, "status", 0, "description", sc[0].get("network")));
			return r.user.get("reservation");
		});
		on("DELETE", "charger/reservation/*", r -> {
			JSONObject res = r.user.optJSONObject("reservation");
			if (res == null || !res.getString("charger_id").equals(r.args[0])) throw err(404, 2203, "No reservation for this charger.");
			TicketApi.close(r.user, "reservation", "canceled");
			return null;
		});
		on("GET", "stations/recommend", r -> {
			// Sites within reach on the given SOC, by the length of the detour to the destination.
			double sl = r.qd("s_lat"), sg = r.qd("s_lng"), range = range(r.user);
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject s : sites()) {
				double d = miles(s, sl, sg), rest = miles(s, r.qd("e_lat"), r.qd("e_lng"));
				if (d <= range * r.qd("soc") / 100) found.add(o("site_id", s.get("site_id"), "label", s.get("name"),
						"location", o("lat", s.get("lat"), "lng", s.get("lng"), "address", s.get("address"), "address2", s.opt("address2")),
						"distance", round1(d), "total_distance", round1(d + rest), "isTripPlan", rest > range * 0.8,
						"direction", (int) Math.round((Math.toDegrees(Math.atan2(s.getDouble("lng") - sg, s.getDouble("lat") - sl)) + 360) % 360)));
			}
			found.sort(Comparator.comparingDouble(a -> a.optDouble("total_distance")));
			return new JSONArray(found.subList(0, Math.min(5, found.size())));
		});
		on("GET", "stations/navigation/cruising", r -> {
			// Straight legs origin -> [waypoint ->] destination, coloured by the SOC left at each point (roads ~1.2x the line).
			List<double[]> pts = new ArrayList<>(Arrays.asList(r.ll("origin"), r.ll("destination")));
			if (r.q.containsKey("waypoint")) pts.add(1, r.ll("waypoint"));
			double range = range(r.user), soc = r.qd("soc");
			JSONArray out = new JSONArray();
			JSONObject seg = null;
			for (int i = 1; i < pts.size(); i++) {
				double[] a = pts.get(i - 1), b = pts.get(i);
				double len = miles(a[0], a[1], b[0], b[1]);
				int n = Math.max(1, Math.min(50, (int) Math.ceil(len)));
				for (int k = 1; k <= n; k++) {
					soc -= len / n * 1.2 / range * 100;
					String color = soc <= 0 ? "o" : soc < 20 ? "r" : soc < 50 ? "y" : "b";
					if (seg == null || !seg.getString("color").equals(color)) out.put(seg = o("color", color, "latlng", new JSONArray()));
					seg.getJSONArray("latlng").put(o("lat", a[0] + (b[0] - a[0]) * k / n, "lng", a[1] + (b[1] - a[1]) * k / n));
				}
			}
			return out;
		});
		on("GET", "stats/congestion/stations", r -> {
			// Chargers with the plug type near the point: statuses now, and in_use for the next hours from the congestion profile.
			double[] p = r.ll("latlng");
			String plug = "chademo".equals(r.q("type")) ? "chademo" : "combo";
			LocalDateTime t = local(now(), r.zone());
			JSONArray boundary = new JSONArray();
			for (int k = 1; k <= 4; k++) boundary.put(DateTimeFormatter.ofPattern("h a", Locale.ENGLISH).format(t.truncatedTo(ChronoUnit.HOURS).plusHours(k)));
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject s : sites()) {
				if (miles(s, p[0], p[1]) > setting("search_radius_miles")) continue;
				JSONObject cur = o("available", 0, "in_use", 0, "error", 0, "unavailable", 0);
				int n = 0;
				for (JSONObject c : list(s.getJSONArray("chargers"))) {
					if (!connectors(c).toString().toLowerCase().contains(plug)) continue;
					n++;
					String k = statusClass(c.getString("status"));
					cur.put(k, cur.getInt(k) + 1);
				}
				if (n == 0) continue;
				JSONArray pred = new JSONArray();
				int error = 100 * (cur.getInt("error") + cur.getInt("unavailable")) / n;
				for (int k = 1; k <= 3; k++) {
					int use = Math.min(100 - error, congestion(s, t.plusHours(k).toLocalDate(), t.plusHours(k).getHour()));
					pred.put(o("hour_later", k, "available", 100 - error - use, "in_use", use, "error", error));
				}
				out.add(o("site_id", s.get("site_id"), "name", s.get("name"), "distance", String.valueOf(round1(miles(s, p[0], p[1]))),
						"charger_num", n, "current_statuses", cur, "predictions", pred));
			}
			out.sort(Comparator.comparingDouble(a -> Double.parseDouble(a.optString("distance"))));
			return o("hours", o("now", HM.format(t), "boundary", boundary), "sites", new JSONArray(out));
		});
		on("GET", "stats/congestion/past", r -> {
			// weekly: the last 7 days; summary: a typical day per weekday (this week's), Sunday first.
			double[] p = r.ll("latlng");
			JSONObject s = site(r.q("station_id"));
			LocalDateTime t = local(now(), r.zone());
			boolean weekly = "weekly".equals(r.q("type"));
			JSONArray list = new JSONArray();
			for (int d = 6; d >= 0; d--) {
				LocalDate day = weekly ? t.toLocalDate().minusDays(d) : t.toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY)).plusDays(6 - d);
				JSONArray cg = new JSONArray();
				for (int h = 0; h < 24; h++) cg.put(congestion(s, day, h));
				list.put(o("day_of_the_week", day.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH),
						"day", weekly ? day.format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) : "", "congestion", cg));
			}
			return o("name", s.get("name"), "distance", String.valueOf(round1(miles(s, p[0], p[1]))), "now_hour", t.getHour(),
					"now_day_of_the_week", t.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH), "list", list);
		});
	}

	/** Commands the charger named in the path (its asset name) from its state in the data; on success it is marked Charging. */
	private static Object activate(ApiServer.Req r) throws Exception {
		JSONObject u = r.user, b = r.json();
		JSONObject[] sc = charger("asset_name", r.args[0]);
		JSONObject s = sc[0], c = sc[1], res = u.optJSONObject("reservation");
		String station = c.getString("station_id"), holder = holder(station, now(), now() + 1), status = statusClass(c.getString("status"));
		boolean mine = res != null && res.get("charger_id").equals(station) && res.getLong("start_ts") - 900 <= now() && now() < res.getLong("end_ts");
		try {
			if (!isArc(s) && !u.optBoolean("evgo_collab")) throw err(400, 2010, "Please link your EVgo account before charging at EVgo stations.");
			if (holder != null && !holder.equals(u.getString("user_id"))) throw err(409, 2009, "This charger is reserved by another user.");
			if (status.equals("in_use")) throw err(400, 2013, "Welcome\n\nAnother vehicle is charging at this charger now. Please try again later or use another charger.");
			if (!status.equals("available")) throw err(400, 2001, "This charger is " + c.getString("status").toLowerCase() + ".");
			JSONObject d = u.optJSONObject("diamond_ticket"), t = u.optJSONObject("charging_ticket");
			if (b.optBoolean("use_diamond")) {
				if (d == null || !d.getBoolean("valid") || !isArc(s)) throw err(400, 2011, "No diamond ticket can be used here.");
				d.put("site_id", s.get("site_id"));
				TicketApi.close(u, "diamond_ticket", "used");
			} else if (t != null && t.get("site_id").equals(s.get("site_id")) && t.getLong("time") <= now() && now() <= t.getLong("expires"))
				TicketApi.close(u, "charging_ticket", "used");
		} catch (ApiServer.ApiError e) {
			arr(c, "log").put(o("t", now(), "result_code", e.code, "result_description", e.getMessage()));
			throw e;
		}
		if (mine) TicketApi.history(u, res.put("status", 1), "reservation", "used");
		c.put("status", "Charging");
		arr(c, "log").put(o("t", now(), "result_code", 0, "result_description", "Accepted"));
		return o("result_code", mine ? "-1" : "0", "result_description", mine ? "Reserve" : "Accepted", "session_id", String.valueOf(++seq),
				"charger_id", c.get("uid"), "charger_status", c.get("status"));
	}

	/** The charger's own network where a site has both, else the site's. */
	static String network(JSONObject site, JSONObject charger) throws JSONException {
		return charger.optString("network", site.getString("network"));
	}

	static JSONArray connectors(JSONObject charger) throws JSONException {
		return data().getJSONObject("charger_models").getJSONArray(charger.getString("model"));
	}

	private static boolean reservable(JSONObject c) throws JSONException {
		return c.optBoolean("reservable") && !statusClass(c.getString("status")).matches("error|unavailable");
	}

	private static boolean inFence(JSONObject site, ApiServer.Req r) throws Exception {
		return miles(site, r.qd("lat"), r.qd("lng")) <= setting("geofence_miles");
	}

	/** user_id holding a reservation of this station that overlaps [st, en), or null. */
	private static String holder(String stationId, long st, long en) throws JSONException {
		for (JSONObject u : list(data().getJSONArray("users"))) {
			JSONObject res = u.optJSONObject("reservation");
			if (res != null && res.get("charger_id").equals(stationId) && res.getLong("start_ts") < en && st < res.getLong("end_ts")) return u.getString("user_id");
		}
		return null;
	}

	/** The user's full-charge range in miles: cruising_range if set, else the vehicle's. */
	static double range(JSONObject u) throws JSONException {
		JSONObject se = u.optJSONObject("setting_expansion"), v = find(data().getJSONArray("vehicles"), "vehicle_id", u.optString("car_id"));
		return se != null && se.optDouble("cruising_range", 0) > 0 ? se.getDouble("cruising_range") : v == null ? 100 : v.getDouble("range");
	}
}
