// Stand-in for the app's HTTP(S) services and the outside APIs it calls (Sina Weibo, QQ graph, map and geocoding
// services, device pages): one port that is the JVM's HTTP proxy (absolute-URI requests) and HTTPS proxy
// (CONNECT, then TLS with the keystore in stubs/server), answering by path whatever host a request names.
package standin;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import standin.State.Pos;
import standin.State.Remind;
import standin.State.Social;
import standin.State.User;

class Http {
	record Req(String method, String host, String path, Map<String, String> params, Map<String, byte[]> parts,
			Map<String, String> headers, byte[] body) {
		String p(String k) {
			return params.get(k);
		}

		String p(String k, String d) {
			return params.getOrDefault(k, d);
		}

		int i(String k) {
			try {
				return (int) Double.parseDouble(p(k, "0").trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
	}

	record Res(int code, String type, byte[] body, String location) {
	}

	private static final String JSON = "application/json; charset=utf-8", HTML = "text/html; charset=utf-8";
	private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\""),
			NUMBER = Pattern.compile("\"(latitude|longitude)\"\\s*:\\s*(-?[0-9.eE+-]+)");

	final State st;
	final ServerSocket server;
	final Thread acceptor;
	private final SSLContext tls;

	Http(State st, File keystore, char[] password) throws IOException, GeneralSecurityException {
		this.st = st;
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = acceptor = new Thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					Thread w = new Thread(() -> serve(s), "standin-http");
					w.setDaemon(true);
					w.start();
				}
			} catch (IOException e) {
				// stopped
			}
		}, "standin-http-accept");
		t.setDaemon(true);
		t.start();
	}

	private void serve(Socket s) {
		try (s) {
			s.setSoTimeout(30000);
			Req r = read(s.getInputStream(), null);
			if (r != null && r.method.equals("CONNECT")) {
				s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				s.getOutputStream().flush();
				try (SSLSocket t = (SSLSocket) tls.getSocketFactory().createSocket(s, r.host, s.getPort(), false)) {
					t.setUseClientMode(false);
					Req in = read(t.getInputStream(), r.host);
					if (in != null)
						write(t.getOutputStream(), answer(in));
				}
			} else if (r != null)
				write(s.getOutputStream(), answer(r));
		} catch (IOException e) {
			// the client went away
		}
	}

	private Res answer(Req r) {
		try {
			synchronized (st) {
				return route(r);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			return new Res(500, JSON, utf8(State.json(State.map("status", 0, "msg", String.valueOf(e)))), null);
		}
	}

	private static Req read(InputStream in, String tlsHost) throws IOException {
		String line = line(in);
		if (line == null || line.isEmpty())
			return null;
		Map<String, String> headers = new HashMap<>();
		for (String h; (h = line(in)) != null && !h.isEmpty();)
			if (h.indexOf(':') > 0)
				headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(Locale.ROOT), h.substring(h.indexOf(':') + 1).trim());
		String method = line.substring(0, line.indexOf(' '));
		String target = line.substring(line.indexOf(' ') + 1, line.lastIndexOf(' ')).trim();
		String host = tlsHost != null ? tlsHost : headers.getOrDefault("host", "");
		if (target.matches("(?i)https?://.*")) {
			target = target.substring(target.indexOf("://") + 3);
			host = target.indexOf('/') < 0 ? target : target.substring(0, target.indexOf('/'));
			target = target.indexOf('/') < 0 ? "/" : target.substring(target.indexOf('/'));
		} else if (method.equals("CONNECT"))
			host = target;
		host = host.replaceAll(":\\d+$", "");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding")))
			for (int n; (n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in))
				body.write(in.readNBytes(n));
		else
			body.write(in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0"))));
		String path = target.indexOf('?') < 0 ? target : target.substring(0, target.indexOf('?'));
		Map<String, String> params = new HashMap<>();
		Map<String, byte[]> parts = new HashMap<>();
		if (target.indexOf('?') >= 0)
			form(target.substring(target.indexOf('?') + 1), params);
		String type = headers.getOrDefault("content-type", "");
		if (type.contains("x-www-form-urlencoded"))
			form(body.toString(StandardCharsets.UTF_8), params);
		else if (type.contains("multipart/form-data"))
			multipart(body.toByteArray(), type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), params, parts);
		return new Req(method, host, path.trim(), params, parts, headers, body.toByteArray());
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != '\n';) {
			if (c < 0)
				return b.size() == 0 ? null : b.toString(StandardCharsets.UTF_8);
			if (c != '\r')
				b.write(c);
		}
		return b.toString(StandardCharsets.UTF_8);
	}

	private static void form(String text, Map<String, String> params) {
		for (String kv : text.split("&")) {
			int e = kv.indexOf('=');
			if (e > 0)
				params.putIfAbsent(decode(kv.substring(0, e)), decode(kv.substring(e + 1)));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IllegalArgumentException | UnsupportedEncodingException e) {
			return s;
		}
	}

	private static void multipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> parts) {
		byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		for (int i = indexOf(body, sep, 0), next; i >= 0; i = next) {
			int start = i + sep.length;
			next = indexOf(body, sep, start);
			int h = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || h < 0 || h > next)
				break;
			String head = new String(body, start, h - start, StandardCharsets.UTF_8);
			Matcher m = NAME.matcher(head);
			if (m.find()) {
				byte[] v = Arrays.copyOfRange(body, h + 4, next - 2);
				parts.put(m.group(1), v);
				if (!head.contains("filename="))
					params.putIfAbsent(m.group(1), new String(v, StandardCharsets.UTF_8));
			}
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

	private static void write(OutputStream out, Res r) throws IOException {
		String head = "HTTP/1.1 " + r.code + (r.code < 300 ? " OK" : r.code < 400 ? " Found" : " Error") + "\r\nContent-Type: "
				+ r.type + "\r\nContent-Length: " + r.body.length + (r.location == null ? "" : "\r\nLocation: " + r.location)
				+ "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.UTF_8));
		out.write(r.body);
		out.flush();
	}

	private Res route(Req r) {
		String p = r.path;
		if (p.endsWith("/host.php"))
			return ok("status", 1, "data", List.of(State.map("status", 1, "ip", "127.0.0.1", "port", st.tcp.server.getLocalPort())));
		if (p.startsWith("/U/"))
			return account(r);
		if (p.startsWith("/P/"))
			return position(r);
		if (p.startsWith("/R/"))
			return remind(r);
		if (p.endsWith("/upload_image.php"))
			return upload(r);
		if (p.startsWith("/upload/") && st.files.containsKey(p.substring(8))) {
			byte[] f = st.files.get(p.substring(8));
			return new Res(200, f.length > 1 && f[1] == 'P' ? "image/png" : "image/jpeg", f, null);
		}
		if (p.endsWith("/version.php")) {
			String v = r.p("version", "");
			st.versions.putIfAbsent(v, r.p("platform", ""));
			String latest = ((TreeMap<String, String>) st.versions).lastKey();
			return ok("status", 1, "data", State.compareVersions(latest, v) > 0 ? download(r, latest) : "");
		}
		if (p.endsWith("/gettopapps.php")) { // the client builds this server has seen
			List<Object> res = new ArrayList<>();
			st.versions.forEach((v, platform) -> res.add(State.map("name", "Android client " + v, "link", download(r, v), "icon",
					"http://" + r.host + "/avatar/client-" + v + ".png", "desc", platform)));
			return ok("status", 1, "data", State.map("res", res));
		}
		if (p.endsWith("/geocode/json")) { // Google geocoding: latlng=lat,lng
			double[] c = coords(r.p("latlng"));
			// Always one result here, with only formatted_address and geometry, while Google's
			// geocoding service can give several, each with address components and types.
			return c == null ? ok("status", "INVALID_REQUEST", "results", List.of())
					: ok("status", "OK", "results", List.of(State.map("formatted_address", addr(c), "geometry",
							State.map("location", State.map("lat", c[0], "lng", c[1])))));
		}
		if (p.equals("/geocoder")) { // Baidu geocoding: location=lat,lng
			double[] c = coords(r.p("location"));
			return c == null ? ok("status", "INVALID_PARAMETERS")
					: ok("status", "OK", "result", State.map("formatted_address", addr(c), "location", State.map("lng", c[1], "lat", c[0])));
		}
		if (p.equals("/loc/json"))
			return locate(new String(r.body, StandardCharsets.UTF_8));
		if (p.endsWith("/staticmap")) {
			String[] size = r.p("size", "200x200").split("x");
			return new Res(200, "image/png", State.png(Math.min(640, Integer.parseInt(size[0])), Math.min(640,
					Integer.parseInt(size[1])), r.p("center", "") + r.p("zoom", ""), true), null);
		}
		if (p.startsWith("/download/client-") && st.versions.containsKey(p.substring(17).replace(".apk", "")))
			return new Res(200, "application/vnd.android.package-archive", utf8("client " + p.substring(17)), null);
		if (p.startsWith("/avatar/"))
			return new Res(200, "image/png", State.png(64, 64, p, false), null);
		if (p.startsWith("/m/"))
			return devices(r);
		if (p.equals("/ad/landing.html")) // the ad banner stand-in's landing page
			return html("<h1>" + esc(r.host) + "</h1>");
		if (p.equals("/weibo_callback"))
			return html("Signed in.");
		if (p.equals("/oauth2/authorize") || p.equals("/oauth2.0/authorize"))
			return authorize(r, p.equals("/oauth2/authorize") ? "sina" : "qq");
		if (p.startsWith("/2/"))
			return sina(r);
		if (p.equals("/oauth2.0/me") || p.equals("/user/get_user_info") || p.equals("/relation/get_idollist")
				|| p.equals("/share/add_share"))
			return qq(r);
		return new Res(404, HTML, utf8("<html><body>Not found: " + p + "</body></html>"), null);
	}

	/** U/: account actions, signed with rand/ap as HttpAsync.getSuffix makes them (contacts upload is not). */
	private Res account(Req r) {
		String action = r.p("action", "");
		if (action.equals("uploadContacts"))
			return contacts(r);
		String rand = r.p("rand", "");
		if (rand.length() < 9 || !State.md5("APP_SALT" + State.md5(rand.substring(2, 9)).substring(9, 20)).substring(6, 10)
				.equalsIgnoreCase(r.p("ap", "")))
			return ok("status", 3, "msg", "bad signature");
		String phone = State.digits(r.p("phone"));
		switch (action) {
		case "reg": {
			if (phone.length() < 5)
				return ok("status", 0);
			if (st.byPhone(phone) != null)
				return ok("status", 2);
			String code = State.code();
			st.regs.put(code, new String[] { phone, r.p("deviceid") });
			return ok("status", 1, "data", code);
		}
		case "active": {
			String[] reg = st.regs.get(r.p("code", ""));
			if (reg == null || r.p("pwd", "").isEmpty())
				return ok("status", 0);
			st.regs.remove(r.p("code"));
			if (st.byPhone(reg[0]) != null)
				return ok("status", 3);
			st.addUser(reg[0], r.p("pwd"), r.p("name")).imsi = reg[1];
			return ok("status", 1);
		}
		case "code": { // a code to bind a phone to the signed-in account
			User owner = st.byPhone(phone);
			if (phone.length() < 5)
				return ok("status", 0);
			if (owner != null && !owner.uid.equals(r.p("uid")))
				return ok("status", 2);
			String code = State.code();
			st.phoneCodes.put(code, phone);
			return ok("status", 1, "data", code);
		}
		case "verifyPhone": {
			User u = st.user(r.p("uid"));
			String bound = st.phoneCodes.get(r.p("code", ""));
			if (u == null)
				return ok("status", 3);
			if (bound == null)
				return ok("status", 0);
			User owner = st.byPhone(bound);
			if (owner != null && owner != u)
				return ok("status", 2);
			st.phoneCodes.remove(r.p("code"));
			u.phone = bound;
			return ok("status", 1);
		}
		case "pwd": {
			User u = st.user(r.p("userid"));
			if (u == null)
				return ok("status", 11);
			if (!Objects.equals(u.password, r.p("pwd")) || r.p("newpwd", "").isEmpty())
				return ok("status", 0);
			u.password = r.p("newpwd");
			return ok("status", 1);
		}
		case "getpassword": {
			User u = st.byPhone(phone);
			return ok("status", u == null ? 0 : 1); // the password goes to the phone by SMS, not in the reply
		}
		case "bind": { // Sina (from=1) or QQ (from=2) account: its app account and the password to log in with
			String id = r.p("uid", "");
			if (id.isEmpty())
				return ok("status", 0);
			String key = ("2".equals(r.p("from")) ? "qq:" : "sina:") + id;
			User u = st.bySocial(key);
			if (u == null) {
				u = new User();
				u.uid = State.uid(key);
				u.social = key;
				u.password = State.token();
				st.users.put(u.uid, u);
			}
			u.nick = r.p("name", u.nick);
			u.icon = r.p("icon", u.icon);
			return ok("status", 1, "data", u.password);
		}
		default:
			return ok("status", 0, "msg", "unknown action");
		}
	}

	/** c = Base64(E1 + Base64(ids) + E2), E1 and E2 being 12 and 20 random characters; type 1 phones, 2 Sina, 3 QQ. */
	private Res contacts(Req r) {
		User me = st.user(r.p("uid"));
		if (me == null)
			return ok("status", 0);
		String outer = new String(Base64.getMimeDecoder().decode(r.p("c", "")), StandardCharsets.UTF_8);
		if (outer.length() < 32)
			return ok("status", 0);
		String ids = new String(Base64.getMimeDecoder().decode(outer.substring(12, outer.length() - 20)), StandardCharsets.UTF_8);
		List<Object> data = new ArrayList<>();
		for (String id : ids.split(",")) {
			User f = r.p("type", "1").equals("1") ? st.byPhone(State.digits(id))
					: st.bySocial((r.p("type").equals("2") ? "sina:" : "qq:") + id.trim());
			if (f != null && f != me)
				data.add(State.map("nickname", f.nick, "icon", f.icon, "id", f.uid, "phone", f.phone == null ? "" : f.phone, "mood", f.mood));
		}
		return ok("status", 1, "data", data);
	}

	private Res position(Req r) {
		User me = st.user(r.p("uid"));
		if (me == null)
			return ok("status", 0);
		switch (r.p("action", "")) {
		case "upload":
			st.position(me, r.i("lng"), r.i("lat"), r.i("accuracy"), r.p("addr"));
			return ok("status", 1);
		case "offset": { // no datum shift here: the coordinates back, and the grid corners around them mapping to themselves
			int lng = r.i("lng"), lat = r.i("lat");
			double x = lng / 1e6, y = lat / 1e6;
			StringJoiner table = new StringJoiner(",");
			if (x >= 72 && x <= 137.9 && y >= 10 && y <= 54.9)
				for (int[] d : new int[][] { { 0, 0 }, { 1, 0 }, { 1, 1 }, { 0, 1 } }) {
					int i = (int) ((x - 72) * 10) + d[0], j = (int) ((y - 10) * 10) + d[1];
					table.add(String.format(Locale.ROOT, "%d-%.1f-%.1f", j * 660 + i, 72 + 0.1 * i, 10 + 0.1 * j));
				}
			return ok("status", 1, "data", State.map("lng", lng, "lat", lat, "table", table.toString()));
		}
		case "get": {
			List<Object> data = new ArrayList<>();
			for (String id : r.p("uids", "").split(",")) {
				User f = st.user(id.trim());
				int err = State.err(me, f);
				Map<String, Object> m = State.map("uid", id.trim(), "err", err);
				if (err == 0) {
					Pos p = f.pos();
					m.putAll(State.map("lng", p.lng, "lat", p.lat, "accuracy", p.acc, "address", p.addr, "time", p.time));
				}
				if (!id.isBlank())
					data.add(m);
			}
			return ok("status", 1, "data", data);
		}
		case "track": {
			List<Object> data = new ArrayList<>();
			int num = r.i("num") > 0 ? r.i("num") : 50;
			for (String id : r.p("who", "").split(",")) {
				User f = st.user(id.trim());
				int err = State.err(me, f) == 3 ? 0 : State.err(me, f);
				List<Object> track = new ArrayList<>();
				for (int i = err == 0 ? f.track.size() - 1 : -1; i >= 0 && track.size() < num; i--)
					track.add(State.map("longitude", f.track.get(i).lng, "latitude", f.track.get(i).lat, "time", f.track.get(i).time));
				data.add(State.map("uid", id.trim(), "err", err, "track", track));
			}
			return ok("status", 1, "data", data);
		}
		default:
			return ok("status", 0, "msg", "unknown action");
		}
	}

	/** R/: reminders of the uid the request carries (its owner); status 5 = the five-reminder limit. */
	private Res remind(Req r) {
		User me = st.user(r.p("uid"));
		if (me == null)
			return ok("status", 0);
		Remind rem = st.reminds.get(r.i("rid"));
		boolean mine = rem != null && rem.owner.equals(me.uid);
		switch (r.p("action", "")) {
		case "list": {
			Map<String, Object> data = new LinkedHashMap<>();
			for (Remind x : st.reminds.values())
				if (x.owner.equals(me.uid)) {
					Map<String, Object> m = State.map("title", x.title, "owner", x.owner, "data", State.json(x.setting()), "ctime", x.ctime);
					for (int i = 0; i < x.members.size(); i++)
						m.put(String.valueOf(i), State.map("uid", x.members.get(i)));
					data.put(String.valueOf(x.id), m);
				}
			return ok("status", 1, "data", data);
		}
		case "profile":
			if (rem == null || !mine && !rem.members.contains(me.uid))
				return ok("status", 0);
			return ok("status", 1, "data", State.map("id", rem.id, "title", rem.title, "owner", rem.owner, "setting", rem.setting(),
					"member", members(rem), "history", rem.history.subList(0, Math.min(30, rem.history.size()))));
		case "create": {
			long owned = st.reminds.values().stream().filter(x -> x.owner.equals(me.uid)).count();
			if (owned >= 5)
				return ok("status", 5);
			Remind x = new Remind();
			x.owner = me.uid;
			x.title = r.p("title", "");
			if (!area(x, r.p("area", "")))
				return ok("status", 0);
			x.id = st.nextRid++;
			buddies(x, r.p("buddy", ""));
			st.reminds.put(x.id, x);
			return ok("status", 1, "data", State.map("id", x.id, "info", members(x)));
		}
		case "edit":
			if (!mine || r.p("area") != null && !area(rem, r.p("area")))
				return ok("status", 0);
			rem.title = r.p("title", rem.title);
			if (r.p("buddy") != null)
				buddies(rem, r.p("buddy"));
			return ok("status", 1, "data", r.p("buddy") == null ? null : State.map("info", members(rem)));
		case "delete":
			if (!mine)
				return ok("status", 2);
			st.reminds.remove(rem.id);
			return ok("status", 1);
		default:
			return ok("status", 0, "msg", "unknown action");
		}
	}

	/** area = lon_lat_radius_trigger (micro-degrees, metres, 1 enter / 2 leave / 3 both). */
	private static boolean area(Remind x, String area) {
		String[] a = area.split("_");
		if (a.length != 4)
			return false;
		x.lng = Integer.parseInt(a[0].trim());
		x.lat = Integer.parseInt(a[1].trim());
		x.radius = Integer.parseInt(a[2].trim());
		x.trigger = Integer.parseInt(a[3].trim());
		return true;
	}

	private void buddies(Remind x, String buddy) {
		x.members.clear();
		for (String id : buddy.split(","))
			if (st.user(id.trim()) != null && !x.members.contains(id.trim()))
				x.members.add(id.trim());
		x.inside.retainAll(x.members);
	}

	private static List<Object> members(Remind x) {
		List<Object> l = new ArrayList<>();
		x.members.forEach(m -> l.add(State.map("uid", m)));
		return l;
	}

	/** Body: filename=<name>&phone=<uid>&stream=<image bytes>. */
	private Res upload(Req r) {
		int k = indexOf(r.body, "&stream=".getBytes(StandardCharsets.ISO_8859_1), 0);
		if (k < 0 || k + 8 == r.body.length)
			return ok("status", 0);
		byte[] img = Arrays.copyOfRange(r.body, k + 8, r.body.length);
		Map<String, String> head = new HashMap<>();
		form(new String(r.body, 0, k, StandardCharsets.UTF_8), head);
		String file = head.getOrDefault("filename", "");
		String ext = file.lastIndexOf('.') >= 0 && file.length() - file.lastIndexOf('.') <= 5 ? file.substring(file.lastIndexOf('.')) : ".jpg";
		// the client shows its upload from the copy it saved under its own name: the URL ends with that name
		String name = head.getOrDefault("phone", "") + "/" + (file.matches("[\\w.-]+") ? file
				: State.md5(Base64.getEncoder().encodeToString(img)).substring(0, 16) + ext);
		st.files.put(name, img);
		return ok("status", 1, "data", State.map("filename", "http://" + r.host + "/upload/" + name));
	}

	private static String download(Req r, String version) {
		return "http://" + r.host + "/download/client-" + version + ".apk";
	}

	/** Reverse geocoding when a location is given, else (cell/Wi-Fi lookup) the last position any client uploaded. */
	private Res locate(String body) {
		Map<String, Double> c = new HashMap<>();
		for (Matcher m = NUMBER.matcher(body); m.find();)
			c.put(m.group(1), Double.parseDouble(m.group(2)));
		if (c.size() == 2) {
			String a = addr(new double[] { c.get("latitude"), c.get("longitude") });
			return ok("location", State.map("latitude", c.get("latitude"), "longitude", c.get("longitude"), "accuracy", 0, "address",
					State.map("country", "", "region", "", "city", a, "street", "", "street_number", "")));
		}
		Pos p = st.lastPos;
		return p == null ? ok() : ok("location", State.map("latitude", p.lat / 1e6, "longitude", p.lng / 1e6, "accuracy", p.acc));
	}

	private static double[] coords(String latLng) {
		try {
			String[] a = latLng.split(",");
			return new double[] { Double.parseDouble(a[0].trim()), Double.parseDouble(a[1].trim()) };
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static String addr(double[] latLng) {
		return State.address((int) Math.round(latLng[0] * 1e6), (int) Math.round(latLng[1] * 1e6));
	}

	/** Device pages: every account, each with the add-friend link DeviceaWebActivity looks for (uid=…&iconUrl=…). */
	private Res devices(Req r) {
		if (r.path.endsWith("/add.php"))
			return html("Request sent to " + esc(r.p("uid", "")) + ".");
		StringBuilder b = new StringBuilder("<h3>").append(esc(r.path.substring(3))).append(' ').append(esc(r.p("vendor", "")))
				.append("</h3><ul>");
		for (User u : st.users.values())
			b.append("<li><a href=\"http://").append(r.host).append("/m/add.php?uid=").append(u.uid).append("&amp;iconUrl=")
					.append(URLEncoder.encode(u.icon, StandardCharsets.UTF_8)).append("\">").append(esc(u.nick)).append("</a></li>");
		return html(b.append("</ul>").toString());
	}

	/** OAuth2 implicit grant: redirects at once, as the account named by userId (default "guest"). */
	private Res authorize(Req r, String kind) {
		String redirect = r.p("redirect_uri");
		if (redirect == null)
			return new Res(400, JSON, utf8(State.json(State.map("error", "invalid_request", "error_code", 21323))), null);
		String name = r.p("userId", "guest");
		String id = kind.equals("sina") ? String.valueOf(1000000000L + Long.parseLong(State.md5(name).substring(0, 12), 16) % 9000000000L)
				: State.md5("qq:" + name).toUpperCase(Locale.ROOT);
		Social a = st.socials.computeIfAbsent(kind + ":" + id, k -> new Social());
		a.kind = kind;
		a.id = id;
		a.name = name;
		String token = State.token();
		st.tokens.put(token, a);
		return new Res(302, HTML, utf8("<html><body>Redirecting</body></html>"), redirect + "#access_token=" + token
				+ "&expires_in=86400" + (kind.equals("sina") ? "&remind_in=86400&uid=" + id : ""));
	}

	private Res sina(Req r) {
		String auth = r.headers.getOrDefault("authorization", "");
		Social me = st.tokens.get(r.p("access_token", auth.replaceFirst("^OAuth2 ", "")));
		if (me == null || !me.kind.equals("sina"))
			return sinaError(r, 21332, "invalid_access_token");
		switch (r.path) {
		case "/2/users/show.json": {
			Social u = st.socials.get("sina:" + r.p("uid", me.id));
			return u == null ? sinaError(r, 20003, "User does not exists!") : ok(sinaUser(u));
		}
		case "/2/friendships/friends/bilateral/ids.json": { // every other Sina account known here
			List<Object> ids = new ArrayList<>();
			for (Social s : st.socials.values())
				if (s.kind.equals("sina") && s != me)
					ids.add(Long.parseLong(s.id));
			return ok("ids", ids, "total_number", ids.size(), "next_cursor", 0, "previous_cursor", 0);
		}
		case "/2/friendships/show.json": {
			String src = r.p("source_id", r.p("uid", me.id)), tgt = r.p("target_id", "");
			// Any two distinct Sina accounts known here count as following each other both ways,
			// while Sina's API reports the actual relation between them.
			boolean both = !src.equals(tgt) && st.socials.containsKey("sina:" + src) && st.socials.containsKey("sina:" + tgt);
			return ok("source", State.map("idstr", src, "following", both, "followed_by", both), "target",
					State.map("idstr", tgt, "following", both, "followed_by", both));
		}
		case "/2/statuses/upload.json": {
			String text = r.p("status", "");
			if (text.isEmpty())
				return sinaError(r, 10016, "miss required parameter (status)");
			int id = st.posts.size() + 1;
			st.posts.add("sina:" + me.id + ": " + text + (r.p("lat") == null ? "" : " @" + r.p("lat") + "," + r.p("long", "")));
			Map<String, Object> post = State.map("created_at", new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US)
					.format(new Date()), "id", id, "idstr", String.valueOf(id), "text", text, "user", sinaUser(me));
			byte[] pic = r.parts.get("pic");
			if (pic != null) {
				String name = State.md5(me.id + id).substring(0, 16) + ".jpg";
				st.files.put(name, pic);
				post.put("original_pic", "http://" + r.host + "/upload/" + name);
			}
			if (r.p("lat") != null)
				post.put("geo", State.map("type", "Point", "coordinates", List.of(r.p("lat"), r.p("long", ""))));
			return ok(post);
		}
		default:
			return sinaError(r, 10020, "Request Api not found!");
		}
	}

	private static Res sinaError(Req r, int code, String error) {
		return new Res(400, JSON, utf8(State.json(State.map("error", error, "error_code", code, "request", r.path))), null);
	}

	private static Map<String, Object> sinaUser(Social u) {
		String icon = "http://api.app.example/avatar/sina-" + u.id + ".png";
		return State.map("id", Long.parseLong(u.id), "idstr", u.id, "screen_name", u.name, "name", u.name, "location", "",
				"description", "", "profile_image_url", icon, "avatar_large", icon);
	}

	private Res qq(Req r) {
		Social me = st.tokens.get(r.p("access_token", ""));
		boolean valid = me != null && me.kind.equals("qq"), missing = r.p("access_token", "").isEmpty();
		int error = missing ? 100007 : 100016;
		String why = missing ? "missing access token" : "access token check failed";
		if (r.path.equals("/oauth2.0/me"))
			return new Res(200, "application/javascript", utf8("callback( " + State.json(valid ? State.map("openid", me.id)
					: State.map("error", error, "error_description", why)) + " );\n"), null);
		if (!valid)
			return ok("ret", error, "msg", why);
		switch (r.path) {
		case "/user/get_user_info": {
			String icon = "http://api.app.example/avatar/qq-" + me.id + ".png";
			// Gender is always empty here, while QQ's get_user_info gives the user's gender.
			return ok("ret", 0, "msg", "", "nickname", me.name, "gender", "", "figureurl", icon, "figureurl_1", icon, "figureurl_2", icon,
					"figureurl_qq_1", icon, "figureurl_qq_2", icon);
		}
		case "/relation/get_idollist": { // every other QQ account known here, paged; hasnext 0 = more, 1 = last page
			List<Social> all = new ArrayList<>();
			for (Social s : st.socials.values())
				if (s.kind.equals("qq") && s != me)
					all.add(s);
			int start = Math.min(r.i("startindex"), all.size()), end = Math.min(all.size(), start + (r.i("reqnum") > 0 ? r.i("reqnum") : 30));
			List<Object> info = new ArrayList<>();
			for (Social s : all.subList(start, end))
				info.add(State.map("openid", s.id, "name", s.name, "nick", s.name));
			return ok("ret", 0, "msg", "", "data", State.map("hasnext", end < all.size() ? 0 : 1, "nextstartpos", end, "totalnum",
					all.size(), "timestamp", System.currentTimeMillis() / 1000, "info", info));
		}
		default: // /share/add_share
			st.posts.add("qq:" + me.id + ": " + r.p("title", "") + " " + r.p("comment", "") + " " + r.p("url", ""));
			return ok("ret", 0, "msg", "ok", "share_id", st.posts.size());
		}
	}

	private static Res ok(Object... kv) {
		return ok(State.map(kv));
	}

	private static Res ok(Map<String, Object> m) {
		return new Res(200, JSON, utf8(State.json(m)), null);
	}

	private static Res html(String body) {
		return new Res(200, HTML, utf8("<html><body>" + body + "</body></html>"), null);
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}
}
