// Stand-in for the app's web API server: charge-linkage discounts, wait times and prices, and each user's tickets, diamond ticket and EVgo link.
package stubserver;

import static stubserver.ApiServer.*;

import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import org.json.*;

final class TicketApi {
	private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH");

	static void register() {
		on("GET", "p/charge-linkage/discount/list", r -> {
			double[] p = r.ll("origin");
			LocalDate today = local(now(), r.zone()).toLocalDate();
			JSONArray out = new JSONArray();
			for (JSONObject s : sites()) {
				if (!isArc(s) || miles(s, p[0], p[1]) > setting("search_radius_miles")) continue;
				JSONArray days = new JSONArray();
				for (LocalDate d = today; d.isBefore(today.plusDays(2)); d = d.plusDays(1)) {
					JSONArray hours = new JSONArray();
					for (int h = 0; h < 24; h++) hours.put(o("hour", h, "rate", rate(s, d, h), "congestion", congestion(s, d, h)));
					days.put(o("date", d.format(DateTimeFormatter.ofPattern("yyyy/MM/dd")), "weekday", weekday(d),
							"holiday", weekday(d) == 0 && d.getDayOfWeek() != DayOfWeek.SUNDAY, "hour_list", hours));
				}
				out.put(o("site_id", s.get("site_id"), "label", s.get("name"), "date_list", days));
			}
			return out;
		});
		on("GET", "p/charge-linkage/charging-price", r -> site(r.q("site_id")).getJSONObject("price"));
		on("GET", "p/charge-linkage/wait-time/*", r -> {
			JSONObject s = site(r.args[0]);
			boolean has = false;
			for (JSONObject c : list(s.getJSONArray("chargers"))) has |= StationApi.network(s, c).equals(r.q("station_type"));
			if (!has) throw err(404, 3000, "No " + r.q("station_type") + " chargers at this site.");
			LocalDateTime t = local(now(), r.zone()).truncatedTo(ChronoUnit.HOURS).minusHours(1);
			JSONArray out = new JSONArray();
			for (int h = 0; h <= 25; h++, t = t.plusHours(1)) out.put(o("period", HOUR.format(t), "wait_time", waitMinutes(s, t.toLocalDate(), t.getHour())));
			return out;
		});
		on("GET", "charge-linkage/recommended-station", r -> {
			// Other DRIVEtheARC sites near the car with a shorter wait and at least the same rate at that hour; the chosen site last.
			JSONObject orig = site(r.q("site_id"));
			LocalDateTime t = LocalDateTime.parse(r.q("time") + ":00");
			double lat = r.qd("lat"), lng = r.qd("lng");
			List<JSONObject> alt = new ArrayList<>();
			for (JSONObject s : sites())
				if (s != orig && isArc(s) && miles(s, lat, lng) <= setting("recommend_radius_miles") && waitMinutes(s, t.toLocalDate(), t.getHour()) < r.qd("origin_wait_time")
						&& rate(s, t.toLocalDate(), t.getHour()) >= rate(orig, t.toLocalDate(), t.getHour())) alt.add(candidate(s, t, lat, lng));
			alt.sort(Comparator.comparingInt(a -> a.optInt("wait_time")));
			JSONArray out = new JSONArray(alt.subList(0, Math.min(3, alt.size()))).put(candidate(orig, t, lat, lng));
			return o("event", alt.isEmpty() ? -1 : ++seq, "stations", out);
		});
		on("POST", "charge-linkage/charging-ticket", r -> {
			// A ticket for the local hour slot "time"; a new one replaces the old.
			JSONObject b = r.json(), s = site(b.getString("site_id"));
			long time = epoch(LocalDateTime.parse(b.getString("time") + ":00"), r.zone());
			close(r.user, "charging_ticket", "canceled");
			r.user.put("charging_ticket", o("site_id", s.get("site_id"), "description", b.optString("description", s.getString("network")),
					"time", time, "expires", time + 3599, "discount_rate", b.optInt("discount_rate"), "special_discount", b.optBoolean("special_discount"),
					"event_id", b.optInt("event_id", -1)));
			return r.user.get("charging_ticket");
		});
		on("DELETE", "charge-linkage/charging-ticket", r -> {
			if (!r.user.has("charging_ticket")) throw err(404, 3001, "No charging ticket.");
			close(r.user, "charging_ticket", "canceled");
			return null;
		});
		on("POST", "charge-linkage/diamond-ticket", r -> {
			// Reward for the answered questionnaire; it becomes valid at the EVgo site nearest to the user's last position.
			JSONObject u = r.user, dev = u.optJSONObject("device"), to = null;
			if (!u.has("answers")) throw err(400, 3002, "Please answer the questionnaire first.");
			double best = Double.MAX_VALUE;
			for (JSONObject s : sites()) {
				double d = dev == null || !dev.has("latitude") || !dev.has("longitude") ? 0
						: miles(s, dev.getJSONObject("latitude").getDouble("v"), dev.getJSONObject("longitude").getDouble("v"));
				if (!isArc(s) && d < best) { best = d; to = s; }
			}
			close(u, "diamond_ticket", "canceled");
			u.put("diamond_ticket", o("ticket_id", ++seq, "site_id_to", to.get("site_id"), "valid", false, "time", now(),
					"expires", now() + (long) setting("diamond_days") * 86400, "discount_rate", (int) setting("diamond_rate")));
			return new JSONArray().put(u.get("diamond_ticket"));
		});
		on("PUT", "charge-linkage/diamond-ticket", r -> {
			JSONObject d = r.user.optJSONObject("diamond_ticket"), b = r.json();
			if (d == null || d.getBoolean("valid")) throw err(404, 3003, "No diamond ticket to activate.");
			JSONObject s = site(d.getString("site_id_to"));
			if (miles(s, b.getDouble("lat"), b.getDouble("lng")) > setting("geofence_miles")) throw err(400, 3004, "Please tap the button at " + s.get("name") + ".");
			d.put("valid", true).put("time", now()).put("expires", now() + (long) setting("diamond_days") * 86400);
			return new JSONArray().put(d);
		});
		on("DELETE", "charge-linkage/diamond-ticket", r -> {
			if (!r.user.has("diamond_ticket")) throw err(404, 3005, "No diamond ticket.");
			close(r.user, "diamond_ticket", "canceled");
			return null;
		});
		on("GET", "charge-linkage/ticket-history", r -> {
			expire(r.user);
			ZoneId z;
			try { z = ZoneId.of(r.q("time_zone").replace(' ', '+')); } catch (RuntimeException e) { z = ZoneId.systemDefault(); }
			List<JSONObject> hist = list(arr(r.user, "history"));
			hist.sort(Comparator.comparingLong(e -> e.optLong("t")));
			Map<String, JSONObject> months = new TreeMap<>();
			for (JSONObject e : hist) {
				LocalDateTime t = local(e.getLong("t"), z);
				JSONObject m = months.computeIfAbsent(t.format(DateTimeFormatter.ofPattern("yyyy/MM")), k -> new JSONObject());
				m.put("sum", m.optDouble("sum", 0) + e.optDouble("cost", 0));
				arr(m.put("period", t.format(DateTimeFormatter.ofPattern("yyyy/MM"))), "tickets").put(o(
						"date", t.format(DateTimeFormatter.ofPattern("M/d/yyyy h:mm a", Locale.ENGLISH)), "site_id", e.get("site_id"),
						"description", e.optString("description"), "charging_time", e.optInt("minutes") > 0 ? e.getInt("minutes") + " min" : "--",
						"charge_amount", e.optDouble("kwh", 0) > 0 ? e.getDouble("kwh") + " kWh" : "--", "cost", String.format(Locale.US, "$%.2f", e.optDouble("cost", 0)),
						"discount_rate", e.optInt("rate", -1) < 0 ? "--" : e.getInt("rate") + "%", "type", e.get("type"), "state", e.get("state")));
			}
			for (JSONObject m : months.values()) m.put("total", String.format(Locale.US, "$%.2f", (Double) m.remove("sum")));
			return new JSONArray(months.values());
		});
		on("POST", "charge-linkage/evgo-account", r -> {
			JSONObject b = r.json(), a = find(data().getJSONArray("evgo_accounts"), "email", b.getString("email"));
			if (a == null || !a.getString("password").equals(b.getString("password"))) throw err(400, 3100, "The EVgo email or password is incorrect.");
			r.user.put("evgo_collab", true).put("evgo_email", a.get("email"));
			return null;
		});
		on("DELETE", "charge-linkage/evgo-account", r -> { r.user.put("evgo_collab", false).remove("evgo_email"); return null; });
		on("PUT", "charge-linkage/reject-recommend", r -> { arr(r.user, "rejected").put(site(r.q("site_id")).get("site_id")); return null; });
	}

	private static JSONObject candidate(JSONObject s, LocalDateTime t, double lat, double lng) throws JSONException {
		int ok = 0;
		for (JSONObject c : list(s.getJSONArray("chargers"))) if (c.getString("status").equals("Available")) ok++;
		return o("site_id", s.get("site_id"), "name", s.get("name"), "station_type", s.get("network"), "address", s.get("address"),
				"special_discount", false, "discount_rate", rate(s, t.toLocalDate(), t.getHour()), "wait_time", waitMinutes(s, t.toLocalDate(), t.getHour()),
				"distance", round1(miles(s, lat, lng)), "operative_charger", ok);
	}

	/** Moves tickets and reservations past their end into the history as expired. */
	static void expire(JSONObject u) throws JSONException {
		for (String k : new String[] {"charging_ticket", "diamond_ticket", "reservation"}) {
			JSONObject t = u.optJSONObject(k);
			if (t != null && t.optLong(k.equals("reservation") ? "end_ts" : "expires") < now()) close(u, k, "expired");
		}
	}

	/** Removes the user's ticket under key and records it in the history with this state (an activated reservation was recorded when used). */
	static void close(JSONObject u, String key, String state) throws JSONException {
		JSONObject t = (JSONObject) u.remove(key);
		if (t == null || key.equals("reservation") && t.optInt("status") == 1) return;
		history(u, t, key.equals("diamond_ticket") ? "diamond" : key.equals("reservation") ? "reservation" : t.optBoolean("special_discount") ? "special" : "charging", state);
	}

	static void history(JSONObject u, JSONObject t, String type, String state) throws JSONException {
		arr(u, "history").put(o("t", state.equals("used") ? now() : t.has("time") ? t.getLong("time") : t.optLong("start_ts", now()),
				"site_id", t.optString("site_id", t.optString("site_id_to")), "description", t.optString("description", "DriveTheArc"), "type", type,
				"state", state, "rate", type.equals("reservation") ? -1 : t.optInt("discount_rate"), "minutes", 0, "kwh", 0, "cost", 0));
	}
}
