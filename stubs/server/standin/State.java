// Stand-in for the app's own server and the Sina Weibo / QQ APIs it calls: the in-memory data the TCP and HTTP
// halves share (accounts, friendships and share bits, positions, reminders, groups, uploads).
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import javax.imageio.ImageIO;

class State {
	static class Pos {
		final int lng, lat, acc;
		final long time;
		final String addr;

		Pos(int lng, int lat, int acc, String addr) {
			this.lng = lng;
			this.lat = lat;
			this.acc = acc;
			this.addr = addr == null || addr.isEmpty() ? address(lat, lng) : addr;
			time = System.currentTimeMillis() / 1000;
		}
	}

	static class User {
		String uid, phone, password, nick = "", mood = "", icon = "", imsi, social, auth = token();
		final Set<String> friends = new LinkedHashSet<>(), sharesWith = new HashSet<>(), contacts = new HashSet<>();
		final Deque<Tcp.Push> pending = new ArrayDeque<>();
		final Map<String, List<Integer>> unread = new HashMap<>();
		final List<Pos> track = new ArrayList<>();
		Tcp.Session session;
		int logins, heartbeats;

		Pos pos() {
			return track.isEmpty() ? null : track.get(track.size() - 1);
		}
	}

	static class Remind {
		int id, lng, lat, radius, trigger;
		String owner, title;
		final long ctime = System.currentTimeMillis() / 1000;
		final List<String> members = new ArrayList<>();
		final List<Map<String, Object>> history = new ArrayList<>();
		final Set<String> inside = new HashSet<>();

		Map<String, Object> setting() {
			return map("trigger", trigger, "radius", radius, "lat", lat, "lng", lng);
		}
	}

	static class Group {
		int id;
		String creator;
		final int ctime = (int) (System.currentTimeMillis() / 1000);
		final Set<String> members = new LinkedHashSet<>();
	}

	/** A Sina Weibo or QQ account, known once it has signed in through the authorize page. */
	static class Social {
		String kind, id, name;
	}

	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, String[]> regs = new HashMap<>(); // code -> phone, device id
	final Map<String, String> phoneCodes = new HashMap<>(); // code -> phone to bind
	final Map<Integer, Remind> reminds = new LinkedHashMap<>();
	final Map<Integer, Group> groups = new HashMap<>();
	final Map<String, Social> socials = new LinkedHashMap<>(), tokens = new HashMap<>();
	final Map<String, byte[]> files = new HashMap<>();
	final Map<String, String> versions = new TreeMap<>(State::compareVersions); // version -> platform
	final List<String> suggestions = new ArrayList<>(), posts = new ArrayList<>();
	int nextUuid = 1000, nextRid = 1, nextGid = 1000;
	Pos lastPos;
	Tcp tcp;

	User user(String uid) {
		return uid == null ? null : users.get(uid);
	}

	User byPhone(String phone) {
		for (User u : users.values())
			if (phone.equals(u.phone))
				return u;
		return null;
	}

	User bySocial(String key) {
		for (User u : users.values())
			if (key.equals(u.social))
				return u;
		return null;
	}

	/** A phone-registered account; pending contacts holding the number become its friends. */
	User addUser(String phone, String password, String nick) {
		User u = new User();
		u.uid = uid(phone);
		u.phone = phone;
		u.password = password;
		u.nick = nick == null ? "" : nick;
		users.put(u.uid, u);
		for (User other : users.values())
			if (other.contacts.remove(phone)) {
				befriend(other, u);
				tcp.push(other, 47, new Tcp.Out().fixed(u.uid, 16).bytes(), true, null);
			}
		return u;
	}

	void befriend(User a, User b) {
		if (a != b) {
			a.friends.add(b.uid);
			b.friends.add(a.uid);
		}
	}

	/** Share bits as a sees them: bit0 = a shares with b, bit1 = b shares with a. */
	static int bits(User a, User b) {
		return (a.sharesWith.contains(b.uid) ? 1 : 0) | (b.sharesWith.contains(a.uid) ? 2 : 0);
	}

	/** Stores a position and pushes remind alerts (cmd 20) to owners of reminders whose area it enters or leaves. */
	void position(User u, int lng, int lat, int acc, String addr) {
		Pos p = new Pos(lng, lat, acc, addr);
		u.track.add(p);
		if (u.track.size() > 500)
			u.track.remove(0);
		lastPos = p;
		for (Remind r : reminds.values()) {
			if (!r.members.contains(u.uid))
				continue;
			boolean in = distance(lat, lng, r.lat, r.lng) <= r.radius;
			if (in == r.inside.contains(u.uid))
				continue;
			if (in)
				r.inside.add(u.uid);
			else
				r.inside.remove(u.uid);
			int trigger = in ? 1 : 2;
			if ((r.trigger & trigger) == 0)
				continue;
			Map<String, Object> h = map("uid", u.uid, "lng", lng, "lat", lat, "accuracy", acc, "trigger", trigger, "time", p.time);
			r.history.add(0, h);
			String text = json(map("lng", lng, "lat", lat, "accuracy", acc, "rid", r.id, "trigger", trigger));
			tcp.push(user(r.owner), 20, new Tcp.Out().u8(1).i32(nextUuid++).fixed(u.uid, 16).i32((int) p.time).str16(text)
					.u16(0).bytes(), true, null);
		}
	}

	/** Position access: 0 = ok, 1 = no such user, 2 = not shared with the asker, 3 = no position yet. */
	static int err(User me, User f) {
		return f == null ? 1 : f != me && !f.sharesWith.contains(me.uid) ? 2 : f.pos() == null ? 3 : 0;
	}

	static double distance(int lat1, int lng1, int lat2, int lng2) {
		double a1 = Math.toRadians(lat1 / 1e6), a2 = Math.toRadians(lat2 / 1e6), dl = Math.toRadians((lng2 - lng1) / 1e6);
		double h = Math.pow(Math.sin((a2 - a1) / 2), 2) + Math.cos(a1) * Math.cos(a2) * Math.pow(Math.sin(dl / 2), 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	/** The address text the stand-in gives a coordinate (micro-degrees). */
	static String address(int latE6, int lngE6) {
		return String.format(Locale.ROOT, "%s%.5f %s%.5f", latE6 < 0 ? "S" : "N", Math.abs(latE6 / 1e6), lngE6 < 0 ? "W" : "E",
				Math.abs(lngE6 / 1e6));
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Long.compare(num(i < x.length ? x[i] : "0"), num(i < y.length ? y[i] : "0"));
			if (c != 0)
				return c;
		}
		return 0;
	}

	static long num(String s) {
		String d = s.replaceAll("\\D", "");
		return d.isEmpty() ? 0 : Long.parseLong(d.length() > 18 ? d.substring(0, 18) : d);
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String uid(String key) {
		return md5(key).substring(8, 24);
	}

	private static final SecureRandom RANDOM = new SecureRandom();

	static String token() {
		return Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36);
	}

	static String code() {
		return String.format("%06d", RANDOM.nextInt(1000000));
	}

	/** Digits only; a leading 86 country code is dropped from longer numbers. */
	static String digits(String s) {
		String d = s == null ? "" : s.replaceAll("\\D", "");
		return d.length() > 11 && d.startsWith("86") ? d.substring(2) : d;
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static String json(Object o) {
		if (o == null)
			return "null";
		if (o instanceof Number || o instanceof Boolean)
			return o.toString();
		if (o instanceof Map) {
			StringJoiner j = new StringJoiner(",", "{", "}");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				j.add(json(String.valueOf(e.getKey())) + ":" + json(e.getValue()));
			return j.toString();
		}
		if (o instanceof Collection) {
			StringJoiner j = new StringJoiner(",", "[", "]");
			for (Object e : (Collection<?>) o)
				j.add(json(e));
			return j.toString();
		}
		StringBuilder sb = new StringBuilder("\"");
		for (char c : o.toString().toCharArray())
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		return sb.append('"').toString();
	}

	/** A small PNG drawn from a seed (colour) and, for maps, a pin at the centre. */
	static byte[] png(int w, int h, String seed, boolean pin) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		int hash = seed.hashCode();
		g.setColor(new Color(0x808080 | (hash & 0x7f7f7f)));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		for (int i = Math.floorMod(hash, 20); i < Math.max(w, h); i += 20) {
			g.drawLine(i, 0, i, h);
			g.drawLine(0, i, w, i);
		}
		if (pin) {
			g.setColor(Color.RED);
			g.fillOval(w / 2 - 5, h / 2 - 10, 10, 10);
			g.drawLine(w / 2, h / 2, w / 2, h / 2 - 5);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
