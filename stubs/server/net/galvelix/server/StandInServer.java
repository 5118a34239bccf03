// The stand-in back-end server (stubs/server), which replaces the real back end in tests and by hand.
package net.galvelix.server;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

import com.entboost.utils.MD5;

import net.galvelix.eb.constants.EB_CALL_SIGN;
import net.galvelix.server.Model.App;
import net.galvelix.server.Model.Call;
import net.galvelix.server.Model.Chat;
import net.galvelix.server.Model.Group;
import net.galvelix.server.Model.Msg;
import net.galvelix.server.Model.Rec;
import net.galvelix.server.Model.Resource;
import net.galvelix.server.Model.User;
import net.galvelix.server.Transport.Session;
import net.galvelix.server.Wire.Packet;
import net.galvelix.service.constants.EB_ACCOUNT_TYPE;
import net.galvelix.service.constants.EB_MSG_TYPE;
import net.galvelix.service.constants.EB_RESOURCE_TYPE;
import net.galvelix.service.constants.EB_STATE_CODE;

/**
 * Stand-in back end: the logon centre ("POPLogonCenter"), user manager ("POPUserManager") and
 * chat manager ("POPChatManager") on one UDP port on loopback. The role of a session is the App
 * of its OPEN. State lives in memory and every reply is computed from it and the request.
 *
 * <p>Command line: {@code port appId:appKey[:accountPrefix] ...}, and any {@code fn:name[:node,node...]}
 * ({@link #addFunction}), {@code head:file} or {@code emotion:file} ({@link #addResource}). In tests:
 * {@code new StandInServer().addApp(id, key).start(0)}, {@link #getAddress()}, {@link #stop()}.
 * All state is touched on one work thread.
 */
public final class StandInServer {
	static final String LC = "POPLogonCenter", UM = "POPUserManager", CM = "POPChatManager";

	static final int OK = code(EB_STATE_CODE.EB_STATE_OK), ERROR = code(EB_STATE_CODE.EB_STATE_ERROR),
			NOT_AUTH = code(EB_STATE_CODE.EB_STATE_NOT_AUTH_ERROR), ACC_PWD = code(EB_STATE_CODE.EB_STATE_ACC_PWD_ERROR),
			NEED_RESEND = code(EB_STATE_CODE.EB_STATE_NEED_RESEND), PARAM = code(EB_STATE_CODE.EB_STATE_PARAMETER_ERROR),
			NO_ACCOUNT = code(EB_STATE_CODE.EB_STATE_ACCOUNT_NOT_EXIST), ACCOUNT_EXISTS = code(EB_STATE_CODE.EB_STATE_ACCOUNT_ALREADY_EXIST),
			ENT_EXISTS = code(EB_STATE_CODE.EB_STATE_ENTERPRISE_ALREADY_EXIST), NO_ENT = code(EB_STATE_CODE.EB_STATE_ENTERPRISE_NOT_EXIST),
			NO_DEP = code(EB_STATE_CODE.EB_STATE_DEP_NOT_EXIST), SUB_DEP = code(EB_STATE_CODE.EB_STATE_EXIST_SUB_DEPARTMENT),
			NO_MEMBER = code(EB_STATE_CODE.EB_STATE_DEP_ACC_ERROR), ONLINE_KEY = code(EB_STATE_CODE.EB_STATE_ONLINE_KEY_ERROR),
			UM_KEY = code(EB_STATE_CODE.EB_STATE_UM_KEY_ERROR), CM_KEY = code(EB_STATE_CODE.EB_STATE_CM_KEY_ERROR),
			APP_KEY = code(EB_STATE_CODE.EB_STATE_APPID_KEY_ERROR), APP_TIMEOUT = code(EB_STATE_CODE.EB_STATE_APP_ONLINE_KEY_TIMEOUT),
			NO_CALL = code(EB_STATE_CODE.EB_STATE_CALL_NOT_EXIST), NO_CHAT = code(EB_STATE_CODE.EB_STATE_CHAT_NOT_EXIST),
			NO_MSG = code(EB_STATE_CODE.EB_STATE_MSG_NOT_EXIST), NO_RES = code(EB_STATE_CODE.EB_STATE_RES_NOT_EXIST),
			NOT_CHAT_MEMBER = code(EB_STATE_CODE.EB_STATE_NOT_MEMBER_ERROR), USER_OFFLINE = code(EB_STATE_CODE.EB_STATE_USER_OFFLINE);

	private static int code(EB_STATE_CODE c) {
		return c.getValue();
	}

	/** A request and helpers to read its Pv values. */
	static final class Req {
		final Session s;
		final Packet p;

		Req(Session s, Packet p) {
			this.s = s;
			this.p = p;
		}

		Long l(String n) {
			Object v = p.pvs.get(n);
			if (v instanceof Number)
				return ((Number) v).longValue();
			try {
				return v instanceof String && !((String) v).isEmpty() ? Long.valueOf(((String) v).trim()) : null;
			} catch (NumberFormatException e) {
				return null;
			}
		}

		/** The id, or null when absent or 0. */
		Long id(String n) {
			Long v = l(n);
			return v == null || v == 0 ? null : v;
		}

		int i(String n, int dflt) {
			Long v = l(n);
			return v == null ? dflt : v.intValue();
		}

		/** The text, or null when absent or empty. */
		String str(String n) {
			Object v = p.pvs.get(n);
			return v == null || "".equals(v) ? null : v instanceof byte[] ? new String((byte[]) v) : String.valueOf(v);
		}
	}

	final Map<Long, App> apps = new LinkedHashMap<>();
	final Map<Long, User> users = new LinkedHashMap<>();
	final Map<Long, Rec> ents = new LinkedHashMap<>();
	final Map<Long, Group> groups = new LinkedHashMap<>();
	final Map<Long, Call> calls = new HashMap<>();
	final Map<Long, Chat> chats = new HashMap<>();
	final Map<Long, Msg> msgs = new HashMap<>();
	final Map<Long, Resource> resources = new LinkedHashMap<>();
	/** subscribed functions: FuncInfo fields, and the navigation items under each */
	final List<Rec> funcs = new ArrayList<>();
	final Map<Long, List<Rec>> funcNavs = new HashMap<>();
	final long deployId = System.currentTimeMillis() / 1000;
	long callTimeoutMs = 30000;
	/** raised on every change of an enterprise, group or member */
	long groupVer = 1;
	private long ids = 10000, pushIds;

	private final Map<String, Consumer<Req>> handlers = new HashMap<>();
	private final Map<String, String> roleOf = new HashMap<>();
	private ScheduledExecutorService work;
	private Transport transport;

	final UserRole userRole;
	final ChatRole chatRole;

	public StandInServer() {
		new LogonRole(this);
		userRole = new UserRole(this);
		new CallRole(this);
		chatRole = new ChatRole(this);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: StandInServer port appId:appKey[:accountPrefix] ... [fn:name[:node,node...]] ... [head:file|emotion:file] ...");
			System.exit(2);
		}
		StandInServer s = new StandInServer();
		for (int i = 1; i < args.length; i++) {
			String[] a = args[i].split(":", 3);
			if (a[0].equals("fn")) // a subscribed function and its navigation nodes, by name
				System.out.println("function " + a[1] + " sub_id " + s.addFunction(Map.of("func_name", a[1]),
						a.length > 2 ? Stream.of(a[2].split(",")).map(n -> Map.of("func_name", n)).toList() : List.of()));
			else if (a[0].equals("head") || a[0].equals("emotion")) { // a picture file
				Path f = Path.of(args[i].substring(a[0].length() + 1));
				System.out.println(a[0] + " " + f + " res_id " + s.addResource(a[0].equals("head") ? EB_RESOURCE_TYPE.EB_RESOURCE_HEAD
						: EB_RESOURCE_TYPE.EB_RESOURCE_EMOTION, f.getFileName().toString(), Files.readAllBytes(f)));
			} else
				s.addApp(Long.parseLong(a[0]), a[1], a.length > 2 ? a[2] : null);
		}
		s.start(Integer.parseInt(args[0]));
		System.out.println("stand-in server on " + s.getAddress() + " apps " + s.apps.keySet());
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- lifecycle and test hooks

	public StandInServer addApp(long id, String key) {
		return addApp(id, key, null);
	}

	public StandInServer addApp(long id, String key, String accountPrefix) {
		return call(() -> {
			apps.put(id, new App(id, key, accountPrefix));
			return this;
		});
	}

	/** Starts on the port (0: any free port). */
	public synchronized StandInServer start(int port) throws Exception {
		work = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "stand-in-work");
			t.setDaemon(true);
			return t;
		});
		transport = new Transport(port, work, c -> handle(new Req(c.s, c.p)));
		return this;
	}

	public synchronized void stop() {
		if (transport != null)
			transport.close();
		if (work != null)
			work.shutdownNow();
	}

	public int getPort() {
		return transport.port();
	}

	/** "127.0.0.1:port": the address of all three roles. */
	public String getAddress() {
		return "127.0.0.1:" + getPort();
	}

	/** Forgets every session: the next ACTIVE or CALL of a client gets -103. */
	public void forgetSessions() {
		call(() -> {
			transport.forgetSessions();
			return null;
		});
	}

	/** How long an unanswered call rings before the caller gets ack type 4 (time-out). */
	public void setCallTimeout(long millis) {
		call(() -> callTimeoutMs = millis);
	}

	/** Sends a broadcast to every registered user (now if online, else at its next load). */
	public void broadcast(String name, String content) {
		call(() -> {
			for (User u : users.values())
				if (!u.visitor)
					sysMessage(u.uid, EB_MSG_TYPE.EB_MSG_BROADCAST_MESSAGE, null, null, content, name, true);
			return null;
		});
	}

	/** Sends a system message that no client request causes (e.g. join requests, invitations). */
	public void sendSystemMessage(long toUid, EB_MSG_TYPE type, Long depCode, Long fromUid, String content) {
		call(() -> {
			sysMessage(toUid, type, depCode, fromUid, content, null, false);
			return null;
		});
	}

	/**
	 * Adds an emotion or head picture; online users are told of a new emotion at once, the others
	 * at their next load. Returns its res_id.
	 */
	public long addResource(EB_RESOURCE_TYPE type, String description, byte[] data) {
		return call(() -> {
			Resource r = new Resource(id(), type.ordinal(), description, MD5.GetMD5Code(new String(data, "ISO-8859-1")), data, null);
			resources.put(r.id, r);
			if (type == EB_RESOURCE_TYPE.EB_RESOURCE_EMOTION)
				for (User u : users.values())
					if (umSession(u.uid) != null)
						emotion(u, r);
			return r.id;
		});
	}

	/**
	 * Adds a subscribed function and the nodes of its navigation (FuncInfo field names -> values;
	 * each gets a new sub_id); users get it at their next load, eb_fnav_load gives the nodes.
	 * Returns the function's sub_id.
	 */
	public long addFunction(Map<String, String> fields, List<Map<String, String>> navs) {
		return call(() -> {
			Rec f = new Rec();
			long subId = id();
			f.put("sub_id", String.valueOf(subId));
			f.putAll(fields);
			funcs.add(f);
			List<Rec> list = new ArrayList<>();
			for (Map<String, String> n : navs) {
				Rec r = new Rec();
				r.put("sub_id", String.valueOf(id()));
				r.putAll(n);
				list.add(r);
			}
			funcNavs.put(subId, list);
			return subId;
		});
	}

	/** Runs on the work thread and waits for it. */
	private <T> T call(Callable<T> c) {
		if (work == null || Thread.currentThread().getName().equals("stand-in-work"))
			try {
				return c.call();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		try {
			return work.submit(c).get(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- dispatch

	void on(String role, String api, Consumer<Req> h) {
		handlers.put(api, h);
		roleOf.put(api, role);
	}

	private void handle(Req r) {
		String api = r.p.param("Api");
		Consumer<Req> h = api == null ? null : handlers.get(api);
		if (h == null) {
			reply(r, PARAM);
			return;
		}
		if (!roleOf.get(api).equals(r.s.app)) {
			reply(r, NOT_AUTH);
			return;
		}
		try {
			h.accept(r);
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(r, ERROR);
		}
	}

	long id() {
		return ++ids;
	}

	ScheduledFuture<?> later(long ms, Runnable r) {
		return work.schedule(() -> {
			try {
				r.run();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}, ms, TimeUnit.MILLISECONDS);
	}

	// ---------------------------------------------------------------- replies and pushes

	static Map<String, Object> kv(Object... nameValue) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i + 1 < nameValue.length; i += 2)
			m.put((String) nameValue[i], nameValue[i + 1]);
		return m;
	}

	void reply(Req r, int code, Object... nameValue) {
		reply(r, code, kv(nameValue));
	}

	/** The reply of a request: its code, the request's Cid and Sign, and the values. */
	void reply(Req r, int code, Map<String, ?> pvs) {
		Packet p = new Packet("CALL", code);
		Transport.copy(r.p, p, "Cid", "Sign");
		p.pvs.putAll(pvs);
		transport.send(r.s, p);
	}

	/**
	 * One reply per item with the request's sign (or one push per item with itemSign), then the
	 * closing reply; it goes a little after the items, as the client handles packets on a pool.
	 */
	void replyList(Req r, EB_CALL_SIGN itemSign, List<? extends Map<String, ?>> items, Map<String, ?> end) {
		for (Map<String, ?> item : items) {
			if (itemSign == null)
				reply(r, OK, item);
			else
				push(r.s, itemSign, r.p.param("Cid"), item, null);
		}
		later(150 + 10L * items.size(), () -> reply(r, OK, end));
	}

	/** A CALL the server starts: Cid "S<n>" (or the given one), the sign of the push. */
	void push(Session s, EB_CALL_SIGN sign, String cid, Map<String, ?> pvs, Consumer<Packet> extra) {
		if (s == null)
			return;
		Packet p = new Packet("CALL", OK);
		p.params.put("Cid", cid != null ? cid : "S" + (++pushIds));
		p.params.put("Sign", String.valueOf(sign.getSign_id()));
		p.pvs.putAll(pvs);
		if (extra != null)
			extra.accept(p);
		transport.send(s, p);
	}

	Session session(String sid) {
		return sid == null ? null : transport.sessions.get(sid);
	}

	/** The user-manager session of an online user, or null. */
	Session umSession(long uid) {
		User u = users.get(uid);
		return u == null || !u.online ? null : session(u.umSid);
	}

	// ---------------------------------------------------------------- shared rules

	String addr() {
		return getAddress();
	}

	String md5(String s) {
		return MD5.GetMD5Code(s);
	}

	App app(Req r) {
		App a = apps.get(r.l("app_id"));
		return a != null && a.onlineKeys.contains(r.str("app_ok")) ? a : null;
	}

	/** The user named by uid + online-key of a user-manager request, or null. */
	User auth(Req r) {
		User u = users.get(r.l("uid"));
		return u != null && u.onlineKey != null && u.onlineKey.equals(r.str("online-key")) ? u : null;
	}

	/** The user by account (any case) or by uid written as a number. */
	User byAccount(String account) {
		if (account == null)
			return null;
		for (User u : users.values())
			if (account.equalsIgnoreCase(u.account))
				return u;
		try {
			return users.get(Long.valueOf(account.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The enterprise a user created or works in, or null. */
	Rec entOf(long uid) {
		for (Rec e : ents.values())
			if (Long.valueOf(uid).equals(e.l("create_uid")))
				return e;
		for (Group g : groups.values())
			if (g.ent != null && g.memberOf(uid) != null)
				return ents.get(g.ent);
		return null;
	}

	boolean entManager(long uid, Long entCode) {
		Rec e = entCode == null ? null : ents.get(entCode);
		if (e == null)
			return false;
		if (Long.valueOf(uid).equals(e.l("create_uid")))
			return true;
		for (Group g : groups.values())
			if (entCode.equals(g.ent)) {
				Rec m = g.memberOf(uid);
				if (m != null && m.get("manager_level") instanceof Integer && (Integer) m.get("manager_level") > 0)
					return true;
			}
		return false;
	}

	/** Users who see u's line state: its contacts' owners and the members of its groups. */
	List<Long> watchers(long uid) {
		List<Long> out = new ArrayList<>();
		for (User o : users.values()) {
			if (o.uid == uid)
				continue;
			boolean sees = false;
			for (Rec c : o.contacts.values())
				sees |= Long.valueOf(uid).equals(c.l("con_uid"));
			for (Group g : groups.values())
				sees |= g.memberOf(uid) != null && g.memberOf(o.uid) != null;
			if (sees)
				out.add(o.uid);
		}
		return out;
	}

	/** The card of u as seen by viewer: key=value pairs joined by ';'. */
	String card(User u, Long viewer) {
		Rec e = entOf(u.uid);
		Rec ve = viewer == null ? null : entOf(viewer);
		EB_ACCOUNT_TYPE t = u.visitor ? EB_ACCOUNT_TYPE.EB_ACCOUNT_TYPE_VISITOR
				: e != null && ve != null && e == ve ? EB_ACCOUNT_TYPE.EB_ACCOUNT_TYPE_IN_ENT
				: e != null ? EB_ACCOUNT_TYPE.EB_ACCOUNT_TYPE_OUT_ENT : EB_ACCOUNT_TYPE.EB_ACCOUNT_TYPE_USER;
		StringBuilder b = new StringBuilder("t=" + t.ordinal() + ";uid=" + u.uid + ";ac=" + u.account + ";na=" + u.name);
		if (u.account != null && u.account.contains("@"))
			b.append(";em=").append(u.account);
		if (e != null)
			b.append(";en=").append(e.s("ent_name"));
		if (u.headRes != null && resources.containsKey(u.headRes))
			b.append(";hid=").append(u.headRes).append(";hcms=").append(addr()).append(";hmd5=").append(resources.get(u.headRes).md5);
		return b.toString();
	}

	/**
	 * Queues a system message (fu_msg) for a user and sends it now if online. A broadcast stays
	 * until the user acknowledges it (eb_u_mack); other kinds are dropped once sent.
	 */
	void sysMessage(long uid, EB_MSG_TYPE type, Long dep, Long from, String content, String name, boolean keep) {
		User u = users.get(uid);
		if (u == null)
			return;
		Rec m = new Rec();
		m.put("msg_id", id());
		m.put("msg_type", type.getValue());
		m.put("from_uid", from);
		m.put("dep_code", dep);
		m.put("msg_content", content);
		m.put("msg_name", name);
		if (from != null && users.containsKey(from))
			m.put("f-info", card(users.get(from), uid));
		m.put("keep", keep);
		u.inbox.add(m);
		deliverInbox(u);
	}

	/** Sends the waiting system messages; a kept one goes once per session until acknowledged. */
	void deliverInbox(User u) {
		Session s = umSession(u.uid);
		if (s == null)
			return;
		for (Rec m : new ArrayList<>(u.inbox)) {
			if (s.sid.equals(m.get("sent_to")))
				continue;
			Map<String, Object> pv = new LinkedHashMap<>(m);
			pv.remove("keep");
			pv.remove("sent_to");
			push(s, EB_CALL_SIGN.EB_SIGN_FU_MSG, null, pv, null);
			m.put("sent_to", s.sid);
			if (!Boolean.TRUE.equals(m.get("keep")))
				u.inbox.remove(m);
		}
	}

	/** Tells a user about an emotion resource (fu_msg EB_MSG_EMOTION_INFO). */
	void emotion(User u, Resource r) {
		int count = 0;
		for (Resource x : resources.values())
			count += x.type == EB_RESOURCE_TYPE.EB_RESOURCE_EMOTION.ordinal() ? 1 : 0;
		String content = r.id + ";" + addr() + ";" + CM + ";" + r.id + ";0;0;" + r.type + ";" + r.md5 + ";" + addr()
				+ (r.desc == null ? "" : ";" + r.desc);
		push(umSession(u.uid), EB_CALL_SIGN.EB_SIGN_FU_MSG, null,
				kv("msg_id", id(), "msg_type", EB_MSG_TYPE.EB_MSG_EMOTION_INFO.getValue(), "msg_content", content, "emo-count", count), null);
	}
}
