// Part of the stand-in back-end server (stubs/server), which replaces the real back end in tests.
package net.galvelix.server;

import static net.galvelix.server.StandInServer.*;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.entboost.utils.AbDateUtil;

import net.galvelix.eb.constants.EB_CALL_SIGN;
import net.galvelix.server.Model.Call;
import net.galvelix.server.Model.Chat;
import net.galvelix.server.Model.Msg;
import net.galvelix.server.Model.Rec;
import net.galvelix.server.Model.Resource;
import net.galvelix.server.StandInServer.Req;
import net.galvelix.server.Transport.Session;
import net.galvelix.server.Wire.Packet;
import net.galvelix.service.constants.EB_MSG_TYPE;
import net.galvelix.service.constants.EB_RESOURCE_TYPE;

/**
 * The chat manager. A chat belongs to a call; its parties enter it with the cm-key. A message is
 * announced (eb_cm_msg, which gives its msg-id), then its data comes in chunks (eb_ds_send,
 * checked with eb_ds_check). Members in the chat get fcm_msg and then the chunks as fds_send;
 * members not in it get the messages when they enter, after an fu_msg RICH/FILE on their user
 * manager (now if online, else when they load their messages). An online file (msg-type FILE,
 * off-file 0) goes to a member once it accepts (eb_cm_mack 3); an offline file (off-file 1) is
 * kept as a resource that a member fetches with eb_cm_mack 3 and r-id.
 */
final class ChatRole {
	private final StandInServer sv;
	/** Sid -> when the next message may go to that session */
	private final Map<String, Long> nextAt = new HashMap<>();

	ChatRole(StandInServer sv) {
		this.sv = sv;
		sv.on(CM, "eb_cm_enter", this::enter);
		sv.on(CM, "eb_cm_exit", this::exit);
		sv.on(CM, "eb_cm_msg", this::message);
		sv.on(CM, "eb_cm_mack", this::mack);
		sv.on(CM, "eb_ds_send", this::data);
		sv.on(CM, "eb_ds_check", this::check);
		sv.on(CM, "eb_ds_ack", this::resend);
	}

	private boolean member(Chat c, long uid) {
		return CallRole.party(c.call, uid, sv);
	}

	/** Members of the chat other than uid. */
	private List<Long> others(Chat c, long uid) {
		List<Long> out = new ArrayList<>();
		Call call = c.call;
		if (call.dep == null) {
			out.add(call.caller);
			out.add(call.callee);
		} else if (sv.groups.containsKey(call.dep)) {
			for (Rec m : sv.groups.get(call.dep).members.values())
				out.add(m.l("emp_uid"));
		}
		out.removeIf(x -> x == null || x == uid);
		return out;
	}

	/** The session by which uid is in the chat, or null. */
	private Session in(Chat c, long uid) {
		return sv.session(c.in.get(uid));
	}

	/** The chat of a request from a member that entered it on this session; replies and gives null if not. */
	private Chat present(Req r) {
		Chat c = sv.chats.get(r.l("chat-id"));
		Long from = r.l("from_uid");
		if (c == null || from == null || in(c, from) != r.s) {
			sv.reply(r, c == null ? NO_CHAT : NOT_CHAT_MEMBER);
			return null;
		}
		return c;
	}

	private void enter(Req r) {
		Chat c = sv.chats.get(r.l("chat-id"));
		Long from = r.l("from_uid");
		if (c == null || !c.key.equals(r.str("chat-key"))) {
			sv.reply(r, c == null ? NO_CHAT : CM_KEY);
			return;
		}
		if (from == null || !member(c, from) || r.s.uid != null && !r.s.uid.equals(from)) {
			sv.reply(r, NOT_CHAT_MEMBER);
			return;
		}
		r.s.uid = from;
		c.in.put(from, r.s.sid);
		c.notified.remove(from);
		sv.reply(r, OK, "chat-id", c.id, "from_uid", from);
		for (long o : others(c, from))
			sv.push(in(c, o), EB_CALL_SIGN.EB_SIGN_FCM_ENTER, null, kv("chat-id", c.id, "from_uid", from), null);
		List<Msg> waiting = c.pending.remove(from);
		if (waiting != null)
			for (Msg m : waiting)
				send(r.s, m);
	}

	private void exit(Req r) {
		Chat c = sv.chats.get(r.l("chat-id"));
		Long from = r.l("from_uid");
		if (c == null || !c.key.equals(r.str("chat-key")) || from == null || in(c, from) != r.s) {
			sv.reply(r, c == null ? NO_CHAT : NOT_CHAT_MEMBER);
			return;
		}
		c.in.remove(from);
		c.call.joined.remove(from);
		sv.reply(r, OK, "chat-id", c.id);
		if (c.call.dep == null) // a member leaving a group chat does not end it for the others
			for (long o : others(c, from))
				sv.push(in(c, o), EB_CALL_SIGN.EB_SIGN_FCM_EXIT, null, kv("chat-id", c.id, "from_uid", from), null);
	}

	private void message(Req r) {
		Chat c = present(r);
		if (c == null)
			return;
		long size = r.l("size") == null ? 0 : r.l("size");
		if (size < 0 || size > 64 << 20) {
			sv.reply(r, PARAM);
			return;
		}
		Rec head = new Rec();
		head.putAll(r.p.pvs);
		String time = new SimpleDateFormat(AbDateUtil.dateFormatYMDHMS).format(new Date());
		Msg m = new Msg(sv.id(), r.l("from_uid"), c, head, r.i("msg-type", EB_MSG_TYPE.EB_MSG_RICH.getValue()), r.i("sub-type", 0),
				r.i("off-file", 0), r.i("pack-len", 1100), size, time);
		sv.msgs.put(m.id, m);
		sv.reply(r, OK, "msg-id", m.id, "chat-id", c.id);
		if (size == 0)
			finish(m);
		else if (onlineFile(m))
			for (long o : others(c, m.from))
				deliver(m, o);
	}

	private static boolean onlineFile(Msg m) {
		return m.type == EB_MSG_TYPE.EB_MSG_FILE.getValue() && m.offFile == 0;
	}

	/** A chunk from the sender: kept, passed on to the receivers of an online file; the reply gives the progress. */
	private void data(Req r) {
		Chat c = present(r);
		if (c == null)
			return;
		Msg m = sv.msgs.get(r.l("msg-id"));
		Packet at = r.p.atData == null ? null : r.p;
		if (m == null || m.chat != c || m.from != r.l("from_uid") || m.cancelled) {
			sv.reply(r, m == null || m.cancelled ? NO_MSG : NOT_AUTH);
			return;
		}
		if (at == null || at.atOffset % m.packLen != 0 || at.atOffset + at.atData.length > m.size
				|| at.atData.length != Math.min(m.packLen, m.size - at.atOffset)) {
			sv.reply(r, PARAM);
			return;
		}
		int index = (int) (at.atOffset / m.packLen);
		System.arraycopy(at.atData, 0, m.data, (int) at.atOffset, at.atData.length);
		boolean fresh = !m.got.get(index);
		m.got.set(index);
		sv.reply(r, OK, "msg-id", m.id, "chat-id", c.id, "percent", (float) (100.0 * m.got.cardinality() / m.chunks()));
		if (fresh && onlineFile(m))
			for (long o : m.receivers)
				chunk(in(c, o), m, index);
		if (!m.done && m.complete())
			finish(m);
	}

	/** All data is in: a message goes to the members; an offline file becomes a resource first. */
	private void finish(Msg m) {
		m.done = true;
		if (onlineFile(m))
			return;
		if (m.type == EB_MSG_TYPE.EB_MSG_FILE.getValue()) {
			Resource res = new Resource(sv.id(), EB_RESOURCE_TYPE.EB_RESOURCE_FILE.ordinal(), m.head.s("content"), sv.md5(new String(m.data, java.nio.charset.StandardCharsets.ISO_8859_1)), m.data, m);
			sv.resources.put(res.id, res);
			m.resId = res.id;
		}
		for (long o : others(m.chat, m.from))
			deliver(m, o);
	}

	/** Gives a message to a member: now if it is in the chat, else when it enters. */
	private void deliver(Msg m, long uid) {
		Session s = in(m.chat, uid);
		if (s != null) {
			send(s, m);
		} else {
			m.chat.pending.computeIfAbsent(uid, k -> new ArrayList<>()).add(m);
			notify(uid, m.chat);
		}
	}

	/**
	 * Messages to one session go at least 300 ms apart (plus their chunks' time): the client
	 * finishes each on its own pool thread, and one must be done before the next completes.
	 */
	private void send(Session s, Msg m) {
		long now = System.currentTimeMillis(), at = Math.max(now, nextAt.getOrDefault(s.sid, 0L));
		nextAt.put(s.sid, at + 300 + 10L * m.chunks());
		if (at <= now)
			push(s, m);
		else
			sv.later(at - now, () -> push(s, m));
	}

	/** fcm_msg, followed by the chunks of a complete message (not of a file). */
	private void push(Session s, Msg m) {
		Map<String, Object> pv = kv("msg-id", m.id, "chat-id", m.chat.id, "from_uid", m.from, "to_uid", m.head.get("to_uid"), "msg-type", m.type,
				"sub-type", m.sub, "content", m.head.get("content"), "size", m.size, "pack-len", m.packLen, "off-chat", m.offFile,
				"private", m.head.get("private"), "msg-time", m.time, "dep-code", m.chat.call.dep);
		if (m.resId != null) {
			pv.put("res-id", m.resId);
			pv.put("res-cm-server", sv.addr());
			pv.put("res-cm-appname", CM);
		}
		sv.push(s, EB_CALL_SIGN.EB_SIGN_FCM_MSG, null, pv, null);
		if (m.type != EB_MSG_TYPE.EB_MSG_FILE.getValue())
			for (int i = 0; i < m.chunks(); i++)
				chunk(s, m, i);
	}

	/** One fds_send: msg-id, chat-id, from_uid (the sender) and the chunk. */
	private void chunk(Session s, Msg m, int i) {
		if (s == null || !m.got.get(i))
			return;
		int off = i * m.packLen, len = (int) Math.min(m.packLen, m.size - off);
		String name = m.type == EB_MSG_TYPE.EB_MSG_FILE.getValue() ? m.head.s("content") : "";
		sv.push(s, EB_CALL_SIGN.EB_SIGN_FDS_SEND, null, kv("msg-id", m.id, "chat-id", m.chat.id, "from_uid", m.from), p -> {
			p.atName = name;
			p.atTotal = m.size;
			p.atOffset = off;
			p.atData = Arrays.copyOfRange(m.data, off, off + len);
		});
	}

	/**
	 * fu_msg RICH (FILE when a file waits) to an online member that is not about to enter:
	 * msg_content "callid;chatid;UMServer;UMAppName;UMKey", from_uid the peer (or the sender in a
	 * group), dep_code for a group.
	 */
	private void notify(long uid, Chat c) {
		List<Msg> waiting = c.pending.get(uid);
		if (waiting == null || waiting.isEmpty() || sv.umSession(uid) == null || c.notified.contains(uid) || c.call.joined.contains(uid))
			return;
		c.notified.add(uid);
		Call call = c.call;
		boolean file = waiting.stream().anyMatch(m -> m.type == EB_MSG_TYPE.EB_MSG_FILE.getValue());
		long from = call.dep != null ? waiting.get(waiting.size() - 1).from : call.caller == uid ? call.callee : call.caller;
		sv.sysMessage(uid, file ? EB_MSG_TYPE.EB_MSG_FILE : EB_MSG_TYPE.EB_MSG_RICH, call.dep, from,
				call.id + ";" + c.id + ";" + sv.addr() + ";" + UM + ";" + call.key, null, false);
	}

	/** Tells a user that loads its messages about every chat where messages wait for it. */
	void notifyWaiting(long uid) {
		for (Chat c : sv.chats.values()) {
			c.notified.remove(uid);
			notify(uid, c);
		}
	}

	/** Missing chunks of the sender's message: OK, or NEED_RESEND with "is" (at most 100 indexes). */
	private void check(Req r) {
		Chat c = present(r);
		if (c == null)
			return;
		Msg m = sv.msgs.get(r.l("msg-id"));
		if (m == null || m.chat != c || m.from != r.l("from_uid")) {
			sv.reply(r, m == null ? NO_MSG : NOT_AUTH);
			return;
		}
		StringBuilder is = new StringBuilder();
		for (int i = m.got.nextClearBit(0), n = 0; i < m.chunks() && n < 100; i = m.got.nextClearBit(i + 1), n++)
			is.append(is.length() == 0 ? "" : ",").append(i);
		if (is.length() == 0)
			sv.reply(r, OK, "msg-id", m.id, "chat-id", c.id);
		else
			sv.reply(r, NEED_RESEND, "msg-id", m.id, "chat-id", c.id, "is", is.toString());
	}

	/** A receiver asks again for chunks ("is": indexes) of a message it may have. */
	private void resend(Req r) {
		Msg m = sv.msgs.get(r.l("msg-id"));
		Long from = r.l("from_uid");
		if (m == null || from == null || !mayRead(m, from, r.s)) {
			sv.reply(r, m == null ? NO_MSG : NOT_AUTH);
			return;
		}
		String is = r.str("is");
		if (is != null)
			for (String x : is.split(","))
				if (!x.trim().isEmpty() && Integer.parseInt(x.trim()) < m.chunks())
					chunk(r.s, m, Integer.parseInt(x.trim()));
		sv.reply(r, OK, "msg-id", m.id);
	}

	/** A member other than the sender, on the session it is known by. */
	private boolean mayRead(Msg m, long uid, Session s) {
		return uid != m.from && member(m.chat, uid) && s.uid != null && s.uid == uid;
	}

	/**
	 * Acknowledgements: 0 received, 1 failed, 2 cancelled or refused, 3 accept (an online file;
	 * with r-id, the download of an offline file). The other side gets fcm_mack (ack-type,
	 * msg-id, chat-id, from_uid).
	 */
	private void mack(Req r) {
		Long from = r.l("from_uid"), resId = r.id("r-id");
		int type = r.i("ack-type", 0);
		Msg m = sv.msgs.get(r.l("msg-id"));
		Resource res = resId == null ? null : sv.resources.get(resId);
		if (res != null && res.msg == null) {
			// An emotion or head: no message announced it, so the client has no place for its
			// chunks (unannounced chunks would be replayed into the next message); nothing is sent.
			sv.reply(r, OK, "res-id", res.id, "size", (long) res.data.length, "res_md5", res.md5);
			return;
		}
		if (m == null && res != null)
			m = res.msg;
		if (m == null || from == null || !(from == m.from ? r.s.uid != null && r.s.uid.equals(from) : mayRead(m, from, r.s))) {
			sv.reply(r, m == null ? (resId != null ? NO_RES : NO_MSG) : NOT_AUTH);
			return;
		}
		sv.reply(r, OK, "msg-id", m.id, "chat-id", m.chat.id, "ack-type", type);
		if (resId != null && !onlineFile(m)) { // offline file: the download goes to this session only
			if (type == 3)
				for (int i = 0; i < m.chunks(); i++)
					chunk(r.s, m, i);
			return;
		}
		if (from == m.from) {
			if (type == 2) {
				m.cancelled = true;
				for (long o : others(m.chat, from))
					mackTo(in(m.chat, o), m, from, type);
			}
			return;
		}
		if (type == 3 && onlineFile(m)) {
			m.receivers.add(from);
			for (int i = 0; i < m.chunks(); i++)
				chunk(r.s, m, i);
		} else if (type == 2) {
			m.receivers.remove(from);
		}
		mackTo(in(m.chat, m.from), m, from, type);
	}

	private void mackTo(Session s, Msg m, long from, int type) {
		sv.push(s, EB_CALL_SIGN.EB_SIGN_FCM_MACK, null, kv("ack-type", type, "msg-id", m.id, "chat-id", m.chat.id, "from_uid", from), null);
	}
}
