/*
 * Stand-in for the app's server, which can't be had. One HTTP endpoint, POST /mobile/api with
 * {"action", "token", "data"}, answers every action that the app sends from its own state, held in
 * memory and loaded from seed.json beside this file; GET of the image URLs that it hands out answers
 * with placeholder.png. The app's URLs name hosts that don't exist here: the JVM's http.proxyHost and
 * http.proxyPort point them all at this server, which answers any host.
 * Start: mvn -q compile exec:java -Dexec.args=8080 (from the project's root).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
	private static final String DIR = "stubs/stubserver/";
	private static final String SITE = "http://www.culture-app.example/";
	private static final long HOUR = 3600 * 1000L;
	private static final List<String> TOKEN_ACTIONS = List.of("reservation_join", "my_reservation_list", "reservation_abort",
			"reservation_confirm", "query_user_info", "modify_user_info", "modify_verify_code_check", "logout");

	private final JSONObject state;
	private final byte[] placeholder;
	private final Map<String, Object[]> tokens = new HashMap<String, Object[]>(); // token -> {user, expiry in ms}
	private final Map<String, String> codes = new HashMap<String, String>(); // mobile -> verification code
	private final Random random = new Random();
	private HttpServer http;

	/* A refusal: the message that the app shows. */
	private static class Refusal extends Exception {
		Refusal(String message) {
			super(message);
		}
	}

	public ApiServer(JSONObject seed) throws IOException, JSONException {
		state = seed;
		placeholder = Files.readAllBytes(Paths.get(DIR + "placeholder.png"));
		long base = System.currentTimeMillis() / HOUR * HOUR;
		for (JSONObject scene : scenes()) {
			scene.put("start", base + scene.getLong("startInHours") * HOUR);
			scene.put("end", scene.getLong("start") + scene.getLong("hours") * HOUR);
		}
		for (JSONObject reservation : list("reservations")) {
			reservation.put("occurred", base - reservation.getLong("occurredHoursAgo") * HOUR);
		}
	}

	public static JSONObject loadSeed() throws IOException, JSONException {
		return new JSONObject(new String(Files.readAllBytes(Paths.get(DIR + "seed.json")), StandardCharsets.UTF_8));
	}

	public int start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/* The code last sent to a mobile: what the user would read in the SMS. */
	public synchronized String verifyCode(String mobile) {
		return codes.get(mobile);
	}

	public static void main(String[] args) throws Exception {
		int port = new ApiServer(loadSeed()).start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("[stub server] on 127.0.0.1:" + port + "; run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + port);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		if ("GET".equals(exchange.getRequestMethod()) && path.endsWith(".png")) {
			body = placeholder;
			exchange.getResponseHeaders().set("Content-Type", "image/png");
		} else if ("POST".equals(exchange.getRequestMethod()) && path.equals("/mobile/api")) {
			String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			body = answer(request).toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	synchronized JSONObject answer(String request) {
		JSONObject reply = new JSONObject();
		try {
			JSONObject sent = new JSONObject(request);
			String action = sent.optString("action");
			reply.put("action", action);
			JSONObject data = sent.has("data") ? sent.getJSONObject("data") : new JSONObject();
			String token = sent.optString("token", null);
			JSONObject user = null;
			if (token != null || TOKEN_ACTIONS.contains(action)) {
				user = userOf(token);
				if (user == null && (TOKEN_ACTIONS.contains(action) || action.startsWith("project_"))) {
					return reply.put("code", -2).put("msg", "登录已过期，请重新登录").put("data", new JSONObject());
				}
			}
			reply.put("data", act(action, data, user, token));
			reply.put("code", 0).put("msg", "成功");
		} catch (Refusal refusal) {
			put(reply, "code", -1);
			put(reply, "msg", refusal.getMessage());
		} catch (JSONException | NumberFormatException e) {
			put(reply, "code", -1);
			put(reply, "msg", "请求格式错误");
		}
		return reply;
	}

	private JSONObject act(String action, JSONObject data, JSONObject user, String token) throws JSONException, Refusal {
		JSONObject out = new JSONObject();
		switch (action) {
		case "login":
			String auth = data.optString("auth_id");
			for (JSONObject u : list("users")) {
				if ((auth.equals(u.getString("mobile")) || auth.equals(u.getString("display_name")))
						&& u.getString("password").equals(data.optString("password"))) {
					return login(u);
				}
			}
			throw new Refusal("用户名或密码错误");
		case "request_verify_code":
			String mobile = data.optString("mobile");
			if (!mobile.matches("\\d{11}")) {
				throw new Refusal("手机号码格式错误");
			}
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(mobile, code);
			System.out.println("[stub server] SMS to " + mobile + ": verification code " + code);
			return out;
		case "register_verify_code_check":
			mobile = checkCode(data);
			JSONObject created = new JSONObject().put("id", nextId("users")).put("mobile", mobile)
					.put("password", data.getString("password")).put("display_name", mobile)
					.put("real_name", "").put("email", "").put("address", "");
			state.getJSONArray("users").put(created);
			return login(created);
		case "version_check":
			JSONObject version = state.getJSONObject("version");
			boolean older = compareVersions(data.optString("current_version", "0"), version.getString("last_version")) < 0;
			return out.put("last_version", version.getString("last_version")).put("can_update", older ? 0 : 1)
					.put("force_update", version.getInt("force_update")).put("update_url", version.getString("update_url"))
					.put("update_info", version.getString("update_info"));
		case "last_update_time":
			return state.getJSONObject("update_time");
		case "update_dict":
			String type = data.optString("dict_type");
			if (!type.equals("location") && !type.equals("activity_type")) {
				throw new Refusal("未知的字典类型");
			}
			return out.put(type, state.getJSONArray(type));
		case "update_projects":
			List<JSONObject> projects = new ArrayList<JSONObject>();
			for (JSONObject p : list("projects")) {
				if (matches(data.optString("location", "0"), p.getString("location"))
						&& matches(data.optString("activity_type", "0"), p.getString("activity_type"))) {
					projects.add(p);
				}
			}
			projects.sort((a, b) -> Long.compare(b.optLong("id"), a.optLong("id")));
			JSONArray items = new JSONArray();
			for (JSONObject p : page(projects, data)) {
				int count = 0;
				long next = 0;
				for (JSONObject scene : iterate(p.getJSONArray("scenes"))) {
					for (JSONObject r : list("reservations")) {
						count += r.getLong("scene") == scene.getLong("id") && !r.getString("status").equals("aborted") ? 1 : 0;
					}
					if (next == 0 || next < System.currentTimeMillis()) {
						next = scene.getLong("start");
					}
				}
				items.put(new JSONObject().put("id", p.getLong("id")).put("title", p.getString("title"))
						.put("cardImgUri", SITE + "images/project" + p.getLong("id") + ".png").put("address", p.getString("address"))
						.put("reservationCount", count).put("sceneTime", time(next)));
			}
			return out.put("list", items);
		case "project_detail":
			JSONObject project = project(data.optString("project_id"));
			long id = project.getLong("id");
			return out.put("project_id", id).put("title", project.getString("title"))
					.put("img_url", SITE + "images/project" + id + ".png").put("address", project.getString("address"))
					.put("phone", project.opt("phone")).put("vendor", project.getString("vendor"))
					.put("place_url", SITE + "place/" + id + ".html").put("vendor_url", SITE + "vendor/" + id + ".html")
					.put("web_url", SITE + "project/" + id + ".html");
		case "project_scene_list":
			JSONArray sceneList = new JSONArray();
			for (JSONObject scene : iterate(project(data.optString("project_id")).getJSONArray("scenes"))) {
				long start = scene.getLong("start");
				long hoursLeft = (start - System.currentTimeMillis()) / HOUR;
				boolean upcoming = start > System.currentTimeMillis();
				boolean canJoin = upcoming && scene.getInt("places") > 0
						&& (user == null || reservationOf(user, scene.getLong("id")) == null);
				sceneList.put(new JSONObject().put("sceneId", scene.getLong("id")).put("startTime", time(start))
						.put("endTime", time(scene.getLong("end"))).put("canJoin", canJoin ? 1 : 0)
						.put("timeLeft", upcoming ? "距开始" + hoursLeft / 24 + "天" + hoursLeft % 24 + "小时" : "已开始")
						.put("reservationLeft", "剩余名额：" + scene.getInt("places")).put("buttonName", canJoin ? "预约" : ""));
			}
			return out.put("scene_list", sceneList);
		case "reservation_join":
			JSONObject scene = scene(data.optString("scene_id"));
			if (scene.getLong("start") <= System.currentTimeMillis()) {
				throw new Refusal("该场次已开始");
			} else if (reservationOf(user, scene.getLong("id")) != null) {
				throw new Refusal("您已预约该场次");
			} else if (scene.getInt("places") <= 0) {
				throw new Refusal("该场次名额已满");
			}
			scene.put("places", scene.getInt("places") - 1);
			JSONObject reservation = new JSONObject().put("id", nextId("reservations")).put("user", user.getLong("id"))
					.put("scene", scene.getLong("id")).put("status", "join").put("occurred", System.currentTimeMillis())
					.put("lucky", JSONObject.NULL);
			state.getJSONArray("reservations").put(reservation);
			return out.put("reservation_id", reservation.getLong("id"));
		case "my_reservation_list":
			List<JSONObject> mine = new ArrayList<JSONObject>();
			for (JSONObject r : list("reservations")) {
				if (r.getLong("user") == user.getLong("id") && r.getString("status").equals(data.optString("status"))) {
					mine.add(r);
				}
			}
			mine.sort((a, b) -> Long.compare(b.optLong("id"), a.optLong("id")));
			JSONArray rows = new JSONArray();
			for (JSONObject r : page(mine, data)) {
				JSONObject s = scene(r.getString("scene"));
				JSONObject p = projectOf(s);
				rows.put(new JSONObject().put("id", r.getLong("id")).put("projectId", p.getLong("id"))
						.put("projectTitle", p.getString("title")).put("address", p.getString("address"))
						.put("startTime", time(s.getLong("start"))).put("endTime", time(s.getLong("end")))
						.put("reservationOccurTime", time(r.getLong("occurred"))).put("reservationType", r.getString("status"))
						.put("luckyNumber", r.opt("lucky")));
			}
			return out.put("my_reservation_list", rows);
		case "reservation_abort":
			reservation = ownReservation(user, data);
			if (!List.of("join", "selected", "confirmed").contains(reservation.getString("status"))) {
				throw new Refusal("该预约不能取消");
			}
			reservation.put("status", "aborted");
			scene = scene(reservation.getString("scene"));
			scene.put("places", scene.getInt("places") + 1);
			return out.put("reservation_id", reservation.getLong("id"));
		case "reservation_confirm":
			reservation = ownReservation(user, data);
			if (!reservation.getString("status").equals("selected")) {
				throw new Refusal("该预约不能确认");
			}
			reservation.put("status", "confirmed").put("lucky", String.format("%06d", random.nextInt(1000000)));
			return out.put("reservation_id", reservation.getLong("id"));
		case "query_user_info":
			for (String key : new String[] {"display_name", "real_name", "mobile", "email", "address"}) {
				out.put(key, user.get(key));
			}
			return out;
		case "modify_user_info":
			if (data.has("old_password")) {
				if (!user.getString("password").equals(data.getString("old_password"))) {
					throw new Refusal("原密码错误");
				}
				user.put("password", data.getString("new_password"));
				return out;
			}
			for (String key : new String[] {"display_name", "real_name", "email", "address"}) {
				if (data.has(key)) {
					JSONObject holder = key.equals("display_name") ? userNamed(data.getString(key)) : null;
					if (holder != null && holder != user) {
						throw new Refusal("该用户名已被使用");
					}
					user.put(key, data.getString(key));
					return out;
				}
			}
			throw new Refusal("没有要修改的信息");
		case "modify_verify_code_check":
			user.put("mobile", checkCode(data));
			return out;
		case "logout":
			tokens.remove(token);
			return out;
		default:
			throw new Refusal("未知的请求：" + action);
		}
	}

	private JSONObject login(JSONObject user) throws JSONException {
		String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		long lifetime = state.getLong("token_lifetime");
		tokens.put(token, new Object[] {user, System.currentTimeMillis() + lifetime * 1000});
		return new JSONObject().put("token", token).put("expired", lifetime);
	}

	private JSONObject userOf(String token) {
		Object[] entry = token == null ? null : tokens.get(token);
		if (entry == null || (Long) entry[1] < System.currentTimeMillis()) {
			tokens.remove(token);
			return null;
		}
		return (JSONObject) entry[0];
	}

	/* Checks data's verify_code against the code sent to its mobile, which no account may hold yet; returns the mobile. */
	private String checkCode(JSONObject data) throws JSONException, Refusal {
		String mobile = data.optString("mobile");
		if (codes.get(mobile) == null || !codes.get(mobile).equals(data.optString("verify_code"))) {
			throw new Refusal("验证码错误");
		}
		for (JSONObject u : list("users")) {
			if (u.getString("mobile").equals(mobile)) {
				throw new Refusal("该号码已注册");
			}
		}
		codes.remove(mobile);
		return mobile;
	}

	private JSONObject userNamed(String name) throws JSONException {
		for (JSONObject u : list("users")) {
			if (u.getString("display_name").equals(name)) {
				return u;
			}
		}
		return null;
	}

	private JSONObject project(String id) throws JSONException, Refusal {
		for (JSONObject p : list("projects")) {
			if (p.getString("id").equals(id)) {
				return p;
			}
		}
		throw new Refusal("活动不存在");
	}

	private JSONObject projectOf(JSONObject scene) throws JSONException {
		for (JSONObject p : list("projects")) {
			if (iterate(p.getJSONArray("scenes")).contains(scene)) {
				return p;
			}
		}
		return null;
	}

	private JSONObject scene(String id) throws JSONException, Refusal {
		for (JSONObject s : scenes()) {
			if (s.getString("id").equals(id)) {
				return s;
			}
		}
		throw new Refusal("场次不存在");
	}

	private List<JSONObject> scenes() throws JSONException {
		List<JSONObject> all = new ArrayList<JSONObject>();
		for (JSONObject p : list("projects")) {
			all.addAll(iterate(p.getJSONArray("scenes")));
		}
		return all;
	}

	/* The user's reservation of a scene that is not aborted, or null. */
	private JSONObject reservationOf(JSONObject user, long scene) throws JSONException {
		for (JSONObject r : list("reservations")) {
			if (r.getLong("user") == user.getLong("id") && r.getLong("scene") == scene && !r.getString("status").equals("aborted")) {
				return r;
			}
		}
		return null;
	}

	private JSONObject ownReservation(JSONObject user, JSONObject data) throws JSONException, Refusal {
		for (JSONObject r : list("reservations")) {
			if (r.getString("id").equals(data.optString("reservation_id")) && r.getLong("user") == user.getLong("id")) {
				return r;
			}
		}
		throw new Refusal("预约不存在");
	}

	private List<JSONObject> list(String name) throws JSONException {
		return iterate(state.getJSONArray(name));
	}

	private static List<JSONObject> iterate(JSONArray array) throws JSONException {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			out.add(array.getJSONObject(i));
		}
		return out;
	}

	private static List<JSONObject> page(List<JSONObject> all, JSONObject data) {
		int index = Integer.parseInt(data.optString("page_index", "1"));
		int size = Integer.parseInt(data.optString("page_size", "10"));
		int from = Math.max(0, (index - 1) * size);
		return from >= all.size() ? new ArrayList<JSONObject>() : all.subList(from, Math.min(all.size(), from + size));
	}

	private long nextId(String name) throws JSONException {
		long max = 0;
		for (JSONObject item : list(name)) {
			max = Math.max(max, item.getLong("id"));
		}
		return max + 1;
	}

	private static boolean matches(String wanted, String value) {
		return wanted.equals("0") || wanted.equals(value);
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int difference = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
			if (difference != 0) {
				return difference;
			}
		}
		return 0;
	}

	private static String time(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
	}

	private static void put(JSONObject object, String key, Object value) {
		try {
			object.put(key, value);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
