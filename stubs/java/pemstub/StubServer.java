// Stand-in for the outside servers the app talks to, as one program on the JDK's http server, its data
// in stubs/data.json (or -Dpemstub.data=FILE): the camera platform's web API (/index.php?r=...), the
// device server that the camera SDK stand-in dorvaza.pem.sdk.PEMSDK asks (/sdk/...), the licence
// server (/apicode.php, always refuses), the operator's SMS registration and billing check
// (/mobile/...) and the files these name (/files/...). Run: java pemstub.StubServer [port ...]
package pemstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

@SuppressWarnings("unchecked")
public class StubServer implements HttpHandler {
	private static final String ORDERED = "pemstub.ordered";
	private static final SecureRandom RND = new SecureRandom();
	private static boolean started;
	private static Map<String, Object> data;

	/** Platform sessions by cookie: [rand, user]. */
	private final Map<String, String[]> sessions = new HashMap<String, String[]>();
	/** Device server logins: token to user. */
	private final Map<String, String> tokens = new HashMap<String, String>();
	/** PTZ position per "device/channel": x, y, zoom. */
	private final Map<String, int[]> ptz = new HashMap<String, int[]>();
	/** Push: device token to user, and the messages already delivered to it. */
	private final Map<String, String> pushDevs = new HashMap<String, String>();
	private final Map<String, Set<Integer>> delivered = new HashMap<String, Set<Integer>>();
	/** Operator: sid to [phone, imsi, code]; phone to registration id; id to imsi. */
	private final Map<String, String[]> smsSids = new HashMap<String, String[]>();
	private final Map<String, String> regIds = new HashMap<String, String>();
	private final Map<String, String> regImsi = new HashMap<String, String>();

	static {
		synchronized (System.getProperties()) {
			// only a test's own markOrdered call counts, not a value given on the command line
			if (System.getProperty("pemstub.loaded") == null) {
				System.setProperty("pemstub.loaded", "1");
				System.clearProperty(ORDERED);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		int[] ports = new int[args.length];
		for (int i = 0; i < args.length; i++)
			ports[i] = Integer.parseInt(args[i]);
		start(ports.length == 0 ? new int[] { 80, 6888 } : ports);
		Thread.currentThread().join();
	}

	/** Serves ports 80 and 6888 on all local addresses; later calls do nothing. */
	public static void start() {
		start(new int[] { 80, 6888 });
	}

	private static synchronized void start(final int[] ports) {
		if (started)
			return;
		started = true;
		try {
			String path = System.getProperty("pemstub.data", "stubs/data.json");
			data = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(new File(path).toPath()),
					StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException("pemstub: cannot read data file", e);
		}
		// servers are made on a daemon thread so that their threads are daemons too
		Thread t = new Thread() {
			public void run() {
				StubServer h = new StubServer();
				for (int port : ports) {
					try {
						HttpServer s = HttpServer.create(new InetSocketAddress(port), 50);
						s.createContext("/", h);
						s.setExecutor(Executors.newCachedThreadPool());
						s.start();
						System.out.println("pemstub: serving port " + port);
					} catch (IOException e) {
						System.out.println("pemstub: port " + port + " not served (" + e.getMessage() + ")");
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Marks the operator registration id as ordered, so that its billing check passes. */
	public static void markOrdered(String id) {
		synchronized (System.getProperties()) {
			System.setProperty(ORDERED, System.getProperty(ORDERED, "|") + id + "|");
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = readAll(ex.getRequestBody());
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			if ("POST".equals(ex.getRequestMethod()) && !"api/upload".equals(q.get("r")))
				q.putAll(form(new String(body, StandardCharsets.UTF_8)));
			synchronized (this) {
				if (path.equals("/index.php"))
					platform(ex, q, body);
				else if (path.startsWith("/sdk/"))
					reply(ex, "text/plain", device(path.substring(5), q));
				else if (path.equals("/apicode.php"))
					reply(ex, "application/json", licence(q));
				else if (path.startsWith("/mobile/"))
					reply(ex, "text/plain", operator(path.substring(8), q));
				else if (path.startsWith("/files/"))
					file(ex, path.substring(7));
				else
					send(ex, 404, "text/plain", "not found".getBytes(), false);
			}
		} finally {
			ex.close();
		}
	}

	// ---- camera platform web API ----

	private void platform(HttpExchange ex, Map<String, String> q, byte[] body) throws IOException {
		String r = String.valueOf(q.get("r"));
		String host = "http://" + ex.getRequestHeaders().getFirst("Host");
		String sid = cookie(ex, "PEMSID");
		String[] s = sid == null ? null : sessions.get(sid);
		if (r.equals("api/getsid")) {
			sid = hex(16);
			s = new String[] { hex(8), null };
			sessions.put(sid, s);
			ex.getResponseHeaders().add("Set-Cookie", "PEMSID=" + sid + "; path=/");
			reply(ex, "application/json", ok(map("rand", s[0])));
			return;
		}
		if (r.equals("api/update")) {
			Map<String, Object> u = (Map<String, Object>) data.get("update");
			reply(ex, "application/json", ok(map("v", u.get("v"), "url", host + "/files/" + u.get("file"), "note", u.get("note"))));
			return;
		}
		if (r.equals("api/login")) {
			if (s == null || s[0] == null) {
				reply(ex, "application/json", err(401, "no session, get a sid first"));
				return;
			}
			String user = q.get("userName"), rand = s[0];
			s[0] = null; // a rand serves one login try
			Map<String, Object> a = account(user);
			if (a == null || !md5(md5(user + md5((String) a.get("password"))) + rand).equals(q.get("auth"))) {
				reply(ex, "application/json", err(1, "wrong user name or password"));
				return;
			}
			s[1] = user;
			List<Object> mods = new ArrayList<Object>();
			for (Object id : (List<Object>) a.get("modules")) {
				Map<String, Object> m = module((String) id);
				Map<String, Object> o = map("id", id, "name", m.get("name"));
				if (m.get("url") != null)
					o.put("url", absolute(host, (String) m.get("url")));
				mods.add(o);
			}
			reply(ex, "application/json", ok(map("module", mods, "user", user)));
			return;
		}
		if (s == null || s[1] == null) {
			if (r.equals("api/upload"))
				send(ex, 200, "application/json", "{\"error\":401}".getBytes(), true);
			else
				reply(ex, "application/json", err(401, "not logged in"));
			return;
		}
		String user = s[1];
		Map<String, Object> acc = account(user);
		List<Object> mods = (List<Object>) acc.get("modules");
		String out;
		if (r.equals("api/getdirofmodule")) {
			String m = q.get("module");
			out = mods.contains(m) && module(m).get("url") == null ? ok(map("id", m, "dir", dirs(m, acc, true)))
					: err(2, "no such module: " + m);
		} else if (r.equals("api/getchaofdir")) {
			Map<String, Object> d = find((List<Object>) data.get("dirs"), q.get("id"));
			String id = q.get("id");
			out = mods.contains(id) || d != null && mods.contains(moduleOf(id)) ? ok(channels(id, null, acc))
					: err(3, "no such directory: " + q.get("id"));
		} else if (r.equals("api/getreallink")) {
			Map<String, Object> c = find((List<Object>) data.get("channels"), q.get("id"));
			String m = c == null ? null : moduleOf((String) c.get("dir"));
			if (c == null || !mods.contains(m) || !visible(c, acc))
				out = err(4, "no such channel: " + q.get("id"));
			else if (!m.equals(q.get("type")))
				out = err(7, "channel " + q.get("id") + " is not of type " + q.get("type"));
			else if (c.get("file") != null)
				out = ok(host + "/files/" + c.get("file"));
			else {
				Map<String, Object> tcs = (Map<String, Object>) data.get("tcs");
				out = ok(map("tcsip", tcs.get("ip"), "tcsport", String.valueOf(((Number) tcs.get("port")).intValue()),
						"devname", c.get("dev"), "channelname", c.get("cha")));
			}
		} else if (r.equals("api/getchagps")) {
			String type = q.get("type");
			List<Object> gps = new ArrayList<Object>();
			for (Object c : channels(null, type, acc))
				if (bool(((Map<String, Object>) c).get("gps")))
					gps.add(c);
			out = mods.contains(type) ? ok(map(type, gps)) : err(2, "no such module: " + type);
		} else if (r.equals("api/search")) {
			String key = q.get("key") == null ? "" : q.get("key").toLowerCase();
			int from = num(q.get("from"), 0), to = num(q.get("to"), 15), i = 0;
			List<Object> ds = new ArrayList<Object>(), cs = new ArrayList<Object>();
			for (Object m : mods)
				for (Object d : dirs((String) m, acc, false))
					if (((String) ((Map<String, Object>) d).get("name")).toLowerCase().contains(key) && i++ >= from && i <= to)
						ds.add(d);
			for (Object c : channels(null, null, acc))
				if (((String) ((Map<String, Object>) c).get("name")).toLowerCase().contains(key) && i++ >= from && i <= to)
					cs.add(c);
			out = ok(map("dir", ds, "channel", cs));
		} else if (r.equals("api/logout")) {
			s[1] = null;
			out = ok("logged out");
		} else if (r.equals("pushapi/getdev") || r.equals("pushapi/getdata")) {
			String dev = q.get("deviceToken");
			if (dev == null || dev.isEmpty())
				out = err(5, "no deviceToken");
			else if (r.equals("pushapi/getdev")) {
				pushDevs.put(dev, user);
				if (!delivered.containsKey(dev))
					delivered.put(dev, new HashSet<Integer>());
				out = ok("registered");
			} else if (!user.equals(pushDevs.get(dev)))
				out = err(6, "device not registered");
			else {
				List<Object> msgs = new ArrayList<Object>(), all = (List<Object>) data.get("messages");
				for (int k = 0; k < all.size(); k++) {
					Map<String, Object> m = (Map<String, Object>) all.get(k);
					if (user.equals(m.get("to")) && delivered.get(dev).add(k))
						msgs.add(map("message", m.get("message"), "sendtime", m.get("sendtime"),
								"messagetype", m.get("messagetype"), "from", m.get("from")));
				}
				out = ok(msgs);
			}
		} else if (r.equals("api/upload")) {
			File f = File.createTempFile("pemstub-upload-", ".jpg");
			OutputStream o = new FileOutputStream(f);
			o.write(body);
			o.close();
			System.out.println("pemstub: upload of " + body.length + " bytes by " + user + " kept in " + f);
			send(ex, 200, "application/json", ("{\"error\":0,\"size\":" + body.length + "}").getBytes(), true);
			return;
		} else
			out = err(404, "unknown api: " + r);
		reply(ex, "application/json", out);
	}

	/** The directory tree of module m (nested), or all its directories flat. */
	private List<Object> dirs(String m, Map<String, Object> acc, boolean nested) {
		List<Object> l = new ArrayList<Object>();
		for (Object o : (List<Object>) data.get("dirs")) {
			Map<String, Object> d = (Map<String, Object>) o;
			if (nested ? m.equals(d.get("pId")) : m.equals(moduleOf((String) d.get("id")))) {
				List<Object> sub = dirs((String) d.get("id"), acc, true);
				Map<String, Object> r = map("id", d.get("id"), "name", d.get("name"), "pId", d.get("pId"),
						"dirNum", sub.size(), "chaNum", channels(d.get("id"), null, acc).size());
				if (nested && !sub.isEmpty())
					r.put("dir", sub);
				l.add(r);
			}
		}
		return l;
	}

	/** The channels the account sees, of directory dir or module m (all when null), as ChaInfo reads them. */
	private List<Object> channels(Object dir, String m, Map<String, Object> acc) {
		List<Object> l = new ArrayList<Object>();
		for (Object o : (List<Object>) data.get("channels")) {
			Map<String, Object> c = (Map<String, Object>) o;
			String cm = moduleOf((String) c.get("dir"));
			if ((dir != null && !dir.equals(c.get("dir"))) || (m != null && !m.equals(cm)) || !visible(c, acc)
					|| !((List<Object>) acc.get("modules")).contains(cm))
				continue;
			Map<String, Object> dc = c.get("dev") == null ? map("name", c.get("name"), "state", 1) : chan((String) c.get("dev"), (String) c.get("cha"));
			Map<String, Object> r = map("id", c.get("id"), "name", dc.get("name"), "phy", c.get("cha") != null ? c.get("cha") : c.get("file"),
					"ptz", bool(dc.get("ptz")), "audio", bool(dc.get("audio")), "talk", bool(dc.get("talk")),
					"gps", c.get("lat") != null, "state", num(dc.get("state"), 1), "preset", num(dc.get("preset"), -1));
			if (c.get("lat") != null) {
				r.put("lat", c.get("lat"));
				r.put("lng", c.get("lng"));
			}
			l.add(r);
		}
		return l;
	}

	private boolean visible(Map<String, Object> c, Map<String, Object> acc) {
		return c.get("dev") == null || ((List<Object>) acc.get("devices")).contains(c.get("dev"));
	}

	private String moduleOf(String dirId) {
		Map<String, Object> d = find((List<Object>) data.get("dirs"), dirId);
		return d == null ? dirId : moduleOf((String) d.get("pId"));
	}

	// ---- device server (asked by PEMSDK); replies "code" or "code payload" ----

	private String device(String op, Map<String, String> q) {
		if (op.equals("login")) {
			Map<String, Object> a = account(q.get("user"));
			if (a == null || !a.get("password").equals(q.get("pwd")))
				return "-101";
			String t = hex(12);
			tokens.put(t, q.get("user"));
			return "0 " + t;
		}
		String user = tokens.get(q.get("t"));
		if (user == null)
			return "-100";
		if (op.equals("logout")) {
			tokens.remove(q.get("t"));
			return "0";
		}
		List<Object> devs = (List<Object>) account(user).get("devices");
		if (op.equals("cfg")) {
			if (devs.isEmpty())
				return "-607";
			Map<String, Object> cfg = new LinkedHashMap<String, Object>();
			for (Object d : devs) {
				Map<String, Object> dev = (Map<String, Object>) ((Map<String, Object>) data.get("devices")).get(d);
				Map<String, Object> o = map("DevName", d);
				for (Map.Entry<String, Object> e : ((Map<String, Object>) dev.get("channels")).entrySet()) {
					Map<String, Object> c = (Map<String, Object>) e.getValue();
					o.put((String) c.get("name"), map("ChnlName", e.getKey(), "PTZ", bool(c.get("ptz")), "Audio", bool(c.get("audio")),
							"Talk", bool(c.get("talk")), "Preset", num(c.get("preset"), -1), "State", num(c.get("state"), 1)));
				}
				cfg.put((String) dev.get("name"), o);
			}
			return "0 " + Json.write(cfg);
		}
		String d = q.get("dev"), ch = q.get("cha");
		if (!devs.contains(d))
			return "-201";
		Map<String, Object> c = chan(d, ch);
		if (c == null)
			return "-1001";
		if (num(c.get("state"), 1) == 0)
			return "-207";
		if (op.equals("play"))
			return "0 " + num(c.get("w"), 320) + " " + num(c.get("h"), 240);
		if (!op.equals("ptz"))
			return "-400";
		if (!bool(c.get("ptz")))
			return "-1011";
		int cmd = num(q.get("cmd"), -1), param = num(q.get("param"), 0);
		int[] pos = ptz.get(d + "/" + ch);
		if (pos == null)
			ptz.put(d + "/" + ch, pos = new int[3]);
		// PEMSDK.PTZCommand numbers: 0 up, 1 down, 2 left, 3 right (param speed, 0 stops), 4 zoom (1 in, 2 out), 5 preset
		if (cmd < 0 || cmd > 5)
			return "-1010";
		if (cmd == 5) {
			pos[0] = 40 * param;
			pos[1] = 0;
		} else if (cmd == 4)
			pos[2] += param == 1 ? 1 : param == 2 ? -1 : 0;
		else
			pos[cmd < 2 ? 1 : 0] += (cmd % 2 == 0 ? -8 : 8) * param;
		System.out.println("pemstub: ptz " + d + "/" + ch + " cmd " + cmd + " param " + param + " by " + user + " -> " + pos[0] + "," + pos[1] + "," + pos[2]);
		return "0 " + pos[0] + " " + pos[1] + " " + pos[2];
	}

	private Map<String, Object> chan(String dev, String ch) {
		Map<String, Object> d = (Map<String, Object>) ((Map<String, Object>) data.get("devices")).get(dev);
		return d == null ? null : (Map<String, Object>) ((Map<String, Object>) d.get("channels")).get(ch);
	}

	// ---- licence server: refuses every code ----

	private String licence(Map<String, String> q) {
		String code = q.get("code");
		return err(404, code == null || code.trim().isEmpty() ? "no activation code given"
				: "activation code " + code.trim() + " is not valid for " + q.get("productName"));
	}

	// ---- operator registration and billing check; replies "code|text" ----

	private String operator(String op, Map<String, String> q) {
		String ts = q.get("TimeStamp");
		if (op.equals("sendcode")) {
			String[] info = String.valueOf(q.get("Info")).split("\\|");
			String imsi = info.length == 2 ? (String) ((Map<String, Object>) data.get("phones")).get(info[0]) : null;
			if (!"1".equals(q.get("Type")) || imsi == null)
				return "1|number not registered with the operator";
			if (!md5(info[0] + "|" + imsi + "|" + ts).toUpperCase().equals(info[1]))
				return "2|key does not match this phone";
			String sid = hex(8), code = String.valueOf(100000 + RND.nextInt(900000));
			smsSids.put(sid, new String[] { info[0], imsi, code });
			System.out.println("pemstub: SMS to " + info[0] + ": code " + code);
			return "0|" + sid;
		}
		if (op.equals("register")) {
			String[] s = smsSids.get(q.get("SId"));
			if (!"1".equals(q.get("Type")) || s == null)
				return "3|no such sid, request a new code";
			if (!md5(s[1] + "|" + s[2] + "|" + ts).toUpperCase().equals(q.get("Key")))
				return "4|wrong code";
			smsSids.remove(q.get("SId"));
			String id = regIds.get(s[0]);
			if (id == null) {
				regIds.put(s[0], id = String.valueOf(1000 + regIds.size()));
				regImsi.put(id, s[1]);
			}
			return "0|" + id;
		}
		if (op.equals("authorize")) {
			String id = q.get("Id"), imsi = regImsi.get(id);
			String pre = id + "|" + q.get("ProdId") + "|" + q.get("ActionId") + "|" + imsi + "|";
			if (imsi == null)
				return "5|no such registration";
			if (!md5(pre + ts).toUpperCase().equals(q.get("Key")))
				return "6|key does not match";
			String state = System.getProperty(ORDERED, "").contains("|" + id + "|") ? "0" : "1";
			return state + "|" + md5(pre + state + "|" + ts).toUpperCase();
		}
		return "9|unknown request";
	}

	// ---- files ----

	private void file(HttpExchange ex, String name) throws IOException {
		Object f = ((Map<String, Object>) data.get("files")).get(name);
		if (f == null) {
			send(ex, 404, "text/plain", "not found".getBytes(), false);
		} else if (f instanceof String) {
			send(ex, 200, "text/html; charset=utf-8", ((String) f).getBytes(StandardCharsets.UTF_8), false);
		} else {
			byte[] b = new byte[((Number) f).intValue()];
			for (int i = 0; i < b.length; i++)
				b[i] = (byte) (i * 31 + name.length());
			send(ex, 200, name.endsWith(".apk") ? "application/vnd.android.package-archive" : "video/mp4", b, false);
		}
	}

	// ---- helpers ----

	private static Map<String, Object> account(String user) {
		return user == null ? null : (Map<String, Object>) ((Map<String, Object>) data.get("accounts")).get(user);
	}

	private static Map<String, Object> module(String id) {
		return (Map<String, Object>) ((Map<String, Object>) data.get("modules")).get(id);
	}

	private static Map<String, Object> find(List<Object> l, String id) {
		for (Object o : l)
			if (((Map<String, Object>) o).get("id").equals(id))
				return (Map<String, Object>) o;
		return null;
	}

	private static String absolute(String host, String url) {
		return url.startsWith("/") ? host + url : url;
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static String ok(Object output) {
		return Json.write(map("errno", 0, "output", output));
	}

	private static String err(int errno, String text) {
		return Json.write(map("errno", errno, "output", text));
	}

	private static boolean bool(Object o) {
		return Boolean.TRUE.equals(o);
	}

	private static int num(Object o, int def) {
		try {
			return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt((String) o);
		} catch (RuntimeException e) {
			return def;
		}
	}

	private static String hex(int bytes) {
		byte[] b = new byte[bytes];
		RND.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x));
		return s.toString();
	}

	private static String md5(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				b.append(String.format("%02x", x));
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String cookie(HttpExchange ex, String name) {
		List<String> hs = ex.getRequestHeaders().get("Cookie");
		if (hs != null)
			for (String h : hs)
				for (String c : h.split(";")) {
					String[] kv = c.trim().split("=", 2);
					if (kv.length == 2 && kv[0].equals(name))
						return kv[1];
				}
		return null;
	}

	private static Map<String, String> form(String s) throws IOException {
		Map<String, String> m = new HashMap<String, String>();
		if (s != null)
			for (String p : s.split("&")) {
				String[] kv = p.split("=", 2);
				if (kv[0].length() > 0)
					m.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length == 2 ? URLDecoder.decode(kv[1], "UTF-8") : null);
			}
		return m;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			b.write(buf, 0, n);
		return b.toByteArray();
	}

	private static void reply(HttpExchange ex, String type, String text) throws IOException {
		send(ex, 200, type + (type.contains("charset") ? "" : "; charset=utf-8"), text.getBytes(StandardCharsets.UTF_8), false);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] b, boolean close) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if (close)
			ex.getResponseHeaders().set("Connection", "close");
		ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		ex.getResponseBody().write(b);
	}
}
