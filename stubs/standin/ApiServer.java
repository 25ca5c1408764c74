// Stand-in for the game maker's HTTP API servers, which can't be had here: api.plx / api2.plx (the
// requestAction actions, uploads, other_games, can_buy, google_add_money), chg.plx, getimage.plx
// (captcha), get_avatar.plx, arc_trnstat.plx, contactus2.plx and the other games' icons (one solid
// colour each). Written from the client's calls. It keeps accounts, sessions and the rest in memory,
// loaded from stubs/standin/data.json, and listens on 80 (http) and 443 (https,
// target/stub-server.p12).
// Every host is the loop-back address (stubs/hosts), so requests are told apart by path and "do".
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HTTP API stand-in. Test hooks: {@link #captchaAnswer(String)} / {@link #lastCaptchaAnswer()}
 * (the captcha picture is noise, the answer lives only here), {@link #lastConfirmCode(String)} (the
 * e-mailed confirmation code), {@link #contactMessages()}, {@link #presentationMode(String)},
 * {@link #sessionLifetime(long)}, {@link #reset()}. For the game-server stand-in:
 * {@link #checkSession}, {@link #joinTournament}, {@link #finishTournament}.
 */
public final class ApiServer {
	private static final String DATA = "stubs/standin/data.json";
	private static final String KEY_STORE = "target/stub-server.p12";
	private static final char[] KEY_STORE_PASSWORD = "stubpass".toCharArray();
	private static final TimeZone EST = TimeZone.getTimeZone("America/New_York");
	private static final long VIP = 64, PROMO = 1024;
	private static final String LOGIN = "[A-Za-z][A-Za-z0-9_]{2,15}";
	private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
	private static final String US_ZIP = "\\d{5}(-\\d{4})?";

	private static boolean started;
	private static JSONObject data;
	private static List<JSONObject> accounts;
	private static long nextUserId;
	private static long nextTournamentId;
	private static final Map<String, JSONObject> sessions = new HashMap<String, JSONObject>();
	private static final Map<String, Long> sessionTimes = new HashMap<String, Long>();
	private static long sessionLifetime;
	/** Colours of the other games' placeholder icons, one a game in the data file's order. */
	private static final int[] ICON_COLOURS = {0x2E7D32, 0xC62828, 0x1565C0, 0xEF6C00};
	private static final Map<String, String> captchas = new HashMap<String, String>();
	private static String lastCaptchaKey;
	private static final Set<String> contactKeys = new HashSet<String>();
	private static final List<JSONObject> contactMessages = new ArrayList<JSONObject>();
	private static final Set<String> receipts = new HashSet<String>();
	private static final Map<Long, byte[]> avatars = new HashMap<Long, byte[]>();
	private static final Map<Long, byte[]> signatures = new HashMap<Long, byte[]>();
	private static final Map<String, JSONObject[]> tournaments = new HashMap<String, JSONObject[]>();
	private static final SecureRandom random = new SecureRandom();

	private ApiServer() {
	}

	/** Loads the data file and starts both listeners once; later calls do nothing. */
	public static synchronized void start() {
		if (started)
			return;
		final Exception[] failure = new Exception[1];
		// The servers' own threads inherit the daemon flag of the thread that starts them.
		Thread starter = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					load();
					open();
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		});
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		if (failure[0] != null)
			throw new IllegalStateException("API stand-in cannot start", failure[0]);
		started = true;
	}

	/** Sessions older than ms milliseconds count as expired, until the next reset. */
	public static synchronized void sessionLifetime(long ms) {
		sessionLifetime = ms;
	}

	/** Forgets every change, session, captcha and message and reads the data file again. */
	public static synchronized void reset() throws Exception {
		load();
	}

	/** Sets the presentation_mode answer ("none" is full mode) until the next reset. */
	public static synchronized void presentationMode(String mode) throws JSONException {
		data.put("presentation_mode", mode);
	}

	/** The answer of the captcha with this key, or null. */
	public static synchronized String captchaAnswer(String key) {
		return captchas.get(key);
	}

	/** The answer of the captcha issued last, or null. */
	public static synchronized String lastCaptchaAnswer() {
		return captchas.get(lastCaptchaKey);
	}

	/** The confirmation code last e-mailed to this account (by its current login), or null. */
	public static synchronized String lastConfirmCode(String login) {
		JSONObject a = byLogin(login);
		return a == null || !a.has("confirm_code") ? null : a.optString("confirm_code");
	}

	/** The contact-us messages received so far. */
	public static synchronized List<JSONObject> contactMessages() {
		return new ArrayList<JSONObject>(contactMessages);
	}

	/** True when sid is a session of the account now named usr. */
	public static synchronized boolean checkSession(String usr, String sid) {
		return session(usr, sid) != null;
	}

	/**
	 * Charges the entry fee of template tmpl to the session's account and opens a tournament for
	 * it (history row, statement row). Returns the tournament id, or 0 when the session or the
	 * template is unknown or the balance is too low.
	 */
	public static synchronized long joinTournament(String usr, String sid, int tmpl) throws JSONException {
		JSONObject a = session(usr, sid);
		if (a == null)
			return 0;
		JSONObject sections = data.getJSONObject("tourneys");
		for (String type : new String[] {"progressive", "progressive_bonus", "limited_entry", "limited_entry_bonus"}) {
			JSONArray list = sections.getJSONArray(type);
			for (int i = 0; i < list.length(); i++) {
				JSONObject t = list.getJSONObject(i);
				if (t.getInt("TMPL_ID") != tmpl)
					continue;
				long fee = cents(t.getString("EntryFee"));
				if (cents(a.getString("balance")) < fee)
					return 0;
				String tid = Long.toString(nextTournamentId++);
				JSONObject row = new JSONObject().put("TourneyID", tid).put("Prize", JSONObject.NULL).put("Place", 0)
						.put("NRivals", t.optInt("NRivalsMax", 0)).put("GameName", data.getString("game_name"))
						.put("Type", type.startsWith("progressive") ? "Jackpot" : "Instant")
						.put("EntryFee", t.getString("EntryFee")).put("time", System.currentTimeMillis())
						.put("results", new JSONArray());
				a.getJSONArray("history").put(row);
				credit(a, -fee, "Entry fee, tournament #" + tid, tid, "mini-tourney");
				tournaments.put(tid, new JSONObject[] {a, row});
				return Long.parseLong(tid);
			}
		}
		return 0;
	}

	/** Records the player's final score; the other seats stay to be matched (null rows). */
	public static synchronized void finishTournament(long tid, int score) throws JSONException {
		JSONObject[] entry = tournaments.get(Long.toString(tid));
		if (entry == null)
			return;
		JSONArray results = new JSONArray().put(new JSONObject().put("Rank", "1")
				.put("Player", entry[0].getString("login")).put("Score", Integer.toString(score)));
		for (int i = 1; i < entry[1].getInt("NRivals"); i++)
			results.put(JSONObject.NULL);
		entry[1].put("results", results);
	}

	// ---------------------------------------------------------------- start and data

	private static void load() throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
		accounts = new ArrayList<JSONObject>();
		sessions.clear();
		sessionTimes.clear();
		sessionLifetime = Long.MAX_VALUE;
		captchas.clear();
		lastCaptchaKey = null;
		contactKeys.clear();
		contactMessages.clear();
		receipts.clear();
		avatars.clear();
		signatures.clear();
		tournaments.clear();
		nextUserId = 1;
		nextTournamentId = data.getLong("first_tournament_id");
		long now = System.currentTimeMillis();
		JSONArray list = data.getJSONArray("accounts");
		for (int i = 0; i < list.length(); i++) {
			JSONObject a = list.getJSONObject(i);
			nextUserId = Math.max(nextUserId, a.getLong("user_id") + 1);
			for (String rows : new String[] {"statement", "history"}) {
				if (!a.has(rows))
					a.put(rows, new JSONArray());
				JSONArray r = a.getJSONArray(rows);
				for (int j = 0; j < r.length(); j++) {
					JSONObject row = r.getJSONObject(j);
					row.put("time", now - (long) (row.getDouble("hours_ago") * 3600000));
					if (row.has("TourneyID"))
						tournaments.put(row.getString("TourneyID"), new JSONObject[] {a, row});
				}
			}
			accounts.add(a);
		}
	}

	private static void open() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress(80), 50);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 50);
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEY_STORE)) {
			keys.load(in, KEY_STORE_PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(keys, KEY_STORE_PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
		ssl.init(kmf.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer server : new HttpServer[] {http, https}) {
			server.createContext("/", ApiServer::handle);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "ApiServer");
				t.setDaemon(true);
				return t;
			}));
			server.start();
		}
	}

	// ---------------------------------------------------------------- HTTP

	/** Request parameters (query, form or multipart text; a repeated name keeps its last value). */
	private static class Req {
		final String method;
		final Map<String, String> p = new HashMap<String, String>();
		final Map<String, byte[]> files = new HashMap<String, byte[]>();

		Req(String method) {
			this.method = method;
		}

		String get(String name) {
			String v = p.get(name);
			return v == null ? "" : v;
		}
	}

	private static class Reply {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;
	}

	private static void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			Req req = new Req(ex.getRequestMethod());
			form(req, ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data"))
				multipart(req, body, type);
			else
				form(req, new String(body, StandardCharsets.ISO_8859_1));
			synchronized (ApiServer.class) {
				reply = route(ex.getRequestURI().getPath(), req);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = text(500, e.toString());
		}
		System.out.println("ApiServer: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status);
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply.body);
		}
	}

	private static void form(Req req, String s) {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			req.p.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private static void multipart(Req req, byte[] body, String type) {
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (!b.find())
			return;
		byte[] boundary = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int i = indexOf(body, boundary, 0);
		while (i >= 0) {
			int start = i + boundary.length + 2;
			int next = indexOf(body, boundary, start);
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || headEnd < 0 || headEnd > next)
				break;
			String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
			byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2);
			Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
			if (name.find()) {
				if (head.contains("filename="))
					req.files.put(name.group(1), content);
				else
					req.p.put(name.group(1), new String(content, StandardCharsets.UTF_8));
			}
			i = next;
		}
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static Reply json(JSONObject o) {
		Reply r = new Reply();
		r.body = o.toString().getBytes(StandardCharsets.UTF_8);
		return r;
	}

	private static Reply text(int status, String text) {
		Reply r = new Reply();
		r.status = status;
		r.type = "text/plain; charset=utf-8";
		r.body = text.getBytes(StandardCharsets.UTF_8);
		return r;
	}

	private static Reply image(String type, byte[] bytes) {
		Reply r = new Reply();
		r.type = type;
		r.body = bytes;
		return r;
	}

	private static Reply route(String path, Req r) throws Exception {
		switch (path) {
		case "/cgi-bin/api.plx":
		case "/cgi-bin/api2.plx":
			return json(api(r));
		case "/exec/chg.plx":
			return chg(r);
		case "/exec/getimage.plx":
			return captchas.containsKey(r.get("key")) ? image("image/png", noise(120, 40)) : text(404, "no such captcha");
		case "/cgi-bin/get_avatar.plx": {
			byte[] jpeg = null;
			try {
				jpeg = avatars.get(Long.parseLong(r.get("uid")));
			} catch (NumberFormatException e) {
			}
			return jpeg == null ? text(404, "no avatar") : image("image/jpeg", jpeg);
		}
		case "/cgi-bin/arc_trnstat.plx":
			return json(trnstat(r));
		case "/cgi-bin/contactus2.plx":
			return json("POST".equals(r.method) ? contactPost(r) : contactForm());
		default:
			JSONArray games = data.getJSONArray("other_games");
			for (int i = 0; i < games.length(); i++)
				if (URI.create(games.getJSONObject(i).getString("Icon")).getPath().equals(path))
					return image("image/png", solid(64, 64, ICON_COLOURS[i % ICON_COLOURS.length]));
			return text(404, "not found");
		}
	}

	// ---------------------------------------------------------------- api.plx / api2.plx

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("code", 0);
	}

	private static JSONObject reply(int code, String descr) throws JSONException {
		return new JSONObject().put("code", code).put("descr", descr);
	}

	private static JSONObject api(Req r) throws Exception {
		String action = r.get("do");
		switch (action) {
		case "presentation_mode":
			return ok().put("mode", data.getString("presentation_mode"));
		case "login":
			return login(r);
		case "get_captcha":
			return captcha();
		case "is_name_available":
			return nameCheck(r.get("name"));
		case "register":
			return register(r);
		case "other_games":
			return otherGames(r);
		}
		JSONObject a = session(r.get("usr"), r.get("sid"));
		if (a == null)
			return reply(2, "Your session has expired");
		switch (action) {
		case "account":
			return account(a);
		case "arc_tourneys":
			return ok().put("tourneys", data.getJSONObject("tourneys"));
		case "confirm_email":
			return confirmEmail(a, r);
		case "vip_register":
			return vipRegister(a, r);
		case "checkzip":
			return r.get("zip").matches(US_ZIP) ? ok() : reply(38, "Invalid ZIP code");
		case "change_login":
			return changeLogin(a, r.get("new_login").trim());
		case "change_face":
			return changeFace(a, r);
		case "set_sign":
			return setSign(a, r);
		case "change_address":
			return changeAddress(a, r);
		case "change_password":
			return changePassword(a, r);
		case "change_question":
			return changeQuestion(a, r);
		case "change_email":
			return r.get("new_email").trim().matches(EMAIL) ? setEmail(a, r.get("new_email").trim()) : reply(16, "Invalid e-mail address");
		case "change_name":
			return changeName(a, r.get("firstname").trim(), r.get("lastname").trim());
		case "account_statement":
			return statement(a, r);
		case "arc_trninfo":
			return tournamentInfo(a, r.get("tid"));
		case "can_buy":
			return ok().put("allowed", a.has("buy_refused") ? 0 : 1).put("reason", a.optString("buy_refused", ""));
		case "google_add_money":
			return addMoney(a, r.get("receipt"));
		}
		return reply(1, "Unknown action " + action);
	}

	private static JSONObject login(Req r) throws JSONException {
		JSONObject a;
		String sid = null;
		if (r.p.containsKey("fbtoken"))
			a = bySocial("fbtoken", r.get("fbtoken"), null, null);
		else if (r.p.containsKey("twittertoken"))
			a = bySocial("twittertoken", r.get("twittertoken"), "twittersecret", r.get("twittersecret"));
		else if (r.p.containsKey("googletokenid"))
			a = bySocial("googletokenid", r.get("googletokenid"), null, null);
		else {
			a = byLogin(r.get("usr"));
			if (a == null)
				return reply(23, "Unknown user name");
			String password = r.get("password");
			if (password.isEmpty()) {
				// single sign-on: an open session of this account
				sid = r.get("sid");
				if (sessions.get(sid) != a)
					return reply(22, "Wrong user name or session");
			} else if (!password.equals(a.optString("password")))
				return reply(22, "Wrong user name or password");
		}
		if (a == null)
			return reply(22, "This social account is not linked to a player");
		if (sid == null) {
			sid = hex(16);
			sessions.put(sid, a);
			sessionTimes.put(sid, System.currentTimeMillis());
		}
		JSONObject o = ok().put("session", sid).put("user_id", a.getLong("user_id")).put("usr", a.getString("login"))
				.put("status", a.getLong("status")).put("acct_value", a.getString("balance"))
				.put("sign_needed", a.optBoolean("sign_needed") ? 1 : 0).put("host", data.getString("game_host"))
				.put("port", data.getInt("game_port")).put("tries", complete(a) ? -1 : 0)
				.put("tourneys", data.getJSONObject("tourneys"));
		if (a.has("pager"))
			o.put("pager", a.getJSONObject("pager"));
		if (a.has("bonus"))
			o.put("bonus", a.getString("bonus"));
		return o;
	}

	private static JSONObject captcha() throws JSONException {
		String key = hex(8);
		StringBuilder answer = new StringBuilder();
		for (int i = 0; i < 5; i++)
			answer.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
		captchas.put(key, answer.toString());
		lastCaptchaKey = key;
		return ok().put("key", key);
	}

	private static JSONObject nameCheck(String name) throws JSONException {
		if (!name.matches(LOGIN))
			return reply(27, "Use 3 to 16 letters, digits or _, starting with a letter");
		if (byLogin(name) != null)
			return reply(26, "Name " + name + " is already taken");
		return ok();
	}

	private static JSONObject register(Req r) throws JSONException {
		String answer = captchas.get(r.get("key"));
		if (answer == null || !answer.equalsIgnoreCase(r.get("code").trim()))
			return reply(29, "The code from the picture is wrong");
		String name = r.get("newusr").trim();
		JSONObject check = nameCheck(name);
		if (check.getInt("code") != 0)
			return check;
		String password = r.get("password");
		if (password.length() < 4 || password.equalsIgnoreCase(name))
			return reply(28, "The password must have 4 characters or more and differ from the name");
		int age;
		try {
			age = Calendar.getInstance(EST).get(Calendar.YEAR) - Integer.parseInt(r.get("yob").trim());
		} catch (NumberFormatException e) {
			return reply(31, "Invalid year of birth");
		}
		if (age < 13)
			return reply(30, "You must be 13 or older");
		if (age > 120)
			return reply(31, "Invalid year of birth");
		captchas.remove(r.get("key"));
		JSONObject a = new JSONObject(data.getJSONObject("signup").toString());
		a.put("user_id", nextUserId++).put("login", name).put("password", password)
				.put("statement", new JSONArray()).put("history", new JSONArray());
		if (!r.get("recommender").isEmpty())
			a.put("recommender", r.get("recommender"));
		accounts.add(a);
		return ok();
	}

	private static JSONObject otherGames(Req r) throws JSONException {
		JSONArray all = data.getJSONArray("other_games");
		JSONArray games = new JSONArray();
		for (int i = 0; i < all.length(); i++)
			if (!Integer.toString(all.getJSONObject(i).getInt("GameID")).equals(r.get("game_id")))
				games.put(all.getJSONObject(i));
		return ok().put("Games", games);
	}

	private static JSONObject account(JSONObject a) throws JSONException {
		Object question = a.optInt("question", 0) > 0 ? (Object) a.getInt("question") : JSONObject.NULL;
		JSONObject o = ok().put("user_id", a.getLong("user_id")).put("login_name", a.getString("login"))
				.put("email", a.has("email") ? a.getString("email") : JSONObject.NULL)
				.put("email_verified", a.optBoolean("email_verified") ? "Y" : "N")
				.put("nopass", a.optString("password").isEmpty() ? "1" : "0").put("status", a.getLong("status"))
				.put("acct_value", a.getString("balance")).put("avatar", new JSONObject().put("id", a.getInt("avatar")))
				.put("geo", new JSONObject().put("country", a.optString("country", "US")))
				.put("real_name", new JSONObject().put("first_name", a.optString("first_name"))
						.put("last_name", a.optString("last_name")))
				.put("address", new JSONObject().put("street", a.optString("street")).put("city", a.optString("city"))
						.put("country", countryName(a.optString("country"))).put("province", a.optString("province"))
						.put("zip", a.optString("zip")).put("state", a.optString("state")))
				.put("addres", a.optString("street") + ", " + a.optString("city"))
				.put("question", new JSONObject().put("question", question).put("answer", a.optString("answer")));
		if (a.has("email_new"))
			o.put("email_new", a.getString("email_new"));
		return o;
	}

	private static JSONObject confirmEmail(JSONObject a, Req r) throws JSONException {
		if (!a.has("confirm_code"))
			return reply(20, "There is no e-mail address to confirm");
		String password = r.get("password");
		boolean noPassword = a.optString("password").isEmpty();
		if (noPassword ? password.length() < 4 : !password.equals(a.getString("password")))
			return reply(19, noPassword ? "The password must have 4 characters or more" : "Wrong password");
		if (!a.getString("confirm_code").equals(r.get("num").trim()))
			return reply(18, "Wrong confirmation code");
		if (noPassword)
			a.put("password", password);
		if (a.has("email_new"))
			a.put("email", a.remove("email_new"));
		a.remove("confirm_code");
		a.put("email_verified", true);
		return ok();
	}

	private static JSONObject vipRegister(JSONObject a, Req r) throws JSONException {
		String email = r.get("email").trim();
		if (!email.matches(EMAIL))
			return reply(33, "Invalid e-mail address");
		String country = countryCode(r.get("country"));
		if ("US".equals(country) && !r.get("zip").trim().matches(US_ZIP))
			return reply(38, "Invalid ZIP code");
		for (String field : new String[] {"first_name", "last_name", "city", "address"})
			if (r.get(field).trim().isEmpty())
				return reply(1, "Please fill in every field");
		a.put("first_name", r.get("first_name").trim()).put("last_name", r.get("last_name").trim())
				.put("gender", r.get("gender")).put("country", country).put("city", r.get("city").trim())
				.put("street", r.get("address").trim()).put("zip", r.get("zip").trim())
				.put("state", "US".equals(country) ? r.get("state") : "")
				.put("province", "US".equals(country) ? "" : r.get("province").trim())
				.put("answer", r.get("answer")).put("status", a.getLong("status") | VIP);
		try {
			a.put("question", Integer.parseInt(r.get("question")));
		} catch (NumberFormatException e) {
		}
		return setEmail(a, email);
	}

	/** Sets the address to confirm and mails it a code; a confirmed address stays until then. */
	private static JSONObject setEmail(JSONObject a, String email) throws JSONException {
		boolean verified = a.optBoolean("email_verified");
		if (verified && email.equalsIgnoreCase(a.optString("email")))
			return ok();
		if (verified)
			a.put("email_new", email);
		else
			a.put("email", email);
		String code = Integer.toString(100000 + random.nextInt(900000));
		a.put("confirm_code", code);
		// The code is only printed to standard output here and no mail is sent, unlike the real
		// server, which e-mails it to the address; tests read it back through lastConfirmCode.
		System.out.println("ApiServer: mail to " + email + ": your confirmation code is " + code);
		return ok();
	}

	private static JSONObject changeLogin(JSONObject a, String name) throws JSONException {
		if (!name.matches(LOGIN))
			return reply(5, "Use 3 to 16 letters, digits or _, starting with a letter");
		JSONArray reserved = data.optJSONArray("reserved_logins");
		for (int i = 0; reserved != null && i < reserved.length(); i++)
			if (reserved.getString(i).equalsIgnoreCase(name))
				return reply(6, "This name is not available");
		JSONObject other = byLogin(name);
		if (other != null && other != a)
			return reply(7, "This name is in use");
		long now = System.currentTimeMillis();
		if (!a.getString("login").startsWith("*") && now - a.optLong("login_changed") < 7L * 24 * 3600000)
			return reply(4, "The name can be changed once in 7 days");
		a.put("login", name).put("login_changed", now);
		return ok();
	}

	private static JSONObject changeFace(JSONObject a, Req r) throws JSONException {
		if (r.files.containsKey("avafile")) {
			avatars.put(a.getLong("user_id"), r.files.get("avafile"));
			a.put("avatar", 1);
			return ok();
		}
		int id;
		try {
			id = Integer.parseInt(r.get("id"));
		} catch (NumberFormatException e) {
			id = 0;
		}
		if (id < 1 || id > 30 || id == 1 && !avatars.containsKey(a.getLong("user_id")))
			return reply(1, "Unknown picture");
		a.put("avatar", id);
		return ok();
	}

	private static JSONObject setSign(JSONObject a, Req r) throws JSONException {
		if (!r.files.containsKey("sign"))
			return reply(1, "No signature received");
		signatures.put(a.getLong("user_id"), r.files.get("sign"));
		a.put("sign_needed", false);
		return ok();
	}

	private static JSONObject changeAddress(JSONObject a, Req r) throws JSONException {
		String street = r.get("street").trim(), city = r.get("city").trim(), zip = r.get("zip").trim();
		boolean us = "us".equals(r.get("region"));
		if (street.isEmpty())
			return reply(13, "Invalid street address");
		if (city.isEmpty())
			return reply(15, "Invalid city");
		if (us ? !zip.matches(US_ZIP) : zip.isEmpty())
			return reply(14, "Invalid ZIP code");
		a.put("country", countryCode(r.get("country"))).put("street", street).put("city", city).put("zip", zip)
				.put("state", us ? r.get("state") : "").put("province", us ? "" : r.get("province").trim());
		return ok();
	}

	private static JSONObject changePassword(JSONObject a, Req r) throws JSONException {
		if (!a.optString("password").isEmpty() && !a.getString("password").equals(r.get("oldPassword")))
			return reply(1, "The old password is wrong");
		String password = r.get("newPassword");
		if (!password.equals(r.get("newPassword2")))
			return reply(1, "The new passwords differ");
		if (password.length() < 4)
			return reply(28, "The password must have 4 characters or more");
		a.put("password", password);
		return ok();
	}

	private static JSONObject changeQuestion(JSONObject a, Req r) throws JSONException {
		int id;
		try {
			id = Integer.parseInt(r.get("question_id"));
		} catch (NumberFormatException e) {
			id = 0;
		}
		if (id < 1 || id > 5)
			return reply(1, "Choose a question");
		if (r.get("answer").trim().isEmpty())
			return reply(1, "Enter the answer");
		a.put("question", id).put("answer", r.get("answer").trim());
		return ok();
	}

	private static JSONObject changeName(JSONObject a, String first, String last) throws JSONException {
		String name = "[\\p{L} .'-]{1,30}";
		if (!first.matches(name) || !last.matches(name))
			return reply(10, "Invalid name");
		a.put("first_name", first).put("last_name", last);
		return ok();
	}

	/** Rows newest first, each with the balance after it, between the two days (EST) given. */
	private static JSONObject statement(JSONObject a, Req r) throws JSONException {
		long from, to;
		try {
			from = day(r.get("fy"), r.get("fm"), r.get("fd"));
			to = day(r.get("ty"), r.get("tm"), r.get("td")) + 24 * 3600000L - 1;
		} catch (NumberFormatException e) {
			return reply(1, "Invalid dates");
		}
		List<JSONObject> all = newestFirst(a.getJSONArray("statement"));
		JSONArray rows = new JSONArray();
		long stamp = cents(a.getString("balance"));
		for (JSONObject row : all) {
			long t = row.getLong("time");
			if (t >= from && t <= to)
				rows.put(new JSONObject().put("event_id", row.getString("event_id"))
						.put("description", row.getString("description")).put("date", format("MMM dd, yyyy", t))
						.put("time", format("h:mma", t)).put("amount", money(cents(row.getString("amount"))))
						.put("acct_stamp", money(stamp)).put("type", row.has("type") ? row.get("type") : JSONObject.NULL));
			stamp -= cents(row.getString("amount"));
		}
		return ok().put("rows", rows);
	}

	private static JSONObject tournamentInfo(JSONObject a, String tid) throws JSONException {
		JSONObject[] entry = tournaments.get(tid);
		if (entry == null || entry[0] != a)
			return reply(1, "Unknown tournament");
		return ok().put("tournament", trnRow(entry[1])).put("results", entry[1].getJSONArray("results"));
	}

	private static JSONObject addMoney(JSONObject a, String receipt) throws JSONException {
		JSONObject purchase;
		try {
			purchase = new JSONObject(receipt);
		} catch (JSONException e) {
			return reply(1, "Invalid receipt");
		}
		String amount = data.getJSONObject("products").optString(purchase.optString("productId"), "");
		if (amount.isEmpty() || purchase.optInt("purchaseState", 0) != 0)
			return reply(1, "Nothing to credit in this receipt");
		String order = purchase.optString("orderId", purchase.optString("purchaseToken"));
		if (!receipts.add(purchase.optString("purchaseToken", order)))
			return reply(1, "This purchase was credited already");
		credit(a, cents(amount), "Tickets bought in the store", order, null);
		return ok();
	}

	private static void credit(JSONObject a, long cents, String description, String eventId, String type) throws JSONException {
		a.put("balance", money(cents(a.getString("balance")) + cents));
		JSONObject row = new JSONObject().put("event_id", eventId).put("description", description)
				.put("amount", money(cents)).put("time", System.currentTimeMillis());
		if (type != null)
			row.put("type", type);
		a.getJSONArray("statement").put(row);
	}

	// ---------------------------------------------------------------- chg.plx, arc_trnstat.plx, contactus2.plx

	private static Reply chg(Req r) throws JSONException {
		JSONObject a = session(r.get("a_usr"), r.get("a_sid"));
		if (a == null || !a.optString("password").equals(r.get("oldPassword")))
			return text(403, "Wrong session or password");
		String password = r.get("newPassword1");
		if (!password.equals(r.get("newPassword2")) || password.length() < 4)
			return text(400, "The new passwords differ or are shorter than 4 characters");
		a.put("password", password);
		return text(200, "Your password has been changed");
	}

	private static JSONObject trnstat(Req r) throws JSONException {
		JSONObject a = session(r.get("a_usr"), r.get("a_sid"));
		if (a == null)
			return new JSONObject().put("code", 2);
		long from, to;
		try {
			from = day(r.get("fyyyy"), r.get("fmm"), r.get("fdd"));
			to = day(r.get("tyyyy"), r.get("tmm"), r.get("tdd")) + 24 * 3600000L - 1;
		} catch (NumberFormatException e) {
			return reply(1, "Invalid dates");
		}
		JSONArray rows = new JSONArray();
		for (JSONObject row : newestFirst(a.getJSONArray("history")))
			if (row.getLong("time") >= from && row.getLong("time") <= to)
				rows.put(trnRow(row));
		return ok().put("Tourneys", rows);
	}

	private static JSONObject trnRow(JSONObject row) throws JSONException {
		JSONObject o = new JSONObject();
		for (String key : new String[] {"TourneyID", "Prize", "Place", "NRivals", "GameName", "Type", "EntryFee"})
			o.put(key, row.get(key));
		long t = row.getLong("time");
		// a row of the data file may give its start in its own words
		return o.put("StartDate", row.optString("StartDate", format("MMM dd,yyyy", t)))
				.put("StartTime", row.optString("StartTime", format("h:mma", t)));
	}

	private static JSONObject contactForm() throws JSONException {
		String key = hex(8);
		contactKeys.add(key);
		return ok().put("key", key).put("categories", data.getJSONObject("contact_categories"));
	}

	private static JSONObject contactPost(Req r) throws JSONException {
		String message = null;
		if (!contactKeys.contains(r.get("key")))
			message = "The form has expired, please open it again";
		else if (!data.getJSONObject("contact_categories").has(r.get("category")))
			message = "Please choose a topic";
		else if (!r.get("email").trim().matches(EMAIL))
			message = "Please enter a valid e-mail address";
		else if (r.get("Your_Comments").trim().isEmpty())
			message = "Please write your message";
		if (message != null)
			return new JSONObject().put("code", 1).put("message", message);
		contactKeys.remove(r.get("key"));
		JSONObject a = session(r.get("usr"), r.get("sid"));
		contactMessages.add(new JSONObject().put("usr", a == null ? JSONObject.NULL : a.getString("login"))
				.put("gameid", r.get("gameid")).put("issue", r.get("issue")).put("name", r.get("name"))
				.put("email", r.get("email").trim()).put("category", r.get("category"))
				.put("comments", r.get("Your_Comments")).put("time", System.currentTimeMillis()));
		return ok();
	}

	// ---------------------------------------------------------------- helpers

	private static JSONObject session(String usr, String sid) {
		JSONObject a = sessions.get(sid);
		return a != null && a.optString("login").equalsIgnoreCase(usr)
				&& System.currentTimeMillis() - sessionTimes.get(sid) < sessionLifetime ? a : null;
	}

	private static JSONObject byLogin(String login) {
		for (JSONObject a : accounts)
			if (a.optString("login").equalsIgnoreCase(login))
				return a;
		return null;
	}

	private static JSONObject bySocial(String key, String token, String secretKey, String secret) {
		for (JSONObject a : accounts) {
			JSONObject social = a.optJSONObject("social");
			if (social != null && !token.isEmpty() && token.equals(social.optString(key))
					&& (secretKey == null || secret.equals(social.optString(secretKey))))
				return a;
		}
		return null;
	}

	private static boolean complete(JSONObject a) throws JSONException {
		return (a.getLong("status") & VIP) != 0 && a.optBoolean("email_verified");
	}

	private static String countryCode(String s) {
		s = s.trim();
		if (s.equalsIgnoreCase("USA"))
			return "US";
		if (s.length() == 2)
			return s.toUpperCase(Locale.US);
		for (String code : Locale.getISOCountries())
			if (new Locale("", code).getDisplayCountry(Locale.US).equalsIgnoreCase(s))
				return code;
		return s;
	}

	private static String countryName(String code) {
		if (code.isEmpty() || code.length() != 2)
			return code;
		return "US".equals(code) ? "USA" : new Locale("", code).getDisplayCountry(Locale.US);
	}

	/** "12.50", "$2", "3", "1/4", "1/2" (the client's Money forms) in cents. */
	private static long cents(String money) {
		if (money.equals("1/4"))
			return 25;
		if (money.equals("1/2"))
			return 50;
		Matcher m = Pattern.compile("^(-?)\\$?(\\d+)(\\.(\\d\\d))?").matcher(money);
		if (!m.find())
			throw new NumberFormatException("not money: " + money);
		long c = Long.parseLong(m.group(2)) * 100 + (m.group(4) == null ? 0 : Integer.parseInt(m.group(4)));
		return m.group(1).isEmpty() ? c : -c;
	}

	private static String money(long cents) {
		return (cents < 0 ? "-" : "") + Math.abs(cents) / 100 + String.format(Locale.US, ".%02d", Math.abs(cents) % 100);
	}

	/** Midnight EST of the given day, in ms. */
	private static long day(String year, String month, String day) {
		Calendar c = Calendar.getInstance(EST, Locale.US);
		c.clear();
		c.set(Integer.parseInt(year.trim()), Integer.parseInt(month.trim()) - 1, Integer.parseInt(day.trim()));
		return c.getTimeInMillis();
	}

	private static String format(String pattern, long time) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(EST);
		return f.format(new Date(time));
	}

	private static List<JSONObject> newestFirst(JSONArray rows) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		// added last first, so rows of the same time stay newest first through the stable sort
		for (int i = rows.length() - 1; i >= 0; i--)
			list.add(rows.getJSONObject(i));
		list.sort((x, y) -> Long.compare(y.optLong("time"), x.optLong("time")));
		return list;
	}

	private static String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x & 0xff));
		return s.toString();
	}

	/** A grey PNG of random pixels: the captcha picture, which shows nothing readable. */
	private static byte[] noise(int w, int h) throws IOException {
		byte[] raw = new byte[(w + 1) * h];
		for (int y = 0; y < h; y++) {
			raw[y * (w + 1)] = 0;
			for (int x = 1; x <= w; x++)
				raw[y * (w + 1) + x] = (byte) (128 + random.nextInt(128));
		}
		return png(w, h, 0, raw);
	}

	/** An RGB PNG of one colour: the placeholder icon of another game. */
	private static byte[] solid(int w, int h, int rgb) throws IOException {
		byte[] raw = new byte[(3 * w + 1) * h];
		for (int i = 0; i < raw.length; i++) {
			int x = i % (3 * w + 1);
			raw[i] = x == 0 ? 0 : (byte) (rgb >> (16 - 8 * ((x - 1) % 3)));
		}
		return png(w, h, 2, raw);
	}

	/** A PNG of 8-bit samples, grey (colour type 0) or RGB (2), from its filtered rows. */
	private static byte[] png(int w, int h, int colourType, byte[] raw) throws IOException {
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!deflater.finished())
			idat.write(buf, 0, deflater.deflate(buf));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) colourType).array());
		chunk(out, "IDAT", idat.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(body);
		out.write(ByteBuffer.allocate(4).putInt(body.length).array());
		out.write(t);
		out.write(body);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
