// Stand-in for the app's web API server: accounts and sessions, device data, stats, the navigation log and the app's info endpoints.
package stubserver;

import static stubserver.ApiServer.*;

import java.util.Base64;
import org.json.*;

final class UserApi {
	private static final String[] PROFILE = {"user_id", "email", "first_name", "last_name", "phone", "home_city", "work_city", "car_id"};
	private static final String[] EXTRA = {"setting_expansion", "survey", "station_service_info"};

	static void register() {
		on("POST", "auth/login", r -> {
			String a = String.valueOf(r.ex.getRequestHeaders().getFirst("Authorization"));
			String[] up = new String(Base64.getDecoder().decode(a.replaceFirst("^Basic ", "").trim()), "UTF-8").split(":", 2);
			JSONObject u = user(up[0]);
			if (u == null || up.length < 2 || !u.getString("password").equals(up[1])) throw err(400, 1002, "The user ID or password is incorrect.");
			session(r, up[0]);
			return o("user_id", up[0]);
		});
		on("POST", "auth/logout", r -> { session(r, ""); return null; });
		on("GET", "user/options", r -> {
			JSONObject u = r.user, v = find(data().getJSONArray("vehicles"), "vehicle_id", u.optString("car_id"));
			TicketApi.expire(u);
			JSONObject d = u.optJSONObject("diamond_ticket");
			return o("user_id", u.get("user_id"), "car_id", u.optString("car_id"), "vin", u.optString("vin"), "electric_range", StationApi.range(u),
					"flg_chademo", v != null && v.optBoolean("chademo") ? "1" : "0", "flg_connected", u.optString("vin").isEmpty() ? "0" : "1",
					"evgo_collab", u.optBoolean("evgo_collab"), "reservation", u.opt("reservation"), "charging_ticket", u.opt("charging_ticket"),
					"diamond_ticket", d == null ? null : new JSONArray().put(d));
		});
		on("GET", "user", r -> {
			JSONObject o = o("password", "");
			for (String k : PROFILE) o.put(k, r.user.optString(k));
			for (String k : EXTRA) o.putOpt(k, r.user.opt(k));
			return o;
		});
		on("POST", "user/new/check", r -> { check(r.json().getString("user_id"), r.json().getString("email"), r.user); return null; });
		on("POST", "user/new", r -> {
			JSONObject b = r.json();
			check(b.getString("user_id"), b.getString("email"), null);
			if (b.getString("user_id").length() < 4) throw err(400, 1005, "The user ID must be at least 4 characters.");
			if (b.optString("password").length() < 8) throw err(400, 1006, "The password must be at least 8 characters.");
			if (!b.getString("email").contains("@")) throw err(400, 1007, "The email address is invalid.");
			for (String k : PROFILE) b.put(k, b.optString(k));
			data().getJSONArray("users").put(b.put("vin", ""));
			return o("user_id", b.get("user_id"));
		});
		on("PUT", "user", r -> {
			// The user ID stays; an empty password (sent by the edit screen) keeps the old one; no setting_expansion = no cruising range.
			JSONObject u = r.user, b = r.json();
			check("X", b.optString("email", u.getString("email")), u);
			for (String k : PROFILE) if (b.has(k) && !k.equals("user_id")) u.put(k, b.getString(k));
			if (!b.optString("password").isEmpty()) u.put("password", b.getString("password"));
			for (String k : EXTRA) u.put(k, b.opt(k));
			// GET user gives every service its plan and card number; the app sends none for some.
			for (JSONObject s : list(arr(u, "station_service_info"))) s.put("plan", s.optString("plan")).put("card_no", s.optString("card_no"));
			return null;
		});
		on("POST", "pw/change", r -> {
			JSONObject b = r.json();
			if (!r.user.getString("password").equals(b.getString("old_password"))) throw err(400, 1008, "The current password is incorrect.");
			if (b.getString("new_password").length() < 8) throw err(400, 1006, "The password must be at least 8 characters.");
			r.user.put("password", b.getString("new_password"));
			return null;
		});
		on("POST", "user/reset|user/remind/id", r -> {
			if (find(data().getJSONArray("users"), "email", r.json().getString("email")) == null) throw err(404, 1009, "No account is registered with this email address.");
			return null;
		});
		on("GET", "vehicle/list", r -> {
			JSONArray out = new JSONArray();
			for (JSONObject v : list(data().getJSONArray("vehicles"))) out.put(o("vehicle_id", v.get("vehicle_id"), "make", v.get("make"), "model", v.get("model")));
			return out;
		});
		on("GET", "city/zip/list", r -> {
			JSONArray out = new JSONArray();
			for (JSONObject c : list(data().getJSONArray("cities"))) if (c.getString("zip_code").startsWith(r.q("zip_code"))) out.put(c);
			return out;
		});
		on("POST", "user/store/device", r -> {
			// CSV "time,latitude,longitude,alt,SOC" rows; the latest non-empty values are kept for the logged-in user.
			String[] lines = r.body.trim().split("\r?\n");
			if (lines.length < 2) throw err(400, 1300, "No data rows.");
			String[] head = lines[0].split(","), row = lines[lines.length - 1].split(",", -1);
			if (r.user == null) return null;
			JSONObject dev = r.user.has("device") ? r.user.getJSONObject("device") : new JSONObject();
			for (int i = 1; i < head.length && i < row.length; i++)
				if (!row[i].isEmpty()) dev.put(head[i], o("t", Double.parseDouble(row[0]), "v", Double.parseDouble(row[i])));
			r.user.put("device", dev);
			return null;
		});
		on("GET", "data/soc/latest", r -> {
			JSONArray out = new JSONArray();
			JSONObject dev = r.user.has("device") ? r.user.getJSONObject("device") : new JSONObject();
			for (String k : new String[] {"SOC", "latitude", "longitude"}) if (dev.has(k)) out.put(o("id", k, "d", new JSONArray().put(dev.get(k))));
			return out;
		});
		on("GET", "stats/data", r -> {
			double week = 0, month = 0;
			for (JSONObject e : list(arr(r.user, "history"))) {
				long age = now() - e.getLong("t");
				if (age >= 0 && age <= 7 * 86400) week += e.optDouble("kwh", 0);
				if (age >= 0 && age <= 30 * 86400) month += e.optDouble("kwh", 0);
			}
			return o("last_1week_kwh", round1(week), "last_1month_kwh", round1(month));
		});
		on("PUT", "user/push/*", r -> { r.user.put("push", o("device", r.args[0], "token", r.json().getString("token"))); return null; });
		on("POST", "fake/push", r -> {
			JSONObject p = r.user.optJSONObject("push");
			if (p == null || !p.getString("token").equals(r.ex.getRequestHeaders().getFirst("x-push-token"))) throw err(404, 1400, "Unknown push token.");
			return o("sent", true);
		});
		on("POST", "stations/navigation/start", r -> {
			String[] lines = r.body.trim().split("\r?\n");
			if (lines.length < 2) throw err(400, 1300, "No data rows.");
			String[] head = lines[0].split(","), row = lines[1].split(",", -1);
			JSONObject e = new JSONObject();
			for (int i = 0; i < head.length && i < row.length; i++) e.put(head[i], row[i]);
			arr(r.user, "navigation").put(e);
			return null;
		});
		on("GET", "stations/navigation/history", r -> {
			// Newest first, up to limit, none later than end.
			JSONArray nav = arr(r.user, "navigation"), out = new JSONArray();
			for (int i = nav.length() - 1; i >= 0 && out.length() < (r.q.containsKey("limit") ? r.qd("limit") : 10); i--) {
				JSONObject n = nav.getJSONObject(i), s = find(data().getJSONArray("sites"), "site_id", n.optString("station_id"));
				long t = (long) Double.parseDouble(n.getString("time"));
				if (r.q.containsKey("end") && t > r.qd("end")) continue;
				out.put(o("t", t, "soc", n.optString("SOC"), "station_id", n.optString("station_id"), "station_type", n.optString("station_type"),
						"label", s == null ? "" : s.get("name"), "address", s == null ? "" : s.get("address"), "address2", s == null ? "" : s.opt("address2"),
						"from_location", loc(n, "", "").put("alt", n.optString("alt")),
						"to_location", loc(n, "to_", s == null ? n.optString("destination") : s.getString("name")), "wp_location", loc(n, "wp_", ""),
						"charger", o("charger_id", "", "kwh_transferred", "", "cost", "", "start_time", "", "end_time", "")));
			}
			return o("history", out);
		});
		on("GET", "p/app/versions", r -> data().getJSONObject("version"));
		on("GET", "p/notice/list", r -> data().getJSONArray("notices"));
		on("GET", "questionnaire/retrieve", r -> data().getJSONObject("questionnaire"));
		on("POST", "questionnaire/answer", r -> {
			JSONObject b = r.json(), qn = data().getJSONObject("questionnaire");
			if (b.getInt("id") != qn.getInt("id")) throw err(400, 1500, "Unknown questionnaire.");
			for (JSONObject a : list(b.getJSONArray("answers"))) {
				JSONObject q = find(qn.getJSONArray("questions"), "num", a.getString("num"));
				if (q == null) throw err(400, 1501, "Unknown question " + a.get("num"));
				if (q.getInt("format") == 4) { a.getString("answer_sentence"); continue; }
				JSONArray nums = a.getJSONArray("answer_num");
				if (qn.optBoolean("required") && nums.length() == 0) throw err(400, 1502, "Question " + q.get("num") + " needs an answer.");
				for (int j = 0; j < nums.length(); j++)
					if (find(q.getJSONArray("answers"), "num", nums.getString(j)) == null) throw err(400, 1503, "Invalid answer to question " + q.get("num"));
			}
			r.user.put("answers", b);
			return null;
		});
	}

	/** A user ID or email taken by someone other than self is refused. */
	private static void check(String userId, String email, JSONObject self) throws Exception {
		JSONObject byId = find(data().getJSONArray("users"), "user_id", userId), byMail = find(data().getJSONArray("users"), "email", email);
		if (byId != null && byId != self) throw err(400, 1003, "This user ID is already registered, please choose another one.");
		if (byMail != null && byMail != self) throw err(400, 1004, "This email address is already registered, please use another one.");
	}

	private static JSONObject loc(JSONObject n, String prefix, String address) throws JSONException {
		return o("lat", n.optString(prefix + "latitude"), "lng", n.optString(prefix + "longitude"), "address", address);
	}
}
