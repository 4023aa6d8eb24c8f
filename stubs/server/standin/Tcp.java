// Stand-in for the app's TCP server (binary protocol, little-endian): login, friend list, add/delete friend,
// position sharing, chat and group relay with acks, held pushes and receipts, settings, suggestions,
// recommendations and position uploads.
package standin;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import standin.State.Group;
import standin.State.Pos;
import standin.State.User;

class Tcp {
	static class Push {
		final int cmd;
		final byte[] body;
		Runnable sent;

		Push(int cmd, byte[] body, Runnable sent) {
			this.cmd = cmd;
			this.body = body;
			this.sent = sent;
		}
	}

	/** Little-endian body builder. */
	static class Out {
		private final ByteArrayOutputStream b = new ByteArrayOutputStream();

		Out u8(int v) {
			b.write(v);
			return this;
		}

		Out u16(int v) {
			return u8(v).u8(v >> 8);
		}

		Out i32(int v) {
			return u16(v).u16(v >> 16);
		}

		Out raw(byte[] a) {
			b.writeBytes(a);
			return this;
		}

		/** Exactly n bytes, blank-padded (the client trims). */
		Out fixed(String s, int n) {
			byte[] a = Arrays.copyOf(utf8(s), n);
			for (int i = utf8(s).length; i < n; i++)
				a[i] = ' ';
			return raw(a);
		}

		/** u8 length (at most 127, the client reads some lengths signed), then the text. */
		Out str8(String s) {
			String t = s == null ? "" : s;
			while (utf8(t).length > 127)
				t = t.substring(0, t.length() - 1);
			return u8(utf8(t).length).raw(utf8(t));
		}

		Out str16(String s) {
			return u16(utf8(s).length).raw(utf8(s));
		}

		int size() {
			return b.size();
		}

		byte[] bytes() {
			return b.toByteArray();
		}
	}

	class Session extends Thread {
		final Socket sock;
		User user;
		int msgNo;
		final Map<Integer, Push> unconfirmed = new LinkedHashMap<>();

		Session(Socket sock) {
			this.sock = sock;
			setDaemon(true);
		}

		@Override
		public void run() {
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()))) {
				while (true) {
					int cmd = in.readUnsignedByte();
					if (cmd == 0x32) { // heartbeat 32 5B
						in.readUnsignedByte();
						synchronized (st) {
							if (user != null)
								user.heartbeats++;
						}
						continue;
					}
					int seq = in.readUnsignedByte();
					byte[] body = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
					in.readFully(body);
					synchronized (st) {
						try {
							handle(this, cmd, seq, ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN));
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (IOException e) {
				// connection closed
			} finally {
				sessions.remove(this);
				synchronized (st) {
					detach(this);
				}
			}
		}

		synchronized void send(int cmd, int seq, int hdr, byte[] body) {
			try {
				OutputStream out = sock.getOutputStream();
				out.write(new Out().u8(cmd).u8(seq).u16(hdr).u16(body.length).raw(body).bytes());
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void reply(int cmd, int seq, Out body) {
			send(cmd, seq, 0, body.bytes());
		}

		void close() {
			try {
				sock.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	final State st;
	final ServerSocket server;
	final Set<Session> sessions = ConcurrentHashMap.newKeySet();
	final Thread acceptor;

	Tcp(State st) throws IOException {
		this.st = st;
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = acceptor = new Thread(() -> {
			try {
				while (true) {
					Session s = new Session(server.accept());
					sessions.add(s);
					s.start();
				}
			} catch (IOException e) {
				// stopped
			}
		}, "standin-tcp");
		t.setDaemon(true);
		t.start();
	}

	void stop() throws IOException {
		server.close();
		for (Session s : sessions)
			s.close();
	}

	/** Sends to the user's connection; held pushes wait for a confirm (or the next login) and run sent once. */
	void push(User u, int cmd, byte[] body, boolean hold, Runnable sent) {
		Push p = new Push(cmd, body, sent);
		if (u.session != null)
			deliver(u.session, p, hold);
		else if (hold)
			u.pending.add(p);
	}

	private void deliver(Session s, Push p, boolean hold) {
		int hdr = 0;
		if (hold) {
			s.msgNo = s.msgNo % 1023 + 1;
			s.unconfirmed.put(s.msgNo, p);
			hdr = 0x8000 | s.msgNo;
		}
		s.send(p.cmd, 0, hdr, p.body);
		Runnable r = p.sent;
		p.sent = null;
		if (r != null)
			r.run();
	}

	/** Takes a connection off its user: unconfirmed pushes go back to the held queue, friends hear offline (34). */
	private void detach(Session s) {
		User u = s.user;
		s.user = null;
		if (u == null || u.session != s)
			return;
		u.session = null;
		List<Push> back = new ArrayList<>(s.unconfirmed.values());
		Collections.reverse(back);
		back.forEach(u.pending::addFirst);
		s.unconfirmed.clear();
		for (String f : u.friends)
			push(st.user(f), 34, uid16(u), false, null);
	}

	private void handle(Session s, int cmd, int seq, ByteBuffer b) {
		User me = s.user;
		if (cmd == 0x64) {
			s.unconfirmed.remove(b.getShort() & 0x3ff);
			return;
		}
		if (cmd == 0x01) {
			login(s, seq, b);
			return;
		}
		if (me == null)
			return;
		switch (cmd) {
		case 0x02: { // contacts upload: registered numbers become friends, others wait for their registration
			String add = str(b, b.getShort() & 0xffff);
			for (String p : add.split(",")) {
				User f = st.byPhone(State.digits(p));
				if (f != null)
					st.befriend(me, f);
				else if (!State.digits(p).isEmpty())
					me.contacts.add(State.digits(p));
			}
			for (String p : rest(b).split(","))
				me.contacts.remove(State.digits(p));
			s.reply(2, seq, new Out().u8(1));
			break;
		}
		case 0x03: {
			Out o = new Out().u8(1);
			for (String f : me.friends)
				record(o, me, st.user(f));
			s.reply(3, seq, o);
			break;
		}
		case 0x04: { // phone-state upload: answers the last known position
			Pos p = me.pos();
			s.reply(4, seq, p == null ? new Out().u8(0).i32(0).i32(0).u16(0)
					: new Out().u8(1).i32(p.lng).i32(p.lat).u16(p.acc).raw(utf8(p.addr)));
			break;
		}
		case 0x05: {
			Out o = new Out().u8(1);
			for (String id : uids(rest(b))) {
				User f = st.user(id);
				Pos p = f == null ? null : f.pos();
				int err = State.err(me, f);
				o.fixed(id, 16).u8(err);
				if (err == 0)
					o.i32(p.lng).i32(p.lat).u16(p.acc).str8(p.addr).i32((int) p.time);
			}
			s.reply(5, seq, o);
			break;
		}
		case 0x06: case 0x07: case 0x08: case 0x09: case 0x0a: { // ask, agree, refuse, open, stop
			String id = str(b, 16);
			User f = st.user(id);
			boolean ok = f != null && me.friends.contains(f.uid);
			if (ok) {
				if (cmd == 0x07 || cmd == 0x09)
					me.sharesWith.add(f.uid);
				else if (cmd == 0x0a)
					me.sharesWith.remove(f.uid);
				push(f, cmd + 29, uid16(me), true, null);
			}
			s.reply(cmd, seq, new Out().u8(ok ? 1 : 0).fixed(id, 16));
			break;
		}
		case 0x0b: { // settings: 0xFF marks an absent nick or mood
			int n = b.get() & 0xff;
			String nick = n == 0xff ? null : str(b, n);
			n = b.get() & 0xff;
			String mood = n == 0xff ? null : str(b, n);
			String icon = rest(b);
			me.nick = nick == null ? me.nick : nick;
			me.mood = mood == null ? me.mood : mood;
			me.icon = icon.isEmpty() ? me.icon : icon;
			s.reply(11, seq, new Out().u8(1));
			for (String f : me.friends)
				push(st.user(f), 32, new Out().fixed(me.uid, 16).str8(me.nick).str8(me.mood).raw(utf8(me.icon)).bytes(), true, null);
			break;
		}
		case 0x0c: { // chat message: ack 12, push 30 to the receiver, delivery 41 back once pushed
			int rowid = b.getInt();
			User to = st.user(str(b, 16));
			String text = str(b, b.getShort() & 0xffff);
			byte[] tail = tail(b);
			if (to == null) {
				s.reply(12, seq, new Out().u8(0));
				break;
			}
			int uuid = st.nextUuid++;
			s.reply(12, seq, new Out().u8(1).i32(rowid).i32(uuid));
			push(to, 30, new Out().i32(uuid).i32(now()).fixed(me.uid, 16).str16(text).raw(tail).bytes(), true, () -> {
				to.unread.computeIfAbsent(me.uid, k -> new ArrayList<>()).add(uuid);
				push(me, 41, new Out().i32(uuid).bytes(), true, null);
			});
			break;
		}
		case 0x0d:
			s.send(13, seq, 0, utf8(recommend(me)));
			break;
		case 0x0e: { // read receipt: 42 to the sender with the messages now read
			String id = str(b, 16);
			User f = st.user(id);
			List<Integer> read = me.unread.remove(id);
			if (f != null && read != null) {
				Out o = new Out();
				read.forEach(o::i32);
				push(f, 42, o.bytes(), true, null);
			}
			break;
		}
		case 0x0f: {
			User f = st.user(str(b, 16));
			if (f != null)
				push(f, 31, uid16(me), false, null);
			break;
		}
		case 0x10: { // delete friend
			String id = str(b, 16);
			User f = st.user(id);
			boolean ok = f != null && me.friends.remove(f.uid);
			if (ok) {
				f.friends.remove(me.uid);
				me.sharesWith.remove(f.uid);
				f.sharesWith.remove(me.uid);
			}
			s.reply(16, seq, new Out().u8(ok ? 1 : 2).fixed(id, 16));
			break;
		}
		case 0x11: { // remove friendship: no sharing either way
			String id = str(b, 16);
			User f = st.user(id);
			if (f != null) {
				f.sharesWith.remove(me.uid);
				if (me.sharesWith.remove(f.uid))
					push(f, 39, uid16(me), true, null);
			}
			s.reply(17, seq, new Out().fixed(id, 16));
			break;
		}
		case 0x12: { // Weibo friend ids: 2 = Sina, 3 = QQ
			String kind = b.get() == 2 ? "sina:" : "qq:";
			for (String id : rest(b).split(",")) {
				User f = st.bySocial(kind + id.trim());
				if (f != null)
					st.befriend(me, f);
			}
			s.reply(18, seq, new Out().u8(1));
			break;
		}
		case 0x13: { // add friend: mode 11 by phone, 21 by uid
			int mode = b.get();
			String id = str(b, b.get() & 0xff);
			int base = mode == 11 ? 10 : 20;
			User f = mode == 11 ? st.byPhone(State.digits(id)) : st.user(id);
			if (f == null || f == me) {
				if (f == null && mode == 11)
					me.contacts.add(State.digits(id));
				s.reply(19, seq, new Out().u8(base + 2));
				break;
			}
			int status = me.friends.contains(f.uid) ? 23 : base + 1;
			st.befriend(me, f);
			s.reply(19, seq, new Out().u8(status).fixed(f.uid, 16).u8(State.bits(me, f)).str8(f.icon).str8(f.mood).str8(f.nick)
					.str8(f.phone));
			break;
		}
		case 0x15: {
			String text = b.remaining() < 2 ? "" : str(b, b.getShort() & 0xffff);
			if (!text.isEmpty())
				st.suggestions.add(me.uid + ": " + text);
			s.reply(21, seq, new Out().u8(text.isEmpty() ? 0 : 1));
			break;
		}
		case 0x16: {
			b.get();
			User f = st.user(str(b, 16));
			s.reply(22, seq, f == null ? new Out().u8(0)
					: new Out().u8(1).fixed(f.uid, 16).u8(State.bits(me, f)).str8(f.icon).str8(f.mood).str8(f.nick));
			break;
		}
		case 0x1c: { // group message: ack 28, push 72 to the other members
			int rowid = b.getInt(), gid = b.getInt();
			String text = str(b, b.getShort() & 0xffff);
			byte[] tail = tail(b);
			Group g = st.groups.get(gid);
			if (g == null || !g.members.contains(me.uid)) {
				s.reply(28, seq, new Out().u8(0));
				break;
			}
			int uuid = st.nextUuid++;
			s.reply(28, seq, new Out().u8(1).i32(gid).i32(rowid).i32(uuid));
			for (String m : g.members)
				if (!m.equals(me.uid))
					push(st.user(m), 72, new Out().i32(uuid).i32(now()).fixed(me.uid, 16).i32(gid).str16(text).raw(tail).bytes(),
							true, null);
			break;
		}
		case 0x2b: { // invite: reply 43; notice 2 to the invited, 3 to the members already there
			int gid = b.getInt();
			b.get();
			String list = str(b, b.getShort() & 0xffff);
			Group g = st.groups.get(gid);
			if (g == null || !g.members.contains(me.uid)) {
				s.reply(43, seq, new Out().u8(0));
				break;
			}
			List<String> old = new ArrayList<>(g.members), added = new ArrayList<>();
			StringJoiner res = new StringJoiner(",");
			for (String id : list.split(",")) {
				id = id.trim();
				if (id.isEmpty())
					continue;
				int r = st.user(id) == null ? 3 : g.members.contains(id) ? 4 : 1;
				if (r == 1) {
					g.members.add(id);
					added.add(id);
				}
				res.add(id).add(String.valueOf(r));
			}
			s.reply(43, seq, new Out().u8(1).i32(gid).str16(res.toString()));
			for (String a : added)
				push(st.user(a), 54, notice(2, g, me.uid, st.user(a), others(g, a)), true, null);
			for (String m : old)
				if (!m.equals(me.uid) && !added.isEmpty())
					push(st.user(m), 54, notice(3, g, me.uid, st.user(m), added), true, null);
			break;
		}
		case 0x30: { // create group: reply 48 echoes the sequence; notice 1 to the other members
			b.get();
			String list = str(b, b.getShort() & 0xffff);
			Group g = new Group();
			g.id = st.nextGid++;
			g.creator = me.uid;
			g.members.add(me.uid);
			StringJoiner res = new StringJoiner(",").add(me.uid).add("1");
			for (String id : list.split(",")) {
				id = id.trim();
				if (id.isEmpty() || g.members.contains(id))
					continue;
				boolean ok = st.user(id) != null;
				if (ok)
					g.members.add(id);
				res.add(id).add(ok ? "1" : "3");
			}
			st.groups.put(g.id, g);
			s.reply(48, seq, new Out().u8(1).i32(g.id).str16(res.toString()));
			for (String m : g.members)
				if (!m.equals(me.uid))
					push(st.user(m), 54, notice(1, g, null, st.user(m), others(g, m)), true, null);
			break;
		}
		case 0x47: { // exit group: notice 4 to the rest
			int gid = b.getInt();
			Group g = st.groups.get(gid);
			boolean in = g != null && g.members.remove(me.uid);
			s.reply(71, seq, new Out().u8(in ? 1 : 2).i32(gid));
			if (in)
				for (String m : g.members)
					push(st.user(m), 54, new Out().u8(4).i32(gid).fixed(me.uid, 16).bytes(), true, null);
			if (in && g.members.isEmpty())
				st.groups.remove(gid);
			break;
		}
		case 0x49: { // group info; a non-member gets a record total that does not match (read as "not in group")
			int gid = b.getInt();
			Group g = st.groups.get(gid);
			if (g == null || !g.members.contains(me.uid)) {
				s.reply(73, seq, new Out().u8(1).i32(gid).fixed("", 16).i32(0).u8(1).u16(0xffff));
				break;
			}
			Out r = new Out();
			List<String> recs = others(g, me.uid);
			for (String m : recs)
				record(r, me, st.user(m));
			s.reply(73, seq, new Out().u8(1).i32(gid).fixed(g.creator, 16).i32(g.ctime).u8(recs.size() + 1).u16(r.size()).raw(r.bytes()));
			break;
		}
		case 0x77: { // GPS upload; request type 1 asks for the address back
			int type = b.get();
			int lng = b.getInt(), lat = b.getInt(), acc = b.getShort();
			st.position(me, lng, lat, acc, null);
			Out o = new Out().u8(type);
			s.reply(119, seq, type == 1 ? o.str8(me.pos().addr) : o);
			break;
		}
		default: // 0x34 finish-init and anything else: no answer
			break;
		}
	}

	private void login(Session s, int seq, ByteBuffer b) {
		String imsi = str(b, 16).replace("\0", "").trim();
		b.getShort();
		int type = b.get();
		String account = "", password = "";
		if (type == 3)
			b.getInt();
		else {
			account = str(b, b.getShort() & 0xffff);
			password = str(b, b.getShort() & 0xffff);
		}
		String platform = rest(b);
		User u = null;
		if (type == 3) {
			for (User x : st.users.values())
				if (imsi.equals(x.imsi))
					u = x;
		} else if (type == 2 || type == 4)
			u = st.bySocial((type == 2 ? "sina:" : "qq:") + account);
		else
			u = st.user(account) != null ? st.user(account) : st.byPhone(State.digits(account));
		int status = u == null ? 11 : type == 3 || Objects.equals(u.password, password) ? 1 : 3;
		for (String[] r : st.regs.values())
			if (u == null && r[0].equals(State.digits(account)))
				status = 2; // registered, not activated
		if (status != 1) {
			s.reply(1, seq, status == 11 ? new Out().u8(11).u8(0).u8(0) : new Out().u8(status));
			return;
		}
		if (!platform.isEmpty())
			st.versions.put(platform.split(";")[0], platform);
		if (u.session != null && u.session != s) { // logged in elsewhere
			Session old = u.session;
			old.send(46, 0, 0, new byte[0]);
			detach(old);
		}
		detach(s);
		s.user = u;
		u.session = s;
		u.logins++;
		s.reply(1, seq, new Out().u8(1).i32(u.phone != null ? 1 : 0).fixed(u.phone == null ? "" : u.phone, 12).fixed(u.uid, 16)
				.str8(u.nick).str8(u.icon).str8(u.mood).str8(u.auth));
		for (String f : u.friends)
			push(st.user(f), 33, uid16(u), false, null);
		for (Push p; (p = u.pending.poll()) != null;)
			deliver(s, p, true);
	}

	/** Friend-list style record: uid, flags (share bits 5-7, online bit 2), nick, icon, mood. */
	private void record(Out o, User viewer, User u) {
		int share = viewer.friends.contains(u.uid) ? State.bits(viewer, u) : 0;
		o.fixed(u.uid, 16).u8(share << 5 | (u.session != null ? 4 : 0)).str8(u.nick).str8(u.icon).str8(u.mood);
	}

	private byte[] notice(int type, Group g, String invitor, User to, Collection<String> recs) {
		Out o = new Out().u8(type).i32(g.id);
		if (type == 2 || type == 3)
			o.fixed(invitor, 16);
		if (type != 3)
			o.fixed(g.creator, 16);
		Out r = new Out();
		for (String m : recs)
			record(r, to, st.user(m));
		return o.u8(type == 3 ? recs.size() : recs.size() + 1).u16(r.size()).raw(r.bytes()).bytes();
	}

	private static List<String> others(Group g, String uid) {
		List<String> l = new ArrayList<>(g.members);
		l.remove(uid);
		return l;
	}

	/** Friends of friends, with the friends in common as the recommendation text. */
	private String recommend(User me) {
		Map<String, List<String>> common = new LinkedHashMap<>();
		for (String f : me.friends)
			for (String ff : st.user(f).friends)
				if (!ff.equals(me.uid) && !me.friends.contains(ff))
					common.computeIfAbsent(ff, k -> new ArrayList<>()).add(st.user(f).nick);
		StringBuilder x = new StringBuilder("<list>");
		common.forEach((id, names) -> {
			User r = st.user(id);
			x.append("<memb type=\"1\"><friend str=\"").append(esc("\u5171\u540c\u597d\u53cb: " + String.join(",", names)))
					.append("\"/><mood value=\"").append(esc(r.mood)).append("\"/><nickname value=\"").append(esc(r.nick))
					.append("\"/><icon url=\"").append(esc(r.icon)).append("\"/><uid value=\"").append(r.uid).append("\"/>");
			if (r.pos() != null) // degrees
				x.append("<position lat=\"").append(r.pos().lat / 1e6).append("\" lng=\"").append(r.pos().lng / 1e6).append("\"/>");
			x.append("</memb>");
		});
		return x.append("</list>").toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** 16-char uids from a comma list or from back-to-back uids. */
	static List<String> uids(String text) {
		List<String> l = new ArrayList<>();
		for (String part : text.split(","))
			for (int i = 0; i + 16 <= part.trim().length(); i += 16)
				l.add(part.trim().substring(i, i + 16));
		return l;
	}

	/** The position block and image name after a message text; the "position:" prefix of a position type is dropped. */
	private static byte[] tail(ByteBuffer b) {
		byte[] r = new byte[b.remaining()];
		b.get(r);
		if (r.length > 9 && r[0] == 1) {
			String t = new String(r, 9, r.length - 9, StandardCharsets.UTF_8);
			if (t.startsWith("position:"))
				return new Out().raw(Arrays.copyOf(r, 9)).raw(utf8(t.substring(9))).bytes();
		}
		return r;
	}

	private static byte[] uid16(User u) {
		return new Out().fixed(u.uid, 16).bytes();
	}

	private static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	private static String str(ByteBuffer b, int n) {
		byte[] a = new byte[Math.min(n, b.remaining())];
		b.get(a);
		return new String(a, StandardCharsets.UTF_8);
	}

	private static String rest(ByteBuffer b) {
		return str(b, b.remaining());
	}

	static byte[] utf8(String s) {
		return (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
	}
}
